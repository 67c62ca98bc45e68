package com.jaltaTix;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.session.SessionData;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.TaskRunner;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen that lists the cart as one inflated row per item, then fills the subtotal, tax
 * and total labels and the payment info sent with the order.
 */
public class ActionPopUp
        extends _BaseActivity
        implements com.admin.elements.BookingService.PopUpListener, TaskRunner.TaskCallback, JsonTask.JsonCallback {


    String address = "";
    String couponCode = "";
    boolean expressCheckout = false;
    OrderData orderData;

    /**
     * Running sum of quantity × price over product rows; populateCart adds to it and does not zero
     * it first.
     */
    private float cartSubTotal = 0;
    private float discountAmount;
    private float grandTotal;
    LinearLayout cartItemsLayout;

    LinearLayout buttonsLayout;
    private String currencySymbol = SessionData.getCurrencySymbol();
    private OrderData paymentInfo = new OrderData();
    String couponText = "";
    String customerName2, customerId, cardType;
    Cursor cursor;
    JSONObject responseJson;
    TextView totalToPayLabel;
    private RelativeLayout dialogHost;
    ScrollView scrollView;
    RelativeLayout headerLayout2;
    RelativeLayout confirmLayout;
    ArrayList<CartItem> cartItems;
    ImageLoader cartManager;
    RadioButton creditCardRadio;
    RadioButton otherPaymentRadio;
    boolean isEnabled = false;
    String errorMessage2 = "";
    JSONArray itemsJson = new JSONArray();
    boolean hasCoupon = false;
    boolean hasGiftCard = false;
    boolean isAppointment = false;
    boolean hasNote = false;
    boolean hasPendingChange = false;
    private boolean isBusy = false;
    boolean hasRadioOptions = false;
    String memo = "";
    String inputText;

    private void populateCart() {
        cartItemsLayout = (LinearLayout) findViewById(R.id.productsLayout);

        clearLayout(cartItemsLayout);

        TextView subTotalLabel = (TextView) findViewById(R.id.subTotalLabel);
        TextView subTotalLabel2 = (TextView) findViewById(R.id.subTotalLabel2);
        TextView taxLabel = (TextView) findViewById(R.id.taxLabel);
        TextView taxLabel2 = (TextView) findViewById(R.id.taxLabel2);
        TextView totalLabel = (TextView) findViewById(R.id.totalLabel);
        TextView totalLabel2 = (TextView) findViewById(R.id.totalLabel2);
        TextView taxShippingStatus = (TextView) findViewById(R.id.taxShippingStatus);
        taxShippingStatus.setText(String.format("(%s)", getResources().getString(R.string.menu_label_384)));

        // Express checkout takes subtotal and tax from the order itself, so discountAmount holds
        // the tax here and grandTotal is their sum, e.g. 20.00 + 1.60 = 21.60. Both strings must
        // parse as floats or Float.valueOf throws.
        if (expressCheckout && orderData != null) {
            cartSubTotal = Float.valueOf(orderData.getSubtotal());
            discountAmount = Float.valueOf(orderData.getTax());
            grandTotal = cartSubTotal + discountAmount;
        }

        // An empty cart outside express checkout closes the screen. hasCoupon is only set inside
        // the row loop, which never runs for an empty cart, so the result code depends on the
        // flag's value from earlier.
        if (cartItems.size() == 0 && !expressCheckout) {
            if (hasCoupon) {
                setResult(620, null);
            } else {
                setResult(626, null);
            }
            // finish() does not return, so the order-request check at the end of the method still
            // runs.
            finish();
        } else {
            int cartISize = cartItems.size();
            for (int i = 0; i < cartISize; i++) {
                CartItem cartItem = cartItems.get(i);
                View page;
                // Order-request rows show only the unit price and do not add to cartSubTotal.
                if (orderData != null) {
                    page = getLayoutInflater().inflate(R.layout.layout_shop_request, dialogHost, false);

                    TextView param = page.findViewById(R.id.txtPrice);
                    TextView value = page.findViewById(R.id.totalTxtPrice);

                    param.setText(String.format("%s:", getResources().getString(R.string.menu_label_306)));
                    // Locale.ENGLISH keeps a dot decimal separator on every device, e.g. "12.5"
                    // becomes "12.50 <currency>". An empty or non-numeric price throws.
                    value.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(cartItem.getPrice()), cartItem.getCurrency())));

                } else {
                    page = getLayoutInflater().inflate(R.layout.layout_shop_product, dialogHost, false);
                    page.setTag(cartItem.getType());

                    // Type "3" rows set hasCoupon, which later rows read for step numbering and
                    // the calendar switch. Rows before the first type-"3" item in the list never
                    // get the switch.
                    if (cartItem.getType().equals("3")) {
                        page.findViewById(R.id.quantityLayout).setVisibility(View.GONE);

                        // These lookups hit the activity layout, not the row, so they change the
                        // shared step labels.
                        findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
                        TextView shippingAndPaymentTextView = (TextView) findViewById(R.id.txtShipping);
                        shippingAndPaymentTextView.setText(String.format("2. %s", getResources().getString(R.string.menu_label_86)));
                        TextView backShoppingTextView = (TextView) findViewById(R.id.backShoppingBtn);
                        backShoppingTextView.setText(getResources().getString(R.string.menu_label_60));

                        hasCoupon = true;
                    }

                    // Types "4" and "5" use a card background with no image and a fixed 198dp
                    // height. The row is not attached yet, so editing its layout params needs no
                    // extra layout pass.
                    if (cartItem.getType().equals("4") || cartItem.getType().equals("5")) {
                        page.findViewById(R.id.quantityLayout).setVisibility(View.GONE);
                        findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
                        TextView shippingAndPaymentTextView = (TextView) findViewById(R.id.txtShipping);
                        shippingAndPaymentTextView.setText(String.format("2. %s", getResources().getString(R.string.menu_label_86)));
                        TextView backShoppingTextView = (TextView) findViewById(R.id.backShoppingBtn);
                        backShoppingTextView.setText(getResources().getString(R.string.menu_label_60));
                        page.findViewById(R.id.imageWrapper).setVisibility(View.GONE);

                        LinearLayout prodWrapper = (LinearLayout) page.findViewById(R.id.prodWrapper);
                        if (cartItem.getType().equals("4")) {
                            prodWrapper.setBackgroundResource(R.drawable.subscription_cart_background);
                        } else {
                            prodWrapper.setBackgroundResource(R.drawable.punch_pass_cart_background);
                        }
                        prodWrapper.getLayoutParams().height = AppUtils.dpToPx(198);

                        page.findViewById(R.id.card_view).setBackgroundResource(0);
                    }

                    if (!cartItem.getCoupon().equals("")) {
                        hasNote = true;
                    }

                    if (!hasGiftCard) {
                        ImageView productImage = (ImageView) page.findViewById(R.id.productsImage);
                        if (!cartItem.getImageUrl().isEmpty()) {
                            // Absolute http URLs are normalized and loaded directly. Any other
                            // value is treated as a path under the account's bizImages folder.
                            if (cartItem.getImageUrl().startsWith("http")) {
                                productImage.setTag(cartItem.getImageUrl());

                                cartManager.loadImage(AppUtils.normalizeImageUrl(cartItem.getImageUrl()), this, productImage);
                            } else {
                                cartManager.loadImage(cartItem.getImageUrl(), this, productImage, String.format("bizImages/%s", SessionData.account.getImagePath()), 43, 27, true);
                            }
                        } else {
                            productImage.setImageResource(R.drawable.avatar);
                        }
                    }

                    TextView itemName = (TextView) page.findViewById(R.id.txtProductName);
                    itemName.setText(AppUtils.decodeText(cartItem.getName()));
                    if (hasGiftCard) {
                        itemName.setMaxLines(1);
                    }

                    TextView totalUnitPrice = (TextView) page.findViewById(R.id.totalUnitPrice);

                    TextView subTotalTextView = (TextView) page.findViewById(R.id.txtSubTotal);
                    subTotalTextView.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));

                    if (hasGiftCard) {
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) subTotalTextView.getLayoutParams();
                        params2.topMargin = AppUtils.dpToPx(24);
                    }

                    // Row total is quantity × unit price, e.g. 3 × 4.50 = "13.50".
                    totalUnitPrice.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(cartItem.getQuantity()) * Float.parseFloat(cartItem.getPrice()), cartItem.getCurrency())));
                    if (!hasGiftCard) {
                        TextView qtyTextView = (TextView) page.findViewById(R.id.qtyLabel);
                        if (qtyTextView != null) {
                            qtyTextView.setText(cartItem.getQuantity());
                        }

                        TextView variationsTextView = (TextView) page.findViewById(R.id.txtVariations);
                        // Variations arrive comma-separated; each one is put on its own line.
                        variationsTextView.setText(AppUtils.decodeText(cartItem.getVariations()).replaceAll(", ", System.getProperty("line.separator")));
                        variationsTextView.setMovementMethod(new ScrollingMovementMethod());
                        variationsTextView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Stops the outer ScrollView from taking the gesture so the
                                // variations text can scroll itself. Returning false lets the text
                                // view still handle the event.
                                scrollView.requestDisallowInterceptTouchEvent(true);
                                return false;
                            }
                        });

                        TextView quantityTextView = (TextView) page.findViewById(R.id.txtQuantity);
                        quantityTextView.setText(String.format("%s:", getResources().getString(R.string.menu_label_307)));

                        RelativeLayout plusLayout = (RelativeLayout) page.findViewById(R.id.plusLayout);
                        // Plus, minus and delete are tagged with the row index so the shared
                        // handlers know which item was hit.
                        plusLayout.setTag(i);

                        RelativeLayout minusLayout = (RelativeLayout) page.findViewById(R.id.minusLayout);
                        minusLayout.setTag(i);

                        // At quantity 1 the minus button is dimmed.
                        if (cartItem.getQuantity().equals("1")) {
                            minusLayout.findViewById(R.id.minusView).setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
                        }

                        View.OnClickListener quantityClickListener = v -> onQuantityClick(page, qtyTextView, totalUnitPrice, cartItem, v);

                        // Quantity can change only for items with no applied reward and no coupon.
                        // Otherwise both buttons are dimmed and get no listener.
                        if (cartItem.getRewardId() == -1 && cartItem.getCoupon().equals("")) {
                            plusLayout.setOnClickListener(quantityClickListener);
                            minusLayout.setOnClickListener(quantityClickListener);
                        } else {
                            page.findViewById(R.id.minusView).setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
                            page.findViewById(R.id.plusView).setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
                        }
                    } else {
                        TextView infoTextView = (TextView) page.findViewById(R.id.txtVariations);
                        StringBuilder sb = new StringBuilder();
                        if (cartItem.getType().equals("4")) {
                            sb.append(getString(R.string.menu_label_400));
                            sb.append(": ");
                            sb.append(getString(R.string.subscription));

                            // Missing values arrive as the literal text "null", not as Java null.
                            if (!cartItem.getVariations().equals("null")) {
                                sb.append("\n");
                                sb.append(getString(R.string.limitation));
                                sb.append(" ");
                                sb.append(cartItem.getVariations());
                            }

                            if (!cartItem.getValidThrough().equals("null")) {
                                sb.append("\n");
                                sb.append(getString(R.string.valid_through));
                                sb.append(" ");
                                sb.append(cartItem.getValidThrough());
                            }
                            infoTextView.setText(sb.toString());
                            infoTextView.setLineSpacing(5, 1);
                        } else if (cartItem.getType().equals("5")) {
                            sb.append(getString(R.string.menu_label_400));
                            sb.append(": ");
                            sb.append(getString(R.string.punch_pass));
                            sb.append("\n");
                            sb.append(getString(R.string.number_of_entries));
                            sb.append(" ");
                            sb.append(cartItem.getVariations());

                            if (!cartItem.getValidThrough().equals("null")) {
                                sb.append("\n");
                                sb.append(getString(R.string.valid_through));
                                sb.append(" ");
                                sb.append(cartItem.getValidThrough());
                            }
                            infoTextView.setText(sb.toString());
                            infoTextView.setLineSpacing(5, 1);
                        }
                        infoTextView.setMaxLines(3);
                    }

                    // Only product rows add to the subtotal.
                    cartSubTotal += Float.parseFloat(cartItem.getQuantity()) * Float.parseFloat(cartItem.getPrice());

                    if (cartItem.getFlag().equals("1")) {
                        isBusy = true;
                    }

                    TextView shippingAndPaymentTextView = (TextView) findViewById(R.id.txtBilling);
                    // The billing step is numbered 2 when no shipping step applies, otherwise 3.
                    // It is rewritten on every row, so the flags as they stand after the last row
                    // decide it.
                    if (hasCoupon || hasGiftCard || isAppointment || !SessionData.isLoggedIn()) {
                        shippingAndPaymentTextView.setText(String.format("2. %s", getResources().getString(R.string.menu_label_309)));
                    } else {
                        shippingAndPaymentTextView.setText(String.format("3. %s", getResources().getString(R.string.menu_label_309)));
                    }

                    // The sale badge is prepared here and then hidden below unless a price
                    // condition holds.
                    TextView saleTextView = (TextView) page.findViewById(R.id.saleTextView);
                    saleTextView.setVisibility(View.VISIBLE);
                    saleTextView.setTextColor(Color.WHITE);
                    saleTextView.setBackgroundColor(Color.RED);
                    saleTextView.setText(getResources().getString(R.string.menu_label_394));

                    float discount;
                    if (cartItem.getSalePrice().isEmpty()) {
                        discount = 0;
                    } else {
                        discount = Float.parseFloat(cartItem.getSalePrice());
                    }

                    float price = Float.parseFloat(cartItem.getPrice());

                    float memberPrice;

                    if (cartItem.getMemberPrice() != null && !cartItem.getMemberPrice().isEmpty()) {
                        memberPrice = Float.parseFloat(cartItem.getMemberPrice());
                    } else {
                        memberPrice = 0;
                    }

                    // && binds tighter than ||, so the badge shows when the price is below a
                    // non-zero sale price or below a non-zero member price, e.g. price 8 and sale
                    // price 10.
                    if (price < discount && discount != 0 || price < memberPrice && memberPrice != 0) {
                        saleTextView.setVisibility(View.VISIBLE);
                    } else {
                        saleTextView.setVisibility(View.GONE);
                    }

                    TextView deleteTextView = (TextView) page.findViewById(R.id.btnDelete);
                    deleteTextView.setText(getResources().getString(R.string.menu_label_385));
                    deleteTextView.setTag(i);
                    deleteTextView.setOnClickListener(this);

                    TextView rewardButton = page.findViewById(R.id.btnReward);

                    // Coupon rows show price × quantity as the new total and strike through member
                    // price × quantity. Here the member price must be numeric or Float.valueOf
                    // throws, unlike the empty check above.
                    if (!cartItem.getCoupon().equals("")) {
                        rewardButton.setVisibility(View.GONE);

                        page.findViewById(R.id.newTotalLayout).setVisibility(View.VISIBLE);
                        TextView totalUnitPrice1 = (TextView) page.findViewById(R.id.newTotalUnitPrice);
                        totalUnitPrice1.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.valueOf(cartItem.getPrice()) * Float.valueOf(cartItem.getQuantity()), currencySymbol)));

                        TextView totalUnitPrice2 = (TextView) page.findViewById(R.id.totalUnitPrice);
                        totalUnitPrice2.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.valueOf(cartItem.getMemberPrice()) * Float.valueOf(cartItem.getQuantity()), currencySymbol)));
                        totalUnitPrice2.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
                        totalUnitPrice2.setPaintFlags(totalUnitPrice2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        page.findViewById(R.id.rewardLayout).setVisibility(View.VISIBLE);
                        RelativeLayout rewardViewLayout = (RelativeLayout) page.findViewById(R.id.rewardLayout);
                        rewardViewLayout.setTag(cartItem);
                        // Coupon "subscription" is labelled as a subscription; any other non-empty
                        // coupon is labelled as a punch pass.
                        if(cartItem.getCoupon().equals("subscription")) {
                            ((TextView) rewardViewLayout.findViewById(R.id.rewardValueTextView)).setText(getString(R.string.subscription));
                        } else {
                            ((TextView) rewardViewLayout.findViewById(R.id.rewardValueTextView)).setText(getString(R.string.punch_pass));
                        }
                    } else {
                        if (cartItem.getRewardId() == -1) {
                            // The reward button is only greyed out when no program exists for the
                            // item code or all its rewards are used. It still gets the click
                            // listener below.
                            if (!SessionData.programs.containsKey(cartItem.getCode()) || allRewardsUsed(cartItem.getCode())) {
                                rewardButton.setTextColor(getColor(R.color.gray_empty_button));
                            }
                        } else if (cartItem.getRewardId() != -1) {
                            rewardButton.setText(R.string.cancel_reward);
                            page.findViewById(R.id.rewardLayout).setVisibility(View.VISIBLE);
                            page.findViewById(R.id.newTotalLayout).setVisibility(View.VISIBLE);
                            TextView totalUnitPrice1 = (TextView) page.findViewById(R.id.newTotalUnitPrice);
                            totalUnitPrice1.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.valueOf(cartItem.getPrice()) * Float.valueOf(cartItem.getQuantity()), currencySymbol)));

                            TextView totalUnitPrice2 = (TextView) page.findViewById(R.id.totalUnitPrice);
                            totalUnitPrice2.setText(AppUtils.formatPriceText(String.format(Locale.ENGLISH, "%.2f %s", Float.valueOf(cartItem.getMemberPrice()) * Float.valueOf(cartItem.getQuantity()), currencySymbol)));
                            totalUnitPrice2.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
                            totalUnitPrice2.setPaintFlags(totalUnitPrice2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            String rewardValue;
                            // Discount rewards read as "<amount>% discount"; any other reward type
                            // shows the amount followed by a different label.
                            if (cartItem.getReward().getType().equals("discount"))
                                rewardValue = String.valueOf(cartItem.getReward().getAmount()) + "% " + getResources().getString(R.string.discount);
                            else
                                rewardValue = String.valueOf(cartItem.getReward().getAmount()) + "  " + getResources().getString(R.string.menu_label_270);

                            ((TextView) page.findViewById(R.id.rewardValueTextView)).setText(rewardValue);
                        }

                        rewardButton.setTag(i);
                        rewardButton.setOnClickListener(this);

                        if (hasGiftCard) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rewardButton.getLayoutParams();
                            layoutParams.leftMargin = AppUtils.dpToPx(133);
                        }
                    }

                    // The calendar switch appears only once hasCoupon is already true when the row
                    // is built.
                    if (hasCoupon) {
                        page.findViewById(R.id.addToCalenderLayout).setVisibility(View.VISIBLE);
                        Switch addToCalendarSwitch = page.findViewById(R.id.addToCalenderSwitch);
                        addToCalendarSwitch.setOnCheckedChangeListener((v, isChecked) -> setAddToCalendar(v, isChecked));
                    }
                }

                // add page to view
                cartItemsLayout.addView(page);
            }

            subTotalLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
            subTotalLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
            // Subtotal is stored with two decimals and a dot separator, matching the row labels.
            paymentInfo.setSubtotal(String.format(Locale.ENGLISH, "%.2f", cartSubTotal));
            taxLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_242)));
            taxLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_242)));
            totalLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_243)));
            totalLabel2.setText(String.format("%s:", getResources().getString(R.string.menu_label_243)));
            // grandTotal is read only after calculateTotals(), so the stored total reflects what
            // that call leaves in it.
            calculateTotals();
            paymentInfo.setTotal(String.format(Locale.ENGLISH, "%.2f", grandTotal));

            if (hasRadioOptions) {
                RadioGroup radioGroupBox = findViewById(R.id.radioGroupBox);
                // The checked radio button's position selects the entry in itemsJson with the same
                // index, so both must keep the same order. With nothing checked the index is -1,
                // get() throws JSONException and memo keeps its previous value.
                if (radioGroupBox.getChildCount() > 0) {
                    RadioButton radioButton = findViewById(radioGroupBox.getCheckedRadioButtonId());
                    int radioCount = radioGroupBox.indexOfChild(radioButton);
                    try {
                        memo = ((JSONObject) itemsJson.get(radioCount)).getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // With radio options the cart is built and submitted straight away, without
                // waiting for further input.
                buildCartItems();
                submitAsync();
            }
        }

        //remove tax section if order request
        if (orderData != null) {
            // Order requests carry no tax or shipping, so their note is hidden.
            taxShippingStatus.setVisibility(View.GONE);
        }
    }


}
