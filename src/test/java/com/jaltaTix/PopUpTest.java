/*
 * Reuses NotificationFragmentTest.receivePush to fill the inbox and taps the gift push. It then
 * follows the started intent into the PopUp activity and checks the coupon shown there, and that
 * back finishes the pop-up.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** A push of type 6 or 7 opens over the app in the PopUp activity, on the screen it names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PopUpTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void couponPushOpensInThePopUpAndBackClosesIt() {
        Activity home = AppRun.start();
        NotificationFragmentTest.receivePush();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Messages");
        AppRun.tap(home.findViewById(R.id.listBtnList), "A gift for you");

        // The tap must start PopUp rather than change the home screen; AppRun.open runs that
        // intent so its views can be read.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PopUp.class.getName(), opened.getComponent().getClassName());
        Activity popUp = AppRun.open(opened);
        assertTrue(AppRun.shown(popUp).containsAll(List.of("Two lattes for one", "Buy one oat latte, get one free.")));

        popUp.onBackPressed();
        // isFinishing is true after back, so back closes the pop-up itself.
        assertTrue(popUp.isFinishing());
    }
}
