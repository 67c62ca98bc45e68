/*
 * Drives phone sign-up from the app's start against the Backend rule's server. Each test fills the
 * sheet through its view ids, reads the code the server recorded for the number with lastCode, and
 * checks both the screen and the customer record in the server's store. submitPhone and submitCode
 * press the same verifyButton, so the sheet's current state decides whether a press sends the
 * number or the code. ShadowSmsRetriever is installed for the whole class, which lets one test
 * deliver the SMS as a broadcast.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.lamudi.phonefield.PhoneEditText;
import com.paptap.pt429723.R;
import config.Constants;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppRun;
import testsupport.Backend;
import testsupport.ShadowSmsRetriever;

/**
 * Sign-up by phone with the SMS code, Welcome-X and the chat gate, from the app's start, on a
 * device with Google Play services (ShadowSmsRetriever).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowSmsRetriever.class)
public class BizBaseActivitySignUpTest {

    @Rule
    public Backend backend = new Backend();

    /** Types a name and a number into the sign-up sheet, agrees to the policy and presses Verify. */
    private static void submitPhone(Activity screen, String name, String phone) {
        ((TextView) screen.findViewById(R.id.fullName)).setText(name);
        ((EditText) ((PhoneEditText) screen.findViewById(R.id.phone_edit_text)).getChildAt(1)).setText(phone);
        ((CheckBox) screen.findViewById(R.id.agreeCheckBox)).setChecked(true);
        // Verify is pressed only after name, number and agreement are set; the refusal test sets
        // one field empty to get the toast for that field.
        screen.findViewById(R.id.verifyButton).performClick();
        // Every caller asserts right after this, so each one depends on settle letting the click's
        // pending work finish first.
        AppRun.settle();
    }

    /**
     * Once the sheet is waiting for a code, the same Verify button submits whatever is typed into
     * validationCode.
     */
    private static void submitCode(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.validationCode)).setText(code);
        screen.findViewById(R.id.verifyButton).performClick();
        AppRun.settle();
    }

    /**
     * A linear scan of the store's customers. Each customer must carry cust_phone1, or getAsString
     * fails. It returns null when no customer has the number, which the wrong-code test uses to
     * show that nothing was created.
     */
    private JsonObject customerWithPhone(String phone) {
        for (JsonObject c : backend.server.store().customers())
            if (c.get("cust_phone1").getAsString().equals(phone)) return c;
        return null;
    }

    /**
     * An exact match against each shown text, not a substring search.
     */
    private static boolean shows(Activity screen, String text) {
        return AppRun.shown(screen).contains(text);
    }

    /**
     * The chat counts as open only when clicking Chat starts no other activity (the join gate
     * would) and a fragment tagged Chat is attached. getNextStartedActivity also removes the
     * intent it returns.
     */
    private static boolean chatOpens(Activity screen) {
        AppRun.find(screen.findViewById(R.id.menuLayout), "Chat").performClick();
        AppRun.settle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null && ((BizBaseActivity) screen).getSupportFragmentManager().findFragmentByTag("Chat") != null;
    }

    @Test
    public void newUserSignsUpWithTheCodeTheStandInSentAndIsThenAMember() {
        Activity home = AppRun.start();
        assertTrue(shows(home, "Full name"));
        submitPhone(home, "Noa Bar", "5550123");
        // menu_label_414 is the prompt that appears once the server has sent a code.
        assertTrue(shows(home, home.getString(R.string.menu_label_414)));

        // lastCode returns the code the server issued for this number, so the test never needs to
        // know it in advance.
        submitCode(home, backend.server.lastCode("5550123"));
        List<String> done = AppRun.shown(home);
        assertTrue(done.contains(home.getString(R.string.menu_label_417)));
        assertTrue(done.stream().anyMatch(t -> t.contains("Noa Bar")));
        JsonObject customer = customerWithPhone("5550123");
        assertEquals("Noa Bar", customer.get("cust_first_name").getAsString());
        // valid_phone "1" is how the store marks a number as verified.
        assertEquals("1", customer.get("valid_phone").getAsString());

        // Closing the success view and opening My zone shows that the signed-up name reaches the
        // member area.
        AppRun.find(home.getWindow().getDecorView(), home.getString(R.string.menu_label_175)).performClick();
        AppRun.settle();
        AppRun.find(home.findViewById(R.id.menuLayout), "My zone").performClick();
        AppRun.settle();
        assertTrue(shows(home, "Noa Bar"));
        // A second start no longer offers the sheet, so the sign-up outlasts the first activity.
        assertFalse(shows(AppRun.start(), "Full name"));
    }

    @Test
    public void aMemberSigningInOnANewPhoneGetsTheirAccountBack() {
        Activity home = AppRun.start();
        submitPhone(home, "Dana Levi", "5550199");
        // This number already has a customer in the store, so the flow is signing in rather than
        // creating a new account.
        submitCode(home, backend.server.lastCode("5550199"));
        assertTrue(shows(home, home.getString(R.string.menu_label_417)));
        JsonObject dana = customerWithPhone("5550199");
        // After verification, the first record with this number carries this device's id.
        assertEquals(Constants.deviceId, dana.get("device_id").getAsString());
    }

    @Test
    public void theSmsRetrieverFillsInTheCodeAndVerifiesIt() {
        Activity home = AppRun.start();
        submitPhone(home, "Noa Bar", "5550123");
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // The code is embedded in surrounding message text, so the app has to pick it out of the
        // SMS body.
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Harbor Studio code: " + backend.server.lastCode("5550123") + "\nFA+9qCX9VSu");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // This runs main-looper work posted with delays of up to three seconds, such as the
        // verification that follows an auto-filled code.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppRun.settle();
        assertTrue(shows(home, home.getString(R.string.menu_label_417)));
        assertEquals("1", customerWithPhone("5550123").get("valid_phone").getAsString());
    }

    @Test
    public void aWrongCodeIsRefusedAndTheCodeCanBeTypedAgain() {
        Activity home = AppRun.start();
        submitPhone(home, "Noa Bar", "5550123");
        String code = backend.server.lastCode("5550123");
        // The wrong code always differs from the real one: if the issued code is 000000 the test
        // sends 111111, otherwise it sends 000000.
        submitCode(home, code.equals("000000") ? "111111" : "000000");
        assertEquals(home.getString(R.string.menu_label_420), ShadowToast.getTextOfLatestToast());
        // A refused code must not create the customer.
        assertNull(customerWithPhone("5550123"));

        // The form still accepts the correct code after a refusal.
        submitCode(home, code);
        assertEquals("1", customerWithPhone("5550123").get("valid_phone").getAsString());
    }

    @Test
    public void anEmptyNameOrNumberIsRefusedBeforeAnyCodeIsSent() {
        Activity home = AppRun.start();
        // An empty name gets toast menu_label_22; an empty number gets menu_label_254.
        submitPhone(home, "", "5550123");
        assertEquals(home.getString(R.string.menu_label_22), ShadowToast.getTextOfLatestToast());
        submitPhone(home, "Noa Bar", "");
        assertEquals(home.getString(R.string.menu_label_254), ShadowToast.getTextOfLatestToast());
        // No code was recorded for the number, so both refusals happen before any request for a
        // code.
        assertNull(backend.server.lastCode("5550123"));
        assertTrue(shows(home, "Full name"));
    }

    @Test
    public void aNumberTheServerCannotVerifyShows441AndKeepsTheForm() {
        Activity home = AppRun.start();
        // The server refuses this number; the toast appears and the code prompt never does.
        submitPhone(home, "Noa Bar", "12345");
        assertEquals(home.getString(R.string.menu_label_441), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(home, "Full name"));
        assertFalse(shows(home, home.getString(R.string.menu_label_414)));
    }

    @Test
    public void welcomeXComesFirstThenTheHomeScreenAndOnlyOnce() {
        // biz_x "1" makes the first start open on the Welcome-X screen instead of the sign-up
        // sheet.
        backend.server.store().setBusinessSetting("biz_x", "1");
        Activity first = AppRun.start();
        assertTrue(shows(first, first.getString(R.string.already_a_member)));
        assertFalse(shows(first, "Full name"));

        first.findViewById(R.id.welcomeNoText2).performClick();
        AppRun.settle();
        // Dismissing Welcome-X removes its view and leaves the Info fragment.
        assertNull(first.findViewById(R.id.welcomeBobileX));
        assertNotNull(((BizBaseActivity) first).getSupportFragmentManager().findFragmentByTag("Info"));
        assertTrue(shows(first, "Welcome to Harbor Studio"));

        // A second start skips Welcome-X, so it is shown only once.
        assertFalse(shows(AppRun.start(), first.getString(R.string.already_a_member)));
    }

    @Test
    public void chatAsksToJoinUntilTheUserHasSignedUp() {
        Activity home = AppRun.start();
        // menu_label_409 closes the sign-up sheet, leaving a user who is not signed up.
        AppRun.find(home.getWindow().getDecorView(), home.getString(R.string.menu_label_409)).performClick();
        AppRun.settle();
        AppRun.find(home.findViewById(R.id.menuLayout), "Chat").performClick();
        AppRun.settle();
        // Instead of opening chat, the app starts a separate activity whose Layout extra is
        // "customers".
        Intent gate = shadowOf(home).getNextStartedActivity();
        assertEquals("customers", gate.getStringExtra("Layout"));

        // The gate activity runs its own sign-up sheet, separate from the home screen.
        Activity join = AppRun.open(gate);
        assertTrue(shows(join, "Full name"));
        submitPhone(join, "Noa Bar", "5550123");
        submitCode(join, backend.server.lastCode("5550123"));
        assertEquals("1", customerWithPhone("5550123").get("valid_phone").getAsString());
        join.findViewById(R.id.imgButtonClose).performClick();
        assertTrue(join.isFinishing());

        // After signing up through the gate, the chat opens in place on the home screen.
        assertTrue(chatOpens(home));
    }

    @Test
    public void thePrivacyLinkOpensThePolicyAndBackReturnsToTheForm() {
        Activity home = AppRun.start();
        ((EditText) ((PhoneEditText) home.findViewById(R.id.phone_edit_text)).getChildAt(1)).setText("5550123");
        // The number is typed first so the test can check that it survives the trip to the policy
        // page and back.
        home.findViewById(R.id.privacyPolicyBtn).performClick();
        AppRun.settle();
        WebView page = home.findViewById(R.id.browserWebView);
        // The policy address is the server's url plus privacy.php with the business id as bizid.
        assertEquals(backend.server.url() + "/privacy.php?bizid=429723", shadowOf(page).getLastLoadedUrl());

        // Back leaves the web view and restores the form with the number still typed in.
        home.onBackPressed();
        AppRun.settle();
        EditText number = (EditText) ((PhoneEditText) home.findViewById(R.id.phone_edit_text)).getChildAt(1);
        assertEquals("5550123", number.getText().toString());
    }
}
