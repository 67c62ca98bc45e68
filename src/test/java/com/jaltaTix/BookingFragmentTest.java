/*
 * Robolectric tests for the booking card pager that the Private session menu button opens. One
 * signed-up run taps the pager's action button and expects the booking screen for the service and
 * its teacher. The other run goes offline after a first load and expects the same cards again.
 * Both read the screen through AppRun.shown, so each assertion checks visible text only.
 */
package com.jaltaTix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import com.paptap.pt429723.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** Layout112: the booking card pager and its action button, from the Private session menu button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookingFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void actionButtonStartsBookingTheServiceWithItsTeacher() {
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Dana Levi", "5550199");
        // Takes any activity start that sign-up recorded off the shadow's queue, so it is not left
        // waiting as the next started intent.
        shadowOf(home).getNextStartedActivity();
        AppRun.tap(home.getWindow().getDecorView(), "Private session");
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("One to one with our teachers"));
        assertTrue(shown.contains("Breath work"));
        assertTrue(shown.contains("Book a session"));

        // The action button on the shown card should open the booking screen for Private yoga with
        // Noa as teacher.
        home.findViewById(R.id.actionButton).performClick();
        AppRun.settle();
        shown = AppRun.shown(home);
        assertTrue(shown.contains("Book a meeting"));
        assertTrue(shown.contains("Private yoga"));
        assertTrue(shown.contains("Noa"));
    }

    @Test
    public void offlineThePagerShowsTheHomeRowsKeptByTheLastLoad() {
        Activity home = AppRun.start();
        // The first visit loads the cards while the network is up. Moving to About leaves the
        // pager, so the next tap builds it again.
        AppRun.tap(home.getWindow().getDecorView(), "Private session");
        AppRun.tap(home.getWindow().getDecorView(), "About");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info is how the shadow ConnectivityManager reports no
        // connection, so the second visit must show the rows kept from the first load.
        shadowOf(network).setActiveNetworkInfo(null);

        AppRun.tap(home.getWindow().getDecorView(), "Private session");
        List<String> shown = AppRun.shown(home);
        assertTrue(shown.contains("One to one with our teachers"));
        assertTrue(shown.contains("Breath work"));
        assertTrue(shown.contains("Book a session"));
    }
}
