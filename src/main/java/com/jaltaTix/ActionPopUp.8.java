package com.jaltaTix;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.meldeto.MapListAdapter;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.PTLoyaltyObject;
import com.global.PaptapApplication;
import com.admin.elements.CartOrderApi;
import com.admin.elements.MembershipDataMapper;
import com.helpers.PaymentHelper;
import com.paptap.pt429723.R;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;
import devTools.AppUtils;
import devTools.BackgroundTask;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import io.objectbox.Box;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen: address spinners, cart totals, payment, and the JSON responses that come back
 * keyed by request code.
 */
public class ActionPopUp extends BizBaseActivity implements PaymentHelper.PaymentCallback, BackgroundTask.TaskCallback, JsonTask.JsonCallback {

    ImageLoader cartManager;
    String customerId;
    TextView titleView, stateLabel;
    Spinner countrySpinner, secondSpinner;
    TextView totalToPayLabel;
    RadioButton creditCardRadio, cashRadio;
    LinearLayout cartItemsLayout;
    OrderData cartTotals;
    /**
     * Holds the tax rate percentage while calculateTotals runs.
     */
    private float startX;
    private float discountAmount; // tax
    /**
     * lastX holds the membership discount percentage and lastY the resulting amount; both are
     * reset by calculateTotals.
     */
    private float lastX, lastY;
    private float grandTotal; // total order
    private String paymentMethodToken;
    String customerEmail, customerName2, cardType;
    ArrayList<CartItem> cartItems;
    LinearLayout buttonsLayout;
    RelativeLayout confirmLayout;
    TextView labelOne, labelTwo;
    Cursor cursor;
    String paymentMethod;
    String address = "", billingNote = "";
    String couponCode = "";
    boolean expressCheckout = false;
    private float cartSubTotal = 0, cartDiscountAmount = 0;
    private String currencySymbol = SessionHolder.getCurrencySymbol();
    private OrderData paymentInfo = new OrderData();
    private ArrayList<PTLoyaltyObject> availableRewards = new ArrayList<PTLoyaltyObject>();

    //place order vars
    String confirmedOrderId = "";

    boolean hasCoupon = false, hasGiftCard = false;
    boolean isAppointment = false;
    boolean paymentInProgress = false;

