package com.jaltaTix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.biz.dataManagement.AppSession.SessionHolder;
import com.biz.dataManagement.BBCartBenefitObject;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.OrderData;
import com.paptap.pt429723.R;
import com.admin.elements.CartOrderApi;
import com.admin.elements.CustomerManager;
import devTools.AppUtils;
import devTools.BackgroundTask.TaskCallback;
import devTools.JsonTask;
import devTools.ScreenTools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checkout screen: cart summary, shipping and contact form, payment type choice and the pay
 * action. It also receives booking pop-up, background task and JSON callbacks.
 */
public class ActionPopUp extends BizBaseActivity implements com.admin.elements.BookingService.PopUpListener,
        TaskCallback, JsonTask.JsonCallback {

    ScreenTools screenTools;
    TextView titleView;
    TextView stateLabel;
    String customerEmail;
    String customerId;
    String customerName2;
    String themeName;
    RadioButton creditCardRadio;
    RadioButton payPalRadio;
    RadioButton cashRadio;
    ArrayList<CartItem> cartItems;
    private List cartBenefits;
    private ExecutorService executor;
    TextView totalToPayLabel;
    LinearLayout listLayout;
    RelativeLayout headerLayout;
    RelativeLayout headerLayout2;
    RelativeLayout confirmLayout;
    Spinner countrySpinner;
    Spinner secondSpinner;
    LinearLayout buttonsLayout;
    LinearLayout buttonBarLayout;
    LinearLayout actionLayout;
    LinearLayout checkoutButtonLayout;
    private RelativeLayout bodyContainer;
    private RelativeLayout footerContainer;
    Cursor cursor, cursorTwo;
    OrderData cartTotals;
    String inputText;
    String cardType;
    JSONObject responseJson;
    private String cvvNumber;
    private RelativeLayout dialogHost;
    String address = "";
    String billingNote = "";
    String couponCode = "";
    boolean expressCheckout = false;
    /**
     * The currency symbol is read once, when the activity object is created.
     */
    private String currencySymbol = SessionHolder.getCurrencySymbol();
    /**
     * A value of exactly zero hides the payment chooser and skips the card charge.
     */
    private float grandTotal;
    private OrderData paymentInfo = new OrderData();
    private boolean hasCreditCardOption;
    private boolean cardsEnabled;
    private boolean hasCash;
    /**
     * This flag selects the cash-on-delivery flow: which payment branch runs, the link text and
     * target, and whether the payment-choice buttons are wired.
     */
    private boolean cashOnDelivery = false;
    private LinearLayout creditCardButton;
    private LinearLayout payPalButton;
    private LinearLayout creditCardLayout;
    private LinearLayout cashButton;
    /**
     * This holds the expiry field's text as the previous pass of its watcher left it.
     */
    String couponText = "";
    boolean isEnabled = false;
    private RelativeLayout bottomLayout;
    String errorMessage2 = "";
    JSONArray itemsJson = new JSONArray();
    private JSONArray benefitsArray;
    boolean hasCoupon = false;
    boolean hasGiftCard = false;
    boolean isAppointment = false;
    private ConstraintLayout constraintContainer;
    boolean hasNote = false;
    private SwitchCompat cartDiscountSwitch;
    private RelativeLayout cartDiscountLayout;
    private RelativeLayout cartDiscountLayout2;
    private ConstraintLayout cartDiscountInfoLayout;
    private TextView couponNameView;
    private TextView buttonLabel;
    boolean hasPendingChange = false;

    /**
     * Builds the whole checkout screen from the current cart and stored customer and order data.
     * The cart load and the empty-cart check must come before any layout work, because an empty
     * cart returns early.
     */
    public void initViews() {
        // A supplied cartTotals replaces the default OrderData, so every setter below writes into
        // the caller's object. This must run before paymentInfo is read for the saved-card label.
        if (cartTotals != null) {
            paymentInfo = cartTotals;
        }

        // Coupon, gift card and appointment flows read the booking cart table; every other
        // checkout reads tbl_cart.
        if (!hasCoupon && !hasGiftCard && !isAppointment) {
            cartItems = CartOrderApi.loadCartItems(SessionHolder.bizInfo.getBizId(), "tbl_cart");
        } else {
            cartItems = CartOrderApi.loadCartItems(SessionHolder.bizInfo.getBizId(), "tbl_cart_booking");
        }

        CartOrderApi.restoreRewards(cartItems);

        ImageView imgBtnClose = (ImageView) findViewById(R.id.imgButtonClose);
        imgBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code is chosen from the same three flags that choose the cart table,
                // so the caller can tell which flow closed.
                if (hasCoupon || isAppointment || hasGiftCard) {
                    setResult(623, null);
                } else {
                    setResult(626, null);
                }
                finish();
            }
        });

        // With an empty cart and no express checkout, setup stops here; none of the listeners
        // below, including the pay button, are wired. Express checkout continues even with an
        // empty list.
        if (cartItems.size() == 0 && !expressCheckout) {
            TextView emptyTv = (TextView) findViewById(R.id.nothing_here);
            emptyTv.setText(getResources().getString(R.string.menu_label_267));
            emptyTv.setVisibility(View.VISIBLE);
            hideProgress();
            return;

        }

        findViewById(R.id.membershipDiscountLayout).setVisibility(View.VISIBLE);

        bottomLayout = (RelativeLayout) findViewById(R.id.summeryCollaps);
        buttonsLayout = (LinearLayout) findViewById(R.id.shippingCollapse);
        buttonBarLayout = (LinearLayout) findViewById(R.id.finishCollapse);
        checkoutButtonLayout = (LinearLayout) findViewById(R.id.checkout_button_layout);
        headerLayout2 = (RelativeLayout) findViewById(R.id.payment_type_button_layout);
        actionLayout = (LinearLayout) findViewById(R.id.shippingLayout);
        confirmLayout = (RelativeLayout) findViewById(R.id.paymentLayout);
        headerLayout = (RelativeLayout) findViewById(R.id.billingHeaderLayout);
        View dividerTotal = findViewById(R.id.totalSaparator);
        dividerTotal.setVisibility(View.VISIBLE);
        checkoutButtonLayout.setVisibility(View.VISIBLE);

        TextView tvCheckout = (TextView) findViewById(R.id.checkoutBtn);
        tvCheckout.setText(getResources().getString(R.string.menu_label_314));
        tvCheckout.setTextColor(Color.parseColor(AppUtils.parseThemeColor(SessionHolder.Session.getButtonTextColor())));
        GradientDrawable drawableIn = (GradientDrawable) tvCheckout.getBackground();
        drawableIn.setColor(Color.parseColor(SessionHolder.Session.getButtonColor()));
        drawableIn.setStroke(1, Color.parseColor(SessionHolder.Session.getButtonColor()));

        TextView tvBackToShopping = (TextView) findViewById(R.id.backShoppingBtn);
        tvBackToShopping.setText(getResources().getString(R.string.menu_label_383));

        final ImageView summeryArrowImg = (ImageView)
                findViewById(R.id.arrow_summery_img);

        // 16 is used for both width and height here and in every arrow reload below.
        int size = 16;

        // The arrow points down while a section is collapsed and switches to the up icon once it
        // is expanded.
        String url = String.format("%s/templates/%s/accordeon_arrow.svg",
                AppUtils.getConfigValue("themeUrl", this), themeName);
        imageLoader.load(url, "accordeon_arrow.svg", summeryArrowImg,
                String.format("theme/%s", themeName), getResources().getString(
                        R.string.cartBlack), size, size);

        listLayout = (LinearLayout) findViewById(R.id.arrow_summery);
        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (bottomLayout.getVisibility() == View.VISIBLE) {
                    AppUtils.collapse(bottomLayout);
                    String url = String.format("%s/templates/%s/accordeon_arrow.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "accordeon_arrow.svg", summeryArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);

                } else {
                    AppUtils.expand(bottomLayout);

                    String url = String.format("%s/templates/%s/arrow_up.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "arrow_up.svg", summeryArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);

                }

            }
        });

        final ImageView shippingArrowImg = (ImageView)
                findViewById(R.id.arrow_shipping_img);
        final LinearLayout shippingArrow = (LinearLayout) findViewById(R.id.arrow_shipping);
        shippingArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (buttonsLayout.getVisibility() == View.VISIBLE) {
                    AppUtils.collapse(buttonsLayout);

                    String url = String.format("%s/templates/%s/accordeon_arrow.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "accordeon_arrow.svg", shippingArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);

                } else {
                    AppUtils.expand(buttonsLayout);

                    String url = String.format("%s/templates/%s/arrow_up.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "arrow_up.svg", shippingArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);

                }

            }
        });

        tvBackToShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCoupon || isAppointment || hasGiftCard) {
                    setResult(623, null);
                } else {
                    setResult(626, null);
                }
                finish();
            }
        });

        // Express checkout skips the summary, billing header and comments, and opens the payment
        // section directly.
        if (expressCheckout) {
            checkoutButtonLayout.setVisibility(View.GONE);
            findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.finishCollapse).setVisibility(View.VISIBLE);
            findViewById(R.id.summeryLayout).setVisibility(View.GONE);
            findViewById(R.id.billingHeaderLayout).setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.commentsLayout).setVisibility(View.GONE);
            headerLayout.requestFocus();

        }

        // The comments label uses a custom title only when one is set.
        if (!SessionHolder.getCommentsTitle().isEmpty()) {
            TextView commentLabel = (TextView) findViewById(R.id.commentsLabel);
            commentLabel.setText(SessionHolder.getCommentsTitle());
        }

        TextView paymentsubmitButton = (TextView) findViewById(R.id.payment_button);
        paymentsubmitButton.setText(getResources().getString(R.string.menu_label_248).toUpperCase());
        paymentsubmitButton.setTextColor(Color.parseColor(AppUtils.parseThemeColor(SessionHolder.Session.getButtonTextColor())));
        GradientDrawable paymentIn = (GradientDrawable) paymentsubmitButton.getBackground();
        paymentIn.setColor(Color.parseColor(SessionHolder.Session.getButtonColor()));
        paymentIn.setStroke(1, Color.parseColor(SessionHolder.Session.getButtonColor()));

        paymentsubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a plain cart checkout is validated here; coupon, appointment and gift card
                // flows skip isFormValid. On failure the button turns orange with prompt text and
                // nothing else changes.
                if (!hasCoupon && !isAppointment && !hasGiftCard && !isFormValid()) {
                    GradientDrawable drawable = (GradientDrawable) (v).getBackground();
                    drawable.setColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
                    ((TextView) v).setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.white));
                    ((TextView) v).setText(ActionPopUp.this.getResources().getString(R.string.menu_label_253));
                } else {

                    // A zero total has nothing to charge, so the payment-type chooser is hidden.
                    if (grandTotal == 0) {
                        findViewById(R.id.payTypeLayout).setVisibility(View.GONE);
                    } else {
                        if (!cashOnDelivery) {
                            // The chooser is shown only when more than one of the three options is
                            // enabled. With one or none, it keeps its current visibility.
                            int paymentOptions = 0;

                            if (hasCreditCardOption) {
                                paymentOptions++;
                            }
                            if (cardsEnabled) {
                                paymentOptions++;
                            }
                            if (hasCash) {
                                paymentOptions++;
                            }
                            if (paymentOptions > 1) {
                                findViewById(R.id.payTypeLayout).setVisibility(View.VISIBLE);
                            }
                        } else {
                            findViewById(R.id.payTypeLayout).setVisibility(View.GONE);
                        }
                    }

                    // This closes the shipping step and opens the payment step: the shipping
                    // section collapses, its arrow is reset to point down, and the confirm and
                    // finish sections open with focus on the name field.
                    headerLayout2.setVisibility(View.GONE);
                    findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
                    AppUtils.collapse(buttonsLayout);

                    String url = String.format("%s/templates/%s/accordeon_arrow.svg",
                            AppUtils.getConfigValue("themeUrl", ActionPopUp.this), themeName);

                    imageLoader.load(url, "accordeon_arrow.svg", shippingArrowImg,
                            String.format("theme/%s", themeName), getResources().getString(
                                    R.string.cartBlack), 16, 16);


                    shippingArrow.setVisibility(View.VISIBLE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    AppUtils.expand(buttonBarLayout);
                    findViewById(R.id.nameEdit).requestFocus();

                }
            }
        });

        final TextView terms = (TextView) findViewById(R.id.terms);
        // Views are looked up only when not already held, so references set earlier are kept.
        if (creditCardLayout == null) {
            creditCardLayout = (LinearLayout) findViewById(R.id.secondBlockLayout);
        }
        if (totalToPayLabel == null) {
            totalToPayLabel = (TextView) findViewById(R.id.totalToPayLabel);
        }

        TextView labelPowered = (TextView) findViewById(R.id.labelPowered);
        final TextView zoozLink = (TextView) findViewById(R.id.zoozLink);
        // In cash-on-delivery mode the provider link gets different text; its click target follows
        // the same flag.
        if (cashOnDelivery) {
            zoozLink.setText("Stripe.com");
        }
        final TextView termsLabel = (TextView) findViewById(R.id.termsLabel);
        final CheckBox termsCb = (CheckBox) findViewById(R.id.termsCheckBox);

        if (bodyContainer == null) {
            bodyContainer = (RelativeLayout) findViewById(R.id.ccLayout);
        }
        if (footerContainer == null) {
            footerContainer = (RelativeLayout) findViewById(R.id.haveCCLayout);
        }

        Button cbUseSavedCC = (Button) findViewById(R.id.cbUseSavedCC);
        TextView useSavedCC = (TextView) findViewById(R.id.useSavedCC);

        TextView paymentMethodValue = (TextView) findViewById(R.id.paymentMethodValue);
        paymentMethodValue.setText(getResources().getString(R.string.menu_label_264));

        cbUseSavedCC.setText(getResources().getString(R.string.menu_label_265));
        // This reads the payment type from paymentInfo, so it depends on the cartTotals swap at
        // the top of this method.
        useSavedCC.setText(String.format("%s %s",
                getResources().getString(R.string.menu_label_246),
                paymentInfo.getPaymentType()));

        // Toggling the terms box clears field errors and resets the label color from the error
        // state.
        termsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetFieldErrors();
                termsLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
            }
        });

        // This shows the card entry form and hides the saved-card panel.
        cbUseSavedCC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bodyContainer.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.GONE);
            }
        });

        if (creditCardButton == null) {
            creditCardButton = (LinearLayout) findViewById(R.id.ccButton);
        }

        if (payPalButton == null) {
            payPalButton = (LinearLayout) findViewById(R.id.paypalButton);
        }
        if (cashButton == null) {
            cashButton = (LinearLayout) findViewById(R.id.cashButton);
        }

        if (cashRadio == null) {
            cashRadio = (RadioButton) findViewById(R.id.cashRB);
        }

        if (payPalRadio == null) {
            payPalRadio = (RadioButton) findViewById(R.id.ppRB);
        }

        if (creditCardRadio == null) {
            creditCardRadio = (RadioButton) findViewById(R.id.ccRB);
        }

        // Radio button tinting needs API 21; older versions keep the default look.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            creditCardRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
            payPalRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
            cashRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
        }

        // Each payment choice sets the type, refreshes the total through handleCustomerResponse,
        // and leaves exactly one radio checked. The card form is visible only for the card choice.
        if (!cashOnDelivery) {
            creditCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View View) {

                    creditCardLayout.setVisibility(View.VISIBLE);
                    paymentInfo.setPaymentType("CreditCard");
                    totalToPayLabel.setText(handleCustomerResponse("CreditCard"));
                    creditCardRadio.setChecked(true);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(false);

                }
            });

            payPalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View View) {

                    creditCardLayout.setVisibility(View.GONE);
                    paymentInfo.setPaymentType("PayPal");
                    totalToPayLabel.setText(handleCustomerResponse("PayPal"));
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(true);
                    cashRadio.setChecked(false);

                }
            });

            cashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View View) {

                    creditCardLayout.setVisibility(View.GONE);
                    paymentInfo.setPaymentType("Cash");
                    totalToPayLabel.setText(handleCustomerResponse("Cash"));
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(true);

                }
            });
        }

        TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
        final EditText emailEditText = (EditText) findViewById(R.id.emailEdit);

        TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        final EditText phoneEditText = (EditText) findViewById(R.id.phoneEdit);

        final EditText commentsEditText = (EditText) findViewById(R.id.commentsEdit);

        TextView creditLabel = (TextView) findViewById(R.id.ccLabel);
        final TextView creditLabel2 = (TextView) findViewById(R.id.creditLabel);
        final EditText creditEditText = (EditText) findViewById(R.id.creditEdit);

        TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
        final EditText nameEditText = (EditText) findViewById(R.id.nameEdit);

        TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        final EditText dateEditText = (EditText) findViewById(R.id.dateEdit);

        TextView cvvLabel = (TextView) findViewById(R.id.cvvLabel);
        final EditText cvvEditText = (EditText) findViewById(R.id.cvvEdit);

        final EditText nameShippingEditText = (EditText) findViewById(R.id.nameShippingEdit);
        final TextView nameShippingLabel = (TextView) findViewById(R.id.nameShippingLabel);

        final EditText address1ShippingEditText = (EditText) findViewById(R.id.address1ShippingEdit);
        final TextView address1ShippingLabel = (TextView) findViewById(R.id.address1ShippingLabel);

        final EditText address2ShippingEditText = (EditText) findViewById(R.id.address2ShippingEdit);

        final EditText cityShippingEditText = (EditText) findViewById(R.id.cityShippingEdit);
        final TextView cityShippingLabel = (TextView) findViewById(R.id.cityShippingLabel);

        final EditText zipShippingEditText = (EditText) findViewById(R.id.zipShippingEdit);
        final TextView zipShippingLabel = (TextView) findViewById(R.id.zipShippingLabel);

        stateLabel = (TextView) findViewById(R.id.stateShippingLabel);
        titleView = (TextView) findViewById(R.id.countryShippingLabel);

        final EditText phoneShippingEditText = (EditText) findViewById(R.id.phoneShippingEdit);
        final TextView phoneShippingLabel = (TextView) findViewById(R.id.phoneShippingLabel);

        final TextView shippingTypeLabel = (TextView) findViewById(R.id.shippingTypeLabel);
        final TextView shippingLabel = (TextView) findViewById(R.id.shippingTopLabel);
        final TextView billingLabel = (TextView) findViewById(R.id.shippingTopLabel2);

        shippingTypeLabel.setText(getResources().getString(R.string.menu_label_382));

        shippingLabel.setText(getResources().getString(R.string.menu_label_364));
        billingLabel.setText(getResources().getString(R.string.menu_label_364));

        countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
        secondSpinner = (Spinner) findViewById(R.id.spinnerState);
        int stateId = 0;
        int coutryId = 0;

        // The lookup and the later save both need an id, so a missing one falls back to the
        // default constant before the first query.
        if (this.customerId == null) {
            this.customerId = ApiConfig.Constants.defaultCustomerId;
        }

        cursor = CustomerManager.queryCustomer(
                SessionHolder.bizInfo.getBizId(), this.customerId);

        cursorTwo = CartOrderApi.loadOrderHistory();

        // Prefill happens only when order history exists. The customer's name, email and phone are
        // nested inside that check, so with no past orders those fields stay empty even if a
        // customer row exists.
        if (cursorTwo != null && cursorTwo.getCount() > 0) {

            if (cursor != null && cursor.getCount() > 0) {

                String name1 = cursor.getString(cursor.getColumnIndex("cust_first_name"));

                if (!AppUtils.isNullOrEmpty(name1)) {
                    nameEditText.setText(name1);
                    nameLabel.setVisibility(View.VISIBLE);
                }

                String email = cursor.getString(cursor.getColumnIndex("cust_email"));
                if (!AppUtils.isNullOrEmpty(email)) {
                    emailEditText.setText(email);
                    emailLabel.setVisibility(View.VISIBLE);
                }

                String phone = cursor.getString(cursor.getColumnIndex("cust_phone1"));
                if (!AppUtils.isNullOrEmpty(phone)) {
                    phoneEditText.setText(phone);
                    phoneLabel.setVisibility(View.VISIBLE);
                }
            }

            String nameOrder = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_name"));

            if (!AppUtils.isNullOrEmpty(nameOrder)) {
                nameShippingEditText.setText(nameOrder);
                nameShippingLabel.setVisibility(View.VISIBLE);
            }

            String cursorAddress = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_address1"));

            if (!AppUtils.isNullOrEmpty(cursorAddress)) {
                address1ShippingEditText.setText(cursorAddress);
                address1ShippingLabel.setVisibility(View.VISIBLE);
            }

            String cursorAddress2 = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_address2"));

            if (!AppUtils.isNullOrEmpty(cursorAddress2)) {
                address2ShippingEditText.setText(cursorAddress2);
            }

            String cursorCity = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_city"));

            if (!AppUtils.isNullOrEmpty(cursorCity)) {
                cityShippingEditText.setText(cursorCity);
                cityShippingLabel.setVisibility(View.VISIBLE);
            }

            String cursorZip = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_zip"));

            if (!AppUtils.isNullOrEmpty(cursorZip)) {
                zipShippingEditText.setText(cursorZip);
                zipShippingLabel.setVisibility(View.VISIBLE);
            }

            String state = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_state"));

            if (!AppUtils.isNullOrEmpty(state)) {
                // State and country are stored as numeric ids for selectLocation. A missing value
                // leaves the id at 0.
                stateId = Integer.parseInt(state);
            }

            String country = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_country"));

            if (!AppUtils.isNullOrEmpty(country)) {
                coutryId = Integer.parseInt(country);
            }

            String cursorPhone = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_phone"));

            if (!AppUtils.isNullOrEmpty(cursorPhone)) {
                phoneShippingEditText.setText(cursorPhone);
                phoneShippingLabel.setVisibility(View.VISIBLE);
            }

        }

        // This runs with or without history; without history, both ids are 0.
        selectLocation(stateId, coutryId, countrySpinner);

        tvCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkout needs a stored customer with a phone number. Without one, the signup
                // dialog is shown and nothing else in this click runs.
                if (!CustomerManager.hasCustomerWithPhone(SessionHolder.bizInfo.getBizId())) {
                    showSignupRequiredDialog();
                    return;
                }

                // The customer is queried again so values stored since setup are placed into the
                // form. The result also decides insert or update when paying.
                cursor = CustomerManager.queryCustomer(
                        SessionHolder.bizInfo.getBizId(), customerId);

                if (cursor != null && cursor.getCount() > 0) {

                    String cursorName = cursor.getString(cursor.getColumnIndex("cust_first_name"));

                    if (!AppUtils.isNullOrEmpty(cursorName)) {
                        nameEditText.setText(cursorName);
                        nameLabel.setVisibility(View.VISIBLE);
                    }

                    String cursorEmail = cursor.getString(cursor.getColumnIndex("cust_email"));

                    if (!AppUtils.isNullOrEmpty(cursorEmail)) {
                        emailEditText.setText(cursorEmail);
                        emailLabel.setVisibility(View.VISIBLE);
                    }

                    String cursorPhone = cursor.getString(cursor.getColumnIndex("cust_phone1"));

                    if (!AppUtils.isNullOrEmpty(cursorPhone)) {
                        phoneEditText.setText(cursorPhone);
                        phoneLabel.setVisibility(View.VISIBLE);
                    }

                    if (cursorTwo != null && cursorTwo.getCount() > 0) {
                        String cursorPhone2 = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_phone"));

                        if (!AppUtils.isNullOrEmpty(cursorPhone2)) {
                            phoneShippingEditText.setText(cursorPhone2);
                            phoneShippingLabel.setVisibility(View.VISIBLE);
                        }

                        String cursorName2 = cursorTwo.getString(cursorTwo.getColumnIndex("ord_sip_name"));

                        if (!AppUtils.isNullOrEmpty(cursorName2)) {
                            nameShippingEditText.setText(cursorName2);
                            nameShippingLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // With hasNote set, the screen goes through initViews2 behind a progress
                // indicator; otherwise the payment buttons are shown directly.
                if (hasNote) {
                    showProgress("");
                    initViews2();

                } else {
                    showPaymentButtons();

                }

            }
        });

        nameShippingLabel.setText(getResources().getString(R.string.menu_label_247));

        nameShippingEditText.setHint(getResources().getString(R.string.menu_label_247));
        nameShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        nameShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        // Each field watcher clears shown errors on any edit. Its floating label goes INVISIBLE
        // rather than GONE when the field is empty, so the layout does not shift.
        nameShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (nameShippingEditText.getText().toString().equals("")) {
                    nameShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    nameShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        nameShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nameShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    nameShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    nameShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        address1ShippingLabel.setText(getResources().getString(R.string.menu_label_86));
        address1ShippingEditText.setHint(getResources().getString(R.string.menu_label_310));
        address1ShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        address1ShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        address1ShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (address1ShippingEditText.getText().toString().equals("")) {
                    address1ShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    address1ShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        address1ShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    address1ShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        address2ShippingEditText.setHint(getResources().getString(R.string.menu_label_311));
        address2ShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        address2ShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        address2ShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                // The first address line's label serves both lines and stays visible while either
                // line has text.
                if (address1ShippingEditText.getText().toString().equals("") && address2ShippingEditText.getText().toString().equals("")) {
                    address1ShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    address1ShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        address2ShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    address2ShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    // Focus on the second line recolors the shared label of the first line.
                    address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        cityShippingLabel.setText(getResources().getString(R.string.menu_label_87));
        cityShippingEditText.setHint(getResources().getString(R.string.menu_label_87));
        cityShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        cityShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        cityShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (cityShippingEditText.getText().toString().equals("")) {
                    cityShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    cityShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cityShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cityShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    cityShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    cityShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        zipShippingLabel.setText(getResources().getString(R.string.menu_label_88));
        zipShippingEditText.setHint(getResources().getString(R.string.menu_label_88));
        zipShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        zipShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        zipShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (zipShippingEditText.getText().toString().equals("")) {
                    zipShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    zipShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        zipShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    zipShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    zipShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    zipShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        stateLabel.setText(getResources().getString(R.string.menu_label_13));
        secondSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        titleView.setText(getResources().getString(R.string.menu_label_12));
        countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        phoneShippingLabel.setText(getResources().getString(R.string.menu_label_245));
        phoneShippingEditText.setHint(getResources().getString(R.string.menu_label_245));
        phoneShippingEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        phoneShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        phoneShippingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (phoneShippingEditText.getText().toString().equals("")) {
                    phoneShippingLabel.setVisibility(View.INVISIBLE);
                } else {
                    phoneShippingLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        phoneShippingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneShippingEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    phoneShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    phoneShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        final TextView textView = (TextView) findViewById(R.id.txtSummary);
        textView.setText(String.format("1. %s", getResources().getString(R.string.menu_label_305)));

        final TextView textView2 = (TextView) findViewById(R.id.txtShipping);
        textView2.setText(String.format("2. %s", getResources().getString(R.string.menu_label_308)));

        cartDiscountInfoLayout = (ConstraintLayout) findViewById(R.id.cartDiscountInfoLayout);
        cartDiscountLayout = (RelativeLayout) findViewById(R.id.cartDiscountLayout);
        cartDiscountLayout2 = (RelativeLayout) findViewById(R.id.cartDiscountLayout2);
        couponNameView = (TextView) findViewById(R.id.cartDiscountCouponNameValue);
        buttonLabel = (TextView) findViewById(R.id.cartDiscountCouponValue);
        cartDiscountSwitch = (SwitchCompat) findViewById(R.id.cartDiscountSwitch);
        // The activity itself handles the switch's clicks.
        cartDiscountSwitch.setOnClickListener(this);

        // cartBenefits must be set before this method runs. Only the first benefit is shown, and
        // the switch starts checked.
        if (cartBenefits.size() > 0) {
            cartDiscountSwitch.setChecked(true);
            BBCartBenefitObject cartBenefit = (BBCartBenefitObject) cartBenefits.get(0);
            cartDiscountInfoLayout.setVisibility(View.VISIBLE);
            cartDiscountLayout.setVisibility(View.VISIBLE);
            cartDiscountLayout2.setVisibility(View.VISIBLE);
            couponNameView.setText(cartBenefit.getName());

            StringBuilder benefitType = new StringBuilder();

            // Type "amount" shows the value with the currency symbol, for example "10 $" passed
            // through formatCurrency. Any other type is shown as a percentage, for example "10%".
            if (cartBenefit.getType().equals("amount")) {
                benefitType.append(cartBenefit.getValue()).append(" ").append(currencySymbol);
                buttonLabel.setText(AppUtils.formatCurrency(benefitType.toString()));
            } else {
                benefitType.append(cartBenefit.getValue()).append("%");
                buttonLabel.setText(benefitType.toString());
            }
        }

        populateCart();

        creditLabel.setText(getResources().getString(R.string.menu_label_246));

        labelPowered.setText(getResources().getString(R.string.menu_label_252));

        termsLabel.setText(getResources().getString(R.string.menu_label_256));
        terms.setText(getResources().getString(R.string.menu_label_257));

        emailLabel.setText(getResources().getString(R.string.menu_label_37));
        emailEditText.setHint(this.getResources().getString(R.string.menu_label_37));
        emailEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        emailEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (emailEditText.getText().toString().equals("")) {
                    emailLabel.setVisibility(View.INVISIBLE);
                } else {
                    emailLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    emailLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    emailLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        phoneLabel.setText(getResources().getString(R.string.menu_label_245));
        phoneEditText.setHint(this.getResources().getString(R.string.menu_label_245));
        phoneEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        phoneEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (phoneEditText.getText().toString().equals("")) {
                    phoneLabel.setVisibility(View.INVISIBLE);
                } else {
                    phoneLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        commentsEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        creditLabel2.setText(getResources().getString(R.string.menu_label_246));

        creditEditText.setHint(this.getResources().getString(R.string.menu_label_246));
        creditEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        creditEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        creditEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (creditEditText.getText().toString().equals("")) {
                    creditLabel2.setVisibility(View.INVISIBLE);
                } else {
                    creditLabel2.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        creditEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    creditEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    creditLabel2.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    creditLabel2.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        nameLabel.setText(getResources().getString(R.string.menu_label_247));

        nameEditText.setHint(this.getResources().getString(R.string.menu_label_247));
        nameEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        nameEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (nameEditText.getText().toString().equals("")) {
                    nameLabel.setVisibility(View.INVISIBLE);
                } else {
                    nameLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nameEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    nameLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    nameLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        dateLabel.setText(getResources().getString(R.string.menu_label_249));

        dateEditText.setHint("MM/YY");
        dateEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        dateEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        // Keeps the expiry field in MM/YY form and drops dates that already passed
        dateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                resetFieldErrors();
                if (dateEditText.getText().toString().equals("")) {
                    dateLabel.setVisibility(View.INVISIBLE);
                } else {
                    dateLabel.setVisibility(View.VISIBLE);
                }

                // The previous watcher pass saves the expiry text in couponText, so comparing
                // against it tells typing forward from deleting. Example: after "1", typing "2"
                // gives "12" (previous "1", no slash), so a slash is added. After "12/", deleting
                // the slash gives "12" (previous ends in "/"), so the "2" is removed as well,
                // leaving "1".
                int len = editable.length();
                String dateString = editable.toString();
                // Every setText or delete made in this watcher runs the watcher again on the new
                // text. The nested pass for "12/" has length 3, matches no branch, and only
                // updates couponText.
                if (len == 2 && !couponText.endsWith("/")) {

                    // A two-digit month from 00 to 12 gets "/" appended and the cursor moved to
                    // the end. A value above 12 loses its last digit; for example, "13" becomes
                    // "1".
                    if (Integer.parseInt(dateString) <= 12) {
                        dateEditText.setText(String.format("%s/", dateEditText.getText().toString()));
                        dateEditText.setSelection(dateEditText.getText().toString().length());

                    } else {
                        dateEditText.getText().delete(editable.length() - 1, editable.length());
                    }

                } else if (len == 2 && couponText.endsWith("/")) {
                    // Backspacing over the slash also removes the month's second digit, so "12/"
                    // goes straight to "1".
                    editable = dateEditText.getText().delete(editable.length() - 1, editable.length());
                    dateEditText.setText(editable.toString());
                    dateEditText.setSelection(dateEditText.getText().toString().length());

                } else if (len == 1) {
                    // A single digit from 2 to 9 can only be a whole month, so it is padded and
                    // closed at once; for example, "5" becomes "05/". A "0" or "1" waits for a
                    // second digit.
                    if (Integer.parseInt(dateString) > 1) {
                        dateEditText.setText(String.format("0%s/", dateEditText.getText().toString()));
                    }
                    dateEditText.setSelection(dateEditText.getText().toString().length());

                } else if (len == 5) {
                    // With a non-lenient parse, "13/25" is rejected instead of rolling over into
                    // the next year. The parsed date is midnight on the first day of that month,
                    // so the current month already compares as before now.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/yy", Locale.getDefault());
                    sdf.setLenient(false);
                    try {
                        Date date = sdf.parse(dateString);

                        if (date.before(new Date())) {
                            // A past date loses its last year digit, for example "01/20" becomes
                            // "01/2", so the user has to type the year again.
                            editable = dateEditText.getText().delete(editable.length() - 1, editable.length());
                            dateEditText.setText(editable.toString());
                            dateEditText.setSelection(dateEditText.getText().toString().length());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // This must run last so the next pass compares against the text this pass left in
                // the field, including any edits made above.
                couponText = dateEditText.getText().toString();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        dateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dateEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    dateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    dateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        cvvLabel.setText(getResources().getString(R.string.cvv));

        cvvEditText.setHint(this.getResources().getString(R.string.cvv));
        cvvEditText.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
        cvvEditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        cvvEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                resetFieldErrors();
                if (cvvEditText.getText().toString().equals("")) {
                    cvvLabel.setVisibility(View.INVISIBLE);
                } else {
                    cvvLabel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cvvEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cvvEditText.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
                    cvvLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
                } else {
                    cvvLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
                }
            }
        });

        zoozLink.setClickable(true);
        zoozLink.setMovementMethod(LinkMovementMethod.getInstance());
        // The underline is added to the paint flags taken from the terms view.
        zoozLink.setPaintFlags((terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG));
        zoozLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The link target follows cashOnDelivery, the same flag that swaps the link label
                // near the top of setup.
                String url = cashOnDelivery ? ("https://stripe.com") : ("http://zooz.com");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

            }
        });

        terms.setClickable(true);
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setPaintFlags((terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG));
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showProgress("");

                // The terms page receives the business id and express=1 for express checkout,
                // otherwise express=0; for example, bizid=42&express=0.
                String urlLink = String.format(
                        "%s/MobileShopTerms.php?bizid=%s&express=%s",
                        AppUtils.getConfigValue("paptapUrl", ActionPopUp.this),
                        SessionHolder.bizInfo.getBizId(),
                        expressCheckout ? "1" : "0");

                LayoutInflater popUpInflater = getLayoutInflater();
                View textViewLayout = popUpInflater.inflate(
                        R.layout.mobile_terms, dialogHost, false);

                // The dialog is built now but shown only when the page finishes loading, so the
                // progress shown above covers the load.
                AlertDialog builder = new AlertDialog.Builder(ActionPopUp.this).setPositiveButton(ActionPopUp.this.getResources().getString(R.string.menu_label_9), null)
                        .create();

                builder.setView(textViewLayout, 0, 0, 0, 0);
                builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Clearing these flags lets the dialog's WebView take focus and keyboard input.
                builder.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                WebView webView = (WebView) textViewLayout.findViewById(R.id.aboutPapTapWV);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setScrollbarFadingEnabled(false);
                WebSettings webViewSet = webView.getSettings();
                webViewSet.setLoadsImagesAutomatically(true);
                webViewSet.setUseWideViewPort(true);
                webViewSet.setSupportZoom(true);
                webViewSet.setBuiltInZoomControls(true);
                // Caching is off, so the terms page is fetched fresh on every open.
                webViewSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webViewSet.setAppCacheEnabled(false);
                webViewSet.setJavaScriptEnabled(true);
                webView.loadUrl(urlLink);
                webView.setInitialScale(50);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The OK button exists only after show, so its listener is attached here
                        // rather than when the dialog is built.
                        builder.show();
                        Button okButton = builder.getButton(DialogInterface.BUTTON_POSITIVE);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builder.dismiss();
                            }
                        });
                        hideProgress();
                    }
                });
            }
        });

        final TextView payNowBtn = (TextView) findViewById(R.id.btn_ok_buy);
        payNowBtn.setTextColor(Color.parseColor(AppUtils.parseThemeColor(SessionHolder.Session.getButtonTextColor())));
        GradientDrawable drawable = (GradientDrawable) payNowBtn.getBackground();
        drawable.setColor(Color.parseColor(SessionHolder.Session.getButtonColor()));
        drawable.setStroke(1, Color.parseColor(SessionHolder.Session.getButtonColor()));
        payNowBtn.setText(getResources().getString(R.string.menu_label_239).toUpperCase());

        payNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 2);

                // The network check comes before validation and before the progress dialog, so
                // this early return has nothing to clean up.
                if (!AppUtils.isNetworkAvailable(ActionPopUp.this)) {
                    AppUtils.showToast(ActionPopUp.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.no_internet), "error");
                    return;
                }

                if (!validateForm()) {
                    return;
                }

                // The CVV is kept only for non-cash payments.
                if (!cashRadio.isChecked()) {
                    cvvNumber = cvvEditText.getText().toString();
                }

                paymentInfo.setCustomerPhone(phoneEditText.getText().toString().trim());
                paymentInfo.setCustomerEmail(emailEditText.getText().toString().trim());
                paymentInfo.setCustomerName(nameEditText.getText().toString().trim());

                paymentInfo.setShippingName(nameShippingEditText.getText().toString().trim());
                paymentInfo.setShippingAddress1(address1ShippingEditText.getText().toString().trim());
                paymentInfo.setShippingAddress2(address2ShippingEditText.getText().toString().trim());
                paymentInfo.setShippingZip(zipShippingEditText.getText().toString().trim());
                paymentInfo.setShippingCity(cityShippingEditText.getText().toString().trim());

                // The spinners' selected rows carry the country and state ids in their tags. With
                // no selection, the field in paymentInfo keeps whatever value it had.
                if (countrySpinner.getSelectedView() != null) {
                    paymentInfo.setShippingCountry(countrySpinner.getSelectedView().getTag().toString());
                }
                if (secondSpinner.getSelectedView() != null) {
                    paymentInfo.setShippingState(secondSpinner.getSelectedView().getTag().toString());
                }

                paymentInfo.setShippingPhone(phoneShippingEditText.getText().toString().trim());

                paymentInfo.setComment(commentsEditText.getText().toString().trim());

                // The dialog is indeterminate and not cancellable, so the user cannot leave it;
                // every exit from the background work has to hide it.
                progressDialog = ProgressDialog.show(ActionPopUp.this, "",
                        getResources().getString(R.string.menu_label_258), true, false);

                // The customer save and the payment request run on the executor, off the UI
                // thread. The progress dialog opened above stays up until one of the branches
                // hides it.
                executor.submit(() -> {
                    try {

                        if (customerId == null) customerId = ApiConfig.Constants.defaultCustomerId;

                        // This uses the cursor from the last customer query, made either during
                        // setup or in the checkout click. A row already present means update;
                        // otherwise a new customer is inserted under customerId.
                        if (cursor.getCount() > 0) {
                            CustomerManager.updateCustomer(customerId, paymentInfo);

                        } else {
                            CustomerManager.insertCustomer(customerId, paymentInfo);
                        }

                        // Outside cash-on-delivery, a cash payment or a zero total completes from
                        // the locally built cart items. Anything else goes to the card payment
                        // with the billing fields from paymentInfo and the raw expiry and card
                        // number text.
                        if (!cashOnDelivery) {
                            if (cashRadio.isChecked() || grandTotal == 0) {
                                buildCartItems();
                                runOnUiThread(()->finishPayment());
                            } else {
                                submitCardPayment(paymentInfo.getBillingId(), paymentInfo.getBillingName(),
                                        paymentInfo.getBillingEmail(), dateEditText.getText().toString(), creditEditText.getText().toString());
                            }

                        } else {
                            // In cash-on-delivery mode there are three paths: a zero total sends
                            // the order with no card, a saved card marked as used sends its inner
                            // id, and otherwise a new card is charged.
                            if (grandTotal == 0) {
                                buildCartItems();
                                JSONObject orderData = buildOrderJson();

                                // getLocales exists from API 24; older versions read the single
                                // configuration locale. Either way only the country code goes into
                                // the request.
                                String country = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        ? getResources().getConfiguration().getLocales().get(0).getCountry()
                                        : getResources().getConfiguration().locale.getCountry();
                                String payloadStr = ApiConfig.Constants.buildRequest(orderData, country, "", "");

                                CartOrderApi.setCustomerStripeOrder(ActionPopUp.this::getJSON, payloadStr);
                                // The benefit is removed from the current cart table right after
                                // the order call returns, not inside the getJSON callback.
                                CartOrderApi.deleteBenefit(currentCartTable());

                            } else if (SessionHolder.savedCard != null && SessionHolder.savedCard.isUsed()) {
                                buildCartItems();
                                JSONObject stripeData = buildOrderJson();
                                stripeData.put("card_inner_id", SessionHolder.savedCard.getCardInnerId());

                                String country = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        ? getResources().getConfiguration().getLocales().get(0).getCountry()
                                        : getResources().getConfiguration().locale.getCountry();

                                String actionStr = ApiConfig.Constants.buildRequest(stripeData, country, "", "");
                                CartOrderApi.setCustomerStripeOrder(ActionPopUp.this::getJSON, actionStr);
                                CartOrderApi.deleteBenefit(currentCartTable());

                            } else {
                                String dateStr = dateEditText.getText().toString();
                                String[] dateParts = dateStr.split("/");

                                int month = 0;
                                int year = 0;

                                // The new-card path rebuilds the cart items only when no benefits
                                // array exists yet, unlike the other paths, which always rebuild.
                                if (benefitsArray == null) {
                                    buildCartItems();
                                }

                                // An expiry of "07/27" gives month 7 and year 27; the two-digit
                                // year is passed on unchanged. Anything without exactly one slash
                                // leaves both at 0.
                                if (dateParts.length == 2) {
                                    month = Integer.valueOf(dateParts[0]);
                                    year = Integer.valueOf(dateParts[1]);
                                }

                                // A zero month or year stops the charge here. The progress must be
                                // hidden on this path because the dialog cannot be cancelled.
                                if (month == 0 || year == 0) {
                                    AppUtils.showToast(ActionPopUp.this,
                                            (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                                            getResources().getString(R.string.empty_expiration),
                                            "error", false);
                                    hideProgress();
                                    return;
                                }

                                chargeCard(creditEditText.getText().toString(), month, year,
                                        cvvEditText.getText().toString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(ActionPopUp.this,
                                (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.comunication_error),
                                "error", false);
                        hideProgress();
                    }
                });
            }

            private void finishPayment() {
                showChatUnreadBadge();
            }
        });

        // When totals were passed in, the back button and the email and phone fields are hidden.
        if (cartTotals != null) {
            findViewById(R.id.backShoppingBtnWrapper).setVisibility(View.GONE);
            findViewById(R.id.emailWrapper).setVisibility(View.GONE);
            findViewById(R.id.phoneWrapper).setVisibility(View.GONE);
        }

        hideProgress();

        // Fades the summary section in once setup is done.
        bottomLayout.animate().alpha(1.0f).setDuration(300);

        // Cash-on-delivery mode always uses the card payment type and never shows the payment-type
        // chooser. The click handlers for the choices are not wired in this mode.
        if (cashOnDelivery) {

            findViewById(R.id.payTypeLayout).setVisibility(View.GONE);

            paymentInfo.setPaymentType("CreditCard");
            totalToPayLabel.setText(handleCustomerResponse("CreditCard"));

            if (SessionHolder.savedCard != null) {

                LinearLayout payLayout = (LinearLayout) findViewById(R.id.defaultPaymentLayout);
                payLayout.setVisibility(View.VISIBLE);

                constraintContainer = (ConstraintLayout) payLayout.findViewById(R.id.defaultPaymentInfo);
                creditCardLayout.setVisibility(View.GONE);
                TextView typeValueTv = (TextView) constraintContainer.findViewById(R.id.typeValue);
                TextView last4DigValueTv = (TextView) constraintContainer.findViewById(R.id.last4DigitsValue);

                typeValueTv.setText(SessionHolder.savedCard.getCardType());
                // Only the last four digits are shown; for example, last4 "4242" displays as
                // "****-****-****-4242".
                last4DigValueTv.setText(String.format("****-****-****-%s",
                        SessionHolder.savedCard.getLast4()));

                TextView vendorTv = (TextView) constraintContainer.findViewById(R.id.vendorValue);
                vendorTv.setVisibility(View.VISIBLE);
                vendorTv.setText(SessionHolder.savedCard.getVendor());

                View btnUseOtherCard = payLayout.findViewById(R.id.useDiffrentCardBtn);
                // The activity itself receives this click, as it does for the discount switch.
                btnUseOtherCard.setOnClickListener(this);

                // Marking the saved card as used sends the pay button's cash-on-delivery branch
                // down the saved-card path, which adds card_inner_id to the order.
                SessionHolder.savedCard.setUsed(true);

            } else {
                // Without a saved card, the card entry form is shown so the new-card branch can
                // read number, expiry and CVV.
                creditCardLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
