/*
 * Tests a single subscription's detail screen. Adding it to the cart writes a row to the local
 * booking cart and starts checkout flagged as a subscription or pass. The switch makes it the
 * customer's primary item in the backend store. Cancelling with a note shows a confirmation, and
 * the memberships list then marks it canceled. The seed rule lets item 302 be cancelled and clears
 * primary on the first seeded customer's first subscription, so both the switch and the cancel
 * button have work to do.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import devTools.DatabaseHelper;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** Subscription_Info: one subscription; add it to the cart, make it primary, cancel it (633). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubscriptionInfoFragmentTest {

    /** Dana's coffee club is not her primary item, and it may be cancelled by the customer. */
    @Rule
    public Backend backend = new Backend(seed -> {
        // Only item 302 gets can_cancel set to "1", inside its extra_data object.
        for (JsonElement e : seed.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            if (item.get("md_row_id").getAsString().equals("302"))
                item.getAsJsonObject("extra_data").addProperty("can_cancel", "1");
        }
        // The first seeded customer's first subscription starts with primary "0", so the switch
        // test can see it change.
        seed.getAsJsonArray("customers").get(0).getAsJsonObject().getAsJsonArray("subscriptions").get(0)
                .getAsJsonObject().addProperty("primary", "0");
    });

    @Test
    public void addToCartPutsTheSubscriptionInTheBookingCartAndOpensTheCheckout() {
        // has_merchant is set before the app starts, ahead of the checkout flow.
        backend.server.store().setBusinessSetting("has_merchant", "1");
        Activity home = start("Ruth Cohen", "5550142");
        AppRun.tap(home.getWindow().getDecorView(), "Memberships");
        home.findViewById(R.id.mostPopularSubscriptionLayout).performClick();
        AppRun.settle();
        // "1 month" on screen shows that the featured subscription's detail has opened.
        assertTrue(AppRun.shown(home).contains("1 month"));
        home.findViewById(R.id.floatingButtonIcon).performClick();
        AppRun.settle();
        // An extra second of looper time lets delayed work post before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent started = shadowOf(home).getNextStartedActivity();
        // Checkout is started with isSubscriptionOrPunchPass set to true. The default of false
        // makes a missing extra fail the check.
        assertTrue(started.getBooleanExtra("isSubscriptionOrPunchPass", false));
        // Reads the app's local cart table directly. The first row must be product 301 at 120.0,
        // within 0.001. The cursor is closed once both columns are read.
        Cursor cart = new DatabaseHelper(home).select("SELECT cart_product_id, cart_price FROM tbl_cart_booking");
        assertTrue(cart.moveToFirst());
        assertEquals("301", cart.getString(0));
        assertEquals(120.0, cart.getDouble(1), 0.001);
        cart.close();
    }

    @Test
    public void theSwitchMakesTheSubscriptionPrimary() {
        Activity home = openCoffeeClub();
        home.findViewById(R.id.makePrimarySwitch).performClick();
        AppRun.settle();
        // The primary value is stored with a "sub:" prefix for subscriptions.
        assertTrue(dana().get("primary").getAsString().startsWith("sub:"));
    }

    @Test
    public void cancellingWithANoteCancelsItOnTheServer() {
        Activity home = openCoffeeClub();
        AppRun.tap(home.getWindow().getDecorView(), "Cancel subscription");
        ((EditText) home.findViewById(R.id.cancelNotesValues)).setText("Moving away");
        // The note typed into cancelNotesValues is sent with the cancellation button.
        home.findViewById(R.id.cancellationBtn).performClick();
        AppRun.settle();
        assertTrue(AppRun.shown(home).contains("Your subscription was canceled."));

        AppRun.tap(home.getWindow().getDecorView(), "OK, got it");
        // After "OK, got it", one more second lets the confirmation close before the test opens My
        // zone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.tap(home.getWindow().getDecorView(), "My zone");
        AppRun.tap(home.getWindow().getDecorView(), "My memberships");
        // The memberships list must now show the subscription's canceled state.
        assertTrue(AppRun.shown(home).contains("Canceled"));
    }

    private Activity start(String name, String phone) {
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, name, phone);
        // Taking the activity that sign-up started off the queue here leaves the checkout intent
        // as the next one that addToCart reads.
        shadowOf(home).getNextStartedActivity();
        return home;
    }

    private Activity openCoffeeClub() {
        Activity home = start("Dana Levi", "5550199");
        AppRun.tap(home.getWindow().getDecorView(), "My zone");
        AppRun.tap(home.getWindow().getDecorView(), "My memberships");
        AppRun.tap(home.getWindow().getDecorView(), "Coffee club");
        return home;
    }

    private JsonObject dana() {
        for (JsonObject c : backend.server.store().customers())
            if (c.get("cust_phone1").getAsString().equals("5550199")) return c;
        throw new AssertionError("no Dana");
    }
}
