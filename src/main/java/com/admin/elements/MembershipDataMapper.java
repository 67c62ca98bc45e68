/*
 * Turns personal-zone server JSON into loyalty cards, benefits, subscriptions and punch passes,
 * stores them on the device and reads them back. Loyalty and benefit records go into ObjectBox
 * boxes taken from the application's BoxStore. Membership, subscriptions, punch passes and their
 * connected items go into SQLite tables through DatabaseHelper, as SQL text built with
 * String.format. Subscriptions and punch passes share one connected-items table, told apart by
 * connected mod id "10" or "11" and keyed by parent id and business id. The session business id
 * and the badge map in DataManager.SessionHolder are shared state read by many methods, and server
 * calls are fired through JsonTask with fixed request ids.
 */
package com.admin.elements;

import android.database.Cursor;

import com.biz.dataManagement.Appointment;
import com.biz.dataManagement.BizItem;
import com.biz.dataManagement.ContactInfo2;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.IncludedItem;
import com.biz.dataManagement.PTBenefitObject;
import com.biz.dataManagement.PTLoyaltyObject;
import com.biz.dataManagement.BenefitColumns;
import com.biz.dataManagement.PTLoyaltyObjectInfo;
import com.biz.dataManagement.ProductItem;
import com.global.PaptapApplication;

