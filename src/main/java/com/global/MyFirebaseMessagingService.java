/*
 * Receives Firebase tokens and data messages. A new token is saved in the settings and registered
 * with the backend on a background thread. A message carrying "type" goes to the single static
 * listener, if there is one, as the JSON object built by toLiveData. A message carrying
 * "push_type" is copied into a Bundle and given a pushID and biz_id from its extra_params. It is
 * then acknowledged, starts an inbox sync on a new thread, and is shown as a notification whose
 * tap opens StartActivity with the same extras. Messages with neither key are dropped.
 */
package com.global;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.admin.elements.PushHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jaltaTix.StartActivity;
import com.paptap.pt429723.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import config.Constants;
import devTools.AppUtils;
import devTools.PaptapApi;

/**
 * The app's push service. A data message is one of two kinds:
 * <ul>
 * <li>live data, with "type" (scratch, point, scratch_empty, membership, points_from_friend) and
 * "data" (a JSON object or its text): handed at once to the screen that listens
 * (BizBaseActivity.onNotificationData);</li>
 * <li>a push, with "push_type", "message" and "extra_params" (the push as JSON: push_id, biz_id,
 * fragment_to_open, mod_id, level, external_id, ...): reported as delivered, the inbox is synced
 * with the backend, and a notification opens the app on it (BizBaseActivity.handlePushMessage).</li>
 * </ul>
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public interface NotificationListener {
        void onNotificationData(JSONObject data);
    }

    private static final String CHANNEL_ID = "pushes";

    /**
     * Static, so a listener set by an activity is seen by the service. Only one listener is held
     * at a time; a later setListener replaces the earlier one.
     */
    private static NotificationListener listener;

    public static void setListener(NotificationListener notificationListener) {
        listener = notificationListener;
    }

    public static void removeListener() {
        listener = null;
    }

    @Override
    public void onNewToken(final String token) {
        AppUtils.setSetting("push_token", token, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PaptapApi.registerGsm(token, "0", MyFirebaseMessagingService.this);
                } catch (Exception e) {
                    Log.e("push", "token registration failed", e);
                }
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A "type" message is only handed over and is never shown as a notification; with no
        // listener set, it is dropped.
        if (data.containsKey("type")) {
            // Read into a local once, so a removeListener on another thread between the null check
            // and the call cannot leave the call on null.
            NotificationListener current = listener;
            if (current != null)
                current.onNotificationData(toLiveData(data));
            return;
        }
        if (!data.containsKey("push_type"))
            return;

        final Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet())
            extras.putString(entry.getKey(), entry.getValue());
        // Every message value becomes a string extra first, so setting frompush after the copy
        // overwrites any message key with that name.
        extras.putString("frompush", "1");
        // biz_id falls back to the stored preference and is replaced by extra_params.biz_id when
        // that field is present. pushID is "0" when extra_params has no push_id or is not valid
        // JSON; a missing extra_params parses as {}.
        String bizId = AppUtils.getPref("biz_id", this);
        try {
            JSONObject push = new JSONObject(extras.getString("extra_params", "{}"));
            extras.putString("pushID", push.optString("push_id", "0"));
            bizId = push.optString("biz_id", bizId);
        } catch (JSONException e) {
            extras.putString("pushID", "0");
        }
        extras.putString("biz_id", bizId);

        PushHelper.acknowledgePush(extras);
        // Copied into a final local because the anonymous Runnable can only capture an effectively
        // final variable.
        final String pushBizId = bizId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncInbox(pushBizId);
            }
        }).start();
        showNotification(extras);
    }

    private static JSONObject toLiveData(Map<String, String> data) {
        JSONObject live = new JSONObject();
        try {
            live.put("type", data.get("type"));
            // A missing data field becomes {}. Text that is not a JSON object is kept as a plain
            // string, so listeners must accept either form: data "5" is stored as the string "5",
            // and data {"a":1} as an object.
            String payload = data.get("data") == null ? "{}" : data.get("data");
            try {
                live.put("data", new JSONObject(payload));
            } catch (JSONException notAnObject) {
                live.put("data", payload);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return live;
    }

    /**
     * Stores the pushes the backend has after the newest one stored here (the inbox).
     */
    private void syncInbox(String bizId) {
        try {
            // Asks for the personal zone's pushes newer than the latest push and reminder ids
            // stored for this business, then stores the featured array. An empty push field stores
            // nothing, and any exception is only logged.
            JSONObject zone = PaptapApi.getPersonalZone(bizId, "push", Constants.getUserId(), PushHelper.latestPushId(bizId),
                    PushHelper.latestReminderId(bizId), AppUtils.getSetting("validPhoneNumber", this), this);
            if (!zone.optString("push").equals(""))
                PushHelper.parsePushList(bizId, new JSONObject(zone.getString("push")).getJSONArray("featured"));
        } catch (Exception e) {
            Log.e("push", "inbox sync failed", e);
        }
    }

    private void showNotification(Bundle extras) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        Intent open = new Intent(this, StartActivity.class);
        open.putExtras(extras);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Keeps the low 28 bits of the clock, so the id is a non-negative int. It serves as both
        // the request code and the notification id, so each push gets its own notification and its
        // own PendingIntent instead of updating an earlier one.
        int id = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String message = extras.getString("message", "");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(id, builder.build());
    }
}
