package com.jaltaTix;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import com.biz.dataManagement.BBCartBenefitObject;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.OrderData;
import com.paptap.pt429723.R;
import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.external.requests.AddPaymentMethod;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;

import devTools.JsonTask;
import devTools.ServerRequest;
import helpers.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionPopUp extends BizBaseActivity implements BookingService.PopUpListener, JsonTask.TaskCallback, ServerRequest.JsonCallback {

    Spinner countrySpinner;
    TextView totalToPayLabel;
    RadioButton creditCardRadio;
    RadioButton payPalRadio;
    RadioButton cashRadio;
    LinearLayout contentLayout;
    OrderData cartTotals;
    ScrollView scrollView;
    /**
     * Used as the tax percentage in updateTotals and sendCheckoutRequest.
     */
    private float startX;
    /**
     * Holds the tax amount worked out in updateTotals, rounded to cents.
     */
    private float discountAmount;
    /**
     * Holds the membership discount subtracted from the subtotal.
     */
    private float lastY;
    private float grandTotal;
    private List cartBenefits;
    private ExecutorService executor;
    private String cvvNumber;
    private String paymentToken;
    private String paymentMethodToken;
    private String authKey;
    private String expiryDate;
    private String cardHolderName;
    private boolean hasCreditCardOption;
    private boolean cardsEnabled;
    private LinearLayout creditCardLayout;
    private String ipAddress;
    private JSONArray cartItemsJson;
    private String cachedText;
    private RelativeLayout cartDiscountLayout;
    private RelativeLayout cartDiscountLayout2;
    String customerId;
    String customerEmail;
    String customerName;
    ArrayList<CartItem> cartItems;
    RelativeLayout confirmLayout;
    RelativeLayout addressLayout;
    Cursor cursor;
    String cardType;
    JSONObject responseJson;
    String address = "";
    String billingNote = "";
    String couponCode = "";
    boolean hasRadioOptions = false;
    private float cartSubTotal = 0.0F;
    private float cartDiscountAmount = 0.0F;
    /**
     * Read once when the activity object is created.
     */
    private String currencySymbol = DataManager.SessionHolder.getCurrency();
    private OrderData paymentInfo = new OrderData();
    private boolean cashOnDelivery = false;
    String extraNote = "";
    boolean hasCoupon = false;
    boolean hasGiftCard = false;
    boolean isAppointment = false;
    private String baseUrl = "https://app.zooz.com/";
    boolean validationError = false;
    String memo = "";

    /**
     * Handles the response that carries the payment token. Card payments first register the card,
     * and other types go straight to the payment request.
     */
    public void showScratchEmptyMessage(JSONObject jsonResult) {


        try {
            // make sure { responseStatus = 0 }
            if (jsonResult.get("responseStatus").toString().equals("0")) {

                // get the payment token
                // form the jsonResult get the Object by the name of: responseObject
                JSONObject json = (JSONObject) jsonResult.get("responseObject");

                // Get the paymentToken from the response
                paymentToken = json.get("paymentToken").toString();

                if (paymentInfo.getPaymentType().equals("CreditCard")) {

                    ControllerConfiguration controllerConfiguration =
                            new ControllerConfiguration(
                                    baseUrl,
                                    authKey,
                                    paymentToken,
                                    getApplicationContext()
                            );

                    // expiryDate is split on "/", and the parts before and after the slash go in
                    // as the two expiry fields.
                    String[] parts = expiryDate.split("/");
                    ClientPaymentMethodDetails cpmd =
                            new ClientPaymentMethodDetails(
                                    paymentInfo.getCardNumber(),
                                    parts[0],
                                    parts[1],
                                    cvvNumber,
                                    cardHolderName
                            );

                    cpmd.setUserIdNumber(cardType);

                    AddPaymentMethod method =
                            new AddPaymentMethod(
                                    paymentToken,
                                    paymentInfo.getEmail(),
                                    null,
                                    cpmd,
                                    true, controllerConfiguration
                            );

                    // Card registration runs as its own task, and the sale request follows its
                    // result.
                    new JsonTask.PaymentMethodTask(this).execute(method);

                } else {
                    startPaymentInBackground();
                }

            } else {

                JSONObject messageInfo = (JSONObject) jsonResult.get("responseObject");

                devTools.AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                        messageInfo.get("errorDescription").toString(), "error", false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the whole array on every call. Name and variation values are URI-encoded, and items
     * without a reward send "0" as the redeem code and empty strings for the other reward fields.
     */
    private void buildCartItems() {
        cartItemsJson = new JSONArray();

        for (int i = 0; i < cartItems.size(); i++) {
            CartItem item = cartItems.get(i);

            JSONObject cartItemInfo = new JSONObject();
            try {
                cartItemInfo.put("name", Uri.encode(item.getName()));
                cartItemInfo.put("quantity", item.getQuantity());
                cartItemInfo.put("totalPrice", item.getPrice());
                cartItemInfo.put("price", item.getPrice());
                cartItemInfo.put("item_id", item.getItemId());
                cartItemInfo.put("redeemCode", item.getRedeemCode());
                cartItemInfo.put("item_type", item.getItemType());
                cartItemInfo.put("recordId", item.getRecordId());
                cartItemInfo.put("productSKU", item.getSku());
                cartItemInfo.put("variationValues", Uri.encode(item.getVariationValues()));

                //if item has reward then add redeemed code to cart item
                boolean hasReward = item.getReward() != null;
                cartItemInfo.put("rewardRedeemCode", hasReward ? item.getReward().getRedeemCode() : "0");
                cartItemInfo.put("rewardId", hasReward ? item.getReward().getId() : "");
                cartItemInfo.put("rewardType", hasReward ? item.getReward().getRewardType() : "");
                cartItemInfo.put("rewardValue", hasReward ? item.getReward().getRewardValue() : "");
                // When the original price is null or empty, the current price is sent as the
                // original price.
                cartItemInfo.put("origItemPrice", item.getOriginalPrice() == null || item.getOriginalPrice().equals("")
                        ? item.getPrice() : item.getOriginalPrice());

                // Multiuse fields are sent only when a source type is present.
                if (!item.getMultiuseSourceType().equals("")) {
                    cartItemInfo.put("multiuse_src_type", Uri.encode(item.getMultiuseSourceType()));
                    cartItemInfo.put("multiuse_id", item.getMultiuseId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The item is appended even if a put failed, so it may carry only the fields written
            // before the failure.
            cartItemsJson.put(cartItemInfo);
        }
    }

    /**
     * Coupon, appointment and gift-card checkouts never request a shipping calculation.
     */
    private void submitAsync() {

        if (hasCoupon || isAppointment || hasGiftCard) {
            return;
        }

        executor.submit(this::sendCheckoutRequest);
    }

    /**
     * Executed in the background thread.
     * Sends the cart items and the selected country to the server.
     */
    private void sendCheckoutRequest() {
        // Nothing is sent while no country row is selected; the selected row's tag is sent as
        // shipCountry.
        if (countrySpinner.getSelectedView() == null) return;

        try {
            JSONObject calculateShippingCustomerInfo = new JSONObject();
            calculateShippingCustomerInfo.put("customerID", customerId);
            calculateShippingCustomerInfo.put("bizid", DataManager.SessionHolder.session.getBizId());
            // startX is the tax percentage and is sent under "tax".
            calculateShippingCustomerInfo.put("tax", startX);
            calculateShippingCustomerInfo.put("shipCountry", countrySpinner.getSelectedView().getTag().toString());
            calculateShippingCustomerInfo.put("items", cartItemsJson.toString());

            // Stores the tax computed so far before the server returns shipping options.
            paymentInfo.setTaxAmount("" + discountAmount);

            CartOrderApi.calculateShipping(this::getJSON, customerId,
                    Constants.encodeRequest(calculateShippingCustomerInfo));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void populateShippingOptions(JSONArray calculatedShipping) {
        RadioGroup rg = findViewById(R.id.radioGroupBox);
        // Clears earlier options so that a repeated shipping calculation replaces the list instead
        // of adding to it.
        rg.removeAllViews();

        // The listener is installed before the buttons are added because adding an already-checked
        // button to a RadioGroup fires it, so the preselected option fills paymentInfo and calls
        // updateTotals.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            try {
                JSONObject shipInfo = (JSONObject) calculatedShipping.get(checkedId);
                paymentInfo.setShippingPrice(shipInfo.getString("price"));
                paymentInfo.setShippingId(shipInfo.getString("id"));
                paymentInfo.setShippingTime(shipInfo.getString("time"));
                paymentInfo.setShippingName(shipInfo.getString("name"));

                updateTotals();
            } catch (Exception ex) {
            }
        });

        // With no options, shipping is priced at 0 and its rows are hidden, but the totals are
        // still recalculated.
        if (calculatedShipping.length() > 0) {
            findViewById(R.id.shippingTopLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.shippingTopLayout2).setVisibility(View.VISIBLE);
            findViewById(R.id.shippingTypeLayout).setVisibility(View.VISIBLE);

            for (int i = 0; i < calculatedShipping.length(); i++) {
                try {
                    JSONObject shipInfo = (JSONObject) calculatedShipping.get(i);

                    RadioButton rb = new RadioButton(this);

                    rb.setText(String.format("%s: %s (%s %s)",
                            shipInfo.getString("name"),
                            devTools.AppUtils.formatCurrency(shipInfo.getString("price")
                                    + " " + currencySymbol),
                            shipInfo.getString("time"),
                            getResources().getString(R.string.menu_label_381)));

                    rb.setTextColor(Color.parseColor(getResources().getString(R.string.cartBlack)));

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        rb.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
                    }

                    // Button ids are the array indexes, which lets the listener use checkedId
                    // directly as an index into calculatedShipping.
                    rb.setId(i);

                    //select this item
                    if (i == 0 || memo.equals(shipInfo.getString("id")))
                        rb.setChecked(true);

                    rg.addView(rb);
                } catch (Exception ex) {
                }
            }
        } else {
            paymentInfo.setShippingPrice("0");
            paymentInfo.setShippingId("");
            paymentInfo.setShippingTime("");
            findViewById(R.id.shippingTypeLayout).setVisibility(View.GONE);
            findViewById(R.id.shippingTopLayout).setVisibility(View.GONE);
            findViewById(R.id.shippingTopLayout2).setVisibility(View.GONE);

            updateTotals();
        }
    }

    private void updateTotals() {
        TextView grandTotalLabel = findViewById(R.id.totalValue);
        TextView grandTotalLabel2 = findViewById(R.id.totalValue2);
        TextView shippingValueLabel = findViewById(R.id.shippingTopValue);
        TextView shippingValueLabel2 = findViewById(R.id.shippingTopValue2);

        // With radio options, the membership discount is forced to zero before any totals are
        // worked out.
        if (hasRadioOptions) {
            lastY = 0;
        }

        // Rounds to cents, for example 19.996 becomes 20.00, so every later sum starts from
        // two-decimal values.
        this.cartSubTotal = Math.round(cartSubTotal * 100) / 100.0f;
        lastY = Math.round(lastY * 100) / 100.0f;

        //calculate cart Benefits
        applyCartBenefits();

        if (DataManager.SessionHolder.isPriceIncludingTax() && cartTotals == null) {
            // Prices already include tax here, so the tax is taken out of the subtotal: with
            // startX 17 and subtotal 117, the divisor is 1.17, the net is 100 and the tax is
            // 17.00.
            float discountX14 = startX / 100f + 1f;
            float p = cartSubTotal / discountX14;
            this.discountAmount = cartSubTotal - p;
            this.discountAmount = Math.round(discountAmount * 100) / 100.0f;
        } else {
            // Tax is added on top of the discounted subtotal plus shipping: (100 - 10 membership -
            // 5 cart + 15 shipping) * 8 / 100 = 8.00.
            this.discountAmount = (cartSubTotal - lastY - cartDiscountAmount +
                    Float.parseFloat(paymentInfo.getShippingPrice())) * startX / 100;
            this.discountAmount = Math.round(discountAmount * 100) / 100.0f;
        }

        grandTotal = cartSubTotal - lastY - cartDiscountAmount + Float.parseFloat(paymentInfo.getShippingPrice());

        // Tax is added to the total only when it is not already inside the prices; in the 117
        // example the total stays 117.00, and in the 8% example it becomes 108.00.
        if (!DataManager.SessionHolder.isPriceIncludingTax() || cartTotals != null) {
            grandTotal += discountAmount;
        }

        grandTotal = Math.round(grandTotal * 100) / 100.0f;

        paymentInfo.setMembershipDiscount(lastY + "");
        paymentInfo.setCartDiscount(cartDiscountAmount + ""); //cartDiscount

        String grandTotalStr = String.format(Locale.ENGLISH, "%.2f %s", grandTotal, currencySymbol);
        String grandTotalStr2 = String.format(Locale.ENGLISH, "%.2f", grandTotal);

        grandTotalLabel.setText(devTools.AppUtils.formatCurrency(grandTotalStr));
        grandTotalLabel2.setText(grandTotalStr2);

        String shippingStr = String.format(Locale.ENGLISH, "+ %.2f %s",
                Float.parseFloat(paymentInfo.getShippingPrice()), currencySymbol);

        // Splitting "+ 12.50 USD" on spaces gives "+" and "12.50", so styling starts at 1 + 5 + 1
        // = 7, the first character of the currency symbol.
        String[] parts = shippingStr.split(" ");

        //create spannableStrings, styling the currency part.
        SpannableString newStr =
                devTools.AppUtils.styleCurrency(shippingStr, parts[0].length() + parts[1].length() + 1,
                        shippingStr.length());

        shippingValueLabel.setText(newStr);

        updateMembershipDiscount();
        updateCartDiscount();

        shippingValueLabel2.setText(newStr);

        updateTaxRow();

        paymentInfo.setTaxAmount(String.format(Locale.ENGLISH, "%.2f", discountAmount));
        paymentInfo.setTotal(String.format(Locale.ENGLISH, "%.2f", grandTotal));

        // A zero total forces Cash, hides the card and PayPal choices and shows the "Free" label.
        if (grandTotal == 0) {

            totalToPayLabel.setText(handleCustomerResponse("Free"));
            findViewById(R.id.linkWrapper).setVisibility(View.GONE);
            paymentInfo.setPaymentType("Cash");
            cashRadio.setChecked(true);
            creditCardRadio.setChecked(false);
            payPalRadio.setChecked(false);
            findViewById(R.id.ccppLayout).setVisibility(View.GONE);
            findViewById(R.id.haveCCLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linkWrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.ccppLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.haveCCLayout).setVisibility(View.GONE);

            // Without cash on delivery, the choice follows the radios: card if it is checked,
            // otherwise PayPal when hasCreditCardOption is set, otherwise cash.
            if (!cashOnDelivery) {
                if (creditCardRadio.isChecked()) {

                    creditCardLayout.setVisibility(View.VISIBLE);
                    totalToPayLabel.setText(handleCustomerResponse("CreditCard"));

                    creditCardRadio.setChecked(true);
                    cashRadio.setChecked(false);
                    payPalRadio.setChecked(false);
                } else if (hasCreditCardOption) {
                    totalToPayLabel.setText(handleCustomerResponse("PayPal"));
                    creditCardLayout.setVisibility(View.GONE);

                    payPalRadio.setChecked(true);
                    creditCardRadio.setChecked(false);
                    cashRadio.setChecked(false);
                } else {
                    totalToPayLabel.setText(handleCustomerResponse("Cash"));
                    creditCardLayout.setVisibility(View.GONE);

                    cashRadio.setChecked(true);
                    payPalRadio.setChecked(false);
                    creditCardRadio.setChecked(false);
                }
            } else {
                totalToPayLabel.setText(handleCustomerResponse("CreditCard"));
            }
        }
    }

    private void updateTaxRow() {
        TextView currencyLabel = findViewById(R.id.taxValue);

        TextView currencyLabel2 = findViewById(R.id.taxValue2);

        // A zero tax hides the parent rows of both labels; this method never makes them visible
        // again.
        if (discountAmount != 0) {
            String taxString = String.format(Locale.ENGLISH, "%.2f %s",
                    discountAmount, currencySymbol);

            SpannableString newStr;

            // Tax that is already included in prices is shown without the "+" sign, since it is
            // not added to the total.
            if (DataManager.SessionHolder.isPriceIncludingTax() && cartTotals == null) {
                newStr = devTools.AppUtils.formatCurrency(taxString);
            } else {
                taxString = "+ " + taxString;
                String[] parts = taxString.split(" ");
                newStr = devTools.AppUtils.styleCurrency(taxString, parts[0].length() + parts[1].length() + 1,
                        taxString.length());
            }

            currencyLabel.setText(newStr);
            currencyLabel2.setText(newStr);

        } else {
            ((View) currencyLabel.getParent()).setVisibility(View.GONE);
            ((View) currencyLabel2.getParent()).setVisibility(View.GONE);
        }
    }

    private void applyCartBenefits() {
        // Only the first benefit in the list is applied; an empty list clears the discount and the
        // benefit id.
        if (cartBenefits.size() > 0) {

            BBCartBenefitObject benefitObject = (BBCartBenefitObject) cartBenefits.get(0);

            if (benefitObject.getType().equals("amount"))
                this.cartDiscountAmount = Float.valueOf(benefitObject.getValue());
            else {
                Float percOff = Float.valueOf(benefitObject.getValue());
                // A percentage benefit is rounded to cents: a subtotal of 45.50 with 10 off gives
                // round(455.0) / 100 = 4.55.
                this.cartDiscountAmount = Math.round(cartSubTotal * percOff) / 100.0f;
            }

            //make sure we don't go over the subtotal.
            if (cartDiscountAmount > cartSubTotal)
                this.cartDiscountAmount = cartSubTotal;

            paymentInfo.setBenefitId(benefitObject.getId());
        } else {
            this.cartDiscountAmount = 0.0f;
            paymentInfo.setBenefitId("");
        }
    }

    public void updateMembershipDiscount() {

        if (lastY != 0) {
            TextView valueDiscountLabel = findViewById(R.id.membershipDiscountValue);
            TextView valueDiscountLabel2 = findViewById(R.id.membershipDiscountValue2);
            findViewById(R.id.membershipDiscountLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.membershipDiscountLayout2).setVisibility(View.VISIBLE);

            String discountString = String.format(Locale.ENGLISH, "- %.2f %s",
                    lastY, currencySymbol);

            String[] parts = discountString.split(" ");

            //create spannableStrings, styling the currency part.
            SpannableString newStr = devTools.AppUtils.styleCurrency(discountString, parts[0].length() + parts[1].length() + 1,
                    discountString.length());
            valueDiscountLabel.setText(newStr);
            valueDiscountLabel2.setText(newStr);
        } else {
            findViewById(R.id.membershipDiscountLayout).setVisibility(View.GONE);
            findViewById(R.id.membershipDiscountLayout2).setVisibility(View.GONE);
        }


    }

    public void updateCartDiscount() {
        if (cartDiscountAmount != 0) {

            TextView valueDiscountLabel = (TextView) cartDiscountLayout.findViewById(R.id.cartDiscountBillingValue);
            TextView valueDiscountLabel2 = (TextView) cartDiscountLayout2.findViewById(R.id.cartDiscountBillingValue2);

            cartDiscountLayout.setVisibility(View.VISIBLE);
            cartDiscountLayout2.setVisibility(View.VISIBLE);

            String discountString = String.format(Locale.ENGLISH, "- %.2f %s", cartDiscountAmount, currencySymbol);
            String[] parts = discountString.split(" ");

            //create spannableStrings, styling the currency part.
            SpannableString newStr = devTools.AppUtils.styleCurrency(discountString, parts[0].length() + parts[1].length() + 1, discountString.length());
            valueDiscountLabel.setText(newStr);
            valueDiscountLabel2.setText(newStr);
        } else {
            cartDiscountLayout.setVisibility(View.GONE);
            cartDiscountLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Runs off the UI thread because Android does not allow network calls on the main thread.
     */
    private void startPaymentInBackground() {
        new Thread(this::submitPaymentRequest2).start();
    }

    private void submitPaymentRequest2() {

        // The public IP is only sent with card sales; if the lookup fails, an empty string is
        // sent.
        try {
            URL whatsMyIp = new URL("http://checkip.amazonaws.com");
            BufferedReader in = new BufferedReader(new InputStreamReader(whatsMyIp.openStream()));

            ipAddress = in.readLine();
        } catch (Exception ex) {
            ipAddress = "";
            ex.printStackTrace();
        }

        try {
            JSONObject paymentMethodDetails = new JSONObject();
            // Card payments send the CVV with 3-D Secure off. Other types get a redirect back to
            // verify_sale carrying the biz id and the payment token.
            if (paymentInfo.getPaymentType().equals("CreditCard")) {
                paymentMethodDetails.put("cvvNumber", cvvNumber);
                paymentMethodDetails.put("redirectUrl", "");
                paymentMethodDetails.put("authorize3DSecure", false);
            } else {

                paymentMethodDetails.put("redirectUrl", String.format(
                        "%s/checkout/verify_sale.php?bizid=%s&pytoken=%s",
                        devTools.AppUtils.getConfigValue("paptapUrl", this),
                        DataManager.SessionHolder.session.getBizId(),
                        paymentToken));

                paymentMethodDetails.put("allowPayPalCreditCardPayment", true);
            }

            JSONObject paymentMethodInfo = new JSONObject();
            if (paymentInfo.getPaymentType().equals("CreditCard")) {

                paymentMethodInfo.put("paymentMethodToken", paymentMethodToken);
                paymentMethodInfo.put("paymentMethodType", paymentInfo.getPaymentType());
                paymentMethodInfo.put("paymentMethodDetails", paymentMethodDetails);
            } else {
                paymentMethodInfo.put("paymentMethodType", paymentInfo.getPaymentType());
                paymentMethodInfo.put("paymentMethodDetails", paymentMethodDetails);
            }

            // This local object shadows the field, so the payment type is read through
            // this.paymentInfo.
            JSONObject paymentInfo = new JSONObject();
            // Cards use "sale" with the client IP; other types use "authorizePayment" and complete
            // at the redirect.
            if (this.paymentInfo.getPaymentType().equals("CreditCard")) {
                paymentInfo.put("command", "sale");
                paymentInfo.put("paymentToken", paymentToken);
                paymentInfo.put("ipAddress", ipAddress);
                paymentInfo.put("paymentMethod", paymentMethodInfo);
            } else {
                paymentInfo.put("command", "authorizePayment");
                paymentInfo.put("paymentToken", paymentToken);
                paymentInfo.put("paymentMethod", paymentMethodInfo);
            }

            String orderInfo = paymentInfo.toString();

            JsonTask jsonTask = new JsonTask(this::getJSON, 637);
            jsonTask.execute(orderInfo);

        } catch (Exception ex){
            // The toast touches views, so it is posted to the UI thread.
            runOnUiThread(() -> {
                showError(ex);
            });

            ex.printStackTrace();
        }
    }

    private void showError(Exception ex) {
        devTools.AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                ex.getMessage(), "error");
    }

    /**
     * Keeps the raw response in responseJson. Card payments finish here, while other types store
     * the redirect URL in cachedText before opening the web view.
     */
    public void saveMembershipSubscription(JSONObject jsonResult) {
        // hide loading spinner...
        try {
            // A failure to hide the spinner does not stop handling of the response.
            hideProgress();
        }
        catch (Exception ex){}

        try {
            responseJson = jsonResult;
            String status = jsonResult.get("responseStatus").toString();
            if (status.equals("0")) {

                // credit card payments are done here, other payments continue at the returned redirect URL
                if (this.paymentInfo.getPaymentType().equals("CreditCard")) {

                    devTools.AppUtils.saveConfigValue("requestPaydType", "Credit Card", this);

                    showChatUnreadBadge();
                } else {

                    JSONObject jRespObject = (JSONObject) jsonResult.get("responseObject");

                    cachedText = jRespObject.get("redirectUrl").toString();

                    showPayPalWebView();
                }
            } else {
                JSONObject jRespObject = (JSONObject) jsonResult.get("responseObject");

                devTools.AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
                        jRespObject.get("errorDescription").toString(), "error", false);

            }
        } catch (Exception ex) {
        }
    }

    private void loadProgramsAsync(String response) throws Exception {

        executor.submit(() -> parsePrograms(response));
    }

    /**
     * Only the program whose id equals authKey and whose status is "Published" is read. The flags
     * are only ever set to true here, never cleared.
     */
    private void parsePrograms(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray programsArray = jsonResponse.getJSONArray("programs");

            for (int i = 0; i < programsArray.length(); i++) {
                JSONObject program = programsArray.getJSONObject(i);

                String programId = program.getString("programId");

                if (!programId.equals(authKey) || !program.getString("status").equals("Published")) {
                    continue;
                }

                JSONArray processorsArray = program.getJSONArray("processors");

                for (int j = 0; j < processorsArray.length(); j++) {
                    JSONObject processor = processorsArray.getJSONObject(j);

                    JSONArray paymentMethodsArray = processor
                            .getJSONArray("acceptablePaymentMethods");

                    for (int k = 0; k < paymentMethodsArray.length(); k++) {
                        if (((JSONObject) paymentMethodsArray.
                                get(k)).getString("displayName").equals("Pay Pal")) {
                            // A "Pay Pal" method sets hasCreditCardOption, which updateTotals uses
                            // to select PayPal.
                            hasCreditCardOption = true;
                        }
                        if (((JSONObject) paymentMethodsArray.
                                get(k)).getString("displayName").equals("Visa") ||
                                ((JSONObject) paymentMethodsArray.
                                        get(k)).getString("displayName").equals("MasterCard") ||
                                ((JSONObject) paymentMethodsArray.get(k)).getString("displayName")
                                        .equals("American express")) {
                            cardsEnabled = true;
                        }
                    }
                }
            }
        } catch (JSONException jsonException) {
            // Do nothing
        }

        // Runs even when parsing stopped on a JSON error, so the UI is refreshed in either case.
        runOnUiThread(this::onProgramsLoaded);
    }

    private void onProgramsLoaded() {
        refreshUnreadCounts();
    }


}
