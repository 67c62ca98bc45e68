package com.admin.elements;

import static org.junit.Assert.assertEquals;

import com.biz.dataManagement.ChatMessage;
import config.Constants;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.Backend;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

    private static final String BIZ = "429723";

    @Rule
    public Backend backend = new Backend();

    /** A message sent goes to the server, and the thread it answers is kept for the chat screen. */
    @Test
    public void sentMessageIsKeptByTheServerAndShownFromTheLocalChat() {
        Replies replies = new Replies();
        new ChatStore(3, replies).sendChat(BIZ, Constants.getUserId(), "Is the yin class full?", true);
        replies.await(3);
        assertEquals("Is the yin class full?", backend.server.store().chatMessages().get(0).get("ch_message").getAsString());
        List<ChatMessage> shown = ChatStore.loadRecentChats(BIZ, Constants.getUserId());
        assertEquals(1, shown.size());
        assertEquals("Is the yin class full?", shown.get(0).getText());
        assertEquals("0", shown.get(0).getSent());
        // the next post asks only for what came after the newest message kept
        assertEquals(String.valueOf(shown.get(0).getId()), ChatStore.fetchLastMessageId(BIZ, Constants.getUserId()));
    }

    /** The newest 20 are shown oldest first, all are counted, and a broken entry is skipped. */
    @Test
    public void showsTheNewestMessagesOldestFirst() throws Exception {
        JSONArray messages = new JSONArray();
        for (int i = 1; i <= 25; i++) {
            messages.put(new JSONObject().put("ch_id", String.valueOf(i)).put("ch_time", String.format("2024-05-01 10:%02d:00", i))
                    .put("ch_message", "m" + i).put("ch_dir", "1").put("cust_id", "c1").put("cust_pic", ""));
        }
        messages.put(new JSONObject().put("ch_id", "not a number").put("ch_time", "2024-05-01 11:00:00"));
        ChatStore.storeChatArray(BIZ, messages);
        List<ChatMessage> shown = ChatStore.loadRecentChats(BIZ, "c1");
        assertEquals(25, ChatStore.chatCount);
        assertEquals(20, shown.size());
        assertEquals("m6", shown.get(0).getText());
        assertEquals("m25", shown.get(19).getText());
        assertEquals("0", ChatStore.fetchLastMessageId(BIZ, "c2"));
    }
}
