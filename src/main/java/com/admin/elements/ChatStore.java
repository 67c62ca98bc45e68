/*
 * Keeps a local SQLite chat table per business and customer and syncs it with the server.
 * `postChat` sends a message together with the highest stored message id. The response arrives in
 * `getJSON`, its rows are written through `storeChatArray` and `insertMessage`, and the optional
 * `ChatCallback` is then told the request finished. `loadChatHistory` reads the newest rows back
 * in time order and clears their new flag. `lastChatId`, `chatCount` and `chatLimit` are static,
 * so every caller and instance shares them.
 */
package com.admin.elements;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.biz.dataManagement.ChatMessage;
import com.biz.dataManagement.DataManager;
import com.global.PaptapApplication;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.JsonTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance remembers the business id from `postChat` so that `getJSON` can store the returned
 * rows under the same business.
 */
public class ChatStore implements JsonTask.JsonCallback {

    /**
     * `getJSON` handles only responses carrying this code.
     */
    static int chatRequestCode = 16;
    /**
     * Row limit used by `loadRecentChats`.
     */
    public static int chatLimit = 20;
    /**
     * Overwritten by every `loadChatHistory` call with the total stored count for that business
     * and customer.
     */
    public static int chatCount = 0;

    public interface ChatCallback {
        void onResult(int id, Object result);
    }

    /**
     * With no listener, `getJSON` stores rows but notifies nobody.
     */
    public ChatStore() {
    }

    public ChatStore(int requestId, ChatCallback listener) {
        this.listener = listener;
        this.requestId = requestId;
    }

    /**
     * Changed only when `fetchLastMessageId` is called with `assignToChat` true.
     */
    public static String lastChatId = "0";
    private int requestId;
    private ChatStore.ChatCallback listener;
    /**
     * Remains "0" until `postChat` sets it.
     */
    private String bizId = "0";

    public static String fetchLastMessageId(String bizId, String customerId) {
        return fetchLastMessageId(bizId, customerId, true);
    }

    /**
     * The business id goes into the SQL unquoted, so it must be numeric text, while `customerId`
     * is escaped. When there are no rows, `max` yields no value, and a result `AppUtils.isEmpty`
     * treats as empty is returned as "0".
     */
    public static String fetchLastMessageId(String bizId, String customerId, boolean assignToChat) {
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        String last_msg_id = dbHelper.queryString(String.format("select max(msg_id) from tbl_Chat where msg_biz_id = %s and msg_cust_id=%s", bizId, DatabaseUtils.sqlEscapeString(customerId)));
        if (AppUtils.isEmpty(last_msg_id)) last_msg_id = "0";
        if (assignToChat) lastChatId = last_msg_id;
        return last_msg_id;
    }

    public static ArrayList<ChatMessage> loadRecentChats(String bizId, String customerId) {
        return loadChatHistory(bizId, customerId, chatLimit);
    }

