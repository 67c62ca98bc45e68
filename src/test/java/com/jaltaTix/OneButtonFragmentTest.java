package com.jaltaTix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** A OneButton module: one round button with the business's action texts, whose tap runs the action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OneButtonFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** The business's action claims coupon 701: the tap opens that coupon. */
    @Test
    public void theButtonRunsItsActionThroughActionHandler() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Today's deal");
        assertTrue(AppRun.shown(home).containsAll(List.of("Two lattes for one", "Tap to claim")));

        home.findViewById(R.id.baseButtonInnerFill).performClick();
        AppRun.settle();
        assertTrue(AppRun.shown(home).containsAll(List.of("Bring a friend", "Buy one oat latte, get one free.")));
    }
}