    /**
     * Fills the country spinner and wires it to reload the states and recompute on every
     * selection.
     */
    private void loadCountries(final int selectedStateId, final int selectedCountryId, final Spinner spinner) {
        dbHelper = new DatabaseHelper(this);
        // The union adds a blank row with id 0 as the "nothing chosen" entry. It appears only if a
        // country with id 1 exists, and sorts first because its name is empty.
        final Cursor cursor = dbHelper.runQuery("SELECT 0 AS _id,'' AS _value FROM Country where country_id = 1  union SELECT country_id AS _id,country_name AS _value FROM Country order by country_name");

        final ArrayList<Map<String, String>> countriesList = new ArrayList<Map<String, String>>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> map;

                    map = new HashMap<String, String>();

                    map.put("_id", cursor.getString(0));
                    map.put("_value", cursor.getString(1));

                    countriesList.add(map);

                } while (cursor.moveToNext());
            }
        }

        final MapListAdapter adapterItems
         = new MapListAdapter(this, countriesList,
         R.layout.custom_spinner_item_text,

         new String[] {"_value"},
         new int[] {R.id.text1},
         true);


        spinner.setAdapter(adapterItems);

		final int idx=AppUtils.get_spin_index(cursor,String.valueOf(selectedCountryId));

        spinner.setSelection(idx);

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                // Returning false lets the spinner still handle the touch and open.
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                final Spinner state = (Spinner) findViewById(R.id.spinnerState);

                // The row tag is read as the country id. "0" is the blank entry.
                String selCountry = selectedItemView.getTag().toString();

                onAddressChanged();

                if (selCountry.equals("0")) {

                    // The tax/shipping notice is shown only for plain carts, not coupons, gift
                    // cards or appointments.
                    if (!hasCoupon && !isAppointment && !hasGiftCard) {
                        findViewById(R.id.taxShippingStatus).setVisibility(View.VISIBLE);
                    }
					titleView.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));

                } else {
                    findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
                    // A real country triggers a cart rebuild and a fresh submit so tax and
                    // shipping can be recomputed.
                    buildCartItems();
                    submitAsync();
					titleView.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					(countrySpinner.getBackground()).setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);


                }
                // States are reloaded on every country change, always preselecting the state id
                // the screen was opened with.
                loadStates(selectedStateId, selCountry, state);
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

    }

    /**
     * Only country id 1 gets a real state list. Other countries get just the blank entry, and the
     * spinner is disabled.
     */
    private void loadStates(final int selectedStateId, final String selectedCountryId, final Spinner spinner) {
        dbHelper = new DatabaseHelper(this);
        String query;
        query = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1  union SELECT state_id AS _id,state_name AS _value FROM state order by state_name";

        // only the country with id 1 has a state list
        if (!selectedCountryId.equals("1")) {
            query = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1";
            spinner.setEnabled(false);

        } else {
            spinner.setEnabled(true);
        }

        final Cursor cursor = dbHelper.runQuery(query);

        final ArrayList<Map<String, String>> statesList = new ArrayList<Map<String, String>>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, String> map;

                    map = new HashMap<String, String>();

                    map.put("_id", cursor.getString(0));
                    map.put("_value", cursor.getString(1));

                    statesList.add(map);

                } while (cursor.moveToNext());
            }
        }

        final MapListAdapter adapterItems
         = new MapListAdapter(this, statesList, R.layout.custom_spinner_item_text,

         new String[] {"_value"},
         new int[] {R.id.text1},
         true);


        spinner.setAdapter(adapterItems);

		final int idx=AppUtils.get_spin_index(cursor,String.valueOf(selectedStateId));

        spinner.setSelection(idx);

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String selectedState = selectedItemView.getTag().toString();

                onAddressChanged();

                if (selectedState.equals("0")) {
		
                    stateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));

                } else {
                    stateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					(secondSpinner.getBackground()).setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

                }

            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });


    }

    /**
     * Each request code is tested separately, not as an else chain. Parse failures for most codes
     * are swallowed and nothing is shown.
     */
    @Override
    public void getJSON(int code, String output) {
        super.getJSON(code, output);

        if (code == 628) {
            try {

                JSONArray resultsData = new JSONArray(output);

                populateShippingOptions(resultsData);

            } catch (JSONException e) {

            }
        }

        if (code == 636) {

            try {
                loadProgramsAsync(output);
            } catch (Exception e) {

            }
        }

        if (code == 638) {

            try {
                JSONObject orderDetails = new JSONObject(output);
                showMembershipMessage(orderDetails);

            } catch (JSONException e) {

            }

        }

        if (code == 639) {

            try {
                JSONObject orderDetails = new JSONObject(output);
                showScratchEmptyMessage(orderDetails);

            } catch (Exception e) {

            }

        }

        if (code == 637) {

            try {
                JSONObject orderDetails = new JSONObject(output);
                saveMembershipSubscription(orderDetails);

            } catch (JSONException e) {

            }

        }

        if (code == 634) {
            try {
                JSONObject orderDetails = new JSONObject(output);
                confirmedOrderId = orderDetails.getString("order_id");
                // Posted to the UI thread because the order-placed step finishes the activity.
                runOnUiThread(() -> onOrderPlaced());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (code == 635) {
            handleOrderUpdate(output);
        }

        if (code == 1000) {
            try {
                JSONObject orderDetails = new JSONObject(output);
                handleTransactionObjects(orderDetails);

            } catch (JSONException e) {

            }
        }

        if (code == 646) {
            try {

                JSONObject dataObject = new JSONObject(output);

                handleChargeResponse(dataObject);
                // Returns early only after a successful parse. On failure the error toast and
                // hideProgress run instead.
                return;

            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.comunication_error), "error");
                hideProgress();
            }

        }

        if (code == 650) {


            try {
                JSONObject dataObject = new JSONObject(output);
                String responseCode = dataObject.getString("code");

                // A "code" of "0" means the server rejected some cart items. Any other value lets
                // payment continue.
                if (responseCode.equals("0")) {
                    JSONArray errorsList = dataObject.getJSONArray("errors");
                    showCartItemErrors(errorsList);

                } else {
                    showPaymentButtons();

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs whether or not the response parsed, so the progress indicator never stays up
            // here.
            hideProgress();
        }

    }

    private void onOrderPlaced() {

        finishWithResult(false);
    }

    /**
     * Only errors with code "0" are handled. The first one marks its matching rows and shows a
     * single dialog, then returns; later errors are not shown.
     */
    public void showCartItemErrors(JSONArray errorsList) {

        String errorCode;
        String errorMessage;
        String resultForItemId;
        String resultForItemType;

        int listLength = errorsList.length();

        JSONObject errorDetails;
        String dialogMessage, okButtonLabel;

        int length = cartItems.size();

        for (int i = 0; i < listLength; i++) {

            try {

                errorDetails = errorsList.getJSONObject(i);
                errorCode = errorDetails.getString("code");

                if (errorCode.equals("0")) {

                    resultForItemType = errorDetails.getString("type");
                    resultForItemId = errorDetails.getString("id");

                    for (int j = 0; j < length; j++) {

                        CartItem theItem = cartItems.get(j);
                        String itemType = theItem.getType();
                        String itemId = theItem.getId();

                        if (itemType.equals(resultForItemType) && itemId.equals(resultForItemId)) {

                            // displaying UI indicators of insufficient memberships/ punch passes for cart line items
                            RelativeLayout theItemRow = (RelativeLayout) cartItemsLayout.getChildAt(j).findViewWithTag(theItem);

                            theItemRow.findViewById(R.id.warningImage).setVisibility(View.VISIBLE);
                            TextView calnedTextView = (TextView) theItemRow.findViewById(R.id.rewardValueTextView);
                            calnedTextView.setTextColor(Color.RED);

                        }
                    }

                    // loading dialog details
                    String itemType;
                    if (errorDetails.getString("type").equals("subscription")) {
                        itemType = getString(R.string.subscription);
                    } else {
                        itemType = getString(R.string.punch_pass);
                    }

                    errorMessage = errorDetails.getString("message");

                    // Any message other than "no_uses_left" is shown as expired.
                    if (errorMessage.equals("no_uses_left")) {
                        dialogMessage = getString(R.string.no_uses_left);
                        dialogMessage = dialogMessage.replace("#item_type#", itemType);
                    } else {
                        dialogMessage = getString(R.string.subscription_expired);
                        dialogMessage = dialogMessage.replace("#item_type#", itemType);
                    }

                    okButtonLabel = getString(R.string.ok_got_it);

                    // showing dialog details
					showMessageDialog(dialogMessage, null, okButtonLabel, 0);
					return;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Code "1" is success, "0" carries a server charge message, and anything else gets the generic
     * communication error.
     */
    public void handleChargeResponse(JSONObject responseObject) {
        try {
            String msgCode = responseObject.getString("code");
            if (msgCode.equals("1")) {
                confirmedOrderId = responseObject.getString("order_id");
                showCongratulationLayout();
                finishWithResult(false);


                // Parsed after the result is set. A bad payment source here is logged and does not
                // undo the successful order.
                try {
                    if (responseObject.has("default_payment_source")) {
                        JSONObject defaultPaymentSource = responseObject.getJSONObject("default_payment_source");
                        SessionHolder.defaultPaymentSource = CartOrderApi.parseCard(defaultPaymentSource);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                if (msgCode.equals("0")) {
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), responseObject.getString("charge_message"), "error");
                    hideProgress();
                } else {
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.comunication_error), "error");
                    hideProgress();
                }
            }
        } catch (JSONException e) {
            hideProgress();
            AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getString(R.string.comunication_error), "error");
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds SessionHolder.itemBenefits from scratch, saves each benefit to the box, then always
     * calls initViews, even if parsing failed partway.
     */
    public void handleTransactionObjects(JSONObject payload) {


        if (SessionHolder.itemBenefits != null) {
            SessionHolder.itemBenefits.clear();
        } else {
            SessionHolder.itemBenefits = new HashMap<>();
        }

        try {

            String membershipDiscount = payload.getString("membershipDiscount");

            SessionHolder.appSettings.setMembershipDiscount(membershipDiscount);

            JSONArray benefitsList = payload.getJSONArray("benefits");

            // A first entry with recordID "0" means there are no benefits. An empty array throws
            // here; the catch skips to initViews.
            if (!benefitsList.getJSONObject(0).getString("recordID").equals("0")) {

                int length = benefitsList.length();

                JSONObject benefitJson;
                Box<PTLoyaltyObject> tbl = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class);

                for (int j = 0; j < length; j++) {

                    benefitJson = benefitsList.getJSONObject(j);

                    PTLoyaltyObject benefit = MembershipDataMapper.toLoyaltyObject(benefitJson);
                    tbl.put(benefit);

                    JSONArray categoriesList = benefitJson.getJSONObject("data").getJSONArray("rewards_list");
                    int categoriesLength = categoriesList.length();

                    // Benefits with reward entries are indexed by item_id. Benefits with no
                    // entries are cart-wide and go to availableRewards instead.
                    if (categoriesLength > 0) {

                        for (int k = 0; k < categoriesLength; k++) {

                            String categoryId = categoriesList.getJSONObject(k).getString("item_id");

                            // Excluded benefits ("1") are still saved to the box but never
                            // offered.
                            if (!benefit.getExcluded().equals("1")) {

                                if (SessionHolder.itemBenefits.containsKey(categoryId)) {
                                    SessionHolder.itemBenefits.get(categoryId).add(benefit);
                                } else {

                                    ArrayList<PTLoyaltyObject> benefitsArray = new ArrayList<PTLoyaltyObject>();
                                    benefitsArray.add(benefit);
                                    SessionHolder.itemBenefits.put(categoryId, benefitsArray);

                                }

                            }

                        }

                    } else {
                        // Cart-wide rewards of type "other" or "custom" are not collected.
                        if (!benefit.getExcluded().equals("1") && !benefit.getRewardType().equals("other") && !benefit.getRewardType().equals("custom")) {
                            availableRewards.add(benefit);
                                            }

                    }

                }

            }


        } catch (JSONException e) {

        }

        initViews();

    }

    @Override
    public void onPaymentError(String msg) {
        AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), msg, "error");
    }

    /**
     * The token and card details are stored before the background payment starts.
     */
    @Override
    public void onPaymentMethodAdded(ZoozServerResponse<? extends ZoozResponseObject> zoozServerResponse) {

        AddPaymentMethodResponse addCreditCardResponse
         = (AddPaymentMethodResponse) zoozServerResponse.getResponseObject();

        paymentMethodToken = addCreditCardResponse.getPaymentMethodToken();
        paymentInfo.setPaymentMethodType(addCreditCardResponse.getPaymentMethodType());
        paymentInfo.setLastFourDigits(addCreditCardResponse.getLastFourDigits());

        startPaymentInBackground();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 623 is returned for coupon, gift card and appointment flows, and 626 for regular carts.
     */
    @Override
    public void onBackPressed() {
        if (hasCoupon || hasGiftCard || isAppointment) {
            setResult(623, null);
        } else {
            setResult(626, null);
        }
        menuNavigationEnabled = false;
        super.onBackPressed();
    }

    /**
     * Accumulates without resetting; calculateTotals rounds the running sum.
     */
    public void addToSubTotal(float preTaxAmount) {
        this.cartSubTotal += preTaxAmount;
    }

    /**
     * Sums quantities of every cart line in the package, or returns 0 if none match. A non-numeric
     * quantity throws NumberFormatException.
     */
    public int getPackageQuantity(String packageId) {

        int total = 0;

        int length = cartItems.size();

        for (int i = 0; i < length; i++) {

            CartItem item = cartItems.get(i);

            if (item.getPackageId().equals(packageId)) {
                total += Integer.valueOf(item.getQuantity());
            }
        }

        return total;

    }

    /**
     * Rounding to cents happens at each stage, so totals can differ by a cent from one unrounded
     * computation. Each call also rewrites paymentInfo's discount and tax.
     */
    public void calculateTotals() {
        final TextView cartSubTotalText = (TextView) findViewById(R.id.subTotalValue);
        final TextView cartSubTotalText2 = (TextView) findViewById(R.id.subTotalValue2);

        final TextView cartTotalText = (TextView) findViewById(R.id.totalValue);//cart grandtotal
        final TextView cartTotalText2 = (TextView) findViewById(R.id.totalValue2);

        lastY = 0;

        // Read as a percentage. A value that does not parse as a float throws
        // NumberFormatException.
        lastX = Float.parseFloat(SessionHolder.appSettings.getMembershipDiscount());

        // Rounds to cents: 12.346 * 100 = 1234.6, which rounds to 1235, giving 12.35.
        cartSubTotal = Math.round(cartSubTotal * 100) / 100f;


        //apply cart wide discounts
        applyCartBenefits();

        //apply membership discount
        if (lastX != 0) {

            // The membership percentage applies after cart-wide discounts. Subtotal 50.00, cart
            // discount 10.00, lastX 10 gives (50 - 10) * 0.10 = 4.00.
            lastY = (cartSubTotal - cartDiscountAmount) * (lastX / 100);
        }

        // Express checkout drops the membership discount even when one was computed above.
        if (expressCheckout == true) {
            lastY = 0.0f;
        }

        lastY = Math.round(lastY * 100) / 100f;

        float preTaxAmount = Float.valueOf(paymentInfo.getPreTaxAmount());

        paymentInfo.setDiscount("" + lastY);

        startX = Float.parseFloat(SessionHolder.getTaxRate());

        /* prices already include tax: extract the tax part from the subtotal */
        if (SessionHolder.isTaxIncluded() && cartTotals == null) {

            if (labelOne == null) {
                labelOne = (TextView) findViewById(R.id.taxLabel);
            }
            if (labelTwo == null) {
                labelTwo = (TextView) findViewById(R.id.taxLabel2);
            }

            // changing tax label to including tax
            String newTaxLabel = getString(R.string.menu_label_242) + " (" + getString(R.string.tax_included_in_price) + ")";
            labelOne.setText(newTaxLabel);
            labelTwo.setText(newTaxLabel);

            // Tax is already inside the subtotal, so it is divided out. Rate 17 gives a divisor of
            // 1.17. 117.00 / 1.17 = 100.00, so the tax part is 17.00.
            discountAmount = startX / 100;
            discountAmount += 1;
            float subTotalIncludingTax = cartSubTotal / discountAmount;
            discountAmount = cartSubTotal - subTotalIncludingTax;
            discountAmount = Math.round(discountAmount * 100) / 100f;

        } else {

            // The tax base is subtotal minus membership and cart discounts plus preTaxAmount.
            // Subtotal 100, lastY 10, cart discount 0, preTaxAmount 0, rate 17 gives 90 / 100 * 17
            // = 15.30.
            discountAmount = (cartSubTotal - lastY - cartDiscountAmount + preTaxAmount) / 100;
            discountAmount = discountAmount * startX;
            discountAmount = Math.round(discountAmount * 100) / 100f;

        }

        grandTotal = cartSubTotal - lastY - cartDiscountAmount;

        // This is the exact inverse of the tax-included test above. Tax is added on top only when
        // it was computed on top; included tax is already in cartSubTotal.
        if (!SessionHolder.isTaxIncluded() || cartTotals != null) {
            grandTotal += discountAmount;
        }

        grandTotal = Math.round(grandTotal * 100) / 100f;

        SpannableString spannableString = AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s", cartSubTotal, currencySymbol));

        cartSubTotalText.setText(spannableString);
        cartSubTotalText2.setText(spannableString);

        spannableString = AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s", grandTotal, currencySymbol));

        cartTotalText.setText(spannableString);
        cartTotalText2.setText(spannableString);

        updateMembershipDiscount();

        updateCartDiscount();

        refreshPaymentSummary();

        paymentInfo.setTax("" + discountAmount);

    }

}
