/*
 * Tests the memberships catalogue screen on a fixed small phone screen. The first test checks that
 * the featured and the other subscriptions show with their prices. The second checks that, with no
 * active network, the memberships list is still shown from what was loaded earlier while the
 * class-pass entry stays out. The third checks that leaving a catalogue or item screen before its
 * reply returns to the screen before it, which keeps its content.
 */
package com.jaltaTix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** Subscriptions: the catalogue (getLevel mod 10, 629), kept locally for offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubscriptionFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void catalogueShowsTheFeaturedSubscriptionAndTheRest() {
        Activity home = AppRun.start();
        // The featured subscription and a regular one must both show, each with its USD price.
        AppRun.tap(home.getWindow().getDecorView(), "Memberships");
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("Unlimited monthly"));
        assertTrue(shown.contains("120 USD"));
        assertTrue(shown.contains("Coffee club"));
        assertTrue(shown.contains("25 USD"));
    }

    @Test
    public void offlineTheCatalogueComesFromTheLocalCache() {
        Activity home = AppRun.start();
        AppRun.tap(home.getWindow().getDecorView(), "Memberships");
        AppRun.tap(home.getWindow().getDecorView(), "Class passes");
        // The catalogue was opened once while online. Clearing the active network info then makes
        // the app see no connection, so the second visit has to use what it kept locally.
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);

        AppRun.tap(home.getWindow().getDecorView(), "Memberships");
        List<String> shown = AppRun.shown(home);
        // The class pass seen on the other tab must not appear in the memberships list read back
        // offline.
        assertTrue(!shown.contains("10-class pass"));
        assertTrue(shown.contains("Unlimited monthly"));
        assertTrue(shown.contains("Coffee club"));
    }

    /** Back from a membership or pass screen before its reply comes returns to the screen before, which stays. */
    @Test
    public void backBeforeAMembershipOrPassArrivesShowsTheScreenBefore() {
        Activity home = AppRun.start();
        View root = home.getWindow().getDecorView();
        // The test reaches the Cafe screen first, so it has a known screen, shown by "Oat latte",
        // to come back to.
        AppRun.tap(root, "Not now");
        AppRun.tap(root, "Cafe");
        // Each call opens a screen and leaves it before its reply arrives. After both calls the
        // Cafe text must still be there.
        AppRun.leaveBeforeTheReply(home, () -> AppRun.tap(root, "Memberships"));
        AppRun.leaveBeforeTheReply(home, () -> AppRun.tap(root, "Class passes"));
        assertTrue(AppRun.shown(home).contains("Oat latte"));
        AppRun.tap(root, "Memberships");
        // The same check goes one level down: leaving the featured item early returns to its
        // catalogue, which still lists its other entries.
        AppRun.leaveBeforeTheReply(home, () -> home.findViewById(R.id.mostPopularSubscriptionLayout).performClick());
        assertTrue(AppRun.shown(home).contains("Coffee club"));
        AppRun.tap(root, "Class passes");
        AppRun.leaveBeforeTheReply(home, () -> home.findViewById(R.id.mostPopularPunchPassLayout).performClick());
        assertTrue(AppRun.shown(home).contains("3 private sessions"));
    }
}
