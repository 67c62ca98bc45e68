/*
 * Tests buying deals with points. pointsOf reads a customer's balance straight from the server's
 * store, and the tests compare it with the balance text on screen. The tests cover a deal paid
 * with points, a deal refused when the balance is too low, and leaving the shop before its deals
 * have loaded.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppRun;
import testsupport.Backend;

/** The points shop: the business's deals, bought with the customer's points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PointsShopFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Finds the customer whose cust_phone1 matches and returns its points; an unknown phone fails
     * the test with the phone as the message.
     */
    private int pointsOf(String phone) {
        for (JsonObject c : backend.server.store().customers())
            if (c.get("cust_phone1").getAsString().equals(phone)) return c.get("points").getAsInt();
        throw new AssertionError(phone);
    }

    /** Dana, who has 240 points, signs in on this device, opens the app again and buys a free latte. */
    @Test
    public void buyingADealPaysItWithPoints() {
        // The first started activity is used only for the sign-up; the shop is then driven on a
        // new start.
        CouponFragmentTest.signUp(AppRun.start(), backend, "5550199");
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Points shop");
        assertTrue(AppRun.shown(home).containsAll(List.of("Free latte", "Any size", "60", "Guest class", "150", "Points balance: 240")));

        AppRun.tap(home.findViewById(R.id.gridview), "Free latte");
        // 240 - 60 = 180: the latte costs 60, and both the server and the screen must show the new
        // balance.
        assertEquals(180, pointsOf("5550199"));
        assertTrue(AppRun.shown(home).contains("Points balance: 180"));
    }

    @Test
    public void aDealDearerThanTheBalanceIsNotBought() {
        Activity home = AppRun.start();
        CouponFragmentTest.signUp(home, backend, "5550123");
        AppRun.tap(home.findViewById(R.id.menuLayout), "Points shop");
        AppRun.tap(home.findViewById(R.id.gridview), "Free latte");
        // The balance stays 0 after the tap, so the 60-point latte was refused, and the
        // not_enough_points toast is the latest one.
        assertEquals(0, pointsOf("5550123"));
        assertEquals(home.getString(R.string.not_enough_points), ShadowToast.getTextOfLatestToast());
    }

    /** Back from the shop before its deals come returns to the screen before, which stays. */
    @Test
    public void backBeforeTheDealsArriveShowsTheScreenBefore() {
        Activity home = AppRun.start();
        // Dismisses the "Not now" prompt before the menu taps.
        AppRun.tap(home.getWindow().getDecorView(), "Not now");
        AppRun.tap(home.findViewById(R.id.menuLayout), "Cafe");
        // leaveBeforeTheReply runs the tap to the shop and leaves before the server replies; the
        // Cafe screen's product must still show.
        AppRun.leaveBeforeTheReply(home, () -> AppRun.tap(home.findViewById(R.id.menuLayout), "Points shop"));
        assertTrue(AppRun.shown(home).contains("Oat latte"));
    }
}
