package com.jaltaTix;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.admin.elements.BookingService;
import com.admin.elements.CartOrderApi;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.OrderData;
import com.paptap.pt429723.R;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout popup that checks the payment and shipping form, sends the customer details, then opens
 * the payment request; server replies arrive through the listener interfaces.
 */
public class ActionPopUp extends BaseActivity implements BookingService.Listener, devTools.RequestTask.Listener, devTools.JsonTask.Listener {

    TextView stateLabel;

    Spinner countrySpinner;
    Spinner secondSpinner;

    TextView totalToPayLabel;

    RadioButton creditCardRadio;

    OrderData cartTotals;

    private String expiryDate;
    private String cardHolderName;
    private JSONArray benefitsArray;

    String cardType;

    String address = "";
    String billingNote = "";

    String couponCode = "";

    /**
     * Read once when the activity object is created, so a later change to the session currency is
     * not reflected here. Despite the field name, it is sent as currencyCode.
     */
    private String currencySymbol = DataManager.SessionHolder.getCurrencyCode();
    private OrderData paymentInfo = new OrderData();
    boolean hasCoupon = false;
    boolean hasGiftCard = false;
    boolean isAppointment = false;
    private boolean isBusy = false;

    /**
     * Every field is first reset to the neutral gray label and underline, then each check runs
     * without stopping early, so all failing fields turn orange in one pass; returns false if any
     * check failed.
     */
    private boolean validatePaymentForm() {

        TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
        EditText emailText = (EditText) findViewById(R.id.emailEdit);

        TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        EditText phoneText = (EditText) findViewById(R.id.phoneEdit);

        TextView creditLabel = (TextView) findViewById(R.id.creditLabel);
        EditText creditText = (EditText) findViewById(R.id.creditEdit);

        TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
        EditText nameText = (EditText) findViewById(R.id.nameEdit);

        TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        EditText dateText = (EditText) findViewById(R.id.dateEdit);

        TextView cvvLabel = (TextView) findViewById(R.id.cvvLabel);
        EditText cvvText = (EditText) findViewById(R.id.cvvEdit);

        TextView termsLabel = (TextView) findViewById(R.id.termsLabel);

        CheckBox termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);

        boolean validated = true;

        emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        emailText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        emailLabel.setText(getResources().getString(R.string.menu_label_37));

        phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        phoneText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        phoneLabel.setText(getResources().getString(R.string.menu_label_245));

        creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        creditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        creditLabel.setText(getResources().getString(R.string.menu_label_246));

        nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        nameText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        nameLabel.setText(getResources().getString(R.string.menu_label_247));

        dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        dateText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        cvvText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

        termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));

        // This must stay the first check that writes validated, because it assigns the result
        // directly; later checks only ever set false, so moving it below them could turn an
        // earlier failure back into true.
        if (!hasCoupon && !isAppointment && !hasGiftCard && isBusy && DataManager.SessionHolder.requiresShipping()) {
            validated = validateShipping();
        }

        if (!termsCheckBox.isChecked()) {
            validated = false;
            termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
        }

        // The email fields are checked only when cartTotals is null.
        if (cartTotals == null) {
            // An empty email gets the "required" message; the check below handles only non-empty
            // text, so the two messages never overwrite each other.
            if (emailText.getText().toString().equals("")) {
                validated = false;
                emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                emailText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                emailLabel.setVisibility(View.VISIBLE);
                emailLabel.setText(String.format("%s - %s",
                        getResources().getString(R.string.menu_label_37),
                        getResources().getString(R.string.menu_label_107)));

            }

            if (!devTools.AppUtils.isValidEmail(emailText.getText().toString()) && !emailText.getText().toString().equals("")) {
                validated = false;
                emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                emailText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                emailLabel.setVisibility(View.VISIBLE);
                emailLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_37),
                        getResources().getString(R.string.menu_label_244)));
            }
        }
        // The name must have at least four characters, so "Ann" fails. Untrimmed spaces count
        // toward the length.
        if (nameText.getText().toString().length() < 4) {
            validated = false;
            nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            nameText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            nameLabel.setVisibility(View.VISIBLE);
            nameLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_247),
                    getResources().getString(R.string.menu_label_107)));
        }
        // Card number, expiry and CVV are required only when paying by credit card.
        if (creditCardRadio.isChecked()) {
            // The length test short-circuits, so CardValidator only sees input of four or more
            // characters.
            if (creditText.getText().toString().length() < 4 || !devTools.CardValidator.isValid(creditText.getText().toString())) {
                validated = false;
                creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                creditText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                creditLabel.setVisibility(View.VISIBLE);
                creditLabel.setText(String.format("%s - %s",
                        getResources().getString(R.string.menu_label_246),
                        getResources().getString(R.string.menu_label_255)));
            }
            // Only the length is checked, not the content; any text of five or more characters
            // passes.
            if (dateText.getText().toString().length() < 5) {
                validated = false;
                dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                dateText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                dateLabel.setVisibility(View.VISIBLE);
            }
            if (cvvText.getText().toString().length() < 3) {
                validated = false;
                cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
                cvvText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
                cvvLabel.setVisibility(View.VISIBLE);
            }
        }

        if (!validated) {
            TextView confirmButton = (TextView) findViewById(R.id.btn_ok_buy);
            confirmButton.setText(getResources().getString(R.string.menu_label_253));
            confirmButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            // The button background must be a GradientDrawable, or this cast throws
            // ClassCastException.
            GradientDrawable btnBg = (GradientDrawable) confirmButton.getBackground();
            btnBg.setColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            btnBg.setStroke(1, ContextCompat.getColor(this, R.color.purchaceOrange));
        }

        return validated;
    }

    /**
     * Validates the shipping section and highlights each failing field. If the shipping name is
     * empty, it also copies the billing name into it.
     */
    private boolean validateShipping() {
        EditText addressLine1Text = (EditText) findViewById(R.id.address1ShippingEdit);
        TextView addressLine1Label = (TextView) findViewById(R.id.address1ShippingLabel);

        EditText cityText = (EditText) findViewById(R.id.cityShippingEdit);
        TextView cityLabel = (TextView) findViewById(R.id.cityShippingLabel);

        TextView stateLabel = (TextView) findViewById(R.id.stateShippingLabel);

        TextView countryLabel = (TextView) findViewById(R.id.countryShippingLabel);

        EditText phoneText = (EditText) findViewById(R.id.phoneShippingEdit);

        TextView phoneLabel = (TextView) findViewById(R.id.phoneShippingLabel);

        EditText shippingNameText = (EditText) findViewById(R.id.nameShippingEdit);

        EditText billingNameText = (EditText) findViewById(R.id.nameEdit);

        boolean validated = true;

        addressLine1Label.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        addressLine1Text.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        addressLine1Label.setText(getResources().getString(R.string.menu_label_86));

        cityLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        cityText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        cityLabel.setText(getResources().getString(R.string.menu_label_87));

        stateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        stateLabel.setText(getResources().getString(R.string.menu_label_13));

        countryLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        countryLabel.setText(getResources().getString(R.string.menu_label_12));

        phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
        phoneText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        phoneLabel.setText(getResources().getString(R.string.menu_label_245));

        if (shippingNameText.getText().toString().equals("")) {
            shippingNameText.setText(billingNameText.getText().toString());
        }

        // The phone is optional: empty text passes, and only non-empty text that fails
        // isValidPhone is flagged. The text is trimmed before that check.
        if (!devTools.AppUtils.isValidPhone(phoneText.getText().toString().trim()) && !phoneText.getText().toString().equals("")) {
            validated = false;
            phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            phoneText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            phoneLabel.setVisibility(View.VISIBLE);
            phoneLabel.setText(String.format("%s - %s",
                    getResources().getString(R.string.menu_label_245),
                    getResources().getString(R.string.menu_label_254)));

        }

        // The address is not trimmed, so four spaces pass this length test.
        if (addressLine1Text.getText().toString().length() < 4) {
            validated = false;
            addressLine1Label.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            addressLine1Text.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            addressLine1Label.setVisibility(View.VISIBLE);
            addressLine1Label.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_86),
                    getResources().getString(R.string.menu_label_107)));
        }

        // The city is trimmed first, so " A " fails because its trimmed length is 1.
        if (cityText.getText().toString().trim().length() < 2) {
            validated = false;
            cityLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            cityText.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            cityLabel.setVisibility(View.VISIBLE);
            cityLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_87),
                    getResources().getString(R.string.menu_label_107)));
        }

        // Spinner items carry string tags: a country tagged "1" needs a state, and a state tagged
        // "0" means none was picked. Both spinners must have a selected view with a tag, or the
        // getTag() chain fails.
        if (countrySpinner.getSelectedView().getTag().toString().equals("1") && secondSpinner.getSelectedView().getTag().toString().equals("0")) {
            validated = false;
            stateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            secondSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);

            stateLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_13),
                    getResources().getString(R.string.menu_label_107)));
        }
        // A country tagged "0" means no country was chosen.
        if (countrySpinner.getSelectedView().getTag().toString().equals("0")) {
            validated = false;
            countryLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
            countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);

            countryLabel.setText(String.format("%s - %s", getResources().getString(R.string.menu_label_12),
                    getResources().getString(R.string.menu_label_107)));
        }

        return validated;
    }

    /**
     * Colors the confirm button, and the payment button if the layout has one, using the session
     * theme. textColor passes through toColorHex, but backgroundColor goes straight to
     * Color.parseColor, which throws IllegalArgumentException unless it is already a color string
     * such as "#RRGGBB".
     */
    private void styleButtons() {

        TextView paymentButton;
        TextView confirmButton = (TextView) findViewById(R.id.btn_ok_buy);

        confirmButton.setText(getResources().getString(R.string.menu_label_239).toUpperCase());
        confirmButton.setTextColor(Color.parseColor(devTools.AppUtils.toColorHex(DataManager.SessionHolder.session.textColor())));
        GradientDrawable btnBg = (GradientDrawable) confirmButton.getBackground();
        btnBg.setColor(Color.parseColor(DataManager.SessionHolder.session.backgroundColor()));
        btnBg.setStroke(1, Color.parseColor(DataManager.SessionHolder.session.backgroundColor()));

        if ((paymentButton = (TextView) findViewById(R.id.payment_button)) != null) {
            paymentButton.setText(getResources().getString(R.string.menu_label_248).toUpperCase());
            paymentButton.setTextColor(Color.parseColor(devTools.AppUtils.toColorHex(DataManager.SessionHolder.session.textColor())));
            GradientDrawable paymentButtonBg = (GradientDrawable) paymentButton.getBackground();
            paymentButtonBg.setColor(Color.parseColor(DataManager.SessionHolder.session.backgroundColor()));
            paymentButtonBg.setStroke(1, Color.parseColor(DataManager.SessionHolder.session.backgroundColor()));
        }

    }

    private void saveCustomerInfo(String name, String email, String phone, String expiryDate, String cardHolderName) throws Exception {
        try {
            String countryCode;
            // API 24 added a locale list; older versions expose only the single configuration
            // locale.
            if (Build.VERSION.SDK_INT >= 24) {
                countryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = getResources().getConfiguration().locale.getCountry();
            }

            // Replaces the shared valueMap on every call, so values from an earlier call are not
            // carried over.
            valueMap = new HashMap<>();
            valueMap.put("cust_first_name", name);
            valueMap.put("cust_email", email);
            valueMap.put("cust_phone1", phone);
            valueMap.put("country", countryCode);

            // Kept in fields for use after the customer-number request completes, since that call
            // only starts the request.
            this.expiryDate = expiryDate;

            this.cardHolderName = cardHolderName;

            JSONObject params = new JSONObject();
            params.put("customerID", config.Constants.customerKey);
            params.put("bizid", DataManager.SessionHolder.account.getBizId());

            String queryString = devTools.AppUtils.buildQuery(valueMap, params);

            CartOrderApi.getCustomerNumber(this, config.Constants.wrap(queryString));
        } catch (Exception e) {
        }
    }

    // Builds the payment request for the given customer and sends it.
    public void startPayment(String customerKey) {
        try {
            // Runs before benefitsArray is placed in the invoice; if benefitsArray is still null,
            // put drops the "items" key instead of sending an empty list.
            buildCartItems();

            // JSONObject to hold the invoice information.
            JSONObject invoice = new JSONObject();
            invoice.put("number", "");
            invoice.put("additionalDetails", "");
            invoice.put("items", benefitsArray);

            // JSONObject to hold the shipping details part of invoice
            JSONObject shippingDetails = new JSONObject();
            shippingDetails.put("amount", paymentInfo.getShippingAmount());
            shippingDetails.put("method", paymentInfo.getShippingMethod());

            // Add shipping details object to the invoice object.
            invoice.put("shippingDetails", shippingDetails);

            // JSONObject to encapsulate the user information.
            JSONObject user = new JSONObject();
            user.put("firstName", paymentInfo.getFirstName());
            // customerKey must be a whole number or parseInt throws NumberFormatException, which
            // the JSONException handler below does not catch; for example "10457" is sent as
            // "457".
            user.put("additionalDetails", String.valueOf(Integer.parseInt(customerKey) - 10000));

            // JSONObject to hold all of the payment details
            JSONObject paymentDetails = new JSONObject();
            paymentDetails.put("amount", paymentInfo.getTotalAmount());
            paymentDetails.put("currencyCode", currencySymbol);
            paymentDetails.put("invoice", invoice);
            paymentDetails.put("user", user);

            // JSONObject to hold customer details;
            JSONObject customerDetails = new JSONObject();
            customerDetails.put("customerLoginID", customerKey);
            // The regexes turn a backslash-escaped quote back into a plain one, so O\'Brien is
            // sent as O'Brien and \" becomes ".
            customerDetails.put("customerLoginName", DataManager.SessionHolder.account.getLoginName().replaceAll("\\\\'", "\'").replaceAll("\\\\\"", "\""));

            // Finally JSONObject to wrap payment details, user and customer details.
            JSONObject requestData = new JSONObject();
            requestData.put("command", "openPayment");
            requestData.put("paymentDetails", paymentDetails);
            requestData.put("customerDetails", customerDetails);

            String paymentWrapper = requestData.toString();
            // Send the request to start the transaction.
            devTools.RequestTask requestTask = new devTools.RequestTask(this::getJSON, 639);
            requestTask.execute(new String[]{paymentWrapper});
        } catch (JSONException je) {
        }
    }

}
