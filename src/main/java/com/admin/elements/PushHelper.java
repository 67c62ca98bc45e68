package com.admin.elements;

import devTools.PaptapApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTNotificationObject;
import com.biz.dataManagement.PTNotificationProperties;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper implements JsonTask.JsonCallback {

    /**
     * **********************************************************************
     * PUSH HELPER
     * **********************************************************************
     */

    /**
     * Check if a push belongs to the chat whose customer id is currently stored.
     *
     * @param bundle The data bundle from the push message.
     * @return True if the push's CustDeviceId matches the stored chat customer id, false otherwise.
     */
    public static boolean isChatNotification(Bundle bundle) {
        // Returns false when no chat customer id is stored. The null check guards the equals call,
        // and a bundle without CustDeviceId compares unequal.
        if (AppUtils.getPref("chat_cust_id", PaptapApplication.getAppContext()) != null) {
            return AppUtils.getPref("chat_cust_id", PaptapApplication.getAppContext()).equals(bundle.getString("CustDeviceId"));
        }
        return false;
    }


    /**
     * Report the push in the bundle as delivered, on a background thread.
     */
    public static void acknowledgePush(final Bundle bundle) {
        if (AppUtils.isOnline(PaptapApplication.getAppContext())) {
            try {
                // If extra_params is not valid JSON, the JSONException is logged and no report is
                // made.
                JSONObject extras = new JSONObject(bundle.getString("extra_params"));
                if (extras.has("push_id")) {
                    final String pushId = extras.getString("push_id");
                    if (pushId != null && !pushId.equals("")) {

                        // The delivery report runs on its own thread so the caller is not held up.
                        // Any failure is swallowed, making the report best effort.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PaptapApi.markPushDelivered(bundle.getString("biz_id"), pushId, PaptapApplication.getAppContext());
                                } catch (Exception e) {

                                }
                            }
                        }).start();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mark a push as opened on the server.
     *
     * @param pushId The push to mark as open.
     */
    public static void markPushOpened(String pushId) {
        // No callback is given, so the server's answer to request 645 is not delivered anywhere.
        JsonTask setOpenTask = new JsonTask(645, null, PaptapApplication.getAppContext());
        String request = String.format("%s/api/get_push.php?action=%s&push_id=%s&bizid=%s",
                AppUtils.getPref("paptapUrl", PaptapApplication.getAppContext()), "setOpen", pushId, DataManager.SessionHolder.instance.getBizId());
        setOpenTask.execute(request, DataManager.SessionHolder.instance.getBizId());
    }


    public static boolean isBusinessUser() {
        // True only when the stored user_id reads "2". The default of 0 gives "0", which is false.
        return (AppUtils.getPrefOrDefault("user_id", 0, PaptapApplication.getAppContext())).toString().equals("2");
    }

    public static Bitmap loadBizIcon(Bundle bundle) {
        Resources res = PaptapApplication.getAppContext().getResources();
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        String pageIcon;
        try {
            // Parsing first keeps the SQL to a numeric %d value. Long.parseLong throws
            // NumberFormatException for null or non-numeric ids, which leads to the bundle icon
            // fallback below.
            long favoriteBizId = Long.parseLong(bundle.getString("biz_id"));
            pageIcon = dbHelper.querySingleValue(String.format("SELECT biz_icon FROM tbl_favorites WHERE biz_id = %d", favoriteBizId));
        } catch (NumberFormatException e) {
            pageIcon = "";
        }
        // Fall back to the icon sent with the push when the lookup gave no usable value
        if (pageIcon.contains("Index 0 requested") || pageIcon.equals("")) {
            pageIcon = bundle.getString("biz_icon");
        }
        Bitmap bitmap;

        ImageLoader imageLoader = new ImageLoader(PaptapApplication.getAppContext());
        try {
            // Icons whose names contain "user_" come from the customer picture path and are cached
            // under customers/<biz_id>. All others resolve against the base URL and are cached
            // under icon/<biz_id>.
            if (bundle.getString("biz_icon") != null && bundle.getString("biz_icon").contains("user_")) {
                bitmap = imageLoader.getBitmap(AppUtils.resolveImageUrl(String.format("%s/cust_pic/%s/%s", AppUtils.getPref("paptapUrl", PaptapApplication.getAppContext()), bundle.getString("biz_id"), bundle.getString("biz_icon")), bundle.getString("biz_icon")),  String.format("customers/%s", bundle.getString("biz_id")), 50, 50);
            } else {
                bitmap = imageLoader.getBitmap(AppUtils.resolveImageUrl(String.format("%s/%s", AppUtils.getPref("paptapUrl", PaptapApplication.getAppContext()), pageIcon), pageIcon), String.format("icon/%s", bundle.getString("biz_id")), 50, 50);
            }
        } catch (Exception ex) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.icon);
        }
        Bitmap resizedBitMap;
        if (bitmap != null) {
            DisplayMetrics dm = PaptapApplication.getAppContext().getResources().getDisplayMetrics();
            int iconSize;
            // Icon side by density: medium gives 72, or 48 when the width is under 800 px; tv and
            // high give 72; xhigh gives 96; every other density, low included, gives 144. For
            // example, xhdpi yields a 96x96 icon.
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    iconSize = 72;
                    if (dm.widthPixels < 800) {
                        iconSize = 48;
                    }
                    break;
                case DisplayMetrics.DENSITY_TV:
                case DisplayMetrics.DENSITY_HIGH:
                    iconSize = 72;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    iconSize = 96;
                    break;
                default:
                    iconSize = 144;
                    break;

            }
            resizedBitMap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
        } else {
            resizedBitMap = BitmapFactory.decodeResource(res, R.drawable.icon);
        }
        return resizedBitMap;
    }

    /**
     * Get the last stored push ID for a business as a string.
     *
     * @param bizId The biz ID to check for.
     * @return A push ID string, or "0" if there are no pushes.
     */
    public static String latestPushId(String bizId) {
        // Integer.valueOf throws NumberFormatException for a non-numeric bizId. The value is
        // widened to long before matching. A property query does not follow the query's order: the
        // ids come ascending, so the last element is the latest; "0" when there is none.
        long[] pushIds = PaptapApplication.getDataStore().boxFor(PTNotificationObject.class).query()
                .equal(PTNotificationProperties.bizId, (long) Integer.valueOf(bizId).intValue())
                .and()
                .equal(PTNotificationProperties.kind, "push")
                .order(PTNotificationProperties.id, QueryBuilder.DESCENDING)
                .build()
                .property(PTNotificationProperties.id).findLongs();
        if (pushIds != null && pushIds.length > 0) {
            return pushIds[pushIds.length - 1] + "";
        }
        return "0";
    }

    /**
     * Get the last stored reminder ID for a business as a string.
     *
     * @param bizId The biz ID to check for.
     * @return A reminder ID string, or "0" if there are no reminders.
     */
    public static String latestReminderId(String bizId) {
        // Same as latestPushId but for kind "reminder".
        long[] pushIds = PaptapApplication.getDataStore().boxFor(PTNotificationObject.class).query()
                .equal(PTNotificationProperties.bizId, (long) Integer.valueOf(bizId).intValue())
                .and()
                .equal(PTNotificationProperties.kind, "reminder")
                .order(PTNotificationProperties.id, QueryBuilder.DESCENDING)
                .build()
                .property(PTNotificationProperties.id).findLongs();
        if (pushIds != null && pushIds.length > 0) {
            return pushIds[pushIds.length - 1] + "";
        }
        return "0";
    }

    /**
     * Parse a JSON array of pushes into notification objects and save them to the database.
     *
     * @param bizId The biz ID the pushes belong to.
     * @param pushes The JSON array of pushes to parse.
     */
    public static ArrayList<PTNotificationObject> parsePushList(String bizId, JSONArray pushes) {
        return PushHelper.parsePushList(bizId, pushes, null);
    }

    /**
     * Parse a JSON array of pushes into notification objects and save them to the database,
     * on the given executor when one is passed.
     *
     * @param bizId The biz ID the pushes belong to.
     * @param pushes The JSON array of pushes to parse.
     * @param executor The executor to save on, or null to save right away.
     */
    public static ArrayList<PTNotificationObject> parsePushList(String bizId, JSONArray pushes, ExecutorService executor) {
        ArrayList<PTNotificationObject> results = new ArrayList<>();
        int pushItems = pushes.length();
        for (int i = 0; i < pushItems; i++) {
            // A push with a missing key is logged and skipped while the rest continue. A
            // non-numeric push_id or bizId throws NumberFormatException, which is not caught here
            // and ends the whole parse.
            try {
                JSONObject push = pushes.getJSONObject(i);
                String pushModId = push.getString("push_mod_id");
                // A push_mod_id of "1" is stored as "29".
                if (pushModId.equals("1")) {
                    pushModId = "29";
                }
                int id = Integer.valueOf(push.getString("push_id"));
                int pushBizId = Integer.valueOf(bizId);
                // The html, message and header are stored exactly as received.
                String html = push.getString("push_html");
                String message = push.getString("push_message");
                String openTime = push.getString("push_open_time");
                String senttime = push.getString("push_sent_time");
                // Boolean.valueOf is true only for "true", ignoring case; any other text, "1"
                // included, gives false.
                boolean pushInServer = Boolean.valueOf(push.getString("push_in_server"));
                String pushHeader = push.getString("push_header");
                String pushType = push.getString("push_type");
                String pushExternalId = push.getString("push_external_id");
                String pushLevel = push.getString("push_level");
                String pushViewAndroid = push.getString("push_view_android");
                String pushSource = push.getString("push_source");
                PTNotificationObject notificationObject = new PTNotificationObject();
                notificationObject.setId(id);
                notificationObject.setBizId(pushBizId);
                notificationObject.setHtml(html);
                notificationObject.setMessage(message);
                notificationObject.setOpenTime(openTime);
                notificationObject.setSentTime(senttime);
                notificationObject.setInServer(pushInServer);
                notificationObject.setHeader(pushHeader);
                notificationObject.setType(pushType);
                notificationObject.setExternalId(pushExternalId);
                notificationObject.setLevel(pushLevel);
                notificationObject.setModId(pushModId);
                notificationObject.setViewAndroid(pushViewAndroid);
                notificationObject.setSource(pushSource);

                results.add(notificationObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // SAVE NEW PUSHES TO DBS
        if (executor != null) {
            // With an executor the save runs later, so the list is returned before it is stored.
            // The same list object is saved, so changes the caller makes before the task runs are
            // what get written.
            executor.submit(() -> {
                saveNotificationsInBackground(results);
            });
        } else {
            saveNotifications(results);
        }
        return results;
    }


    /**
     * Save a list of push messages to the database.
     *
     * @param pushes The notifications to save.
     */
    private static void saveNotificationsInBackground(ArrayList<PTNotificationObject> pushes) {
        saveNotifications(pushes);
    }

    /**
     * Save a list of push messages to the database.
     * @param pushes The notifications to save.
     */
    public static void saveNotifications(ArrayList<PTNotificationObject> pushes) {
        PaptapApplication.getDataStore().boxFor(PTNotificationObject.class).put(pushes);
    }


    /**
     * **********************************************************************
     * PUSH BUILDING HELPER
     * **********************************************************************
     */

    /**
     * Build a Bundle for loading a Push object in the personal zone.
     *
     * @param push The push object reference.
     * @return A data bundle for loading a push object.
     */
    public static Bundle buildPushBundle(JSONObject push, String tabToOpen) {
        // Unlike the other builders, this does not mark the push opened. It fixes md_parent at "0"
        // and passes tabToOpen through. A missing key leaves the bundle filled only up to that
        // point.
        Bundle newBundle = new Bundle();
        try {
            newBundle.putString("Layout", "push");
            newBundle.putString("ms_view_type", push.getString("fragment_to_open"));
            newBundle.putString("modID", push.getString("mod_id"));
            newBundle.putString("ms_level_no", push.getString("level"));
            newBundle.putString("biz_id", push.getString("biz_id"));
            newBundle.putString("md_parent", "0");
            newBundle.putString("biz_mod_mod_name", "Personal Zone");
            newBundle.putString("fromMenu", "1");
            newBundle.putString("frompush", "1");
            newBundle.putString("tabToOpen", tabToOpen);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newBundle;
    }

    /**
     * Mark the push as opened and build the data bundle for loading it, including its type.
     *
     * @param push The push reference to load.
     * @return A data bundle for loading a push object.
     */
    public static Bundle buildTypedPushBundle(JSONObject push, int messageType) {
        Bundle newBundle = new Bundle();
        try {
            // The push is marked opened before the other fields are read, so a later missing key
            // still leaves it marked opened while returning a partial bundle.
            PushHelper.markPushOpened(push.getString("push_id"));
            newBundle.putString("Layout", "push");
            newBundle.putString("ms_view_type", push.getString("fragment_to_open"));
            newBundle.putString("modID", push.getString("mod_id"));
            newBundle.putString("ms_level_no", push.getString("level"));
            newBundle.putString("biz_id", push.getString("biz_id"));
            newBundle.putString("md_parent", push.getString("external_id"));
            newBundle.putString("biz_mod_mod_name", (""));
            newBundle.putString("push_type", "" + messageType);
            newBundle.putString("fromMenu", "1");
            newBundle.putString("frompush", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newBundle;
    }

    /**
     * Mark the push as opened and build the data bundle for loading it.
     *
     * @param push The push reference to load.
     * @return A data bundle for loading a push object.
     */
    public static Bundle buildOpenPushBundle(JSONObject push) {
        Bundle newBundle = new Bundle();
        try {
            PushHelper.markPushOpened(push.getString("push_id"));
            newBundle.putString("Layout", "push");
            newBundle.putString("ms_view_type", push.getString("fragment_to_open"));
            newBundle.putString("modID", push.getString("mod_id"));
            newBundle.putString("ms_level_no", push.getString("level"));
            newBundle.putString("biz_id", push.getString("biz_id"));
            newBundle.putString("md_parent", push.getString("external_id"));
            newBundle.putString("biz_mod_mod_name", (""));
            newBundle.putString("fromMenu", "1");
            newBundle.putString("frompush", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newBundle;
    }

    /**
     * Build the data bundle for opening a business chat.
     */
    public static Bundle buildChatBundle(JSONObject push) {
        Bundle newBundle = new Bundle();
        try {
            String bizId = push.getString("biz_id");
            DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
            String bizModName;
            try {
                long moduleBizId = Long.parseLong(bizId);
                // Module id 7 is the one put into the bundle as modID. A non-numeric biz_id leaves
                // the module name empty and skips the query.
                bizModName = dbHelper.querySingleValue(String.format("SELECT bm_biz_mod_mod_name FROM tbl_biz_module where bm_biz_id=%d and bm_biz_mod_mod_id=%s", moduleBizId, "7"));
            } catch (NumberFormatException e) {
                bizModName = "";
            }
            newBundle.putString("biz_id", bizId);
            newBundle.putString("biz_num_mod", "2");
            newBundle.putString("modID", "7");
            newBundle.putString("biz_mod_mod_name", bizModName);
            newBundle.putString("ms_level_no", "1");
            newBundle.putString("md_parent", "0");
            newBundle.putString("ms_view_type", "Chat");
            newBundle.putString("fromMenu", "1");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newBundle;
    }

    /**
     * Results delivered to a PushHelper instance are ignored.
     */
    @Override
    public void getJSON(int requestId, String outputJson) {

    }
}
