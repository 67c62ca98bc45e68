/*
 * Tests the punch-pass catalogue reached from the home screen. The featured pass shows with its
 * duration and entry count, and the other passes are listed. Tapping one opens its page, which
 * shows the pass's details and a visible floating button.
 */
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

/** PunchPasses: the punch-pass catalogue (getLevel mod 11, 631), a featured card and the rest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PunchPassFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void catalogueFeaturesOnePassListsTheOthersAndOpensOne() {
        Activity home = AppRun.start();
        // The tap searches the whole decor view, so the entry is found wherever it sits on the
        // home screen.
        AppRun.tap(home.getWindow().getDecorView(), "Class passes");
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("10-class pass"));
        assertTrue(shown.contains("3 months"));
        assertTrue(shown.contains("10 entries"));
        assertTrue(shown.contains("3 private sessions"));

        // The tapped pass's page must show its type, its service and its duration.
        AppRun.tap(home.getWindow().getDecorView(), "3 private sessions");
        shown = AppRun.shown(home);
        assertTrue(shown.contains("Punch pass"));
        assertTrue(shown.contains("Private yoga"));
        assertTrue(shown.contains("6 months"));
        assertTrue(home.findViewById(R.id.floatingButton).getVisibility() == android.view.View.VISIBLE);
    }
}
