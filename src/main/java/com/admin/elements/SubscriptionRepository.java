/*
 * Moves subscription (module 10) and punch-pass (module 11) entries, plus mixed module-0 rows,
 * between the server's user_api.php endpoint, app objects and local SQLite tables. Fetch methods
 * start a JsonTask with the session's business id, and the parse methods turn the returned JSON
 * into Organization objects for subscriptions and Person objects for punch passes. Save methods
 * first delete a business's stored rows for a module. They then write each entry's base row to
 * tbl_mod_data, and its extra_data to tbl_subscriptions or tbl_punch_passes and to
 * tbl_connected_items, all keyed by md_row_id. Load methods read tbl_mod_data back and find the
 * details by that same id, which each object keeps as its name. The primary-item methods clear
 * every primary flag of a business across both tbl_pz_ tables before setting one, locally or on
 * the server.
 */
package com.admin.elements;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.biz.dataManagement.BizItem;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.IncludedItem;
import com.biz.dataManagement.Organization;
import com.biz.dataManagement.Person;
import com.global.PaptapApplication;

import utils.Constants;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.JsonTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionRepository {

    /**
     * ---------------------------------------------------
     * |               Subscription Repo                  |
     * ----------------------------------------------------
     */

    //Fetch Level One Subscription Items
    public static void fetchSubscriptionLevelOne(JsonTask.JsonCallback jsonCallback) {
        Context context = PaptapApplication.getContext();
        JsonTask jsonTask = new JsonTask(629, jsonCallback, context);
        // Level one asks for top-level entries with parent=0. The business id goes into the query
        // string and is also passed as the second execute argument.
        jsonTask.execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=10&level_no=1&parent=0", AppUtils.getSetting("paptapUrl"), DataManager.SessionHolder.session.getBizId()), DataManager.SessionHolder.session.getBizId());
    }

    /**
     * Builds an Organization from one server entry: base fields come from the entry, usage and
     * billing fields from its extra_data object, and connected_items become IncludedItem children.
     * A JSONException ends parsing at the failing key, and the partly filled object is still
     * returned with later fields left at their defaults.
     */
    public static Organization parseSubscriptionEntry(JSONObject entry) {
        Organization i = new Organization();
        try {
            i.setTitle(entry.getString("md_head"));
            i.setName(entry.getString("md_row_id"));
            i.setDescription(entry.getString("md_desc"));
            i.setInfo(entry.getString("md_info"));
            // md_price arrives as a string and goes through Float.valueOf, so "12.50" becomes
            // 12.5f. A non-numeric string raises NumberFormatException, which the JSONException
            // handler below does not catch.
            i.setPrice(Float.valueOf(entry.getString("md_price")));

            //get extra_data
            JSONObject extra = entry.getJSONObject("extra_data");
            // getString returns the text "null" for a JSON null, so an absent period start or end
            // is kept as an empty string instead.
            String start = extra.getString("usage_period_start");
            i.setUsagePeriodStart(start.equals("null") ? "" : start);
            String end = extra.getString("usage_period_end");
            i.setUsagePeriodEnd(end.equals("null") ? "" : end);
            i.setUsagePeriodNumber(extra.getString("usage_period_number"));
            i.setUsagePeriodUnit((extra.getString("usage_period_unit")));
            i.setUsageRuleCapacity(extra.getString("usage_rule_capacity"));
            i.setUsageRulePeriodUnit(extra.getString("usage_rule_period_unit"));
            i.setUsageRuleType(extra.getString("usage_rule_type"));
            // billing_type and billing_period_unit are kept in the country and region fields. The
            // "1"-or-other flags can_cancel and is_featured become the verified and featured
            // booleans. loadSubscriptionDetails fills these same fields the same way, so both
            // paths give matching objects.
            i.setCountry(extra.getString("billing_type"));
            i.setRegion(extra.getString("billing_period_unit"));
            i.setIcon(entry.getInt("md_icon"));
            i.setDate(entry.getString("md_date"));
            i.setUsagePeriod(extra.getString("usage_period"));
            i.setColor(extra.getString("color"));
            i.setVerified(extra.getString("can_cancel").equals("1"));
            i.setFeatured(extra.getString("is_featured").equals("1"));

            //get connected items
            JSONArray children = extra.getJSONArray("connected_items");
            int length = children.length();
            for (int j = 0; j < length; j++) {
                JSONObject child = children.getJSONObject(j);
                IncludedItem t = new IncludedItem();
                t.setBizId(DataManager.SessionHolder.session.getBizId());
                t.setItemId(child.getString("ext_id"));

                t.setTitle(child.getString("title"));
                t.setItemType(child.getString("item_type"));
                t.setModId("10");
                i.addChild(t);
            }

            // The first connected item's id becomes the primary item id. When there is no first
            // item to read, the lookup throws and "other" is used instead.
            try {
                i.setPrimaryItemId(i.getIncludedItems().get(0).getItemId());
            } catch (Exception xe) {
                i.setPrimaryItemId("other");
                xe.printStackTrace();
            }
            i.setNextView(entry.getString("md_next_view"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Parses a server array into Organizations. When action is false, index 0 is skipped: an array
     * of three entries yields entries 1 and 2, while with action true all three are parsed. An
     * element that isn't a JSON object is logged and skipped, and the loop continues.
     */
    public static ArrayList<Organization> parseSubscriptions(JSONArray subscriptions, boolean action) {
        ArrayList<Organization> items = new ArrayList<>();
        JSONObject entry;
        Organization item;
        int startIndex = 1;
        if (action) {
            startIndex = 0;
        }
        for (int i = startIndex, size = subscriptions.length(); i < size; i++) {
            try {
                entry = subscriptions.getJSONObject(i);
                item = parseSubscriptionEntry(entry);
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    //Fetch Level Two Subscription Items
    public static void fetchSubscriptionLevelTwo(JsonTask.JsonCallback jsonCallback, String levelOneItemId) {
        Context context = PaptapApplication.getContext();
        JsonTask jsonTask = new JsonTask(630, jsonCallback, context);
        // Level two lists the children of one level-one entry, whose id is sent as parent.
        jsonTask.execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=10&level_no=2&parent=%s", AppUtils.getSetting("paptapUrl"), DataManager.SessionHolder.session.getBizId(), levelOneItemId), DataManager.SessionHolder.session.getBizId());
    }

    /**
     * Reads every stored module-10 row for the business and completes each through
     * readSubscription, reusing one DatabaseHelper for the detail queries. bizId is placed in the
     * SQL unquoted, so it has to be numeric text. An empty result gives an empty list.
     */
    public static ArrayList<Organization> loadSubscriptions(String bizId) {
        ArrayList<Organization> elements = new ArrayList<>();
        // readSubscription reads these columns by index 0–7, so adding or reordering columns here
        // shifts every field it fills.
        String sql = String.format("SELECT md_head,md_row_id,md_desc,md_info,md_price,md_next_view,md_date,md_icon FROM tbl_mod_data WHERE md_mod_id=10 AND md_biz_id=%s", bizId);
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        Cursor cursor = db.rawQuery(sql);
        // moveToFirst is needed because a fresh cursor sits before the first row. The do-while
        // then builds one Organization per row until moveToNext returns false.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                elements.add(readSubscription(cursor, bizId, db));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return elements;
    }

    /**
     * Reads the current cursor row by position: title, row id, description, info, price, next
     * view, date, icon. It then loads subscription details using the row id it stored as name. The
     * cursor must already be on a row, and loadMixedItems relies on the same first eight columns.
     */
    public static Organization readSubscription(Cursor cursor, String bizId, DatabaseHelper db) {
        Organization row = new Organization();
        row.setTitle(cursor.getString(0));
        row.setName(cursor.getString(1));
        row.setDescription(cursor.getString(2));
        row.setInfo(cursor.getString(3));
        row.setPrice(Float.valueOf(cursor.getString(4)));
        row.setNextView(cursor.getString(5));
        row.setDate(cursor.getString(6));
        row.setIcon(cursor.getInt(7));
        loadSubscriptionDetails(row, bizId, db);
        return row;
    }

    /**
     * Replaces all stored subscriptions for a business. Its module-10 rows in tbl_mod_data, its
     * tbl_subscriptions rows and its module-10 connected items are deleted before the array is
     * written again, so entries absent from subs disappear. Deleting first keeps old and new sets
     * from mixing.
     */
    public static void saveSubscriptions(JSONArray subs, String bizId) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        String deleteSq = "DELETE FROM tbl_mod_data WHERE md_mod_id=10 AND md_biz_id= %s";
        db.execSql(String.format(deleteSq, bizId));
        db.execSql(String.format("DELETE FROM tbl_subscriptions WHERE  sub_biz_id= %s", bizId));
        db.execSql(String.format("DELETE FROM tbl_connected_items WHERE  ci_biz_id= %s AND ci_connected_mod_id=10", bizId));
        JSONObject entry;
        for (int i = 0, size = subs.length(); i < size; i++) {
            try {
                entry = subs.getJSONObject(i);
                // insertModData handles its own JSON errors. An entry can therefore get its base
                // row even when its extra_data is missing and the details call below throws; the
                // loop then moves on to the next entry.
                SubscriptionRepository.insertModData(entry, db);
                // md_row_id is the link: it becomes parent_id here, and loadSubscriptionDetails
                // later matches it against the Organization's name.
                insertSubscription(entry.getJSONObject("extra_data"), db, entry.getString("md_row_id"), bizId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one subscription's extra_data as a tbl_subscriptions row and its connected items into
     * tbl_connected_items under module "10". Every value is quoted with its single quotes doubled
     * by sqlText, so a JSON null is stored as the text "null", which the loaders turn back into an
     * empty start or end.
     */
    public static void insertSubscription(JSONObject entry, DatabaseHelper db, String parentId, String bizId) {
        try {
            // If the extra_data lacks any of these keys, getString throws before this insert runs,
            // and none of the connected items are written either.
            db.execSql(String.format("INSERT OR REPLACE INTO tbl_subscriptions (parent_id,sub_biz_id,subscription_id,usage_period,usage_period_end,usage_period_number,usage_period_start,usage_period_unit,usage_rule_capacity,usage_rule_period_unit,usage_rule_type,color,can_cancel,billing_type,billing_period_unit,is_featured)  VALUES ('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s');",
                    sqlText(parentId), sqlText(bizId), sqlText(entry.getString("sub_id")), sqlText(entry.getString("usage_period")),
                    sqlText(entry.getString("usage_period_end")), sqlText(entry.getString("usage_period_number")),
                    sqlText(entry.getString("usage_period_start")), sqlText(entry.getString("usage_period_unit")),
                    sqlText(entry.getString("usage_rule_capacity")), sqlText(entry.getString("usage_rule_period_unit")),
                    sqlText(entry.getString("usage_rule_type")), sqlText(entry.getString("color")), sqlText(entry.getString("can_cancel")),
                    sqlText(entry.getString("billing_type")), sqlText(entry.getString("billing_period_unit")), sqlText(entry.getString("is_featured"))));
            // INSERT OR IGNORE makes SQLite skip a row that would break a table constraint instead
            // of failing the statement.
            String sql = "INSERT OR IGNORE INTO tbl_connected_items (ci_parent_id,ci_biz_id,ci_connected_mod_id,ci_title,ci_item_type,ci_item_id) VALUES ('%s','%s','%s','%s','%s','%s')";
            JSONObject n;
            JSONArray connectedItems = entry.getJSONArray("connected_items");
            // A connected item that fails to parse ends the loop: items before it stay stored,
            // items after it are not written.
            for (int i = 0, s = connectedItems.length(); i < s; i++) {
                n = connectedItems.getJSONObject(i);
                db.execSql(String.format(sql, sqlText(parentId), sqlText(bizId), "10", sqlText(n.getString("title")), sqlText(n.getString("item_type")), sqlText(n.getString("ext_id"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one entry as a tbl_mod_data row of 38 columns, matched by position between the column
     * list, the placeholders and the arguments, so a change must touch all three in step. Unquoted
     * placeholders take sqlLiteral values; quoted placeholders take text with single quotes
     * doubled, so it's becomes it''s. A missing key throws before execSql, and nothing is written
     * for that entry.
     */
    public static void insertModData(JSONObject entry, DatabaseHelper db) {
        try {
            String mdRowId = entry.getString("md_row_id");
            String mdBizId = entry.getString("md_biz_id");
            String mdModId = entry.getString("md_mod_id");

            String sql = "insert into tbl_mod_data (md_row_id, md_biz_id, md_mod_id, md_level_no, md_parent, md_index, md_icon, biz_level_img, md_head, md_desc, md_loc, md_date, md_info, md_score, md_price,cnt,md_next_view,md_type,md_bool1,md_bool2,md_first_img,md_albums,md_photos,md_link,md_external_type,md_external_id,md_external_sub_id,md_int1,md_int2,md_int3,md_original_price,md_info1,md_info2,md_info3,md_info4,md_info5,md_element,md_review_score) VALUES (%s, %s, %s, %s, %s, %s, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %s, '%s', '%s',%s,%s, '%s',%s,%s,'%s','%s',%s,%s,%s,%s,%s,%s, '%s', '%s', '%s', '%s', '%s',%s,'%s')";
            sql = String.format(sql,
                    sqlLiteral(mdRowId),
                    sqlLiteral(mdBizId),
                    sqlLiteral(mdModId),
                    sqlLiteral(entry.getString("md_level_no")),
                    sqlLiteral(entry.getString("md_parent")),
                    sqlLiteral(entry.getString("md_index")),
                    entry.getString("md_icon").replace("'", "''"),
                    entry.getString("biz_level_img").replace("'", "''"),
                    entry.getString("md_head").replace("'", "''"),
                    entry.getString("md_desc").replace("'", "''"),
                    entry.getString("md_loc").replace("'", "''"),
                    entry.getString("md_date").replace("'", "''"),
                    entry.getString("md_info").replace("'", "''"),
                    entry.getString("md_score").replace("'", "''"),
                    entry.getString("md_price").replace("'", "''"),
                    sqlLiteral(entry.getString("cnt")),
                    entry.getString("md_next_view").replace("'", "''"),
                    entry.getString("md_type").replace("'", "''"),
                    sqlLiteral(entry.getString("md_bool1")),
                    sqlLiteral(entry.getString("md_bool2")),
                    entry.getString("md_first_img").replace("'", "''"),
                    sqlLiteral(entry.getString("md_albums")),
                    sqlLiteral(entry.getString("md_photos")),
                    entry.getString("md_link").replace("'", "''"),
                    sqlText(entry.getString("md_external_type")),
                    sqlLiteral(entry.getString("md_external_id")),
                    sqlLiteral(entry.getString("md_external_sub_id")),
                    sqlLiteral(entry.getString("md_int1")),
                    sqlLiteral(entry.getString("md_int2")),
                    sqlLiteral(entry.getString("md_int3")),
                    sqlLiteral(entry.getString("md_original_price")),
                    entry.getString("md_info1").replace("'", "''"),
                    entry.getString("md_info2").replace("'", "''"),
                    entry.getString("md_info3").replace("'", "''"),
                    entry.getString("md_info4").replace("'", "''"),
                    entry.getString("md_info5").replace("'", "''"),
                    sqlLiteral(entry.getString("md_element")),
                    sqlText(entry.getString("md_review_score"))
            );
            db.execSql(sql);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Doubles single quotes so the value can sit inside '...' in a SQL string, e.g. O'Neil becomes
     * O''Neil. It adds no surrounding quotes, and a null value throws.
     */
    private static String sqlText(String value) {
        return value.replace("'", "''");
    }

    /**
     * Returns a value ready for an unquoted SQL position. The text "null" and plain decimals such
     * as "-3" or "4.25" pass through bare, so "null" becomes SQL NULL. Anything else, e.g. "1e5"
     * or "abc", is quoted and escaped by DatabaseUtils.sqlEscapeString, giving '1e5' or 'abc'.
     */
    private static String sqlLiteral(String value) {
        if (value.equals("null") || value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Fills the subscription fields of row from its tbl_subscriptions row and its module-10
     * connected items, both matched by row.getName() and bizId. Only the first details row is
     * read. Without a details row, connected items are not queried and row keeps only its base
     * fields.
     */
    public static void loadSubscriptionDetails(Organization row, String bizId, DatabaseHelper db) {
        String sql = String.format("SELECT * FROM tbl_subscriptions WHERE parent_id = %s AND sub_biz_id=%s", sqlLiteral(row.getName()), sqlLiteral(bizId));
        Cursor cursor = db.rawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The stored text "null" maps back to "" for start and end, matching what
            // parseSubscriptionEntry does with JSON nulls.
            String start = cursor.getString(cursor.getColumnIndex("usage_period_start"));
            row.setUsagePeriodStart(start.equals("null") ? "" : start);
            String end = cursor.getString(cursor.getColumnIndex("usage_period_end"));
            row.setUsagePeriodEnd(end.equals("null") ? "" : end);
            row.setUsagePeriodNumber(cursor.getString(cursor.getColumnIndex("usage_period_number")));
            row.setUsagePeriodUnit(cursor.getString(cursor.getColumnIndex("usage_period_unit")));
            row.setUsageRuleCapacity(cursor.getString(cursor.getColumnIndex("usage_rule_capacity")));
            row.setUsageRulePeriodUnit(cursor.getString(cursor.getColumnIndex("usage_rule_period_unit")));
            row.setUsageRuleType(cursor.getString(cursor.getColumnIndex("usage_rule_type")));
            row.setCountry(cursor.getString(cursor.getColumnIndex("billing_type")));
            row.setRegion(cursor.getString(cursor.getColumnIndex("billing_period_unit")));
            row.setUsagePeriod(cursor.getString(cursor.getColumnIndex("usage_period")));
            row.setVerified(cursor.getString(cursor.getColumnIndex("can_cancel")).equals("1"));
            row.setFeatured(cursor.getString(cursor.getColumnIndex("is_featured")).equals("1"));
            // The first cursor is closed here because the variable is reused for the second query.
            // The close after the if-block then covers whichever cursor is still open: the empty
            // first one, or the connected-items one.
            cursor.close();
            //now get the connected items
            cursor = db.rawQuery(String.format("SELECT * FROM tbl_connected_items WHERE ci_parent_id = %s AND ci_biz_id=%s AND ci_connected_mod_id=10", sqlLiteral(row.getName()), sqlLiteral(bizId)));
            if (cursor != null && cursor.getCount() > 0) {
                IncludedItem t;
                do {
                    t = new IncludedItem();
                    // Children here take the business id from the session, not from the bizId
                    // argument.
                    t.setBizId(DataManager.SessionHolder.session.getBizId());
                    t.setItemId(cursor.getString(cursor.getColumnIndex("ci_item_id")));
                    t.setTitle(cursor.getString(cursor.getColumnIndex("ci_title")));
                    t.setItemType(cursor.getString(cursor.getColumnIndex("ci_item_type")));
                    t.setModId("10");
                    row.addChild(t);
                } while (cursor.moveToNext());
                // Unlike the JSON parser, this has no "other" fallback: with no connected rows,
                // the primary item id is left unset.
                row.setPrimaryItemId(row.getIncludedItems().get(0).getItemId());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * ---------------------------------------------------
     * |                  Pass Repo                      |
     * ----------------------------------------------------
     */
    public static void fetchPunchPassLevelOne(JsonTask.JsonCallback jsonCallback) {
        Context context = PaptapApplication.getContext();
        JsonTask jsonTask = new JsonTask(631, jsonCallback, context);
        // Same request as the level-one subscription fetch, but for module 11.
        jsonTask.execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=11&level_no=1&parent=0", AppUtils.getSetting("paptapUrl"), DataManager.SessionHolder.session.getBizId()), DataManager.SessionHolder.session.getBizId());
    }

    /**
     * Builds a Person from a punch-pass entry the same way parseSubscriptionEntry builds an
     * Organization, returning a partly filled object on JSONException. It reads no billing or
     * can_cancel fields. total_uses is kept in the phone field and is_featured in the active flag.
     */
    public static Person parsePunchPass(JSONObject entry) {
        Person i = new Person();
        try {
            i.setTitle(entry.getString("md_head"));
            i.setName(entry.getString("md_row_id"));
            i.setDescription(entry.getString("md_desc"));
            i.setInfo(entry.getString("md_info"));
            i.setPrice(Float.valueOf(entry.getString("md_price")));

            //get extra_data
            JSONObject extra = entry.getJSONObject("extra_data");
            String start = extra.getString("usage_period_start");
            i.setUsagePeriodStart(start.equals("null") ? "" : start);
            String end = extra.getString("usage_period_end");
            i.setUsagePeriodEnd(end.equals("null") ? "" : end);
            i.setUsagePeriodNumber(extra.getString("usage_period_number"));
            i.setUsagePeriodUnit((extra.getString("usage_period_unit")));
            i.setUsageRuleCapacity(extra.getString("usage_rule_capacity"));
            i.setUsageRulePeriodUnit(extra.getString("usage_rule_period_unit"));
            i.setUsageRuleType(extra.getString("usage_rule_type"));
            i.setIcon(entry.getInt("md_icon"));
            i.setDate(entry.getString("md_date"));
            i.setUsagePeriod(extra.getString("usage_period"));
            i.setColor(extra.getString("color"));
            i.setPhone(extra.getString("total_uses"));
            i.setActive(extra.getString("is_featured").equals("1"));

            //get connected items
            JSONArray children = extra.getJSONArray("connected_items");
            int length = children.length();
            for (int j = 0; j < length; j++) {
                JSONObject child = children.getJSONObject(j);
                IncludedItem t = new IncludedItem();
                t.setBizId(DataManager.SessionHolder.session.getBizId());
                t.setItemId(child.getString("ext_id"));
                t.setTitle(child.getString("title"));
                t.setItemType(child.getString("item_type"));
                t.setModId("10");
                i.addChild(t);
            }

            // A pass with no connected items gets the primary item id "other".
            try {
                i.setPrimaryItemId(i.getIncludedItems().get(0).getItemId());
            } catch (Exception xe) {
                i.setPrimaryItemId("other");
                xe.printStackTrace();
            }
            i.setNextView(entry.getString("md_next_view"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Same index rule as parseSubscriptions: with action false, element 0 is skipped; with action
     * true, every element is parsed.
     */
    public static ArrayList<Person> parsePunchPasses(JSONArray subscriptions, boolean action) {
        ArrayList<Person> items = new ArrayList<>();
        JSONObject entry;
        Person item;
        int startIndex = 1;
        if (action) {
            startIndex = 0;
        }
        for (int i = startIndex, size = subscriptions.length(); i < size; i++) {
            try {
                entry = subscriptions.getJSONObject(i);
                item = parsePunchPass(entry);
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    public static ArrayList<Person> loadPunchPasses(String bizId) {
        ArrayList<Person> elements = new ArrayList<>();
        // Mirrors loadSubscriptions for module-11 rows. readPunchPass reads these eight columns by
        // position, so their order must stay as is.
        String sql = String.format("SELECT md_head,md_row_id,md_desc,md_info,md_price,md_next_view,md_date,md_icon FROM tbl_mod_data WHERE md_mod_id=11 AND md_biz_id=%s", bizId);
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        Cursor cursor = db.rawQuery(sql);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                elements.add(readPunchPass(cursor, bizId, db));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return elements;
    }

    /**
     * Reads the current cursor row like readSubscription, then loads punch-pass details by the row
     * id kept as name.
     */
    public static Person readPunchPass(Cursor cursor, String bizId, DatabaseHelper db) {
        Person row = new Person();
        row.setTitle(cursor.getString(0));
        row.setName(cursor.getString(1));
        row.setDescription(cursor.getString(2));
        row.setInfo(cursor.getString(3));
        row.setPrice(Float.valueOf(cursor.getString(4)));
        row.setNextView(cursor.getString(5));
        row.setDate(cursor.getString(6));
        row.setIcon(cursor.getInt(7));
        loadPunchPassDetails(row, bizId, db);
        return row;
    }

    public static void loadPunchPassDetails(Person row, String bizId, DatabaseHelper db) {
        // Fills row from the first tbl_punch_passes row and its module-11 connected items, both
        // matched by row id and bizId. Cursor reuse and closing follow loadSubscriptionDetails.
        String sql = String.format("SELECT * FROM tbl_punch_passes WHERE parent_id = %s AND pass_biz_id=%s", sqlLiteral(row.getName()), sqlLiteral(bizId));
        Cursor cursor = db.rawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String start = cursor.getString(cursor.getColumnIndex("usage_period_start"));
            row.setUsagePeriodStart(start.equals("null") ? "" : start);
            String end = cursor.getString(cursor.getColumnIndex("usage_period_end"));
            row.setUsagePeriodEnd(end.equals("null") ? "" : end);
            row.setUsagePeriodNumber(cursor.getString(cursor.getColumnIndex("usage_period_number")));
            row.setUsagePeriodUnit(cursor.getString(cursor.getColumnIndex("usage_period_unit")));
            row.setUsageRuleCapacity(cursor.getString(cursor.getColumnIndex("usage_rule_capacity")));
            row.setUsageRulePeriodUnit(cursor.getString(cursor.getColumnIndex("usage_rule_period_unit")));
            row.setUsageRuleType(cursor.getString(cursor.getColumnIndex("usage_rule_type")));
            row.setUsagePeriod(cursor.getString(cursor.getColumnIndex("usage_period")));
            // total_uses goes into the phone field and is_featured into the active flag, as
            // parsePunchPass does.
            row.setPhone(cursor.getString(cursor.getColumnIndex("total_uses")));
            row.setActive(cursor.getString(cursor.getColumnIndex("is_featured")).equals("1"));
            cursor.close();
            //now get the connected items
            cursor = db.rawQuery(String.format("SELECT * FROM tbl_connected_items WHERE ci_parent_id = %s AND ci_biz_id=%s AND ci_connected_mod_id=11", sqlLiteral(row.getName()), sqlLiteral(bizId)));
            if (cursor != null && cursor.getCount() > 0) {
                IncludedItem t;
                do {
                    t = new IncludedItem();
                    // Here children take the bizId argument rather than the session's business id.
                    t.setBizId(bizId);
                    t.setItemId(cursor.getString(cursor.getColumnIndex("ci_item_id")));
                    t.setTitle(cursor.getString(cursor.getColumnIndex("ci_title")));
                    t.setItemType(cursor.getString(cursor.getColumnIndex("ci_item_type")));
                    t.setModId("10");
                    row.addChild(t);
                } while (cursor.moveToNext());
                row.setPrimaryItemId(row.getIncludedItems().get(0).getItemId());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Replaces all stored punch passes for a business. Its module-11 rows in tbl_mod_data,
     * tbl_punch_passes and tbl_connected_items are deleted before reinserting, with the same
     * per-entry error handling as saveSubscriptions.
     */
    public static void savePunchPasses(JSONArray subs, String bizId) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        String deleteSq = "DELETE FROM tbl_mod_data WHERE md_mod_id=11 AND md_biz_id= %s";
        db.execSql(String.format(deleteSq, bizId));
        db.execSql(String.format("DELETE FROM tbl_punch_passes WHERE  pass_biz_id= %s", bizId));
        db.execSql(String.format("DELETE FROM tbl_connected_items WHERE  ci_biz_id= %s AND ci_connected_mod_id=11", bizId));
        JSONObject entry;
        for (int i = 0, size = subs.length(); i < size; i++) {
            try {
                entry = subs.getJSONObject(i);
                SubscriptionRepository.insertModData(entry, db);
                insertPunchPass(entry.getJSONObject("extra_data"), db, entry.getString("md_row_id"), bizId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one punch pass's extra_data to tbl_punch_passes, using ppass_id as its id, and its
     * connected items under module "11". Values are quoted with single quotes doubled. A missing
     * key stops the remaining writes for this pass.
     */
    public static void insertPunchPass(JSONObject entry, DatabaseHelper db, String parentId, String bizId) {
        try {
            db.execSql(String.format("INSERT OR REPLACE INTO tbl_punch_passes (parent_id,pass_biz_id,pass_id,usage_period,usage_period_end,usage_period_number,usage_period_start,usage_period_unit,usage_rule_capacity,usage_rule_period_unit,usage_rule_type,is_featured,total_uses)  VALUES ('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s');",
                    sqlText(parentId), sqlText(bizId), sqlText(entry.getString("ppass_id")), sqlText(entry.getString("usage_period")),
                    sqlText(entry.getString("usage_period_end")), sqlText(entry.getString("usage_period_number")),
                    sqlText(entry.getString("usage_period_start")), sqlText(entry.getString("usage_period_unit")),
                    sqlText(entry.getString("usage_rule_capacity")), sqlText(entry.getString("usage_rule_period_unit")),
                    sqlText(entry.getString("usage_rule_type")), sqlText(entry.getString("is_featured")), sqlText(entry.getString("total_uses"))));
            //insert data for connected items
            JSONArray connectedItems = entry.getJSONArray("connected_items");
            JSONObject n;
            String sql = "INSERT OR IGNORE INTO tbl_connected_items (ci_parent_id,ci_biz_id,ci_connected_mod_id,ci_title,ci_item_type,ci_item_id) VALUES ('%s','%s','%s','%s','%s','%s')";
            for (int i = 0, s = connectedItems.length(); i < s; i++) {
                n = connectedItems.getJSONObject(i);
                db.execSql(String.format(sql, sqlText(parentId), sqlText(bizId), "11", sqlText(n.getString("title")), sqlText(n.getString("item_type")), sqlText(n.getString("ext_id"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static void fetchPunchPassLevelTwo(JsonTask.JsonCallback jsonCallback, String levelOneItemId) {
        Context context = PaptapApplication.getContext();
        JsonTask jsonTask = new JsonTask(632, jsonCallback, context);
        // Requests the level-two punch passes under the given level-one id.
        jsonTask.execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=11&level_no=2&parent=%s", AppUtils.getSetting("paptapUrl"), DataManager.SessionHolder.session.getBizId(), levelOneItemId), DataManager.SessionHolder.session.getBizId());
    }

    public static void cancelSubscription(JsonTask.JsonCallback callback, int subId, String notes) {
        //`bizid`, `cust_sub_id`, `cancellation_notes`
        String url = String.format("%s/api/user_api.php?action=cancelSubscription", AppUtils.getSetting("paptapUrl"));
        // Unlike the fetches, the parameters travel as a JSON body in the third execute argument,
        // and the URL carries only the action.
        JsonTask jsonTask = new JsonTask(633, callback, PaptapApplication.getContext());
        JSONObject params = new JSONObject();
        try {
            params.put("bizid", DataManager.SessionHolder.session.getBizId());
            params.put("cust_sub_id", subId);
            params.put("cancellation_notes", notes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonTask.execute(url, DataManager.SessionHolder.session.getBizId(), Constants.toJson(params));
    }

    /**
     * Parses a mixed array in order. An entry whose md_type is "subscription_data" becomes an
     * Organization; every other type becomes a Person, so both share one BizItem list. No index is
     * skipped here, and an entry without md_type is logged and dropped.
     */
    public static ArrayList<BizItem> parseMixedItems(JSONArray mixedItems) {
        ArrayList<BizItem> items = new ArrayList<>();
        JSONObject entry;
        BizItem item;
        for (int i = 0, size = mixedItems.length(); i < size; i++) {
            try {
                entry = mixedItems.getJSONObject(i);
                if (entry.getString("md_type").equals("subscription_data")) {
                    item = parseSubscriptionEntry(entry);
                } else {
                    item = parsePunchPass(entry);
                }
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /** Keeps the home screen's rows (module 0), with the details of those sold as subscriptions or punch passes. */
    public static void saveMixedItems(JSONArray rows, String bizId) {
        // Only the business's module-0 base rows are deleted before reinserting. Existing
        // subscription, punch-pass and connected-item rows stay, and the details written below go
        // in through INSERT OR REPLACE and INSERT OR IGNORE.
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        // bizId is passed as a separate argument for the ? placeholder rather than formatted into
        // the SQL.
        db.execSql("DELETE FROM tbl_mod_data WHERE md_mod_id=0 AND md_biz_id=?", bizId);
        JSONObject entry;
        for (int i = 0, size = rows.length(); i < size; i++) {
            try {
                entry = rows.getJSONObject(i);
                SubscriptionRepository.insertModData(entry, db);
                // A row without extra_data is kept only as a base row. With extra_data, md_type
                // picks the details table by the same rule as parseMixedItems.
                if (!entry.has("extra_data")) continue;
                if (entry.getString("md_type").equals("subscription_data")) {
                    insertSubscription(entry.getJSONObject("extra_data"), db, entry.getString("md_row_id"), bizId);
                } else {
                    insertPunchPass(entry.getJSONObject("extra_data"), db, entry.getString("md_row_id"), bizId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<BizItem> loadMixedItems(String bizId) {
        ArrayList<BizItem> elements = new ArrayList<>();
        // md_type is read from column 8 to choose the reader, and both readers use columns 0–7, so
        // md_type must stay last in this select.
        String sql = String.format("SELECT md_head,md_row_id,md_desc,md_info,md_price,md_next_view,md_date,md_icon,md_type FROM tbl_mod_data WHERE md_mod_id=0 AND md_biz_id=%s", bizId);
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        Cursor cursor = db.rawQuery(sql);
        if (cursor.getCount() > 0) {
            do {
                String type = cursor.getString(8);
                if (type.equals("subscription_data")) {
                    elements.add(readSubscription(cursor, bizId, db));
                } else {
                    elements.add(readPunchPass(cursor, bizId, db));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return elements;
    }

    public static void setPrimarySubscriptionLocal(int itemId, String bizId, boolean action) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        // Marks a subscription as the business's primary item locally. Every primary flag of the
        // business is first cleared in both the subscription and punch-pass tables. Then the row
        // with csu_id equal to itemId gets '1' when action is true, or '0' when false. A primary
        // punch pass therefore loses its flag too, and with action false no primary remains.
        db.execSql(String.format("UPDATE tbl_pz_subscriptions SET csu_is_primary='0' WHERE csu_biz_id ='%s' AND csu_is_primary = '1'", bizId));
        db.execSql(String.format("UPDATE tbl_pz_punch_passes SET cpp_is_primary='0' WHERE cpp_biz_id = '%s' AND cpp_is_primary = '1' ", bizId));
        db.execSql(String.format("UPDATE tbl_pz_subscriptions SET csu_is_primary='%s' " +
                "WHERE csu_biz_id = '%s' AND csu_id='%s'", (action ? 1 : 0), bizId, itemId));
    }

    public static void setPrimaryPunchPassLocal(int itemId, String bizId, boolean action) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        // Same steps as setPrimarySubscriptionLocal, but the final flag goes to the punch-pass row
        // whose cpp_id equals itemId.
        db.execSql(String.format("UPDATE tbl_pz_subscriptions SET csu_is_primary='0' WHERE csu_biz_id ='%s' AND csu_is_primary ='1';", bizId));
        db.execSql(String.format("UPDATE tbl_pz_punch_passes SET cpp_is_primary='0' WHERE cpp_biz_id ='%s' AND cpp_is_primary = '1'; ", bizId));
        db.execSql(String.format("UPDATE tbl_pz_punch_passes SET cpp_is_primary='%s' " +
                "WHERE cpp_biz_id ='%s' AND cpp_id='%s'", (action ? 1 : 0), bizId, itemId));
    }

    public static void setPrimarySubscriptionRemote(int itemId, String bizId, boolean action) {
        // Tells the server which subscription is primary. itemId is sent when action is true and 0
        // otherwise, so itemId 42 with action false sends cust_sub_id=0. The JsonTask is built
        // without a callback, and nothing is returned to the caller.
        String url = String.format("%s/api/user_api.php?action=setPrimarySubscription&cust_sub_id=%s&bizid=%s", AppUtils.getSetting("paptapUrl"), action ? itemId : 0, bizId);
        JsonTask jsonTask = new JsonTask(PaptapApplication.getContext());
        jsonTask.execute(url, bizId);
    }

    public static void setPrimaryPunchPassRemote(int itemId, String bizId, boolean action) {
        // Punch-pass counterpart, sending cust_pass_id by the same rule.
        String url = String.format("%s/api/user_api.php?action=setPrimaryPunchpass&cust_pass_id=%s&bizid=%s", AppUtils.getSetting("paptapUrl"), action ? itemId : 0, bizId);
        JsonTask jsonTask = new JsonTask(PaptapApplication.getContext());
        jsonTask.execute(url, bizId);
    }

    public static boolean hasPrimaryItem(String bizId) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        // True when either table holds a flagged row for the business. The punch-pass count runs
        // first, and the subscription count runs only when the first is zero.
        return (hasPrimaryPunchPass(bizId, db)) || (hasPrimarySubscription(bizId, db));
    }

    public static boolean hasPrimaryPunchPass(String bizId, DatabaseHelper db) {
        // The flag is compared as the text '1', matching the values the local setters write.
        return (db.queryCount(String.format("SELECT count(*) FROM tbl_pz_punch_passes WHERE cpp_is_primary='1' AND cpp_biz_id='%s';", bizId))) > 0;
    }

    public static boolean hasPrimarySubscription(String bizId, DatabaseHelper db) {
        return (db.queryCount(String.format("SELECT count(*) FROM tbl_pz_subscriptions WHERE csu_is_primary='1' AND csu_biz_id='%s';", bizId))) > 0;
    }

    public static void fetchSubscriptionForProduct(JsonTask.JsonCallback callback, String bizId, int itemId) {
        // Asks the server which subscription applies to a product. The service and class variants
        // below differ only in the action name and in taking the item id as a string.
        JsonTask jsonTask = new JsonTask(647, callback, PaptapApplication.getContext());
        String url = String.format("%s/api/user_api.php?action=getSubscriptionToUseForProduct&item_id=%s&bizid=%s", AppUtils.getSetting("paptapUrl"), itemId, bizId);
        jsonTask.execute(url, bizId);
    }

    public static void fetchSubscriptionForService(JsonTask.JsonCallback callback, String bizId, String itemId) {
        JsonTask jsonTask = new JsonTask(648, callback, PaptapApplication.getContext());
        String url = String.format("%s/api/user_api.php?action=getSubscriptionToUseForService&item_id=%s&bizid=%s", AppUtils.getSetting("paptapUrl"), itemId, bizId);
        jsonTask.execute(url, bizId);
    }

    public static void fetchSubscriptionForClass(JsonTask.JsonCallback callback, String bizId, String itemId) {
        JsonTask jsonTask = new JsonTask(649, callback, PaptapApplication.getContext());
        String url = String.format("%s/api/user_api.php?action=getSubscriptionToUseForClass&item_id=%s&bizid=%s", AppUtils.getSetting("paptapUrl"), itemId, bizId);
        jsonTask.execute(url, bizId);
    }
}
