/*
 * Tests the scratch card on the started screen. fetchScratchCard, given the activity as its
 * JsonTask callback and a card id, shows the prize view with "25" and the points string. Tapping
 * got it hides the view and has the server add 25 points to the customer.
 */
package com.admin.elements;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.paptap.pt429723.R;
import devTools.JsonTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.AppRun;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class ScratchCardHelperTest {

    @Rule
    public Backend backend = new Backend();

    /** The card a push names is fetched and shown; "got it" claims it, and the server adds the points. */
    @Test
    public void fetchedCardShowsThePrizeAndGotItClaimsIt() {
        Activity screen = AppRun.start();
        ScratchCardHelper.fetchScratchCard((JsonTask.JsonCallback) screen, "951");
        // The card is fetched after the call returns, so the test waits for the prize view.
        Backend.waitFor(() -> screen.findViewById(R.id.prizeBobileX).getVisibility() == View.VISIBLE);
        assertEquals("25 " + screen.getString(R.string.points), ((TextView) screen.findViewById(R.id.prizeText)).getText().toString());

        screen.findViewById(R.id.prizeGotIt).performClick();
        // Lets the claim request and the view changes finish before the checks.
        AppRun.settle();
        assertEquals(View.GONE, screen.findViewById(R.id.prizeBobileX).getVisibility());
        assertEquals(25, backend.myCustomer().get("points").getAsInt());
    }
}
