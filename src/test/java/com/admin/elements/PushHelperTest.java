/*
 * Tests PushHelper's handling of push notifications. parsePushList keeps pushes in the ObjectBox
 * box for PTNotificationObject and moves latestPushId or latestReminderId forward. The next
 * personal-zone push request passes those ids, and the server then answers with only newer pushes.
 * Other tests check field parsing, reporting opened and delivered pushes, and the bundle that
 * opens the chat module.
 */
package com.admin.elements;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import com.biz.dataManagement.PTNotificationObject;
import com.global.PaptapApplication;
import com.google.gson.JsonObject;
import config.Constants;
import devTools.PaptapApi;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppRun;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest {

    private static final String BIZ = "429723";

    @Rule
    public Backend backend = new Backend();

    /**
     * Sends the newest kept push and reminder ids, so what the server returns depends on what
     * parsePushList has stored before.
     */
    private JSONObject pushZone() throws Exception {
        return PaptapApi.getPersonalZone(BIZ, "push", Constants.getUserId(), PushHelper.latestPushId(BIZ),
                PushHelper.latestReminderId(BIZ), "", RuntimeEnvironment.getApplication());
    }

    /** Pushes of the inbox sync are kept, and the next sync asks only for newer ones. */
    @Test
    public void keepsPushesAndAsksOnlyForNewerOnes() throws Exception {
        AppRun.start();
        // The push field is JSON text holding a featured array, not a nested object.
        JSONArray featured = new JSONObject(pushZone().getString("push")).getJSONArray("featured");
        PushHelper.parsePushList(BIZ, featured);
        List<PTNotificationObject> kept = PaptapApplication.getBoxStore().boxFor(PTNotificationObject.class).getAll();
        assertEquals(featured.length(), kept.size());
        // The newest push id is taken to be the last featured entry's id, so this relies on the
        // server listing pushes oldest first.
        assertEquals(featured.getJSONObject(featured.length() - 1).getString("push_id"), PushHelper.latestPushId(BIZ));
        // After the pushes are kept, a second sync gets "" for push because nothing newer exists.
        assertEquals("", pushZone().getString("push"));
    }

    /** Module 1 opens as 29, quotes are kept as sent, in_server is true only for "true"; a push missing keys is skipped. */
    @Test
    public void parsesPushFields() throws Exception {
        // org.json accepts the single-quoted keys. The push_html value is double-quoted so it can
        // hold an apostrophe. The second push has only push_id and is expected to be skipped.
        JSONArray pushes = new JSONArray("[{'push_id':'7','push_mod_id':'1','push_html':\"it's\",'push_message':'m','push_open_time':'',"
                + "'push_sent_time':'t','push_in_server':'1','push_header':'h','push_type':'1','push_external_id':'0','push_level':'1',"
                + "'push_view_android':'Info','push_source':'reminder'},{'push_id':'8'}]");
        List<PTNotificationObject> parsed = PushHelper.parsePushList(BIZ, pushes);
        assertEquals(1, parsed.size());
        // push_mod_id "1" is stored as "29".
        assertEquals("29", parsed.get(0).getModId());
        assertEquals("it's", parsed.get(0).getHtml());
        // push_in_server is "1" here, which is not "true", so the flag is false.
        assertEquals(false, parsed.get(0).isInServer());
        // push_source "reminder" advances only the reminder id to 7; the push id stays at "0", the
        // value returned when nothing has been kept.
        assertEquals("7", PushHelper.latestReminderId(BIZ));
        assertEquals("0", PushHelper.latestPushId(BIZ));
    }

    /** Opening a push and its delivery report reach the server. */
    @Test
    public void openedAndDeliveredPushesAreReported() throws Exception {
        AppRun.start();
        PushHelper.markPushOpened("1101");
        Bundle data = new Bundle();
        data.putString("biz_id", BIZ);
        data.putString("extra_params", "{\"push_id\":\"1102\"}");
        // acknowledgePush reads biz_id and the push_id inside the extra_params JSON text.
        PushHelper.acknowledgePush(data);
        // Both reports reach the server after the calls return, so the test waits for two records.
        Backend.waitFor(() -> backend.server.store().pushesRead().size() == 2);
        List<JsonObject> reads = backend.server.store().pushesRead();
        // Sorting by push_id fixes the order regardless of arrival: "1101" (opened) before "1102"
        // (delivered). Comparing strings works because both ids have the same length.
        reads.sort((a, b) -> a.get("push_id").getAsString().compareTo(b.get("push_id").getAsString()));
        assertEquals("open", reads.get(0).get("action").getAsString());
        assertEquals("delivered", reads.get(1).get("action").getAsString());
    }

    /** A chat push opens the business's chat module under the name the business gives it. */
    @Test
    public void chatPushOpensTheChatModuleByItsName() throws Exception {
        AppRun.start();
        // Only biz_id is supplied; the module id "7" and its name are filled in by
        // buildChatBundle.
        Bundle bundle = PushHelper.buildChatBundle(new JSONObject("{'biz_id':'" + BIZ + "'}"));
        assertEquals("7", bundle.getString("modID"));
        assertEquals("Chat", bundle.getString("biz_mod_mod_name"));
    }
}
