package com.biz.dataManagement;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import config.Constants;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The admin's customer sync: its sections are parsed on each read. */
@RunWith(RobolectricTestRunner.class)
public class SyncPayloadTest {

    private final String savedFormat = Constants.dateFormat;

    @After
    public void restoreDateFormat() {
        Constants.dateFormat = savedFormat;
    }

    /** The parsed value as the model keeps it (the models have no getter for it). */
    static String kept(Object model, String field) {
        return new Gson().toJsonTree(model).getAsJsonObject().get(field).getAsString();
    }

    /** History dates follow the device's date format; an entry without a y-m-d date is skipped. */
    @Test
    public void chatHistoryDatesFollowTheDateFormat() throws Exception {
        SyncPayload payload = new SyncPayload();
        payload.setChatMessages(new JSONArray("[{\"ch_created\":\"2024-05-02 10:15:00\",\"ch_status\":\"1\",\"ch_short_mess\":\"hi\"},"
                + "{\"ch_created\":\"yesterday\",\"ch_status\":\"1\",\"ch_short_mess\":\"x\"},{\"ch_status\":\"1\"}]"));
        Constants.dateFormat = "1";
        List<CodeLabel> monthFirst = payload.getChatMessages();
        assertEquals(1, monthFirst.size());
        assertEquals("05/02/2024", kept(monthFirst.get(0), "code"));
        Constants.dateFormat = "0";
        assertEquals("02/05/2024", kept(payload.getChatMessages().get(0), "code"));
    }
}
