/*
 * Drives the app's checkout screen through Robolectric against a seeded test backend, from sign-up
 * on the start screen through the cart, totals, order form and payment. Each test first sets
 * business settings on backend.server.store(), then calls startSignedIn, fills the cart with
 * addToCart and opens the checkout with openCart or from another screen through AppRun.open.
 * Screen actions go through the click, type, choose and pay helpers, and each tap is followed by
 * AppRun.settle so the screen's work finishes before anything is asserted. Results are checked in
 * three places: on-screen text, the orders the server stored, and rows of the app's local database
 * read through count. The shared home field holds the running start activity, and the saved card
 * and spinner property are reset after every test.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paptap.pt429723.R;
import devTools.DatabaseHelper;
import devTools.PaptapApi;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import standin.payment.PaymentStandIn;
import testsupport.AppRun;
import testsupport.Backend;

/** The checkout (ActionPopUp) from the app's start: cart, totals, form and payment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActionPopUpTest {

    /**
     * The shop's cart is on; Dana (a Silver member, 5% off) has filled a coffee card; Noam has
     * claimed a 10% cart coupon.
     */
    @Rule
    public Backend backend = new Backend(seed -> {
        // Turns the cart on for the business, which openCart needs because it taps the cart button
        // on the start screen.
        seed.getAsJsonObject("biz").addProperty("cart_enabled", "1");
        // The first seeded customer is the member the reward tests sign in as; card 801 is what
        // puts the "Coffee card" choice on that member's rows.
        JsonObject dana = seed.getAsJsonArray("customers").get(0).getAsJsonObject();
        dana.add("rewards", new JsonParser().parse("[{\"card_id\": \"801\"}]"));
        // A second customer who holds a claim on coupon 704; the cart-discount test signs in with
        // this name and phone.
        seed.getAsJsonArray("customers").add(new JsonParser().parse("{\"cust_first_name\": \"Noam Bar\", "
                + "\"cust_phone1\": \"5550177\", \"claims\": [{\"coupon_id\": \"704\"}]}"));
        // Coupon 704 takes 10% off the whole cart (item_id 0) only while the cart totals at least
        // 10: 13.50 earns 1.35 off, but removing the 9.00 row would leave 4.50, below the minimum.
        seed.getAsJsonArray("coupons").add(new JsonParser().parse("{\"recordID\": \"704\", \"cuponType\": \"10%\", "
                + "\"cuponHeader\": \"10% off your order\", \"shortDescription\": \"On orders from 10\", "
                + "\"enddate\": \"2099-12-31\", \"price\": \"0\", \"item_id\": \"0\", \"min_cart_total\": \"10\"}"));
    });

    /**
     * Set by startSignedIn and again in the receipt test; cart taps start from it and count opens
     * the database with it, so helpers that use it must run after startSignedIn.
     */
    private Activity home;

    /**
     * The pickers tell their selection once laid out, as on a device, not at once without the row
     * (Robolectric's default, which the checkout's own country / state pickers cannot take).
     */
    @Before
    public void realSpinnerSelection() {
        // Set before each test starts the app, so every spinner the checkout builds sees it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** A new app process holds no saved card; the session holder outlives one test here. */
    @After
    public void forgetTheSavedCard() {
        // System properties belong to the whole JVM; clearing this one keeps it out of other test
        // classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // defaultPaymentSource is static, so without this a card saved in one test would still be
        // present when the next test opens the checkout.
        DataManager.SessionHolder.defaultPaymentSource = null;
    }

    @Test
    public void cashOrderFromTheCartButtonReachesTheServerAndEmptiesTheCart() {
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Oat latte");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        // Oat latte 4.50 plus Acai bowl 9.00, with neither tax nor a member discount applied.
        assertEquals("13.50 USD", text(checkout, R.id.totalValue));

        // The checkout button leads to the order form; pay fills the email, ticks the terms and
        // taps buy.
        click(checkout, R.id.checkoutBtn);
        pay(checkout);

        List<JsonObject> orders = backend.server.store().orders();
        assertEquals(1, orders.size());
        assertEquals("13.50", orders.get(0).get("cto_amount").getAsString());
        // No card settings are seeded in this test, and the order is recorded as Cash.
        assertEquals("Cash", orders.get(0).get("tr_paymentMethodType").getAsString());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.okLayout).getVisibility());
        // The result code the checkout returns after a completed order; the other tests expect 626
        // when the cart is emptied and 623 when the screen is closed.
        assertEquals(627, shadowOf(checkout).getResultCode());
        // A completed order clears the local cart table and writes one local order row with the
        // same total and method.
        assertEquals(0, count("SELECT * FROM tbl_cart"));
        assertEquals(1, count("SELECT * FROM tbl_orders WHERE ord_total='13.50' AND ord_paymentMethodType='Cash'"));
    }

    @Test
    public void quantityButtonsAndDeleteChangeTheCart() {
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Oat latte");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        ViewGroup rows = checkout.findViewById(R.id.productsLayout);

        // Row 0 is the Oat latte: one more unit adds 4.50, taking 13.50 to 18.00, and minus takes
        // it back.
        click(rows.getChildAt(0).findViewById(R.id.plusLayout));
        assertEquals("2", text(rows.getChildAt(0), R.id.qtyLabel));
        assertEquals("18.00 USD", text(checkout, R.id.totalValue));
        click(rows.getChildAt(0).findViewById(R.id.minusLayout));
        assertEquals("13.50 USD", text(checkout, R.id.totalValue));

        // Deleting row 1, the 9.00 Acai bowl, leaves a single cart row at 4.50.
        click(rows.getChildAt(1).findViewById(R.id.btnDelete));
        assertEquals(1, count("SELECT * FROM tbl_cart"));
        assertEquals("4.50 USD", text(checkout, R.id.totalValue));
        // Removing the last row closes the checkout on its own, with 626 instead of the 627 of a
        // completed order.
        click(rows.getChildAt(0).findViewById(R.id.btnDelete));
        assertTrue(checkout.isFinishing());
        assertEquals(626, shadowOf(checkout).getResultCode());
    }

    @Test
    public void quantityButtonsRecomputeTheMemberDiscountTaxAndTheOrderSent() {
        // An 8% rate, charged after the member discount as the worked total below shows.
        backend.server.store().setBusinessSetting("tax_rate", "8");
        startSignedIn("Dana Levi", "5550199");
        addToCart("Oat latte");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        ViewGroup rows = checkout.findViewById(R.id.productsLayout);

        // Two pluses and one minus check that minus undoes exactly one step, ending at quantity 2.
        click(rows.getChildAt(0).findViewById(R.id.plusLayout));
        click(rows.getChildAt(0).findViewById(R.id.plusLayout));
        assertEquals("3", text(rows.getChildAt(0), R.id.qtyLabel));
        click(rows.getChildAt(0).findViewById(R.id.minusLayout));
        assertEquals("2", text(rows.getChildAt(0), R.id.qtyLabel));
        // Subtotal 2 × 4.50 + 9.00 = 18.00; the 5% member discount is 0.90; 8% tax on 17.10 is
        // 1.368, shown as 1.37; total 17.10 + 1.37 = 18.47.
        assertEquals("18.00 USD", text(checkout, R.id.subTotalValue));
        assertEquals("- 0.90 USD", text(checkout, R.id.membershipDiscountValue));
        assertEquals("+ 1.37 USD", text(checkout, R.id.taxValue));
        assertEquals("18.47 USD", text(checkout, R.id.totalValue));

        click(checkout, R.id.checkoutBtn);
        pay(checkout);
        JsonObject order = backend.server.store().orders().get(0);
        // The amount and client amount the server stores match the recomputed total rather than
        // the 13.50 shown when the cart opened.
        assertEquals("18.47", order.get("cto_amount").getAsString());
        assertEquals("18.47", order.get("client_amount").getAsString());
        assertEquals(1, count("SELECT * FROM tbl_orders WHERE ord_sub_total='18.00' AND ord_total='18.47'"));
    }

    @Test
    public void shippingOptionsComeFromTheServerForTheChosenCountryAndAreTaxed() {
        // With action_layout at 1, the form after checkout carries the country and state pickers
        // this test uses.
        backend.server.store().setBusinessSetting("action_layout", "1");
        backend.server.store().setBusinessSetting("tax_rate", "10");
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        click(checkout, R.id.checkoutBtn);
        // choose is used instead of setSelection so the pickers report their choice the way a tap
        // would.
        Spinner states = checkout.findViewById(R.id.spinnerState);
        choose(checkout.findViewById(R.id.spinnerCountry), "Israel");
        // The state picker is off for Israel and turns on for United States.
        assertFalse(states.isEnabled());
        choose(checkout.findViewById(R.id.spinnerCountry), "United States");
        assertTrue(states.isEnabled());
        choose(states, "Texas");

        // Once a state is chosen, the server's shipping options arrive as radio buttons; the
        // second one is the courier at 6.50.
        RadioGroup options = checkout.findViewById(R.id.radioGroupBox);
        assertEquals(2, options.getChildCount());
        assertTrue(((TextView) options.getChildAt(1)).getText().toString().startsWith("Courier: 6.50"));
        options.getChildAt(1).performClick();
        AppRun.settle();
        // Tax also covers shipping: 10% of 9.00 + 6.50 = 15.50 is 1.55, so the total is 15.50 +
        // 1.55 = 17.05.
        assertEquals("+ 1.55 USD", text(checkout, R.id.taxValue));
        assertEquals("17.05 USD", text(checkout, R.id.totalValue));

        // The street and city are filled before payment_button, which is this form's pay button;
        // the city reaches the server as cto_addr_city.
        type(checkout, R.id.address1ShippingEdit, "1 Pier Road");
        type(checkout, R.id.cityShippingEdit, "Austin");
        click(checkout, R.id.payment_button);
        pay(checkout);
        JsonObject order = backend.server.store().orders().get(0);
        // The server receives the courier price in cto_sipping together with the taxed total.
        assertEquals("6.50", order.get("cto_sipping").getAsString());
        assertEquals("17.05", order.get("cto_amount").getAsString());
        assertEquals("Austin", order.get("cto_addr_city").getAsString());
    }

    @Test
    public void taxIsAddedOnTopOfThePrices() {
        backend.server.store().setBusinessSetting("tax_rate", "17");
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        // 17% of 9.00 is 1.53, added on top to make 10.53, and that sum is charged.
        assertEquals("+ 1.53 USD", text(checkout, R.id.taxValue));
        assertEquals("10.53 USD", text(checkout, R.id.totalValue));
        click(checkout, R.id.checkoutBtn);
        pay(checkout);
        assertEquals("10.53", backend.server.store().orders().get(0).get("cto_amount").getAsString());
    }

    @Test
    public void taxIncludedInThePricesIsShownButNotAdded() {
        backend.server.store().setBusinessSetting("tax_rate", "17");
        backend.server.store().setBusinessSetting("tax_included", "1");
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        // With tax_included the 9.00 already holds the tax: 9.00 − 9.00 / 1.17 = 1.308, shown as
        // 1.31 with no plus sign, and the total stays 9.00.
        assertEquals("1.31 USD", text(checkout, R.id.taxValue));
        assertTrue(text(checkout, R.id.taxLabel).contains(checkout.getString(R.string.tax_included_in_price)));
        assertEquals("9.00 USD", text(checkout, R.id.totalValue));
        click(checkout, R.id.checkoutBtn);
        pay(checkout);
        assertEquals("9.00", backend.server.store().orders().get(0).get("cto_amount").getAsString());
    }

    @Test
    public void clubMembersGetTheirLevelDiscountFromTheBenefitsReply() {
        startSignedIn("Dana Levi", "5550199");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        // 5% of 9.00 is 0.45, so 8.55 is shown and charged.
        assertEquals("- 0.45 USD", text(checkout, R.id.membershipDiscountValue));
        assertEquals("8.55 USD", text(checkout, R.id.totalValue));
        click(checkout, R.id.checkoutBtn);
        pay(checkout);
        assertEquals("8.55", backend.server.store().orders().get(0).get("cto_amount").getAsString());
    }

    @Test
    public void theFormRefusesMissingDetailsAndSendsNothing() {
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        click(checkout, R.id.checkoutBtn);
        // Only a short name is typed and the email is left empty.
        type(checkout, R.id.nameEdit, "Ru");
        click(checkout, R.id.btn_ok_buy);

        String required = checkout.getString(R.string.menu_label_107);
        // Each flagged field's label gets the required text after " - ", and the terms label turns
        // orange while its box is unchecked.
        assertEquals(checkout.getString(R.string.menu_label_37) + " - " + required, text(checkout, R.id.emailLabel));
        assertEquals(checkout.getString(R.string.menu_label_247) + " - " + required, text(checkout, R.id.nameLabel));
        assertEquals(checkout.getColor(R.color.purchaceOrange), ((TextView) checkout.findViewById(R.id.termsLabel)).getCurrentTextColor());
        // An email with no domain gets a different suffix than an empty one, and the buy button's
        // text changes.
        type(checkout, R.id.emailEdit, "ruth@");
        click(checkout, R.id.btn_ok_buy);
        assertEquals(checkout.getString(R.string.menu_label_37) + " - " + checkout.getString(R.string.menu_label_244), text(checkout, R.id.emailLabel));
        assertEquals(checkout.getString(R.string.menu_label_253), text(checkout, R.id.btn_ok_buy));
        // No refused attempt reaches the server.
        assertTrue(backend.server.store().orders().isEmpty());
    }

    @Test
    @Config(shadows = TermsWebView.class)
    public void theTermsLinkOpensTheServersTermsPage() {
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        click(checkout, R.id.checkoutBtn);
        // Tapping terms loads the server's terms page into a WebView; TermsWebView keeps that view
        // so its URL can be read.
        click(checkout, R.id.terms);
        assertEquals(backend.server.url() + "/MobileShopTerms.php?bizid=429723&express=0", shadowOf(TermsWebView.last).getLastLoadedUrl());
        // Robolectric's WebView never finishes a load on its own; firing the success callbacks is
        // what brings up the terms dialog.
        shadowOf(TermsWebView.last).performSuccessfulPageLoadClientCallbacks();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        click(terms.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(terms.isShowing());
    }

    @ForType(AbsSpinner.class)
    interface SpinnerSelection {
        @Direct
        void setSelection(int position);
    }

    /** Robolectric's WebView, keeping the last one that loaded a page (the page never loads here). */
    @Implements(WebView.class)
    public static class TermsWebView extends ShadowWebView {
        /**
         * Static so the test can reach the view the app created; it is overwritten on every load
         * and never reset, so it is read right after a load in the same test.
         */
        static WebView last;
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super keeps the shadow's own record of the URL, which getLastLoadedUrl
            // returns.
            super.loadUrl(url);
            last = real;
        }
    }


    @Test
    public void aDeclinedCardShowsTheErrorAndAnApprovedOneThenPays() {
        // This card setting makes the form take a card; the server does not accept card payments
        // yet, so the first attempt is declined.
        backend.server.store().setBusinessSetting("stripe_pk", "pk_test_harbor");
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        click(checkout, R.id.checkoutBtn);
        typeCard(checkout);
        pay(checkout);
        // The decline shows as a toast: no order is stored, the success layout stays hidden and
        // the cart row remains for a retry.
        assertEquals("Your card was declined.", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.server.store().orders().isEmpty());
        assertEquals(View.GONE, checkout.findViewById(R.id.okLayout).getVisibility());
        assertEquals(1, count("SELECT * FROM tbl_cart"));

        // The server must accept cards and approveNextPayment must approve the attempt; the filled
        // form is reused, so only buy is tapped again.
        backend.server.store().acceptCardPayments(true);
        PaymentStandIn.approveNextPayment(true);
        click(checkout, R.id.btn_ok_buy);
        JsonObject order = backend.server.store().orders().get(0);
        assertEquals("9.00", order.get("cto_amount").getAsString());
        assertEquals("CreditCard", order.get("tr_paymentMethodType").getAsString());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.okLayout).getVisibility());
        assertEquals(0, count("SELECT * FROM tbl_cart"));
    }



    @Test
    public void anItemRewardSplitsOffAFreeUnitAndCancellingItMergesItBack() {
        startSignedIn("Dana Levi", "5550199");
        addToCart("Oat latte");
        ActionPopUp checkout = openCart();
        ViewGroup rows = checkout.findViewById(R.id.productsLayout);
        // Quantity 2 first, so a paid unit remains once the reward splits one off.
        click(rows.getChildAt(0).findViewById(R.id.plusLayout));
        // The reward button lists the member's rewards; "Coffee card" applies card 801 from the
        // seed.
        click(rows.getChildAt(0).findViewById(R.id.btnReward));
        click(withText(checkout, "Coffee card"));

        // The reward splits the row: row 0 keeps one paid unit and row 1 is the free unit at 0.00,
        // whose button now cancels; 4.50 less the 5% member discount shows as 4.27.
        assertEquals(2, rows.getChildCount());
        assertEquals("1", text(rows.getChildAt(0), R.id.qtyLabel));
        assertEquals("0.00 USD", text(rows.getChildAt(1), R.id.newTotalUnitPrice));
        assertEquals(checkout.getString(R.string.cancel_reward), text(rows.getChildAt(1), R.id.btnReward));
        assertEquals("4.27 USD", text(checkout, R.id.totalValue));

        // Cancelling merges the free unit back into one row of 2, at 9.00 − 0.45 = 8.55.
        click(rows.getChildAt(1).findViewById(R.id.btnReward));
        assertEquals(1, rows.getChildCount());
        assertEquals("2", text(rows.getChildAt(0), R.id.qtyLabel));
        assertEquals("8.55 USD", text(checkout, R.id.totalValue));
    }


    @Test
    public void deletingARowWhoseRewardIsInUseAsksFirst() {
        startSignedIn("Dana Levi", "5550199");
        addToCart("Oat latte");
        ActionPopUp checkout = openCart();
        ViewGroup rows = checkout.findViewById(R.id.productsLayout);
        click(rows.getChildAt(0).findViewById(R.id.plusLayout));
        click(rows.getChildAt(0).findViewById(R.id.btnReward));
        click(withText(checkout, "Coffee card"));

        // Deleting the paid row while its free row exists asks first, and both rows stay until
        // actionButton confirms; then both go and the empty checkout closes.
        click(rows.getChildAt(0).findViewById(R.id.btnDelete));
        assertEquals(checkout.getString(R.string.reset_all_items__associated), text(checkout, R.id.mainMessage));
        assertEquals(2, count("SELECT * FROM tbl_cart"));
        click(checkout, R.id.actionButton);
        assertEquals(0, count("SELECT * FROM tbl_cart"));
        assertTrue(checkout.isFinishing());
    }


    @Test
    public void theCartDiscountSwitchAppliesAClaimedCouponAndDeletingBelowItsMinimumWarns() {
        startSignedIn("Noam Bar", "5550177");
        addToCart("Oat latte");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        // The switch lists the customer's claimed coupons, and picking coupon 704 applies it to
        // the cart.
        click(checkout, R.id.cartDiscountSwitch);
        click(withText(checkout, "10% off your order"));
        // 10% of 13.50 is 1.35, leaving 12.15; the cart is above the coupon's minimum of 10.
        assertEquals("- 1.35 USD", text(checkout, R.id.cartDiscountBillingValue));
        assertEquals("12.15 USD", text(checkout, R.id.totalValue));

        ViewGroup rows = checkout.findViewById(R.id.productsLayout);
        // Deleting the 9.00 row would leave 4.50, below that minimum, so a warning shows;
        // secenderyButton backs out and both rows stay.
        click(rows.getChildAt(1).findViewById(R.id.btnDelete));
        assertEquals(checkout.getString(R.string.cart_discount_alert), text(checkout, R.id.mainMessage));
        click(checkout, R.id.secenderyButton);
        assertEquals(2, rows.getChildCount());
        click(checkout, R.id.checkoutBtn);
        pay(checkout);
        JsonObject order = backend.server.store().orders().get(0);
        // The coupon amount goes to the server as cto_benefit_value and the discounted total as
        // cto_amount.
        assertEquals("1.35", order.get("cto_benefit_value").getAsString());
        assertEquals("12.15", order.get("cto_amount").getAsString());
    }

    @Test
    public void aFreeOrderNeedsNoPaymentAndStillReachesTheServer() {
        startSignedIn("Dana Levi", "5550199");
        addToCart("Oat latte");
        ActionPopUp checkout = openCart();
        // The only Oat latte unit takes the reward, so nothing is left to pay and the label
        // switches to the complete-purchase text.
        click(checkout.findViewById(R.id.productsLayout).findViewById(R.id.btnReward));
        click(withText(checkout, "Coffee card"));
        assertEquals("0.00 USD", text(checkout, R.id.totalValue));
        assertEquals(checkout.getString(R.string.complete_purchase), text(checkout, R.id.totalToPayLabel));
        click(checkout, R.id.checkoutBtn);
        pay(checkout);
        JsonObject order = backend.server.store().orders().get(0);
        // A 0.00 order still reaches the server, shows the success layout and clears the cart.
        assertEquals("0.00", order.get("cto_amount").getAsString());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.okLayout).getVisibility());
        assertEquals(0, count("SELECT * FROM tbl_cart"));
    }


    @Test
    public void payNowOnAnUnpaidReceiptPaysThatOrderByCard() {
        // has_merchant is on but no card settings exist yet, so the first order is stored unpaid
        // with status "0".
        backend.server.store().setBusinessSetting("has_merchant", "1");
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Oat latte");
        ActionPopUp cart = openCart();
        click(cart, R.id.checkoutBtn);
        pay(cart);
        assertEquals("0", backend.server.store().orders().get(0).get("tr_paymentMethodStatus").getAsString());

        // Later the business takes cards; the customer pays from the receipt in My zone.
        backend.server.store().setBusinessSetting("stripe_pk", "pk_test_harbor");
        backend.server.store().acceptCardPayments(true);
        PaymentStandIn.approveNextPayment(true);
        // A fresh start activity, as when the app is opened again, and the receipt is reached
        // through the My zone menu.
        home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "My zone");
        AppRun.tap(home.findViewById(R.id.personalZoneList), "Oat latte");
        click(home, R.id.purchaseBtn);
        ActionPopUp checkout = AppRun.open(shadowOf(home).getNextStartedActivity());
        // Paying an existing receipt hides the cart summary and shows the amount in totalValue2.
        assertEquals(View.GONE, checkout.findViewById(R.id.summeryLayout).getVisibility());
        assertEquals("4.50 USD", text(checkout, R.id.totalValue2));
        // pay is not used here: the name and card are typed, the terms box is ticked and buy is
        // tapped.
        type(checkout, R.id.nameEdit, "Ruth Cohen");
        typeCard(checkout);
        ((CheckBox) checkout.findViewById(R.id.termsCheckBox)).setChecked(true);
        click(checkout, R.id.btn_ok_buy);

        // Still one order: paying the receipt turns the stored order's status to "1" instead of
        // adding another order.
        List<JsonObject> orders = backend.server.store().orders();
        assertEquals(1, orders.size());
        assertEquals("1", orders.get(0).get("tr_paymentMethodStatus").getAsString());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.okLayout).getVisibility());
    }

    @Test
    public void aPunchPassBoughtFromItsPageIsARowOfTheBookingCart() {
        backend.server.store().setBusinessSetting("has_merchant", "1");
        startSignedIn("Ruth Cohen", "5550142");
        // Taps the "Class passes" text wherever it sits in the start window.
        AppRun.tap(home.getWindow().getDecorView(), "Class passes");
        click(home, R.id.mostPopularPunchPassLayout);
        click(home, R.id.floatingButtonIcon);
        // Runs delayed main-thread work for one second before the started checkout is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActionPopUp checkout = AppRun.open(shadowOf(home).getNextStartedActivity());
        View row = ((ViewGroup) checkout.findViewById(R.id.productsLayout)).getChildAt(0);
        // A pass row shows its type and number of entries in the variations text, has no quantity
        // controls and is stored in tbl_cart_booking.
        assertTrue(text(row, R.id.txtVariations).startsWith(checkout.getString(R.string.menu_label_400) + ": "
                + checkout.getString(R.string.punch_pass) + "\n" + checkout.getString(R.string.number_of_entries) + " 10"));
        assertEquals(View.GONE, row.findViewById(R.id.quantityLayout).getVisibility());
        assertEquals("150.00 USD", text(checkout, R.id.totalValue));
        assertEquals(1, count("SELECT * FROM tbl_cart_booking"));
        // Closing the checkout without buying returns 623.
        click(checkout, R.id.imgButtonClose);
        assertEquals(623, shadowOf(checkout).getResultCode());
    }


    @Test
    public void aCardTheZoozServiceDeclinesIsRefusedAndAnApprovedOneThenPays() {
        // With these payment service keys set, the card option is already checked when the form
        // opens.
        zoozKeys();
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        click(checkout, R.id.checkoutBtn);
        assertTrue(((RadioButton) checkout.findViewById(R.id.ccRB)).isChecked());
        typeCard(checkout);
        pay(checkout);
        // The first card attempt, with no approveNextPayment, is refused with this toast and
        // nothing is stored.
        assertEquals("Card declined", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.server.store().orders().isEmpty());
        assertEquals(View.GONE, checkout.findViewById(R.id.okLayout).getVisibility());

        PaymentStandIn.approveNextPayment(true);
        click(checkout, R.id.btn_ok_buy);
        JsonObject order = backend.server.store().orders().get(0);
        assertEquals("9.00", order.get("cto_amount").getAsString());
        // Status "1" is what the paid order carries.
        assertEquals("1", order.get("tr_paymentMethodStatus").getAsString());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.okLayout).getVisibility());
    }

    @Test
    public void payPalThatIsNotApprovedEndsInThePaymentFailedMessage() throws Exception {
        zoozKeys();
        startSignedIn("Ruth Cohen", "5550142");
        addToCart("Acai bowl");
        ActionPopUp checkout = openCart();
        click(checkout, R.id.checkoutBtn);
        // The PayPal button followed by pay shows the browser WebView on the PayPal page.
        click(checkout, R.id.paypalButton);
        pay(checkout);
        WebView payPal = checkout.findViewById(R.id.browser);
        assertEquals(View.VISIBLE, payPal.getVisibility());

        // The PayPal page sends the buyer back to the app's address; Robolectric's WebView loads
        // nothing, so the test follows the page's redirect as a browser would.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(payPal).getLastLoadedUrl()).openConnection();
        // Redirects are not followed so the Location header, the app's return address with its
        // pytoken, can be read.
        page.setInstanceFollowRedirects(false);
        String back = page.getHeaderField("Location");
        assertTrue(back.contains("/checkout/verify_sale.php?bizid=429723&pytoken="));
        // Handing that address to the page client's onPageStarted is how the checkout learns the
        // sale's outcome, which here is not approved.
        shadowOf(payPal).getWebViewClient().onPageStarted(payPal, back, null);
        AppRun.settle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(checkout.getString(R.string.menu_label_273), shadowOf(failed).getMessage().toString());
        // The failure dialog's button closes the checkout, and no order is stored.
        click(failed.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(checkout.isFinishing());
        assertTrue(backend.server.store().orders().isEmpty());
    }



    // ---------------------------------------------------------------- helpers

    private void startSignedIn(String name, String phone) {
        home = AppRun.start();
        AppRun.signUp(home, backend.server, name, phone);
        // Sign-up starts an activity; taking it off the queue here makes the next
        // getNextStartedActivity, in openCart, return the checkout.
        shadowOf(home).getNextStartedActivity();
    }

    /** As the shop's "add to cart" does: the product as the Cafe screen loads it. */
    private void addToCart(String product) {
        try {
            // Each item whose name matches exactly is added once; a name with no match adds
            // nothing and fails nowhere here, so a wrong name shows up later as a wrong total.
            ArrayList<ModuleItem> items = PaptapApi.getLevel(DataManager.SessionHolder.session.getBizId(), "9", "1", "0", false, home);
            for (ModuleItem item : items) if (item.getName().equals(product)) DataManager.SessionHolder.addToCart(item);
        } catch (Exception e) {
            // Wraps the checked exceptions so tests need no throws clause, and any failure fails
            // the test.
            throw new AssertionError(e);
        }
    }

    /** The business takes cards and PayPal through its payment service program. */
    private void zoozKeys() {
        // The three key settings that the card-service and PayPal tests turn on together.
        backend.server.store().setBusinessSetting("payment_public_key", "pk_harbor");
        backend.server.store().setBusinessSetting("payment_auth_key", "program-harbor");
        backend.server.store().setBusinessSetting("payment_secret_key", "sk_harbor");
    }

    private static void typeCard(ActionPopUp checkout) {
        // Fills the three card fields; approval is decided by approveNextPayment and
        // acceptCardPayments in the tests.
        type(checkout, R.id.creditEdit, "4242424242424242");
        type(checkout, R.id.dateEdit, "12/39");
        type(checkout, R.id.cvvEdit, "123");
    }

    private static void pay(ActionPopUp checkout) {
        // Every test pays with the same email; the terms box must be ticked or the form flags it,
        // as the form test shows.
        type(checkout, R.id.emailEdit, "ruth@example.com");
        ((CheckBox) checkout.findViewById(R.id.termsCheckBox)).setChecked(true);
        click(checkout, R.id.btn_ok_buy);
    }

    /**
     * Picks the row with this text in a picker of the local countries or states, as a tap does:
     * the selection is told once the picker is laid out (Robolectric's own setSelection tells it
     * at once, without the row).
     */
    @SuppressWarnings("unchecked")
    private static void choose(Spinner spinner, String value) {
        // Picker items are maps of a row's fields, matched on "_value"; every match is selected,
        // so the last duplicate wins, and no match leaves the selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(((Map<String, String>) spinner.getItemAtPosition(i)).get("_value"))) {
                reflector(SpinnerSelection.class, spinner).setSelection(i);
            }
        }
        // The main looper runs for 100 ms so layout reports the selection, then settle lets the
        // work it starts, such as loading shipping options, finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppRun.settle();
    }

    private ActionPopUp openCart() {
        // Fails early if the cart button is not on screen, before click would assert on it.
        assertTrue(home.findViewById(R.id.imgButtonChart).isShown());
        click(home, R.id.imgButtonChart);
        // AppRun.open builds the checkout from the intent the cart button started.
        return AppRun.open(shadowOf(home).getNextStartedActivity());
    }

    /** The visible text view whose text starts with this, anywhere on the screen. */
    private static TextView withText(Activity activity, String start) {
        // Breadth-first walk in which the list is both the visited views and the queue, growing as
        // each group's children are appended; the first shown match in that order wins, so a
        // shallower view beats a deeper one.
        List<View> all = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) all.add(((ViewGroup) v).getChildAt(j));
        }
        // Reached only after every view in the window has been checked without a match.
        throw new AssertionError("no text " + start);
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so tapping a view with none
        // fails the test; settle then finishes the work the click started.
        assertTrue(view.performClick());
        AppRun.settle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int count(String sql) {
        // A new DatabaseHelper on the start activity each call; only rows are counted, so the
        // select list does not matter, and the cursor is closed before returning.
        Cursor c = new DatabaseHelper(home).select(sql);
        int n = c.getCount();
        c.close();
        return n;
    }
}
