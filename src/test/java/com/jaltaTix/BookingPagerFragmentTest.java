/*
 * Robolectric tests for the Layout120 pager of passes on sale, run against a backend whose seed
 * homeSellsMemberships rewrites before the app starts. One test signs up, opens the screen with a
 * hand-built module bundle, swipes to the second card and taps buy now. It then checks that
 * ActionPopUp starts and that tbl_cart_booking holds product 401 at 150. The other test opens the
 * screen online, leaves it, drops the network and opens it again to see the same cards.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import devTools.DatabaseHelper;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** Layout120: the pager of subscriptions and punch passes on sale, and "buy now". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookingPagerFragmentTest {

    /** A business whose home screen (mod 0) sells its subscriptions and punch passes. */
    @Rule
    public Backend backend = new Backend(BookingPagerFragmentTest::homeSellsMemberships);

    /**
     * Rewrites the seed's items array. Any item with md_mod_id 0 is dropped and every other item
     * is kept. Each item with mod 10 or 11 is also copied with md_mod_id set to 0. For example,
     * items with mods 0, 10 and 5 come out as 10, a copy of it with mod 0, and then 5.
     */
    static void homeSellsMemberships(JsonObject seed) {
        JsonArray items = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            String mod = item.get("md_mod_id").getAsString();
            if (mod.equals("0")) continue;
            items.add(item);
            if (mod.equals("10") || mod.equals("11")) {
                // deepCopy keeps the copy separate, so setting its md_mod_id leaves the original
                // item with mod 10 or 11.
                JsonObject home = item.deepCopy();
                home.addProperty("md_mod_id", "0");
                items.add(home);
            }
        }
        seed.add("items", items);
    }

    @Test
    public void buyNowPutsTheShownPassInTheBookingCartAndOpensTheCheckout() {
        // has_merchant is set to 1 in the backend store before the app starts, because this test
        // expects buy now to lead to ActionPopUp.
        backend.server.store().setBusinessSetting("has_merchant", "1");
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Ruth Cohen", "5550142");
        // Takes any start that sign-up recorded off the queue, so the getNextStartedActivity call
        // below returns the checkout.
        shadowOf(home).getNextStartedActivity();
        Bundle module = new Bundle();
        module.putString("biz_id", "429723");
        module.putString("biz_num_mod", "0");
        module.putString("modID", "14");
        module.putString("biz_mod_mod_name", "Join");
        module.putString("ms_level_no", "1");
        module.putString("md_parent", "0");
        module.putString("ms_view_type", "Layout120");
        module.putString("fromMenu", "1");
        ((BizBaseActivity) home).openScreen(module);
        AppRun.settle();
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("Unlimited monthly"));
        assertTrue(shown.contains("Buy now"));

        android.support.v4.view.ViewPager pager = home.findViewById(R.id.pager);
        // Index 1 is the second card, the pass whose cart row is checked below as product 401 at
        // 150.
        pager.setCurrentItem(1);
        AppRun.settle();
        home.findViewById(R.id.actionButton).performClick();
        AppRun.settle();
        // Runs main-looper tasks posted up to one second ahead, so a delayed start of the checkout
        // is recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ActionPopUp.class.getName(), started.getComponent().getClassName());
        // Reads the cart straight from the app's database through DatabaseHelper; only the first
        // row is checked.
        Cursor cart = new DatabaseHelper(home).select("SELECT cart_product_id, cart_price FROM tbl_cart_booking");
        assertTrue(cart.moveToFirst());
        assertEquals("401", cart.getString(0));
        assertEquals(150.0, cart.getDouble(1), 0.001);
        cart.close();
    }

    @Test
    public void offlineThePagerShowsThePassesKeptByTheLastLoad() {
        Activity home = AppRun.start();
        Bundle module = new Bundle();
        module.putString("modID", "14");
        module.putString("ms_view_type", "Layout120");
        ((BizBaseActivity) home).openScreen(module);
        AppRun.settle();
        // Moving to About leaves the Layout120 screen, so the second openScreen builds it again.
        AppRun.tap(home.getWindow().getDecorView(), "About");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);

        ((BizBaseActivity) home).openScreen(module);
        AppRun.settle();
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("Unlimited monthly"));
        assertTrue(shown.contains("Buy now"));
    }
}
