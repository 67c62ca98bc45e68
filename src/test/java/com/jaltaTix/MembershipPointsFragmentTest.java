/*
 * Drives the Layout113 points screen end to end against the Backend rule's server. It signs a
 * customer up and opens the module through openScreen with a hand-built bundle. It then reads the
 * visible texts, books a class from a card in the pager and checks the booking the server stored.
 * Each step acts on the screen the step before it left, so the order of the taps matters.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** Layout113: the points dashboard and its card pager, opened as the module menu opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MembershipPointsFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void showsThePointsAndBooksTheCoveredClassWithThePass() {
        // The setting is written into the server's store before AppRun.start, so it is in place
        // from the app's first start.
        backend.server.store().setBusinessSetting("has_merchant", "1");
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Dana Levi", "5550199");
        // Pops the intent the sign-up started; the test keeps working on home.
        shadowOf(home).getNextStartedActivity();
        // The bundle carries the module fields a screen open expects, and ms_view_type selects the
        // Layout113 screen.
        Bundle module = new Bundle();
        module.putString("biz_id", "429723");
        module.putString("biz_num_mod", "0");
        module.putString("modID", "14");
        module.putString("biz_mod_mod_name", "Harbor Club");
        module.putString("ms_level_no", "1");
        module.putString("md_parent", "0");
        module.putString("ms_view_type", "Layout113");
        module.putString("fromMenu", "1");
        ((BizBaseActivity) home).openScreen(module);
        AppRun.settle();
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("(320 Total)"));
        assertTrue(shown.contains("280 points left for Gold"));

        ViewPager pager = home.findViewById(R.id.pager);
        // Moves four cards on from the current one, and the card is then looked up by the tag 4.
        pager.setCurrentItem(pager.getCurrentItem() + 4);
        AppRun.settle();
        pager.findViewWithTag(4).findViewById(R.id.more).performClick();
        AppRun.settle();
        AppRun.tap(home.getWindow().getDecorView(), "Yes");
        // Advances the main looper's clock by one second, so work posted with a delay after "Yes"
        // runs before "Confirm booking" is sought.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.tap(home.getWindow().getDecorView(), "Confirm booking");

        // Exactly one booking must reach the server, for the card's date id, paid from the punch
        // pass rather than any other source.
        List<JsonObject> bookings = backend.server.store().bookings();
        assertEquals(1, bookings.size());
        assertEquals("5011", bookings.get(0).get("date_id").getAsString());
        assertEquals("punchpass", bookings.get(0).get("payment_source").getAsString());
    }
}
