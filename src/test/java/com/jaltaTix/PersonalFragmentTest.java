/*
 * Tests the PersonalLayout120 card after a sign-up. The screen is opened through openScreen with a
 * hand-built bundle, and its texts and QR image are checked. The details button is then pressed to
 * show the subscription's remaining uses. The session holder's primaryItem is a static field, so
 * it is cleared first; otherwise a value set in an earlier test in the same process would carry
 * over.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import com.biz.dataManagement.DataManager;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** PersonalLayout120: the personal card of the customer's primary subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PersonalFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void cardShowsThePrimarySubscriptionWithItsCodeValidityAndItems() {
        DataManager.SessionHolder.primaryItem = null; // as in a fresh process
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Dana Levi", "5550199");
        // Pops the intent the sign-up started; home stays the activity under test.
        shadowOf(home).getNextStartedActivity();
        Bundle card = new Bundle();
        card.putString("biz_id", "429723");
        card.putString("biz_num_mod", "0");
        card.putString("modID", "-1");
        card.putString("biz_mod_mod_name", "Home");
        card.putString("ms_level_no", "1");
        card.putString("md_parent", "0");
        // ms_view_type selects the card, while the other keys carry the module fields a screen
        // open expects.
        card.putString("ms_view_type", "PersonalLayout120");
        ((BizBaseActivity) home).openScreen(card);
        AppRun.settle();
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("Hello Dana Levi"));
        assertTrue(shown.contains("Coffee club"));
        assertTrue(shown.contains("Days left"));
        assertTrue(shown.contains("Oat latte"));
        // The item's price shows in parentheses with its currency.
        assertTrue(shown.contains("(4.50 USD)"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.frameQr).getVisibility());
        // A non-null drawable shows a QR image was actually set on the view, not only that its
        // frame is visible.
        assertTrue(((ImageView) home.findViewById(R.id.qrCode)).getDrawable() != null);

        home.findViewById(R.id.detailsBtn).performClick();
        AppRun.settle();
        shown = AppRun.shown(home);
        // startsWith, because the line goes on after the count of uses.
        assertTrue(shown.stream().anyMatch(text -> text.startsWith("6 uses of this Subscription left")));
        assertTrue(shown.contains("Make primary"));
    }
}
