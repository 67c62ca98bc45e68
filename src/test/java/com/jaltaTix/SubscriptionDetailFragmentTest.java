/*
 * Drives the app through Robolectric on a fixed small phone screen to test the punch-pass detail
 * screen. The flows covered are buying a pass through checkout, switching it to primary, punching
 * it through the QR prompt, refusing that prompt, listing its classes, showing "more" for a long
 * description, and hiding the add button when no pass arrives. A rule seeds the backend before
 * each test. The tests then move by visible labels and view ids, and check both the screen text
 * and what the backend store recorded. The start helper registers a lifecycle callback that keeps
 * the latest resumed full-screen activity in a field, and the first test continues on that
 * activity after the primary switch.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import devTools.AppUtils;
import com.paptap.pt429723.R;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import testsupport.AppRun;
import testsupport.Backend;

/** PunchPass_Info: one punch pass, bought from the catalogue, made primary and punched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubscriptionDetailFragmentTest {

    /** The 10-class pass has a description of many lines. */
    @Rule
    public Backend backend = new Backend(seed -> {
        // The seed hook walks every item but changes only the one whose md_row_id is "401". Twelve
        // copies of the sentence give it a description well past four lines, which the more-button
        // test needs.
        for (JsonElement e : seed.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            if (item.get("md_row_id").getAsString().equals("401"))
                item.addProperty("md_desc", "Any 10 classes in 3 months, at any of our studios and any hour. ".repeat(12));
        }
    });

    /**
     * Written by the lifecycle callback that start registers. It holds the last resumed
     * BizBaseActivity that is not an ActionPopUp, and stays null until such an activity resumes.
     */
    private Activity resumed;

    @Test
    public void customerBuysAPunchPassMakesItPrimaryPunchesItAndSeesTheUsesLeftDrop() {
        // Only this test turns has_merchant on in the store, and it does so before the app starts
        // and before the checkout steps.
        backend.server.store().setBusinessSetting("has_merchant", "1");
        Activity home = start("Ruth Cohen", "5550142");
        AppRun.tap(home.getWindow().getDecorView(), "Class passes");
        home.findViewById(R.id.mostPopularPunchPassLayout).performClick();
        AppRun.settle();
        // The floating button starts checkout as a new activity. The extra second of main-looper
        // time lets delayed work post before the started intent is read.
        home.findViewById(R.id.floatingButtonIcon).performClick();
        AppRun.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The intent that home started is opened as an ActionPopUp. That is the checkout screen
        // holding the email field, the terms box and the buy button.
        ActionPopUp checkout = AppRun.open(shadowOf(home).getNextStartedActivity());
        checkout.findViewById(R.id.checkoutBtn).performClick();
        AppRun.settle();
        ((TextView) checkout.findViewById(R.id.emailEdit)).setText("ruth@example.com");
        ((CheckBox) checkout.findViewById(R.id.termsCheckBox)).setChecked(true);
        checkout.findViewById(R.id.btn_ok_buy).performClick();
        AppRun.settle();
        // The first stored order must carry the pass title, which shows that the purchase reached
        // the backend.
        assertEquals("10-class pass", backend.server.store().orders().get(0).get("cto_title").getAsString());

        openMyPasses(home);
        // Uses show as remaining\total, so a fresh pass reads 10\10 here and 9\10 after one punch.
        // The Java literal "10\\10" is a single backslash.
        assertTrue(AppRun.shown(home).contains("10\\10"));
        AppRun.tap(home.getWindow().getDecorView(), "10-class pass");
        home.findViewById(R.id.makePrimarySwitch).performClick();
        AppRun.settle();
        // The backend stores the primary item as a string with a "pass:" prefix, so only the
        // prefix is checked.
        assertTrue(customer("5550142").get("primary").getAsString().startsWith("pass:"));

        // After the switch, the activity in front may no longer be home. The test goes on with the
        // one the callback saw resume last.
        Activity again = resumed;
        openMyPasses(again);
        AppRun.tap(again.getWindow().getDecorView(), "10-class pass");
        // Tapping the QR area asks whether to use the pass. Answering "Yes" records one use and
        // shows the confirmation text.
        again.findViewById(R.id.qrWrapperLayout).performClick();
        AppRun.settle();
        AppRun.tap(again.getWindow().getDecorView(), "Yes");
        assertTrue(AppRun.shown(again).contains("You're good to go!"));
        // Back from the confirmation leads to a screen where the pass now reads 9\10.
        again.onBackPressed();
        AppRun.settle();
        assertTrue(AppRun.shown(again).contains("9\\10"));
        // The first recorded subscription use must be typed "punchpass".
        assertEquals("punchpass", backend.server.store().subscriptionUses().get(0).get("type").getAsString());
    }

    @Test
    public void noOnTheUseDialogLeavesThePassUnpunched() {
        Activity home = start("Dana Levi", "5550199");
        openMyPasses(home);
        AppRun.tap(home.getWindow().getDecorView(), "10-class pass");
        home.findViewById(R.id.qrWrapperLayout).performClick();
        AppRun.settle();
        AppRun.tap(home.getWindow().getDecorView(), "No");
        // One more second lets the dismissed question close before the checks: the prompt text is
        // gone and the store holds zero uses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.settle();
        assertTrue(!AppRun.shown(home).contains("Use your Punch pass now?"));
        assertEquals(0, backend.server.store().subscriptionUses().size());
    }

    @Test
    public void aPassOpenedFromMyZoneListsTheClassesItIncludes() {
        Activity home = start("Dana Levi", "5550199");
        openMyPasses(home);
        AppRun.tap(home.getWindow().getDecorView(), "10-class pass");
        // Both class names must appear on the detail screen reached from My zone.
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("Morning flow"));
        assertTrue(shown.contains("Evening yin"));
    }

    /** A description longer than four lines offers the more button also where it is bound before layout. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongDescriptionOffersMore() {
        Activity home = start("Dana Levi", "5550199");
        openMyPasses(home);
        AppRun.tap(home.getWindow().getDecorView(), "10-class pass");
        // Native graphics mode gives real text layout, so the description's line count, and with
        // it the more button's visibility, is measured rather than faked.
        assertTrue(home.findViewById(R.id.moreBtn).isShown());
    }

    /** A pass the server does not send (no server answers) offers nothing to add to the cart. */
    @Test
    public void aPassThatDoesNotArriveOffersNothingToAdd() {
        // No sign-up happens here. The URL setting is emptied after the Class passes list opens
        // but before the pass is tapped, so only the pass request has no server to reach.
        Activity home = AppRun.start();
        AppRun.tap(home.getWindow().getDecorView(), "Class passes");
        AppUtils.setSetting("paptapUrl", "");
        home.findViewById(R.id.mostPopularPunchPassLayout).performClick();
        AppRun.settle();
        // With no pass data, the add-to-cart button must stay hidden.
        assertFalse(home.findViewById(R.id.floatingButton).isShown());
    }

    /** Starts the app signed up as this customer, following which activity is in front. */
    private Activity start(String name, String phone) {
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                // Popups are skipped so that the field keeps the full screen underneath a checkout
                // or dialog activity.
                if (activity instanceof BizBaseActivity && !(activity instanceof ActionPopUp)) resumed = activity;
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, name, phone);
        // Sign-up starts another activity. Taking it off the queue here means a later
        // getNextStartedActivity returns the checkout intent instead.
        shadowOf(home).getNextStartedActivity();
        return home;
    }

    private static void openMyPasses(Activity home) {
        AppRun.tap(home.getWindow().getDecorView(), "My zone");
        AppRun.tap(home.getWindow().getDecorView(), "My memberships");
    }

    private JsonObject customer(String phone) {
        List<JsonObject> customers = backend.server.store().customers();
        // Customers are matched on cust_phone1. An unknown phone fails the test with an
        // AssertionError that names it.
        for (JsonObject c : customers) if (c.get("cust_phone1").getAsString().equals(phone)) return c;
        throw new AssertionError("no customer " + phone);
    }
}
