package com.jaltaTix;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import api.Constants;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.OrderData;
import com.paptap.pt429723.R;
import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import devTools.AppUtils;
import devTools.BackgroundTask;
import devTools.ImageLoader;
import devTools.JsonTask;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionPopUp extends BizBaseActivity implements BookingService.PopUpListener, BackgroundTask.TaskCallback, JsonTask.JsonCallback {


    ImageLoader cartManager;
    TextView totalToPayLabel;

    RadioButton creditCardRadio;
    RadioButton payPalRadio;
    RadioButton cashRadio;

    private RelativeLayout bottomLayout;

    ArrayList<CartItem> cartItems;

    private boolean hasCreditCardOption;
    private boolean cardsEnabled;
    private boolean hasCash;
    private LinearLayout creditCardLayout;

    private RelativeLayout bodyContainer;
    private RelativeLayout footerContainer;
    private LinearLayout creditCardButton;
    private LinearLayout payPalButton;
    private LinearLayout cashButton;

    LinearLayout buttonsLayout;
    LinearLayout buttonBarLayout;
    LinearLayout checkoutButtonLayout;
    LinearLayout listLayout;
    LinearLayout actionLayout;
    RelativeLayout confirmLayout;
    RelativeLayout headerLayout;
    RelativeLayout headerLayout2;

    String customerId;

    Cursor cursor;
    String address = "";
    String billingNote = "";
    String cardType;
    String couponCode = "";
    private String currencySymbol = DataManager.SessionHolder.getCurrency();
    private OrderData paymentInfo = new OrderData();
    private boolean cashOnDelivery = false;

    boolean hasCoupon = false;
    boolean hasGiftCard = false;
    boolean isAppointment = false;

    private void showPaymentButtons() {
        checkoutButtonLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        AppUtils.animateOut(bottomLayout);

        // The action layout is shown only when the session enables it, the order is not an
        // appointment, and no coupon or gift card is applied. Otherwise the confirm bar is shown
        // instead.
        boolean showActionLayout = true;
        if (!DataManager.SessionHolder.isActionLayoutEnabled()) showActionLayout = false;
        if (isAppointment) showActionLayout = false;
        if (hasCoupon || hasGiftCard) showActionLayout = false;

        if (showActionLayout) {
            actionLayout.setVisibility(View.VISIBLE);
            headerLayout2.setVisibility(View.VISIBLE);
            AppUtils.animateIn(buttonsLayout);
        } else {
            findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.VISIBLE);
            AppUtils.animateIn(buttonBarLayout);
            headerLayout.requestFocus();
        }
    }

    /**
     * Sends the typed cart items to the server for the validateMultiuseInCheckout check.
     */
    public void applyAboutUsTheme() {
        JSONObject temData;
        JSONArray editedCart = new JSONArray();
        int size = cartItems.size();
        for (int i = 0; i < size; i++) {
            CartItem currentObject = cartItems.get(i);
            // Items with an empty type are left out of the request.
            if (!currentObject.getType().equals("")) {
                temData = new JSONObject();
                try {
                    temData.put("type", currentObject.getType());
                    temData.put("id", currentObject.getId());
                    editedCart.put(temData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("bizid", DataManager.SessionHolder.bizData.getBizId());
            params.put("action", "validateMultiuseInCheckout");
            // subs is sent as the JSON text of the array, not as a nested array.
            params.put("subs", editedCart.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CartOrderApi.postRequest(this, Constants.buildRequest(params));
    }

    /**
     * Sets the default payment radio and the total label from the payment flags. It then hides the
     * chooser or unavailable buttons and records the chosen method in paymentInfo.
     */
    public void refreshUnreadCounts() {

        // Views are looked up only on the first call and cached in fields. payTypeLayout is the
        // exception and is fetched on every call.
        if (creditCardLayout == null)
            creditCardLayout = (LinearLayout) findViewById(R.id.secondBlockLayout);
        LinearLayout payTypeLayout = (LinearLayout) findViewById(R.id.payTypeLayout);
        if (bodyContainer == null) bodyContainer = (RelativeLayout) findViewById(R.id.ccLayout);
        if (footerContainer == null)
            footerContainer = (RelativeLayout) findViewById(R.id.haveCCLayout);
        if (creditCardButton == null) creditCardButton = (LinearLayout) findViewById(R.id.ccButton);
        if (payPalButton == null) payPalButton = (LinearLayout) findViewById(R.id.paypalButton);
        if (cashButton == null) cashButton = (LinearLayout) findViewById(R.id.cashButton);
        if (totalToPayLabel == null)
            totalToPayLabel = (TextView) findViewById(R.id.totalToPayLabel);
        if (cashRadio == null) cashRadio = (RadioButton) findViewById(R.id.cashRB);
        if (payPalRadio == null) payPalRadio = (RadioButton) findViewById(R.id.ppRB);
        if (creditCardRadio == null) creditCardRadio = (RadioButton) findViewById(R.id.ccRB);
        // Picks the initial selection and label by precedence. cardsEnabled gives CreditCard,
        // hasCreditCardOption gives the PayPal label and radio, and anything else falls back to
        // Cash. This holds even when no flag is set.
        if (cardsEnabled) {
            totalToPayLabel.setText(handleCustomerResponse("CreditCard"));
            creditCardRadio.setChecked(true);
        } else if (hasCreditCardOption) {
            totalToPayLabel.setText(handleCustomerResponse("PayPal"));
            payPalRadio.setChecked(true);
        } else {
            totalToPayLabel.setText(handleCustomerResponse("Cash"));
            cashRadio.setChecked(true);
        }
        if (!cashOnDelivery) {
            int count = 0;
            if (hasCreditCardOption) count++;
            if (cardsEnabled) count++;
            if (hasCash) count++;

            // With a single payment method the chooser is hidden
            if (count == 1) {
                // Exactly one flag is true in this branch, so only one of the three blocks below
                // runs and sets the payment method.
                payTypeLayout.setVisibility(View.GONE);
                if (hasCreditCardOption) {
                    creditCardLayout.setVisibility(View.GONE);
                    paymentInfo.setPaymentMethod("PayPal");
                    bodyContainer.setVisibility(View.VISIBLE);
                    footerContainer.setVisibility(View.GONE);
                    creditCardRadio.setChecked(false);
                    cashRadio.setChecked(false);
                    payPalRadio.setChecked(true);
                }
                if (cardsEnabled) {
                    creditCardLayout.setVisibility(View.VISIBLE);
                    paymentInfo.setPaymentMethod("CreditCard");
                }
                if (hasCash) {
                    creditCardLayout.setVisibility(View.GONE);
                    paymentInfo.setPaymentMethod("Cash");
                    bodyContainer.setVisibility(View.VISIBLE);
                    footerContainer.setVisibility(View.GONE);
                    creditCardRadio.setChecked(false);
                    payPalRadio.setChecked(false);
                    cashRadio.setChecked(true);
                }
            } else {
                // Each checked radio overwrites the payment method, so if several were checked the
                // later one wins: Cash over CreditCard over PayPal. With all three flags false,
                // every button is hidden and no method is set here.
                if (!hasCreditCardOption) payPalButton.setVisibility(View.GONE);
                else if (payPalRadio.isChecked()) paymentInfo.setPaymentMethod("PayPal");
                if (!cardsEnabled) {
                    creditCardButton.setVisibility(View.GONE);
                    creditCardLayout.setVisibility(View.GONE);
                    footerContainer.setVisibility(View.GONE);
                } else if (creditCardRadio.isChecked()) paymentInfo.setPaymentMethod("CreditCard");
                if (!hasCash) cashButton.setVisibility(View.GONE);
                else if (cashRadio.isChecked()) paymentInfo.setPaymentMethod("Cash");
            }
        } else {
            // In cash-on-delivery mode the flags are ignored and the method is always CreditCard,
            // with the card block shown.
            paymentInfo.setPaymentMethod("CreditCard");
            creditCardLayout.setVisibility(View.VISIBLE);
        }

        refreshPaymentViews();

        // The fade runs only when the bar is not already fully opaque. Any exception is logged and
        // does not undo the setup above.
        try {
            if (bottomLayout.getAlpha() != 1.0f)
                bottomLayout.animate().alpha(1.0f).setDuration(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the pay-button label for a payment type. An unrecognised type gives an empty string,
     * and "Free" never reads the total.
     */
    public String handleCustomerResponse(String response) {

        switch (response) {
            case "Free":
                return getString(R.string.complete_purchase);
            case "CreditCard":
                return String.format("%s %s %s %s",
                        getResources().getString(R.string.menu_label_250),
                        AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s",
                                Float.parseFloat(paymentInfo.getTotal()), currencySymbol)),
                        getResources().getString(R.string.menu_label_271),
                        getResources().getString(R.string.menu_label_246));
            case "Cash":
                return String.format("%s %s %s %s",
                        getResources().getString(R.string.menu_label_250),
                        AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s",
                                Float.parseFloat(paymentInfo.getTotal()), currencySymbol)),
                        getResources().getString(R.string.menu_label_271),
                        cashOnDelivery ?
                                getResources().getString(R.string.menu_label_246) :
                                getResources().getString(R.string.cash_on_delivery));
            case "PayPal":
                return String.format("%s %s %s %s",
                        getResources().getString(R.string.menu_label_250),
                        AppUtils.formatPrice(String.format(Locale.ENGLISH, "%.2f %s",
                                Float.parseFloat(paymentInfo.getTotal()), currencySymbol)),
                        getResources().getString(R.string.menu_label_271),
                        cashOnDelivery ? getResources().getString(R.string.menu_label_246) : "PayPal");
            default:
                return "";
        }
    }
}
