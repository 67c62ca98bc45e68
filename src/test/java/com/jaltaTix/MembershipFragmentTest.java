/*
 * Robolectric tests for the Layout111 membership dashboard reached from the Harbor Club menu
 * button. openClub signs up a given member and opens the dashboard. The tests then move the card
 * pager by an offset from its current item and tap a card found by its view tag. Dana Levi's class
 * is covered by a punch pass and her points buy the shop deal. Ruth Cohen's class goes through the
 * ActionPopUp checkout, whose result is handed back to the dashboard by the test.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import testsupport.AppRun;
import testsupport.Backend;

/** Layout111: the membership dashboard and its card pager, from the Harbor Club menu button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MembershipFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void dashboardShowsTheMembershipPointsAndTheHomeCards() {
        Activity home = openClub("Dana Levi", "5550199");
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("Silver"));
        // The dashboard must show the tier, the points still needed for Gold and the balance of
        // 240, along with the home cards.
        assertTrue(shown.contains("280 points left for Gold"));
        assertTrue(shown.contains("240"));
        assertTrue(shown.contains("Private sessions"));
        assertTrue(shown.contains("Free latte"));
    }

    @Test
    public void classCoveredByThePunchPassIsBookedWithIt() {
        // has_merchant is set to 1 before the app starts, as both class-booking flows here are
        // checked with it on.
        backend.server.store().setBusinessSetting("has_merchant", "1");
        Activity home = openClub("Dana Levi", "5550199");
        tapClassCard(home);
        AppRun.tap(home.getWindow().getDecorView(), "Yes");
        // Runs main-looper work posted up to one second ahead, so the confirm step is showing
        // before it is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.tap(home.getWindow().getDecorView(), "Confirm booking");

        List<JsonObject> bookings = backend.server.store().bookings();
        assertEquals(1, bookings.size());
        // The single booking must be for date 5011 and paid from the punch pass. One pass use must
        // be recorded, and the card must then read 11 places left.
        assertEquals("5011", bookings.get(0).get("date_id").getAsString());
        assertEquals("punchpass", bookings.get(0).get("payment_source").getAsString());
        assertEquals(1, backend.server.store().subscriptionUses().size());
        assertTrue(AppRun.shown(home).contains("11 places left"));
    }

    @Test
    public void classIsPaidThroughTheCheckoutAndThenBooked() {
        backend.server.store().setBusinessSetting("has_merchant", "1");
        Activity home = openClub("Ruth Cohen", "5550142");
        tapClassCard(home);
        Intent started = shadowOf(home).getNextStartedActivity();
        // The checkout is started for a meeting, flagged by the isMeeting extra.
        assertTrue(started.getBooleanExtra("isMeeting", false));
        ActionPopUp checkout = AppRun.open(started);
        checkout.findViewById(R.id.checkoutBtn).performClick();
        AppRun.settle();
        ((TextView) checkout.findViewById(R.id.emailEdit)).setText("ruth@example.com");
        ((CheckBox) checkout.findViewById(R.id.termsCheckBox)).setChecked(true);
        checkout.findViewById(R.id.btn_ok_buy).performClick();
        AppRun.settle();
        // The single order's cto_amount must read 20.00 after the buy button is tapped.
        assertEquals("20.00", backend.server.store().orders().get(0).get("cto_amount").getAsString());

        // Robolectric does not deliver ActionPopUp's result on its own, so its result code and
        // intent are handed to home as if the checkout had returned. Only after that is a booking
        // for class 501 expected.
        shadowOf(home).receiveResult(started, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        AppRun.settle();
        List<JsonObject> bookings = backend.server.store().bookings();
        assertEquals(1, bookings.size());
        assertEquals("501", bookings.get(0).get("class_id").getAsString());
    }

    @Test
    public void pointsShopCardBuysTheDealWithPoints() {
        Activity home = openClub("Dana Levi", "5550199");
        ViewPager pager = home.findViewById(R.id.pager);
        // Offset 7 from the current item reaches the points shop card, which is then found by view
        // tag 7.
        pager.setCurrentItem(pager.getCurrentItem() + 7);
        AppRun.settle();
        pager.findViewWithTag(7).findViewById(R.id.more).performClick();
        AppRun.settle();
        // Confirms the dialog that the card opens. The customer with phone 5550199 must then have
        // 180 points on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        for (JsonObject c : backend.server.store().customers())
            if (c.get("cust_phone1").getAsString().equals("5550199")) assertEquals(180, c.get("points").getAsInt());
    }

    @Test
    public void couponCardOpensTheCoupon() {
        Activity home = openClub("Dana Levi", "5550199");
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getCurrentItem() + 6);
        AppRun.settle();
        // The coupon card is tapped on its mainLayout and not on a More button, and it leads to
        // the coupon's description.
        pager.findViewWithTag(6).findViewById(R.id.mainLayout).performClick();
        AppRun.settle();
        assertTrue(AppRun.shown(home).contains("Buy one oat latte, get one free."));
    }

    private Activity openClub(String name, String phone) {
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, name, phone);
        // Takes any start that sign-up recorded off the queue, so in the checkout test the next
        // started activity is the checkout itself.
        shadowOf(home).getNextStartedActivity();
        AppRun.tap(home.getWindow().getDecorView(), "Harbor Club");
        return home;
    }

    /** Swipes to the class card (the fifth) and taps its "More info". */
    private static void tapClassCard(Activity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        // Offset 4 from the current item reaches the class card, which is then found by view tag
        // 4.
        pager.setCurrentItem(pager.getCurrentItem() + 4);
        AppRun.settle();
        pager.findViewWithTag(4).findViewById(R.id.more).performClick();
        AppRun.settle();
    }
}
