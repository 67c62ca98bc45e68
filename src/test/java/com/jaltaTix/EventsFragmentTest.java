/*
 * Robolectric test for the My_Calendar screen. It signs up Dana Levi and books through
 * ScheduleApi.setClassesDates as the class screens would, using a Section with summary 501 and
 * title 5011. It then opens the screen with a hand-built module bundle. The booking made first
 * gives the screen a meeting to list, and the floating button is expected to lead to the booking
 * screen.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import com.admin.elements.ScheduleApi;
import com.biz.dataManagement.Section;
import com.paptap.pt429723.R;
import java.util.List;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;
import testsupport.Replies;

/** My_Calendar: the customer's meetings (get_cust_meetings.php) and the button to book one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EventsFragmentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void listsTheCustomersMeetingsAndItsButtonOpensTheCalendar() throws Exception {
        Activity home = AppRun.start();
        AppRun.signUp(home, backend.server, "Dana Levi", "5550199");
        // Takes any start that sign-up recorded off the shadow's queue before the test goes on.
        shadowOf(home).getNextStartedActivity();
        // a class place booked as the class screens book it
        Section classDate = new Section();
        classDate.setSummary("501");
        classDate.setTitle("5011");
        classDate.setVersion("none");
        Replies replies = new Replies();
        // Replies collects the asynchronous answer. The reply that await(611) returns must carry
        // code 1 before the screen is opened, so the listing below has the booking.
        ScheduleApi.setClassesDates(classDate, "", replies);
        assertEquals("1", new JSONObject((String) replies.await(611)).getString("code"));

        Bundle module = new Bundle();
        module.putString("biz_id", "429723");
        module.putString("biz_num_mod", "0");
        module.putString("modID", "18");
        module.putString("biz_mod_mod_name", "My calendar");
        module.putString("ms_level_no", "1");
        module.putString("md_parent", "0");
        module.putString("ms_view_type", "My_Calendar");
        module.putString("fromMenu", "1");
        ((BizBaseActivity) home).openScreen(module);
        AppRun.settle();
        List<String> shown = AppRun.shown(home);
        // The listed meeting must show the Events heading, the With: label and the teacher Noa.
        assertTrue(shown.contains("Events"));
        assertTrue(shown.contains("With:"));
        assertTrue(shown.contains("Noa"));

        // The floating button should open the booking screen titled Book a meeting.
        home.findViewById(R.id.floatingButtonIcon).performClick();
        AppRun.settle();
        assertTrue(AppRun.shown(home).contains("Book a meeting"));
    }
}
