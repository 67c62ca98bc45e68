/*
 * Checks that BusinessDetails.parseOpeningHours formats each day's start and end hour according to
 * the shared static Constants.dateFormat, and that it drops any day it cannot read. The test
 * changes that shared format, so the After method restores the value saved at construction and
 * later tests see the original. HOURS holds three days: one valid, one whose start hour is not a
 * time, and one with no day name.
 */
package com.biz.dataManagement;

import static org.junit.Assert.assertEquals;

import config.Constants;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessDetailsTest {

    /**
     * Read when the test instance is built, before the test body changes the static field.
     */
    private final String savedFormat = Constants.dateFormat;

    @After
    public void restoreDateFormat() {
        Constants.dateFormat = savedFormat;
    }

    private static final String HOURS = "[{\"day_no\":\"1\",\"day_name\":\"Monday\",\"day_start_hour\":\"09:00\",\"day_end_hour\":\"14:05\",\"day_is_active\":\"1\"},"
            + "{\"day_no\":\"2\",\"day_name\":\"Tuesday\",\"day_start_hour\":\"noon\",\"day_end_hour\":\"17:00\",\"day_is_active\":\"1\"},"
            + "{\"day_no\":\"3\",\"day_start_hour\":\"09:00\",\"day_end_hour\":\"17:00\",\"day_is_active\":\"1\"}]";

    /** Work hours read "02:05 PM" on a 12-hour device and as sent on a 24-hour one; a day that fails is left out. */
    @Test
    public void workHoursFollowTheDeviceClock() throws Exception {
        BusinessDetails teacher = new BusinessDetails();
        // "1" gives the 12-hour form shown by the asserts: 09:00 becomes "09:00 AM" and 14:05
        // becomes "02:05 PM".
        Constants.dateFormat = "1";
        teacher.parseOpeningHours(new JSONArray(HOURS));
        List<OpeningHours> days = teacher.getOpeningHours();
        assertEquals(1, days.size()); // "noon" is no time
        assertEquals("09:00 AM", SyncPayloadTest.kept(days.get(0), "startHour"));
        assertEquals("02:05 PM", SyncPayloadTest.kept(days.get(0), "endHour"));
        // With "0" the hours stay as sent, so Tuesday's "noon" no longer fails and only the
        // nameless Wednesday is dropped.
        Constants.dateFormat = "0";
        // Parsing again on the same instance yields 2 days rather than 1 + 2 = 3, so each parse
        // replaces the earlier list.
        teacher.parseOpeningHours(new JSONArray(HOURS));
        days = teacher.getOpeningHours();
        assertEquals(2, days.size()); // Wednesday has no name
        assertEquals("14:05", SyncPayloadTest.kept(days.get(0), "endHour"));
    }
}
