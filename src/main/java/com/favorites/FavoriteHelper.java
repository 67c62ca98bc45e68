/*
 * Keeps the customer's favourite items in a local table through DatabaseHelper. Each public method
 * goes through open(), which creates the table if it is missing before running its statement, so
 * no separate setup call is needed before first use.
 */
package com.favorites;

import android.content.Context;

import com.global.PaptapApplication;
import com.jaltaTix.BizBaseActivity;

import devTools.DatabaseHelper;

/**
 * The customer's favourite items (products, services, coupons...), kept on the device in
 * tbl_item_favorites, one row per business, item category (the module id) and item id.
 */
public class FavoriteHelper {

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS tbl_item_favorites ("
            + "fav_biz_id TEXT, fav_category INTEGER, fav_item_id INTEGER, fav_availability TEXT, "
            + "PRIMARY KEY (fav_biz_id, fav_category, fav_item_id))";

    /**
     * Builds a new DatabaseHelper on each call and runs the CREATE TABLE IF NOT EXISTS statement,
     * so a fresh install gets its table from whichever method runs first.
     */
    private static DatabaseHelper open(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        db.execSql(CREATE_TABLE);
        return db;
    }

    public static boolean isFavorite(String bizId, int category, int itemId) {
        return open(PaptapApplication.getAppContext()).queryCount(
                "SELECT COUNT(*) FROM tbl_item_favorites WHERE fav_biz_id=? AND fav_category=? AND fav_item_id=?",
                bizId, String.valueOf(category), String.valueOf(itemId)) > 0;
    }

    /**
     * INSERT OR REPLACE on the three-column primary key means adding an existing favourite
     * overwrites its availability instead of failing. A null availability is stored as an empty
     * string.
     */
    public static void addFavorite(String bizId, int category, int itemId, String availability, BizBaseActivity activity) {
        open(activity).execSql(
                "INSERT OR REPLACE INTO tbl_item_favorites (fav_biz_id, fav_category, fav_item_id, fav_availability) VALUES (?,?,?,?)",
                bizId, category, itemId, availability == null ? "" : availability);
    }

    public static void removeFavorite(String bizId, int category, int itemId, BizBaseActivity activity) {
        open(activity).execSql(
                "DELETE FROM tbl_item_favorites WHERE fav_biz_id=? AND fav_category=? AND fav_item_id=?",
                bizId, category, itemId);
    }
}