    public static ArrayList<ChatMessage> loadChatHistory(String bizId, String customerId, int limit) {
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        ArrayList<ChatMessage> messages = new ArrayList<>();

        // Counts every stored message, not just the ones this call returns.
        chatCount = dbHelper.queryInt(String.format("select count(msg_id) from tbl_Chat where msg_biz_id=%s and msg_cust_id = %s", bizId, DatabaseUtils.sqlEscapeString(customerId)));

        // The inner query takes the newest `limit` rows and the outer one re-sorts them oldest
        // first. For example, with 50 stored and a limit of 20, rows 31 to 50 come back in
        // ascending time and `chatCount` is 50.
        Cursor cursor = dbHelper.query(String.format("select * from (select * from tbl_Chat where msg_biz_id=%s and msg_cust_id = %s order by msg_time desc limit %s) order by msg_time", bizId, DatabaseUtils.sqlEscapeString(customerId), limit));

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                ChatMessage chatMessage = new ChatMessage();
                // Looked up with the same arguments on every row, so each message gets the same
                // picture.
                String userImg = CustomerManager.getCustomerPic(bizId, customerId);
                chatMessage.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("msg_id"))));
                chatMessage.setText(cursor.getString(cursor.getColumnIndex("msg_text")));
                chatMessage.setSent(cursor.getString(cursor.getColumnIndex("msg_sent")));
                chatMessage.setTime(cursor.getString(cursor.getColumnIndex("msg_time")));
                // The new flag is read before the update below clears it, so the caller still sees
                // which messages were unread.
                chatMessage.setNew(cursor.getString(cursor.getColumnIndex("msg_new")).equals("1"));
                chatMessage.setCustomerId(cursor.getString(cursor.getColumnIndex("msg_cust_id")));
                chatMessage.setCustomerPic(userImg);

                messages.add(chatMessage);
            }
            while (cursor.moveToNext());

            // Clears the flag on all of this customer's messages, not only the returned ones, and
            // runs only when at least one row was read.
            dbHelper.execSql(String.format("update tbl_Chat set msg_new=0 where msg_biz_id=%s and msg_cust_id = %s", bizId, DatabaseUtils.sqlEscapeString(customerId)));
        }
        cursor.close();

        return messages;
    }

    /**
     * Id -99 and empty text mark this as a placeholder rather than a stored message.
     */
    public static ChatMessage createPlaceholderMessage(String customerId) {
        ChatMessage placeholder = new ChatMessage();
        placeholder.setId(-99);
        placeholder.setText("");
        placeholder.setSent("0");
        placeholder.setTime("");
        placeholder.setNew(false);
        placeholder.setCustomerId(customerId);

        return placeholder;
    }

    /**
     * An entry that fails to parse or insert is skipped and the remaining entries are still
     * stored.
     */
    public static void storeChatArray(String bizId, JSONArray messages) {
        for (int i = 0; i < messages.length(); i++) {
            try {
                JSONObject chat = messages.getJSONObject(i);

                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setId(Integer.parseInt(chat.getString("ch_id")));
                chatMessage.setTime(chat.getString("ch_time"));
                chatMessage.setText(chat.getString("ch_message"));
                chatMessage.setSent(chat.getString("ch_dir"));
                chatMessage.setCustomerId(chat.getString("cust_id"));
                chatMessage.setCustomerPic(chat.getString("cust_pic"));
                insertMessage(bizId, chatMessage);

            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * The message id and business id are written unquoted; the other values are escaped, and a
     * null value is stored as the text "null" through `String.valueOf`.
     */
    public static void insertMessage(String bizId, ChatMessage msg) {
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.execSql(String.format(
                "insert or replace into tbl_Chat (msg_id,msg_biz_id,msg_cust_id,msg_text,msg_sent,msg_time) values (%s,%s,%s,%s,%s,%s)",
                msg.getId(), bizId,
                DatabaseUtils.sqlEscapeString(String.valueOf(msg.getCustomerId())),
                DatabaseUtils.sqlEscapeString(String.valueOf(msg.getText())),
                DatabaseUtils.sqlEscapeString(String.valueOf(msg.getSent())),
                DatabaseUtils.sqlEscapeString(String.valueOf(msg.getTime()))
        ));
    }

    /**
     * The timestamp is the current UTC time formatted as `yyyy-MM-dd HH:mm:ss`. The id is 0
     * because a new message has no server id yet.
     */
    public static ChatMessage buildMessage(String message, String custId, String dir, String custPic) {
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStamp = String.format("%s", sdf2.format(new Date()));

        ChatMessage newMsg = new ChatMessage();
        newMsg.setId(0);
        newMsg.setText(message);
        newMsg.setSent(dir);
        newMsg.setTime(timeStamp);
        newMsg.setNew(false);
        newMsg.setCustomerPic(custPic);
        newMsg.setCustomerId(custId);
        return newMsg;
    }

    /**
     * Always updates the shared `lastChatId`.
     */
    public void sendChat(String bizId, String custId, String message, boolean fromChat) {
        postChat(bizId, custId, message, true, fromChat);
    }

    /**
     * The highest locally stored id is sent as `lastid`, and the direction is "1" in admin mode
     * and "0" otherwise. When offline nothing is sent and the listener is never called. An error
     * while building the request is silently dropped.
     */
    public void postChat(String bizId, String custId, String message, boolean assignToChat, boolean fromChat) {
        String lastid = fetchLastMessageId(bizId, custId, assignToChat);
        String direction = DataManager.SessionHolder.isAdminMode() ? "1" : "0";
        this.bizId = bizId;

        if (AppUtils.isOnline(PaptapApplication.getAppContext())) {
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("bizid", bizId);
                jsonBody.put("custid", custId);
                jsonBody.put("lastid", lastid);
                jsonBody.put("message", message);
                jsonBody.put("direction", direction);
                if (fromChat) jsonBody.put("from_chat", 1);

                String postData = ApiSettings.Constants.buildPostData(jsonBody, true);
                JsonTask jTask = new JsonTask(chatRequestCode, this, PaptapApplication.getAppContext());
                // The second task argument is null and the third carries the POST body.
                jTask.execute(new String[]{String.format("%s/api/get_chat.php?1=1", AppUtils.getPrefWithContext("paptapUrl", PaptapApplication.getAppContext())), null, postData});
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void getJSON(int requestCode, String chatReturn) {
        // An empty response stores nothing, but the listener is still notified.
        if (requestCode == chatRequestCode) {
            if (!chatReturn.equals("")) {
                try {
                    JSONObject jObj = new JSONObject(chatReturn);
                    JSONArray rowArray = jObj.getJSONArray("rows");
                    // Only the `chat_data` of the first row is used.
                    JSONObject r1 = (JSONObject) (rowArray.get(0));
                    JSONArray chats = r1.getJSONArray("chat_data"); // Getting JSON Array chatData
                    ChatStore.storeChatArray(this.bizId, chats);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The result passed is always null, and the call comes after storing, even if parsing
            // failed.
            if (this.listener != null) {
                this.listener.onResult(this.requestId, null);
            }
        }
    }
}
