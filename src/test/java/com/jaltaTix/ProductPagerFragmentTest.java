/*
 * Tests the Layout116 pager. open() signs a customer up and opens the screen through openScreen
 * with a hand-built module bundle. Each test then presses the action button of the current card.
 * On the card shown first the button starts a booking; after the pager moves to item 5, it opens a
 * product to buy.
 */
package com.jaltaTix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** Layout116: the product and service pager with its action button, opened as the menu opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductPagerFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void actionOnAServiceCardStartsItsBooking() {
        Activity home = open();
        // The card shown first is a service, so its action must open the booking screen.
        home.findViewById(R.id.actionButton).performClick();
        AppRun.settle();
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("Book a meeting"));
        assertTrue(shown.contains("Noa"));
    }

    @Test
    public void actionOnAProductCardOpensTheProductToBuy() {
        Activity home = open();
        ViewPager pager = home.findViewById(R.id.pager);
        // Item 5 is a product card: its action must show the product and its price, and the class
        // from the service card must no longer show.
        pager.setCurrentItem(5);
        AppRun.settle();
        home.findViewById(R.id.actionButton).performClick();
        AppRun.settle();
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("Oat latte"));
        assertTrue(shown.contains("4.50 USD"));
        assertTrue(!shown.contains("Morning flow"));
    }

    private Activity open() {
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Dana Levi", "5550199");
        // Pops the intent the sign-up started; home stays the activity under test.
        shadowOf(home).getNextStartedActivity();
        Bundle module = new Bundle();
        module.putString("biz_id", "429723");
        module.putString("biz_num_mod", "0");
        module.putString("modID", "14");
        module.putString("biz_mod_mod_name", "Shop");
        module.putString("ms_level_no", "1");
        module.putString("md_parent", "0");
        // ms_view_type selects the Layout116 screen; the other keys carry the module fields a
        // screen open expects.
        module.putString("ms_view_type", "Layout116");
        module.putString("fromMenu", "1");
        ((BizBaseActivity) home).openScreen(module);
        AppRun.settle();
        return home;
    }
}
