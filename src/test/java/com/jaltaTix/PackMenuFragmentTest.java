/*
 * Tests the All modules screen. One test checks that the business's modules are listed and that
 * tapping News opens its feed. The other checks that the privacy row loads the policy page for
 * this business into the in-app web view.
 */
package com.jaltaTix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** The Modules screen: the business's modules as a list that opens them, and the privacy link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PackMenuFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void listsTheModulesAndATapOpensOne() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "All modules");
        ListView list = home.findViewById(R.id.pack_menu_list);
        assertTrue(AppRun.shown(home).containsAll(List.of("About", "Cafe", "News", "Points shop")));

        AppRun.tap(list, "News");
        // A headline from the feed shows the tap opened News rather than only closing the list.
        assertTrue(AppRun.shown(home).contains("Oat latte is back"));
    }

    @Test
    public void privacyLinkOpensThePolicy() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "All modules");
        home.findViewById(R.id.privacyPolicyLayout).performClick();
        AppRun.settle();
        WebView page = home.findViewById(R.id.browserWebView);
        // Only the end of the last loaded URL is checked, so the server's host does not matter,
        // but the bizid parameter must be this business's id.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/privacy.php?bizid=429723"));
    }
}
