/*
 * Tests booking through ScheduleApi. A private session goes from meeting types, to employees for a
 * type, to free times for an employee and day, and then to setMeeting. Each request answers the
 * shared Replies under its own id (619, 618, 622, 621) and is parsed by the matching parse method.
 * The booked time must leave the free list, appear in getCustMeetings and on the My zone calendar,
 * and be kept locally for loadBizMeetings. A class date can be taken once: a repeat check is
 * refused with already_exist.
 */
package com.admin.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.biz.dataManagement.BusinessDetails;
import com.biz.dataManagement.LabelValue;
import com.biz.dataManagement.PTMeetingObject;
import com.biz.dataManagement.Section;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import config.Constants;
import devTools.AppUtils;
import devTools.PaptapApi;
import java.util.List;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppRun;
import testsupport.Backend;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class ScheduleApiTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * One Replies per test object, shared by the freeTimes helper and the test body.
     */
    private final Replies replies = new Replies();

    /**
     * Requests the free times for one employee, type and day (given as seconds) and parses the
     * rows of the reply under id 622.
     */
    private List<PTMeetingObject> freeTimes(String empId, String typeId, long day) throws Exception {
        ScheduleApi.getMeetingsList(empId, typeId, String.valueOf(day), replies);
        return ScheduleApi.parseMeetingObjects(new JSONObject((String) replies.await(622)).getJSONArray("rows"));
    }

    /**
     * A private session: pick the service and the teacher, book a free time; it leaves the list, and
     * My zone's calendar lists it (type, time, teacher) and keeps it for the appointment action.
     */
    @Test
    public void booksAFreeSessionThatThenLeavesTheList() throws Exception {
        Activity app = AppRun.start();
        ScheduleApi.getMeetTypes("0", replies);
        List<LabelValue> services = ScheduleApi.parseMeetTypes(new JSONObject((String) replies.await(619)));
        assertEquals("Private yoga", services.get(0).getLabel());
        ScheduleApi.getEmployees(services.get(0).getValue(), replies);
        List<BusinessDetails> teachers = ScheduleApi.parseEmployees(new JSONObject((String) replies.await(618)));
        assertEquals("Noa", teachers.get(0).getTitle());
        // The teacher's description holds the thumbnail URL.
        assertTrue(teachers.get(0).getDescription().endsWith("/vendor-thumbs/noa.jpg"));

        // Seconds since the epoch plus 86400 seconds, so the free times asked for are one day
        // after now.
        long tomorrow = System.currentTimeMillis() / 1000 + 86400;
        // The employee id passed is the teacher's getSortOrder value, and the type id is the
        // service's value.
        PTMeetingObject time = freeTimes(teachers.get(0).getSortOrder(), services.get(0).getValue(), tomorrow).get(0);
        ScheduleApi.setMeeting(time, "first time", replies);
        assertEquals("1", new JSONObject((String) replies.await(621)).getString("code"));
        JsonObject booked = backend.server.store().bookings().get(0);
        // The server stores the booking with the exact start timestamp of the chosen free time and
        // the typed custom text.
        assertEquals(time.getStartTimestamp(), booked.get("start").getAsString());
        assertEquals("first time", booked.get("custom_text").getAsString());
        // No free time left for that day may share the booked start.
        for (PTMeetingObject free : freeTimes(teachers.get(0).getSortOrder(), services.get(0).getValue(), tomorrow)) {
            assertFalse(free.getStartTimestamp().equals(time.getStartTimestamp()));
        }
        // the events screen lists it among the customer's meetings
        List<PTMeetingObject> mine = ScheduleApi.toMeetingList(
                PaptapApi.getCustMeetings("429723", Constants.getUserId(), RuntimeEnvironment.getApplication()));
        assertEquals(time.getStartTimestamp(), mine.get(0).getStartTimestamp());
        assertEquals("Private yoga", mine.get(0).getTypeName());

        AppRun.tap(app.findViewById(R.id.menuLayout), "My zone");
        AppRun.tap(app.findViewById(R.id.personalZoneTabs), "Calendar");
        // The calendar row shows the date, a comma and the time, then two spaces and the teacher's
        // name.
        String when = AppUtils.formatDate(time.getStartTimestamp()) + ", " + AppUtils.formatTime(time.getStartTimestamp());
        List<String> shown = AppRun.shown(app);
        // The list of shown texts is the failure message, so a failed check prints what the screen
        // showed.
        assertTrue(shown.toString(), shown.contains("Private yoga") && shown.contains(when + "  Noa"));
        // The local copy is saved later than the screen shows it, so the test polls until
        // loadBizMeetings holds one meeting.
        Backend.waitFor(() -> ScheduleApi.loadBizMeetings("429723").size() == 1);
    }

    /** A place in a class date is taken once; the comment reaches the server as typed. */
    @Test
    public void takesAPlaceInAClassOnce() throws Exception {
        AppRun.start();
        // The summary and title carry the values the class calls use; version and category are set
        // empty.
        Section date = new Section();
        date.setSummary("502");
        date.setTitle("5021");
        date.setVersion("");
        date.setCategory("");
        // The reply id 608 is passed by the caller and awaited with the same number.
        ScheduleApi.checkClassDates(date, 608, replies);
        assertEquals("1", new JSONObject((String) replies.await(608)).getString("code"));
        ScheduleApi.setClassesDates(date, "Bringing a mat & a towel", replies);
        assertEquals("1", new JSONObject((String) replies.await(611)).getString("code"));
        // The ampersand reaches the server unchanged in comments.
        assertEquals("Bringing a mat & a towel", backend.server.store().bookings().get(0).get("comments").getAsString());
        ScheduleApi.checkClassDates(date, 608, replies);
        // The same date checked again after booking is refused with error "already_exist".
        assertEquals("already_exist", new JSONObject((String) replies.await(608)).getString("error"));
    }
}