import devTools.DatabaseHelper;
import devTools.AppUtils;
import devTools.JsonTask;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembershipDataMapper {
    /**
     * Parses with toLoyaltyObject, then hands the result to withBizId and returns whatever that
     * call returns, so the business id comes from the caller and not from the JSON.
     */
    public static PTLoyaltyObject toLoyaltyObjectForBiz(JSONObject json, String bizId) {
        return toLoyaltyObject(json).withBizId(bizId);
    }

    /**
     * Fills a new PTLoyaltyObject one key at a time. A JSONException from any missing or mistyped
     * key ends parsing silently, so the caller gets a partly filled object, never null: fields set
     * before the failing key keep their values and later ones stay at their defaults.
     */
    public static PTLoyaltyObject toLoyaltyObject(JSONObject json) {
        PTLoyaltyObject b = new PTLoyaltyObject();
        try {
            b.setRecordId(json.getString("recordID"));
            b.setBenefitDate(json.getString("benefit_date"));
            b.setBenefitType(json.getString("benefit_type"));
            // The "data" value is read with getString and parsed a second time. A nested object
            // still parses, because getString returns its JSON text, and a JSON-encoded string
            // parses the same way.
            if (json.has("data")) {
                JSONObject data = new JSONObject(json.getString("data"));
                // Integer.parseInt throws NumberFormatException, not JSONException, so a
                // non-numeric card_id is not caught here and leaves this method and its callers.
                b.setCardId(Integer.parseInt(data.getString("card_id")));
                b.setImage(data.getString("image"));
                b.setHeader(data.getString("header"));
                b.setDescription(data.getString("description"));
                b.setProgramType(data.getString("program_type"));
                b.setStampType(data.getString("stamp_type"));
                b.setStampNumber(data.getString("stamp_number"));
                b.setRewardType(data.getString("reward_type"));
                b.setRewardNumber(data.getString("reward_number"));
                b.setValidFrom(data.getString("valid_from"));
                b.setValidTo(data.getString("valid_to"));
                b.setDisclaimer(data.getString("disclaimer"));
                b.setCustomerCardId(data.getString("customer_card_id"));
                b.setStamps(data.getString("stamps"));
                b.setCustomerCardRedeemed(data.getString("customer_card_redeemed"));
                b.setCustomerCardCode(data.getString("customer_card_code"));
                b.setSourceId(data.getString("recordID"));
                // Stamp and reward item lists are optional. A missing key is logged and the other
                // fields stay set. If stamp_items is missing, reward_items is not read at all,
                // because both calls share this block.
                try {
                    b.setStampItems(data.getString("stamp_items"));
                    b.setRewardItems(data.getString("reward_items"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the first entry of rewards_list is used. For programs other than "coupon"
                // it overwrites the item type, reward type and reward number set above, with
                // reward_value going into the reward number. The redeemed code is taken for every
                // program type.
                if (data.has("rewards_list")) {
                    JSONArray redeemedItems = data.getJSONArray("rewards_list");
                    if (redeemedItems.length() > 0) {
                        JSONObject redeemedObject = redeemedItems.getJSONObject(0);
                        // getProgramType was set from program_type a few lines above, so it is
                        // non-null here. A coupon card keeps the reward type and number from its
                        // own data.
                        if (!b.getProgramType().equals("coupon")) {
                            b.setItemType(redeemedObject.getString("item_type"));
                            b.setRewardType(redeemedObject.getString("reward_type"));
                            b.setRewardNumber(redeemedObject.getString("reward_value"));
                        }
                        b.setRedeemedCode(redeemedObject.getString("redeemed_code"));
                    }
                }
            }

        } catch (JSONException e) {
        }
        // Reached on success and after a swallowed JSONException alike, so callers cannot tell a
        // complete object from a partial one.
        return b;
    }

    /**
     * Stores a benefit only when toBenefitObject returns non-null, so an entry missing a required
     * key is skipped and no empty record is written.
     */
    public static void saveBenefit(JSONObject json) {
        Box<PTBenefitObject> b = PaptapApplication.getBoxStore().boxFor(PTBenefitObject.class);
        PTBenefitObject o = toBenefitObject(json);
        if (o != null) b.put(o);
    }

    /**
     * recordID and benefit_bizID are read as strings and converted with Long.valueOf and
     * Integer.valueOf. A missing key is logged and gives null. A non-numeric value throws
     * NumberFormatException, which is not caught here.
     */
    public static PTBenefitObject toBenefitObject(JSONObject json) {
        try {
            return new PTBenefitObject(Long.valueOf(json.getString("recordID")), Integer.valueOf(json.getString("benefit_bizID")), json.getString("benefit_type"), json.getString("benefit_date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a personal-zone request built from the "paptapUrl" setting, the session business id
     * and AppUtils.buildQuery(params). The query text is appended straight after the bizid value
     * with nothing in between. The business id is also passed as the second task argument, and the
     * reply reaches cb under the caller's requestId.
     */
    public static void fetchPersonalZone(JsonTask.JsonCallback cb, HashMap<String, String> params, int requestId) {
        new JsonTask(requestId, cb, PaptapApplication.getContext()).execute(
                new String[]{String.format("%s/api/get_personal_zone.php?bizid=%s%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getContext()), DataManager.SessionHolder.session.getBizId(), AppUtils.buildQuery(params)), DataManager.SessionHolder.session.getBizId()});
    }

    /**
     * For each element, saves a benefit record first on the calling thread, then builds the
     * loyalty object for bizId. Elements that are not JSON objects are logged and skipped. A
     * NumberFormatException from the loyalty parser is not caught by this loop and ends the call.
     * Loyalty objects are stored only when an executor is given; with a null ES the list is
     * returned but not persisted.
     */
    public static ArrayList<PTLoyaltyObject> parseLoyaltyArray(String bizId, JSONArray jArray, ExecutorService ES) {
        ArrayList<PTLoyaltyObject> loyaltyArray = new ArrayList<>();
        int i = 0;
        int l = jArray.length();
        for (; i < l; i++) {
            try {
                JSONObject json = jArray.getJSONObject(i);
                saveBenefit(json);
                loyaltyArray.add(toLoyaltyObjectForBiz(json, bizId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // persist the parsed objects in the background
        if (ES != null) {
            // The task stores the same list instance this method returns, after the method may
            // already have returned. Changes made to the list before the task runs can end up in
            // the store. The Future from submit is dropped, so a failed put is not seen by the
            // caller.
            ES.submit(() -> {
                saveLoyaltyObjects(loyaltyArray);
            });
        }
        return loyaltyArray;
    }

    /**
     * Stores the whole list with one put call instead of one call per object.
     */
    private static void saveLoyaltyObjects(ArrayList<PTLoyaltyObject> objects) {
        Box<PTLoyaltyObject> b = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class);
        b.put(objects);
    }

    /**
     * Looks the object up by its ObjectBox id. When no object has that id, nothing is changed or
     * written. When it exists, only the redeemed flag changes before it is put back.
     */
    public static void updateLoyaltyFlag(long id, boolean redeemed) {
        Box<PTLoyaltyObject> b = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class);
        PTLoyaltyObject o = b.get((long) id);
        if (o != null) o.setRedeemed(redeemed);
        if (o != null) b.put(o);
    }

    /**
     * ObjectBox put inserts the object when its id is zero and overwrites the stored one
     * otherwise.
     */
    public static void saveLoyalty(PTLoyaltyObject o) {
        Box<PTLoyaltyObject> pb = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class);
        pb.put(o);
    }

    /**
     * Copies every top-level key, with each value read through getString, so nested objects and
     * arrays become their JSON text. Any exception stops the copy and returns the keys copied so
     * far, with no error reported. HashMap keeps no key order.
     */
    public static HashMap<String, String> toStringMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        try {
            Iterator<String> k = json.keys();
            while (k.hasNext()) {
                String key = k.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {

        }
        return map;
    }

    /**
     * Adds up every badge except "chat", parsing each stored string with Integer.valueOf. Example:
     * {"chat":"4","news":"2","coupons":"3"} gives 5. A null map gives 0. A non-numeric value
     * throws NumberFormatException to the caller.
     */
    public static int totalBadgeCount() {
        int res = 0;
        if (DataManager.SessionHolder.badges != null) {
            for (String i : DataManager.SessionHolder.badges.keySet()) {
                if (!i.equals("chat")) res += Integer.valueOf(DataManager.SessionHolder.badges.get(i));
            }
        }
        return res;
    }

    /**
     * Asks the server to zero one badge type under request id 641 with no callback, so the reply
     * is not handled. The local badge map is not touched here.
     */
    public static void clearBadge(String type) {
        new JsonTask(641, null, PaptapApplication.getContext()).execute(
                new String[]{String.format("%s/api/user_api.php?action=zeroCustomerBadge&badge=%s&bizid=%s", AppUtils.getSetting("paptapUrl"), type, DataManager.SessionHolder.session.getBizId()), DataManager.SessionHolder.session.getBizId()});
    }

    /**
     * Parses the stored count, adds one and writes it back as a string, so "3" becomes "4". A
     * missing key makes Integer.valueOf(null) throw, and that is swallowed along with a null map,
     * so an unknown badge is never created.
     */
    public static void incrementBadge(String k) {
        try {
            int current = Integer.valueOf(DataManager.SessionHolder.badges.get(k)) + 1;
            DataManager.SessionHolder.badges.remove(k);
            DataManager.SessionHolder.badges.put(k, current + "");
        } catch (Exception e) {

        }
    }

    /**
     * Server-side counterpart of decrementBadge. It uses the same request id 641 as clearBadge,
     * again with no callback, and leaves the local map unchanged.
     */
    public static void subtractBadge(String badge) {
        new JsonTask(641, null, PaptapApplication.getContext()).execute(
                new String[]{String.format("%s/api/user_api.php?action=subtractBadge&badge=%s&bizid=%s", AppUtils.getSetting("paptapUrl"), badge, DataManager.SessionHolder.session.getBizId()), DataManager.SessionHolder.session.getBizId()});
    }

    /**
     * Subtracts one but never stores a negative value: "5" becomes "4", and "0" gives -1, which is
     * floored to "0". A missing key or null map is swallowed as in incrementBadge.
     */
    public static void decrementBadge(String k) {
        try {
            int current = Integer.valueOf(DataManager.SessionHolder.badges.get(k)) - 1;
            int value = 0;
            if (current >= 0) value = current;
            DataManager.SessionHolder.badges.remove(k);
            DataManager.SessionHolder.badges.put(k, value + "");
        } catch (Exception e) {

        }
    }

    /**
     * Removes the benefit stored under this ObjectBox id.
     */
    public static void deleteBenefit(long id) {
        Box<PTBenefitObject> b = PaptapApplication.getBoxStore().boxFor(PTBenefitObject.class);
        b.remove(id);
    }

    /**
     * Returns the active benefits (active == 1) of the session business. The session id is parsed
     * with Integer.valueOf, so a non-numeric id throws inside the try. That error, like any other,
     * is logged and gives an empty list. An empty list also comes back if find returns a List that
     * is not an ArrayList.
     */
    public static ArrayList<PTBenefitObject> loadBenefits() {
        Box<PTBenefitObject> b = PaptapApplication.getBoxStore().boxFor(PTBenefitObject.class);
        try {
            QueryBuilder<PTBenefitObject> qb = b.query();
            List res = qb.equal(BenefitColumns.bizIdProperty, Integer.valueOf(DataManager.SessionHolder.session.getBizId())).equal(BenefitColumns.activeProperty, 1).build().find();
            if (res instanceof ArrayList) {
                return (ArrayList<PTBenefitObject>) res;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Always filters by the session business id. An empty benefitId means all of that business's
     * loyalty objects, and any other value also filters on benefit_id. A null benefitId throws
     * NullPointerException at equals. The raw ArrayList cast depends on find returning an
     * ArrayList.
     */
    public static ArrayList<PTLoyaltyObject> loadLoyaltyObjects(String benefitId) {
        Box<PTLoyaltyObject> pb = PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class);
        QueryBuilder<PTLoyaltyObject> b = pb.query().equal(PTLoyaltyObjectInfo.bizid, DataManager.SessionHolder.session.getBizId());
        if (!benefitId.equals("")) b = b.equal(PTLoyaltyObjectInfo.benefit_id, benefitId);
        return (ArrayList) b.build().find();
    }

    /**
     * Writes one membership row for the session business with "insert or replace". Text values are
     * wrapped in quotes after AppUtils.escapeQuotes. The four point and level values and
     * next_membership_point_left go in unquoted, exactly as their JSON strings read. Any missing
     * key is logged and nothing is written.
     */
    public static void saveMembership(JSONObject json) {
        try {
            String query = String.format("insert or replace into tbl_membership (mem_biz_id, mem_total_points,mem_current_points,mem_current_level,mem_membership_name,mem_membership_color," +
                            "mem_membership_text_color,mem_membership_benefits,mem_next_membership_name,mem_next_membership_point_left,mem_notes) " +
                            "values (%s,%s,%s,%s,'%s','%s','%s','%s','%s',%s,'%s')",
                    DataManager.SessionHolder.session.getBizId(), json.getString("total_points"), json.getString("current_points"), json.getString("current_level"),
                    AppUtils.escapeQuotes(json.getString("membership_name")), AppUtils.escapeQuotes(json.getString("membership_color")),
                    AppUtils.escapeQuotes(json.getString("membership_text_color")), AppUtils.escapeQuotes(json.getString("membership_benefits")),
                    AppUtils.escapeQuotes(json.getString("next_membership_name")),
                    json.getString("next_membership_point_left"), AppUtils.escapeQuotes(json.getString("membership_notes")));

            new DatabaseHelper(PaptapApplication.getContext()).execSql(query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every stored subscription of bizId. It first deletes that business's subscription
     * rows and its connected items under mod id 10, then inserts each entry. Because the deletes
     * run first, an empty array clears the business's subscriptions, and entries that fail to
     * parse are simply absent. bizId is placed in both DELETE statements unquoted.
     */
    public static void saveSubscriptions(JSONArray subscriptions, String bizId) {
        DatabaseHelper d = new DatabaseHelper(PaptapApplication.getContext());
        String deleteSubscriptions = String.format("DELETE FROM tbl_pz_subscriptions WHERE csu_biz_id = %s", bizId);
        String deleteCI = String.format("DELETE FROM tbl_pz_connected_items WHERE ci_biz_id= %s AND ci_connected_mod_id =10", bizId);
        d.execSql(deleteSubscriptions);
        d.execSql(deleteCI);
        int i = 0;
        int l = subscriptions.length();
        for (; i < l; i++) {
            try {
                saveSubscription(subscriptions.getJSONObject(i), d);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The row's business id comes from the entry's own md_biz_id, not from the bizId given to
     * saveSubscriptions. The earlier delete and these inserts refer to the same rows only when the
     * two agree. Any missing key is logged and the entry is skipped whole.
     */
    public static void saveSubscription(JSONObject json, DatabaseHelper d) {
        try {
            JSONObject subData = json.getJSONObject("cust_sub_data");
            JSONObject extra = json.getJSONObject("extra_data");
            String bizId = json.getString("md_biz_id");
            String subId = subData.getString("csu_sub_id");
            // INSERT OR IGNORE leaves an existing conflicting row as it was. csu_usage_period is
            // "unlimited" when csu_usage_end_time reads "null", which is what org.json getString
            // returns for a JSON null, and "period" otherwise. csu_usage_period_unit is written
            // into both the period-unit and rule-period-unit columns. Only md_head and csu_qr_url
            // go through AppUtils.escapeQuotes; the rest use sqlText.
            String query = String.format("INSERT OR IGNORE into tbl_pz_subscriptions (" +
                            "csu_id," +
                            "csu_biz_id," +
                            "csu_sub_id," +
                            "csu_usage_period," +
                            "csu_usage_period_end," +
                            "csu_usage_period_number," +
                            "csu_usage_period_start," +
                            "csu_usage_period_unit," +
                            "csu_usage_rule_capacity," +
                            "csu_usage_rule_period_unit," +
                            "csu_usage_rule_type," +
                            "csu_color," +
                            "csu_can_cancel," +
                            "csu_billing_type," +
                            "csu_billing_period_unit," +
                            "csu_is_featured," +
                            "csu_head," +
                            "csu_desc," +
                            "csu_info," +
                            "csu_price," +
                            "csu_icon," +
                            "csu_external_type," +
                            " csu_next_view_type," +
                            "csu_status," +
                            "csu_is_primary," +
                            "csu_usage_next_renew," +
                            "csu_usage_uses_left," +
                            "csu_qr_url) Values (" +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s'," +
                            "'%s')",
                    sqlText(subData.getString("csu_id")),
                    sqlText(bizId),
                    sqlText(subId),
                    subData.getString("csu_usage_end_time").equals("null") ? "unlimited" : "period",
                    sqlText(subData.getString("csu_usage_end_time")),
                    sqlText(extra.getString("usage_period_number")),
                    sqlText(subData.getString("csu_usage_start_time")),
                    sqlText(subData.getString("csu_usage_period_unit")),
                    sqlText(subData.getString("csu_usage_capacity")),
                    sqlText(subData.getString("csu_usage_period_unit")),
                    sqlText(subData.getString("csu_usage_rule")),
                    sqlText(extra.getString("color")),
                    sqlText(extra.getString("can_cancel")),
                    sqlText(subData.getString("csu_billing_type")),
                    sqlText(subData.getString("csu_billing_period_unit")),
                    sqlText(extra.getString("is_featured")),
                    AppUtils.escapeQuotes(json.getString("md_head")),
                    sqlText(json.getString("md_desc")),
                    sqlText(json.getString("md_info")),
                    sqlText(subData.getString("csu_price")),
                    sqlText(json.getString("md_icon")),
                    sqlText(json.getString("md_external_type")),
                    sqlText(json.getString("md_next_view")),
                    sqlText(subData.getString("csu_status")),
                    sqlText(subData.getString("csu_is_primary")),
                    sqlText(subData.getString("csu_usage_next_renew")),
                    sqlText(subData.getString("csu_usage_uses_left")),
                    AppUtils.escapeQuotes(subData.getString("csu_qr_url")));
            // The subscription row is written before its connected items. If connected_items is
            // missing, the row stays but has no items. The items are keyed by csu_sub_id, not by
            // csu_id.
            d.execSql(query);
            saveConnectedItems(subId, bizId, extra.getJSONArray("connected_items"), d, "10");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element is saved on its own. An element that is not a JSON object is logged and skipped
     * without stopping the rest.
     */
    public static void saveConnectedItems(String parentId, String bizId, JSONArray items, DatabaseHelper d, String connectedModId) {
        int i = 0;
        int l = items.length();
        for (; i < l; i++) {
            try {
                saveConnectedItem(parentId, bizId, items.getJSONObject(i), d, connectedModId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * title and desc go through AppUtils.escapeQuotes, matching the unescapeQuotes call on
     * ci_title when reading back. Every other value uses sqlText. ext_id is stored in ci_item_id,
     * which readConnectedItem reads back as a long.
     */
    public static void saveConnectedItem(String parentId, String bizId, JSONObject item, DatabaseHelper d, String connectedModId) {
        try {
            String query = String.format("INSERT OR IGNORE INTO " +
                            "tbl_pz_connected_items (ci_parent_id,ci_biz_id,ci_connected_mod_id,ci_title,ci_item_type,ci_item_id,ci_price,ci_description,ci_duration)" +
                            " Values('%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                    sqlText(parentId),
                    sqlText(bizId),
                    sqlText(connectedModId),
                    AppUtils.escapeQuotes(item.getString("title")),
                    sqlText(item.getString("item_type")),
                    sqlText(item.getString("ext_id")),
                    sqlText(item.getString("price")),
                    AppUtils.escapeQuotes(item.getString("desc")),
                    sqlText(item.getString("duration"))
            );
            d.execSql(query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal: "Joe's" becomes
     * "Joe''s". A null input returns null, which String.format then writes as the text null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * parseSubscription catches its own JSONExceptions and always returns an object, so partly
     * parsed entries are added too. Only elements that are not JSON objects are skipped.
     */
    public static ArrayList<Appointment> parseSubscriptions(JSONArray arr, int bizId) {
        ArrayList<Appointment> res = new ArrayList<>();
        int i = 0;
        int l = arr.length();
        for (; i < l; i++) {
            try {
                res.add(parseSubscription(arr.getJSONObject(i), bizId));
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Maps a subscription onto Appointment fields with other names. Priority holds csu_id,
     * capacity the business id, start time the status, end time the next renew, seats the uses
     * left, title the start time, and location the end time ("" for a JSON null). A missing key
     * leaves a partial object. A non-numeric csu_price throws NumberFormatException out of the
     * method.
     */
    public static Appointment parseSubscription(JSONObject json, int bizId) {
        Appointment a = new Appointment();
        try {
            a.setHeading(json.getString("md_head"));
            a.setRowId(json.getString("md_row_id"));
            a.setDescription(json.getString("md_desc"));
            a.setInfo(json.getString("md_info"));
            a.setIcon(json.getInt("md_icon"));
            JSONObject subData = json.getJSONObject("cust_sub_data");
            JSONObject extra = json.getJSONObject("extra_data");
            a.setPriority(subData.getInt("csu_id"));
            a.setCapacity(bizId);
            a.setStartTime(subData.getString("csu_status"));
            a.setEndTime(subData.getString("csu_usage_next_renew"));
            a.setSeats(subData.getInt("csu_usage_uses_left"));
            a.setPurchaseTime(subData.getString("csu_purchase_time"));
            a.setTitle(subData.getString("csu_usage_start_time"));
            String usageEndTime = subData.getString("csu_usage_end_time");
            a.setLocation(usageEndTime.equals("null") ? "" : usageEndTime);
            a.setTitle(subData.getString("csu_usage_start_time"));
            a.setUsageType(usageEndTime.equals("null") ? "unlimited" : "period");
            a.setPrice(Float.valueOf(subData.getString("csu_price")));
            a.setUsagePeriodNumber(extra.getString("usage_period_number"));
            a.setUsagePeriodUnit(subData.getString("csu_usage_period_unit"));
            a.setUsageCapacity(subData.getString("csu_usage_capacity"));
            a.setUsageRuleType(subData.getString("csu_usage_rule"));
            a.setNextView(json.getString("md_next_view"));
            a.setColor(extra.getString("color"));
            a.setBillingType(subData.getString("csu_billing_type"));
            a.setBillingPeriodUnit(subData.getString("csu_billing_period_unit"));
            a.setRuleUnit(subData.getString("csu_usage_period_unit"));
            a.setEnabled(subData.getString("csu_is_primary").equals("1"));
            a.setCancellable(extra.getString("can_cancel").equals("1"));
            a.setFeatured(extra.getString("is_featured").equals("1"));
            a.setNote(subData.getString("csu_qr_url"));
            a.setIncludedItems(parseConnectedItems(extra.getJSONArray("connected_items"), "10"));

            // The external type is taken from the first included item. With no connected items,
            // get(0) throws IndexOutOfBoundsException, which is logged and leaves the external
            // type unset.
            try {
                a.setExternalType(a.getIncludedItems().get(0).getExternalType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return a;
    }

    /**
     * Each ContactInfo2 takes its business id from the session, not from the data being parsed.
     * price goes to the label, duration to the note, desc to the detail and ext_id to the ext id.
     * Items that fail to parse are logged and skipped.
     */
    public static ArrayList<IncludedItem> parseConnectedItems(JSONArray items, String connectedModId) {
        ArrayList<IncludedItem> res = new ArrayList<>();
        int i = 0;
        int l = items.length();
        for (; i < l; i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                ContactInfo2 i2 = new ContactInfo2();
                i2.setBizId(DataManager.SessionHolder.session.getBizId());
                i2.setExtId(item.getString("ext_id"));
                i2.setName(item.getString("title"));
                i2.setItemType(item.getString("item_type"));
                i2.setConnectedModId(connectedModId);
                i2.setDetail(item.getString("desc"));
                i2.setNote(item.getString("duration"));
                i2.setLabel(item.getString("price"));
                res.add(i2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * bizId is placed in the WHERE clause unquoted. A null cursor or zero rows gives an empty
     * list. Every row runs its own connected-items query through the same DatabaseHelper. The loop
     * ends when moveToNext reports no more rows.
     */
    public static ArrayList<Appointment> loadSubscriptions(String bizId) {
        ArrayList<Appointment> res = new ArrayList<>();
        DatabaseHelper d = new DatabaseHelper(PaptapApplication.getContext());
        String query = String.format("SELECT * FROM tbl_pz_subscriptions WHERE csu_biz_id=%s", bizId);
        Cursor curs = d.rawQuery(query);
        if (curs != null && curs.getCount() > 0) {
            do {
                res.add(readSubscription(curs, d));
            } while (curs.moveToNext());
        }
        if (curs != null) curs.close();
        return res;
    }

    /**
     * Reads the row the cursor is on without moving it, so the caller controls iteration. This
     * mirrors the column layout of saveSubscription: the usage-type column already holds
     * "unlimited" or "period", and only csu_head and csu_qr_url are unescaped. A null flag column
     * would throw at equals, and a non-numeric price throws from Float.valueOf.
     */
    public static Appointment readSubscription(Cursor curs, DatabaseHelper d) {
        Appointment a = new Appointment();
        a.setPriority(curs.getInt(curs.getColumnIndex("csu_id")));
        a.setCapacity(curs.getInt(curs.getColumnIndex("csu_biz_id")));
        a.setRowId(curs.getString(curs.getColumnIndex("csu_sub_id")));
        a.setUsageType(curs.getString(curs.getColumnIndex("csu_usage_period")));
        a.setLocation(curs.getString(curs.getColumnIndex("csu_usage_period_end")));
        a.setUsagePeriodNumber(curs.getString(curs.getColumnIndex("csu_usage_period_number")));
        a.setTitle(curs.getString(curs.getColumnIndex("csu_usage_period_start")));
        a.setUsagePeriodUnit(curs.getString(curs.getColumnIndex("csu_usage_period_unit")));
        a.setUsageCapacity(curs.getString(curs.getColumnIndex("csu_usage_rule_capacity")));
        a.setRuleUnit(curs.getString(curs.getColumnIndex("csu_usage_rule_period_unit")));
        a.setUsageRuleType(curs.getString(curs.getColumnIndex("csu_usage_rule_type")));
        a.setColor(curs.getString(curs.getColumnIndex("csu_color")));
        a.setCancellable(curs.getString(curs.getColumnIndex("csu_can_cancel")).equals("1"));
        a.setBillingType(curs.getString(curs.getColumnIndex("csu_billing_type")));
        a.setBillingPeriodUnit(curs.getString(curs.getColumnIndex("csu_billing_period_unit")));
        a.setFeatured(curs.getString(curs.getColumnIndex("csu_is_featured")).equals("1"));
        a.setHeading(AppUtils.unescapeQuotes(curs.getString(curs.getColumnIndex("csu_head"))));
        a.setDescription(curs.getString(curs.getColumnIndex("csu_desc")));
        a.setInfo(curs.getString(curs.getColumnIndex("csu_info")));
        a.setPrice(Float.valueOf(curs.getString(curs.getColumnIndex("csu_price"))));
        a.setIcon(curs.getInt(curs.getColumnIndex("csu_icon")));
        a.setExternalType(curs.getString(curs.getColumnIndex("csu_external_type")));
        a.setNextView(curs.getString(curs.getColumnIndex("csu_next_view_type")));
        a.setStartTime(curs.getString(curs.getColumnIndex("csu_status")));
        a.setEnabled(curs.getString(curs.getColumnIndex("csu_is_primary")).equals("1"));
        a.setEndTime(curs.getString(curs.getColumnIndex("csu_usage_next_renew")));
        a.setSeats(curs.getInt(curs.getColumnIndex("csu_usage_uses_left")));
        a.setNote(AppUtils.unescapeQuotes(curs.getString(curs.getColumnIndex("csu_qr_url"))));
        // connected items are kept under the subscription's own id (csu_sub_id), as saveSubscription stores them
        a.setIncludedItems(loadConnectedItems(a.getParentId(), a.getCapacity(), "10", d));

        return a;
    }

    /**
     * Parent id, business id and mod id go into the WHERE clause unquoted. Mod id "10" selects
     * subscription items and "11" punch-pass items. Zero rows give an empty list, and the cursor
     * is closed either way.
     */
    public static ArrayList<IncludedItem> loadConnectedItems(String parentId, int bizId, String connectedModId, DatabaseHelper d) {
        ArrayList<IncludedItem> items = new ArrayList<>();
        String query = String.format("SELECT * FROM tbl_pz_connected_items WHERE ci_parent_id=%s AND ci_biz_id=%s AND ci_connected_mod_id=%s", parentId, bizId, connectedModId);
        Cursor curs = d.rawQuery(query);
        if (curs.getCount() > 0) {
            do {
                items.add(readConnectedItem(curs));
            } while (curs.moveToNext());
        }
        curs.close();
        return items;
    }

    /**
     * Builds one ContactInfo2 from the current row. ci_item_id is read with getLong, while
     * parseConnectedItems sets the ext id from the same server field.
     */
    public static ContactInfo2 readConnectedItem(Cursor curs) {
        ContactInfo2 i2 = new ContactInfo2();
        i2.setLabel(curs.getString(curs.getColumnIndex("ci_price")));
        i2.setBizId(curs.getString(curs.getColumnIndex("ci_biz_id")));
        i2.setConnectedModId(curs.getString(curs.getColumnIndex("ci_connected_mod_id")));
        i2.setName(AppUtils.unescapeQuotes(curs.getString(curs.getColumnIndex("ci_title"))));
        i2.setItemType(curs.getString(curs.getColumnIndex("ci_item_type")));
        i2.setItemId(curs.getLong(curs.getColumnIndex("ci_item_id")));
        i2.setDetail(curs.getString(curs.getColumnIndex("ci_description")));
        i2.setNote(curs.getString(curs.getColumnIndex("ci_duration")));
        return i2;
    }

    /**
     * As with parseSubscriptions, entries that parse only partly are still added. Only elements
     * that are not JSON objects are skipped.
     */
    public static ArrayList<ProductItem> parsePunchPasses(JSONArray arr, int bizId) {
        ArrayList<ProductItem> res = new ArrayList<>();
        int i = 0;
        int l = arr.length();
        for (; i < l; i++) {
            try {
                res.add(parsePunchPass(arr.getJSONObject(i), bizId));
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Maps a punch pass onto ProductItem fields with other names. Width holds cpp_id, height the
     * business id, color the status, subject the next renew, count the rule uses left, code the
     * start time, reference the end time ("" for a JSON null), kind the uses left, total uses the
     * usage capacity, owner the QR URL and tint the display color. A missing key leaves a partial
     * object, and a non-numeric price throws NumberFormatException.
     */
    public static ProductItem parsePunchPass(JSONObject json, int bizId) {
        ProductItem product = new ProductItem();
        try {
            product.setHeading(json.getString("md_head"));
            product.setRowId(json.getString("md_row_id"));
            product.setDescription(json.getString("md_desc"));
            product.setInfo(json.getString("md_info"));
            product.setIcon(json.getInt("md_icon"));
            JSONObject passData = json.getJSONObject("cust_pass_data");
            JSONObject extra = json.getJSONObject("extra_data");
            product.setWidth(passData.getInt("cpp_id"));
            product.setHeight(bizId);
            product.setColor(passData.getString("cpp_status"));
            product.setSubject(passData.getString("cpp_usage_rule_next_renew"));
            product.setCount(passData.getInt("cpp_usage_rule_uses_left"));
            product.setPurchaseTime(passData.getString("cpp_purchase_time"));
            product.setCode(passData.getString("cpp_usage_start_time"));
            String usageEnd = passData.getString("cpp_usage_end_time");
            product.setReference(usageEnd.equals("null") ? "" : usageEnd);
            product.setUsageType(usageEnd.equals("null") ? "unlimited" : "period");
            product.setPrice(Float.valueOf(passData.getString("cpp_price")));
            product.setUsagePeriodNumber(extra.getString("usage_period_number"));
            // cpp_usage_rule_period fills both the usage period unit and the rule unit.
            product.setUsagePeriodUnit(passData.getString("cpp_usage_rule_period"));
            product.setRuleUnit(passData.getString("cpp_usage_rule_period"));
            product.setUsageCapacity(passData.getString("cpp_usage_rule_capacity"));
            product.setUsageRuleType(passData.getString("cpp_usage_rule"));
            product.setNextView(json.getString("md_next_view"));
            product.setTint(extra.getString("color"));
            product.setActive2(passData.getString("cpp_is_primary").equals("1"));
            product.setKind(passData.getString("cpp_uses_left"));
            product.setTotalUses(passData.getString("cpp_usage_capacity"));
            product.setOwner(passData.getString("cpp_qr_url"));
            product.setFeatured(extra.getString("is_featured").equals("1"));
            product.setIncludedItems(parseConnectedItems(extra.getJSONArray("connected_items"), "11"));
            // Set only when at least one connected item exists, so an empty list leaves the
            // external type unset without an exception.
            if (!product.getIncludedItems().isEmpty()) product.setExternalType(product.getIncludedItems().get(0).getExternalType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return product;
    }

    /**
     * Replaces every stored punch pass of bizId. It deletes the pass rows and the mod-id-11
     * connected items first, then inserts each entry. An empty array clears them, and entries that
     * fail to parse are missing afterwards.
     */
    public static void savePunchPasses(JSONArray passes, String bizId) {
        DatabaseHelper d = new DatabaseHelper(PaptapApplication.getContext());
        String delete = String.format("DELETE FROM tbl_pz_punch_passes WHERE cpp_biz_id = %s", bizId);
        String deleteCI = String.format("DELETE FROM tbl_pz_connected_items WHERE ci_biz_id= %s AND ci_connected_mod_id =11", bizId);
        d.execSql(delete);
        d.execSql(deleteCI);
        int i = 0;
        int l = passes.length();
        for (; i < l; i++) {
            try {
                savePunchPass(passes.getJSONObject(i), d);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike saveSubscription, "insert or replace" overwrites an existing conflicting row.
     * cpp_usage_next_renew is filled from cpp_usage_rule_next_renew_unix, while parsePunchPass
     * reads cpp_usage_rule_next_renew. cpp_usage_period_unit is always written empty, so
     * readPunchPass takes the unit from cpp_usage_rule_period_unit. The row's business id comes
     * from md_biz_id.
     */
    public static void savePunchPass(JSONObject json, DatabaseHelper d) {
        try {
            JSONObject passData = json.getJSONObject("cust_pass_data");
            JSONObject extra = json.getJSONObject("extra_data");
            String bizId = json.getString("md_biz_id");
            String passId = passData.getString("cpp_pass_id");
            String query = String.format("insert or replace into tbl_pz_punch_passes (cpp_id, cpp_biz_id, cpp_pass_id, cpp_usage_period, cpp_usage_period_end, cpp_usage_period_number, cpp_usage_period_start, cpp_usage_rule_capacity, cpp_usage_rule_period_unit, " +
                            "cpp_usage_rule_type,cpp_usage_rule_uses_left,cpp_usage_next_renew, cpp_is_featured, cpp_head, cpp_desc, cpp_info, cpp_price, cpp_icon, cpp_external_type, cpp_next_view_type, cpp_status, cpp_is_primary, " +
                            "cpp_usage_uses_left, cpp_total_uses, cpp_usage_period_unit,cpp_qr_url) " +
                            "values ('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                    sqlText(passData.getString("cpp_id")),
                    sqlText(bizId),
                    sqlText(passId),
                    passData.getString("cpp_usage_end_time").equals("null") ? "unlimited" : "period",
                    sqlText(passData.getString("cpp_usage_end_time")),
                    sqlText(extra.getString("usage_period_number")),
                    sqlText(passData.getString("cpp_usage_start_time")),
                    sqlText(passData.getString("cpp_usage_rule_capacity")),
                    sqlText(passData.getString("cpp_usage_rule_period")),
                    sqlText(passData.getString("cpp_usage_rule")),
                    sqlText(passData.getString("cpp_usage_rule_uses_left")),
                    sqlText(passData.getString("cpp_usage_rule_next_renew_unix")),
                    sqlText(extra.getString("is_featured")),
                    AppUtils.escapeQuotes(json.getString("md_head")),
                    sqlText(json.getString("md_desc")),
                    sqlText(json.getString("md_info")),
                    sqlText(passData.getString("cpp_price")),
                    sqlText(json.getString("md_icon")),
                    sqlText(json.getString("md_external_type")),
                    sqlText(json.getString("md_next_view")),
                    sqlText(passData.getString("cpp_status")),
                    sqlText(passData.getString("cpp_is_primary")),
                    sqlText(passData.getString("cpp_uses_left")),
                    sqlText(passData.getString("cpp_usage_capacity")),
                    "",
                    AppUtils.escapeQuotes(passData.getString("cpp_qr_url")));
            // The pass row is written before its connected items, which are keyed by cpp_pass_id
            // under mod id "11". A missing connected_items array leaves the row without items.
            d.execSql(query);
            saveConnectedItems(passId, bizId, extra.getJSONArray("connected_items"), d, "11");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadSubscriptions: bizId is placed unquoted, a null cursor or zero rows give an
     * empty list, and each row loads its own connected items.
     */
    public static ArrayList<ProductItem> loadPunchPasses(String bizId) {
        ArrayList<ProductItem> res = new ArrayList<>();
        DatabaseHelper d = new DatabaseHelper(PaptapApplication.getContext());
        String query = String.format("SELECT * FROM tbl_pz_punch_passes WHERE cpp_biz_id=%s", bizId);
        Cursor curs = d.rawQuery(query);
        if (curs != null && curs.getCount() > 0) {
            do {
                res.add(readPunchPass(curs, d));
            } while (curs.moveToNext());
        }
        if (curs != null) curs.close();
        return res;
    }

    /**
     * Reads the current row without moving the cursor. Color holds the status, count the rule uses
     * left and kind the plain uses left, matching what savePunchPass wrote. Only the heading and
     * QR URL are unescaped.
     */
    public static ProductItem readPunchPass(Cursor curs, DatabaseHelper d) {
        ProductItem p = new ProductItem();
        p.setWidth(curs.getInt(curs.getColumnIndex("cpp_id")));
        p.setHeight(curs.getInt(curs.getColumnIndex("cpp_biz_id")));
        p.setRowId(curs.getString(curs.getColumnIndex("cpp_pass_id")));
        p.setUsageType(curs.getString(curs.getColumnIndex("cpp_usage_period")));
        p.setReference(curs.getString(curs.getColumnIndex("cpp_usage_period_end")));
        p.setUsagePeriodNumber(curs.getString(curs.getColumnIndex("cpp_usage_period_number")));
        p.setCode(curs.getString(curs.getColumnIndex("cpp_usage_period_start")));
        p.setUsagePeriodUnit(curs.getString(curs.getColumnIndex("cpp_usage_rule_period_unit")));
        p.setUsageCapacity(curs.getString(curs.getColumnIndex("cpp_usage_rule_capacity")));
        p.setRuleUnit(curs.getString(curs.getColumnIndex("cpp_usage_rule_period_unit")));
        p.setUsageRuleType(curs.getString(curs.getColumnIndex("cpp_usage_rule_type")));
        p.setCount(curs.getInt(curs.getColumnIndex("cpp_usage_rule_uses_left")));
        p.setSubject(curs.getString(curs.getColumnIndex("cpp_usage_next_renew")));
        p.setFeatured(curs.getString(curs.getColumnIndex("cpp_is_featured")).equals("1"));
        p.setHeading(AppUtils.unescapeQuotes(curs.getString(curs.getColumnIndex("cpp_head"))));
        p.setDescription(curs.getString(curs.getColumnIndex("cpp_desc")));
        p.setInfo(curs.getString(curs.getColumnIndex("cpp_info")));
        p.setPrice(Float.valueOf(curs.getString(curs.getColumnIndex("cpp_price"))));
        p.setIcon(curs.getInt(curs.getColumnIndex("cpp_icon")));
        p.setExternalType(curs.getString(curs.getColumnIndex("cpp_external_type")));
        p.setNextView(curs.getString(curs.getColumnIndex("cpp_next_view_type")));
        p.setColor(curs.getString(curs.getColumnIndex("cpp_status")));
        p.setActive2(curs.getString(curs.getColumnIndex("cpp_is_primary")).equals("1"));
        p.setKind(curs.getString(curs.getColumnIndex("cpp_usage_uses_left")));
        p.setTotalUses(curs.getString(curs.getColumnIndex("cpp_total_uses")));
        p.setOwner(AppUtils.unescapeQuotes(curs.getString(curs.getColumnIndex("cpp_qr_url"))));
        // kept under the pass's own id (cpp_pass_id), as savePunchPass stores them
        p.setIncludedItems(loadConnectedItems(p.getParentId(), p.getHeight(), "11", d));
        return p;
    }

    // returns the primary subscription of the business, else its primary punch pass, else null
    public static BizItem loadPrimaryMembership(String bizId) {
        // The subscription query quotes both the primary flag and bizId, while the punch-pass
        // query below quotes neither.
        BizItem b = null;
        DatabaseHelper d = new DatabaseHelper(PaptapApplication.getContext());
        String query = String.format("SELECT * FROM tbl_pz_subscriptions WHERE csu_is_primary='1' AND csu_biz_id= '%s'", bizId);
        Cursor curs = d.rawQuery(query);
        // Only the first matching row is read. If several subscriptions are marked primary,
        // SQLite's row order decides which one is returned.
        if (curs.getCount() > 0) {
            b = readSubscription(curs, d);
        } else {
            // The empty first cursor is closed before the variable is reused, and the close below
            // then applies to whichever cursor is current.
            curs.close();
            query = String.format("SELECT * FROM tbl_pz_punch_passes WHERE cpp_is_primary=1 AND cpp_biz_id= %s", bizId);
            curs = d.rawQuery(query);
            if (curs.getCount() > 0) b = readPunchPass(curs, d);
        }
        curs.close();
        return b;
    }

    /**
     * Reports a geo subscription use under request id 651, sending subId as the csu_id parameter.
     * The reply goes to cb.
     */
    public static void markGeoSubscriptionUsed(JsonTask.JsonCallback cb, int subId, String bizId) {
        new JsonTask(651, cb, PaptapApplication.getContext()).execute(new String[]{
                String.format("%s/api/user_api.php?action=usedGeoSubscription&bizid=%s&csu_id=%s", AppUtils.getSetting("paptapUrl"), bizId, subId), bizId});
    }

    /**
     * Uses request id 652, but sends the pass id under the same csu_id parameter name as the
     * subscription call.
     */
    public static void markGeoPunchPassUsed(JsonTask.JsonCallback cb, int passId, String bizId) {
        new JsonTask(652, cb, PaptapApplication.getContext()).execute(new String[]{
                String.format("%s/api/user_api.php?action=usedGeoPunchPass&bizid=%s&csu_id=%s", AppUtils.getSetting("paptapUrl"), bizId, passId), bizId});
    }
}
