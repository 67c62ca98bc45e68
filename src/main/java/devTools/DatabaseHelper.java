package devTools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.global.PaptapApplication;

/**
 * The app's local SQLite store. The callers build their SQL as text; the methods below run it.
 * Every instance works on one shared connection per application, which stays open so the cursors
 * handed out stay readable.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "paptap.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TAG = "DatabaseHelper";

    private static DatabaseHelper shared;
    private static Context sharedContext;

    private static final String CART_COLUMNS = "cart_id INTEGER PRIMARY KEY AUTOINCREMENT, cart_biz_id INTEGER, "
            + "cart_product_id INTEGER, cart_sku TEXT, cart_description TEXT, cart_price TEXT, cart_currency TEXT, "
            + "cart_quantity TEXT, cart_variant_text TEXT, cart_variant_full_text TEXT, cart_variant_id TEXT, "
            + "cart_picture TEXT, cart_item_type TEXT, cart_product_name TEXT, cart_discount TEXT, cart_vat TEXT DEFAULT '0', "
            + "cart_item_id TEXT, cart_to_ship TEXT, cart_cuponClaimed TEXT, cart_cuponType TEXT, cart_timeLeft TEXT, "
            + "cart_hours TEXT, cart_disclaimer TEXT, cart_full_description TEXT, cart_terms TEXT, cart_enddate TEXT, "
            + "old_price TEXT, parent_id TEXT DEFAULT '', item_original_price TEXT, reward_id INTEGER DEFAULT -1, "
            + "used_reward_qty TEXT DEFAULT '0', used_reward_id TEXT DEFAULT '0', multi_use_item_type TEXT, "
            + "multi_use_item_id TEXT, cart_order_id INTEGER DEFAULT 0";

    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS tbl_orders (ord_id INTEGER PRIMARY KEY AUTOINCREMENT, ord_biz_id INTEGER, "
                    + "ord_server_id TEXT, ord_date TEXT, ord_sub_total TEXT, ord_vat TEXT, ord_total TEXT, ord_status TEXT, "
                    + "ord_status_date TEXT, ord_paymentMethodType TEXT, ord_paymentMethodLast4Digits TEXT, "
                    + "ord_paymentStatus TEXT, ord_sip_name TEXT, ord_sip_country TEXT, ord_sip_state TEXT, ord_sip_city TEXT, "
                    + "ord_sip_address1 TEXT, ord_sip_address2 TEXT, ord_sip_zip TEXT, ord_sip_phone TEXT, ord_comments TEXT, "
                    + "ord_SippingPrice TEXT, ord_ShippingTypeID TEXT, ord_ShippingTypeName TEXT, ord_ShippingTypeDays TEXT, "
                    + "ord_long_id TEXT, ord_status_name TEXT, ord_currency TEXT, ord_products TEXT, membership_discount TEXT, "
                    + "ord_benefit_name TEXT, ord_benefit_value TEXT, ord_benefit_orig_value TEXT, "
                    + "ord_benefit_orig_value_type TEXT, ord_due_date TEXT, UNIQUE (ord_biz_id, ord_server_id))",
            "CREATE TABLE IF NOT EXISTS tbl_pay_request (ord_id INTEGER PRIMARY KEY AUTOINCREMENT, ord_cust_id TEXT, "
                    + "ord_biz_id INTEGER, ord_server_id TEXT UNIQUE, ord_date TEXT, ord_due_date TEXT, ord_title TEXT, "
                    + "ord_sub_total TEXT, ord_vat TEXT, ord_total TEXT, ord_paymentMethodType TEXT, "
                    + "ord_paymentMethodLast4Digits TEXT, ord_paymentStatus TEXT, ord_long_id TEXT, ord_currency TEXT, "
                    + "ord_products TEXT)",
            "CREATE TABLE IF NOT EXISTS tbl_cart (" + CART_COLUMNS + ")",
            "CREATE TABLE IF NOT EXISTS tbl_cart_booking (" + CART_COLUMNS + ")",
            "CREATE TABLE IF NOT EXISTS tbl_settings (USR_CC TEXT DEFAULT '', USR_PAYMENT_TYPE TEXT DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS tbl_Chat (msg_id INTEGER PRIMARY KEY, msg_biz_id INTEGER, msg_cust_id TEXT, "
                    + "msg_text TEXT, msg_sent TEXT, msg_time TEXT, msg_new INTEGER DEFAULT 1)",
            "CREATE TABLE IF NOT EXISTS tbl_Customers (cust_id TEXT, customer_server_id TEXT, cust_biz_id INTEGER, "
                    + "cust_first_name TEXT DEFAULT '', cust_email TEXT DEFAULT '', cust_phone1 TEXT DEFAULT '', "
                    + "cust_phone2 TEXT DEFAULT '', cust_address TEXT DEFAULT '', cust_city TEXT DEFAULT '', "
                    + "cust_zip TEXT DEFAULT '', cust_state TEXT DEFAULT '', cust_country TEXT DEFAULT '', "
                    + "cust_gender TEXT DEFAULT '', cust_birth_date TEXT DEFAULT '', cust_wedding_date TEXT DEFAULT '', "
                    + "cust_pic TEXT DEFAULT '', cust_last_seen TEXT DEFAULT '', new_messages TEXT DEFAULT '0', "
                    + "valid_phone TEXT DEFAULT '', cust_status TEXT DEFAULT '', cust_send_email TEXT DEFAULT '0', "
                    + "cust_ship_name TEXT DEFAULT '', cust_ship_address1 TEXT DEFAULT '', cust_ship_address2 TEXT DEFAULT '', "
                    + "cust_ship_country TEXT DEFAULT '', cust_ship_state TEXT DEFAULT '', cust_ship_zip TEXT DEFAULT '', "
                    + "cust_ship_phone TEXT DEFAULT '', cust_ship_city TEXT DEFAULT '', UNIQUE (cust_id, cust_biz_id))",
            "CREATE TABLE IF NOT EXISTS tbl_membership (mem_biz_id INTEGER PRIMARY KEY, mem_total_points TEXT, "
                    + "mem_current_points TEXT, mem_current_level TEXT, mem_membership_name TEXT, mem_membership_color TEXT, "
                    + "mem_membership_text_color TEXT, mem_membership_benefits TEXT, mem_next_membership_name TEXT, "
                    + "mem_next_membership_point_left TEXT, mem_notes TEXT)",
            "CREATE TABLE IF NOT EXISTS tbl_pz_subscriptions (csu_id INTEGER PRIMARY KEY, csu_biz_id INTEGER, "
                    + "csu_sub_id TEXT, csu_usage_period TEXT, csu_usage_period_end TEXT, csu_usage_period_number TEXT, "
                    + "csu_usage_period_start TEXT, csu_usage_period_unit TEXT, csu_usage_rule_capacity TEXT, "
                    + "csu_usage_rule_period_unit TEXT, csu_usage_rule_type TEXT, csu_color TEXT, csu_can_cancel TEXT, "
                    + "csu_billing_type TEXT, csu_billing_period_unit TEXT, csu_is_featured TEXT, csu_head TEXT, "
                    + "csu_desc TEXT, csu_info TEXT, csu_price TEXT, csu_icon TEXT, csu_external_type TEXT, "
                    + "csu_next_view_type TEXT, csu_status TEXT, csu_is_primary TEXT DEFAULT '0', "
                    + "csu_usage_next_renew TEXT, csu_usage_uses_left TEXT, csu_qr_url TEXT)",
            "CREATE TABLE IF NOT EXISTS tbl_pz_punch_passes (cpp_id INTEGER PRIMARY KEY, cpp_biz_id INTEGER, "
                    + "cpp_pass_id TEXT, cpp_usage_period TEXT, cpp_usage_period_end TEXT, cpp_usage_period_number TEXT, "
                    + "cpp_usage_period_start TEXT, cpp_usage_rule_capacity TEXT, cpp_usage_rule_period_unit TEXT, "
                    + "cpp_usage_rule_type TEXT, cpp_usage_rule_uses_left TEXT, cpp_usage_next_renew TEXT, "
                    + "cpp_is_featured TEXT, cpp_head TEXT, cpp_desc TEXT, cpp_info TEXT, cpp_price TEXT, cpp_icon TEXT, "
                    + "cpp_external_type TEXT, cpp_next_view_type TEXT, cpp_status TEXT, cpp_is_primary TEXT DEFAULT '0', "
                    + "cpp_usage_uses_left TEXT, cpp_total_uses TEXT, cpp_usage_period_unit TEXT, cpp_qr_url TEXT)",
            "CREATE TABLE IF NOT EXISTS tbl_pz_connected_items (ci_parent_id TEXT, ci_biz_id INTEGER, "
                    + "ci_connected_mod_id INTEGER, ci_title TEXT, ci_item_type TEXT, ci_item_id TEXT, ci_price TEXT, "
                    + "ci_description TEXT, ci_duration TEXT, "
                    + "UNIQUE (ci_parent_id, ci_biz_id, ci_connected_mod_id, ci_item_type, ci_item_id))",
            "CREATE TABLE IF NOT EXISTS tbl_mod_data (md_row_id INTEGER, md_biz_id INTEGER, md_mod_id INTEGER, "
                    + "md_level_no INTEGER, md_parent INTEGER, md_index INTEGER, md_icon TEXT, biz_level_img TEXT, "
                    + "md_head TEXT, md_desc TEXT, md_loc TEXT, md_date TEXT, md_info TEXT, md_score TEXT, md_price TEXT, "
                    + "cnt INTEGER, md_next_view TEXT, md_type TEXT, md_bool1 INTEGER, md_bool2 INTEGER, md_first_img TEXT, "
                    + "md_albums INTEGER, md_photos INTEGER, md_link TEXT, md_external_type TEXT, md_external_id INTEGER, "
                    + "md_external_sub_id INTEGER, md_int1 INTEGER, md_int2 INTEGER, md_int3 INTEGER, "
                    + "md_original_price TEXT, md_info1 TEXT, md_info2 TEXT, md_info3 TEXT, md_info4 TEXT, md_info5 TEXT, "
                    + "md_element INTEGER, md_review_score TEXT)",
            "CREATE TABLE IF NOT EXISTS tbl_subscriptions (parent_id TEXT, sub_biz_id TEXT, subscription_id TEXT, "
                    + "usage_period TEXT, usage_period_end TEXT, usage_period_number TEXT, usage_period_start TEXT, "
                    + "usage_period_unit TEXT, usage_rule_capacity TEXT, usage_rule_period_unit TEXT, usage_rule_type TEXT, "
                    + "color TEXT, can_cancel TEXT, billing_type TEXT, billing_period_unit TEXT, is_featured TEXT, "
                    + "PRIMARY KEY (parent_id, sub_biz_id))",
            "CREATE TABLE IF NOT EXISTS tbl_punch_passes (parent_id TEXT, pass_biz_id TEXT, pass_id TEXT, "
                    + "usage_period TEXT, usage_period_end TEXT, usage_period_number TEXT, usage_period_start TEXT, "
                    + "usage_period_unit TEXT, usage_rule_capacity TEXT, usage_rule_period_unit TEXT, usage_rule_type TEXT, "
                    + "is_featured TEXT, total_uses TEXT, PRIMARY KEY (parent_id, pass_biz_id))",
            "CREATE TABLE IF NOT EXISTS tbl_connected_items (ci_parent_id TEXT, ci_biz_id TEXT, "
                    + "ci_connected_mod_id TEXT, ci_title TEXT, ci_item_type TEXT, ci_item_id TEXT, "
                    + "UNIQUE (ci_parent_id, ci_biz_id, ci_connected_mod_id, ci_item_type, ci_item_id))",
            "CREATE TABLE IF NOT EXISTS tbl_events (meet_id INTEGER PRIMARY KEY, meet_secondary_id INTEGER, "
                    + "meet_biz_id INTEGER, meet_emp_id INTEGER, meet_emp_name TEXT, meet_type_id INTEGER, "
                    + "meet_type_name TEXT, meet_start_timestamp TEXT, meet_end_timestamp TEXT, meet_cust_name TEXT, "
                    + "meet_device_meeting_id TEXT, meet_payment_source TEXT, meet_payment_source_id TEXT, meet_emp_pic TEXT)",
            "CREATE TABLE IF NOT EXISTS tbl_favorites (biz_id INTEGER PRIMARY KEY, biz_icon TEXT)",
            "CREATE TABLE IF NOT EXISTS tbl_biz_module (bm_biz_id INTEGER, bm_biz_mod_mod_id INTEGER, "
                    + "bm_biz_mod_mod_name TEXT, PRIMARY KEY (bm_biz_id, bm_biz_mod_mod_id))",
            "CREATE TABLE IF NOT EXISTS tbl_coupons (cou_id TEXT, cou_biz_id TEXT, cou_type TEXT, cou_laimed TEXT, "
                    + "cou_header TEXT, cou_image TEXT, cou_description TEXT, cou_timeLeft TEXT, cou_hours TEXT, "
                    + "cou_disclaimer TEXT, cou_fulldescription TEXT, cou_terms TEXT, cou_enddate TEXT, cou_bizIcon TEXT, "
                    + "cou_cat_name TEXT, cou_long TEXT, cou_lati TEXT, cou_call TEXT, cou_sms TEXT, cou_email TEXT, "
                    + "cou_bizShortName TEXT, price TEXT, vat TEXT, item_id TEXT, redeem_code TEXT, "
                    + "redeem_date TEXT)",
            "CREATE TABLE IF NOT EXISTS Country (country_id INTEGER PRIMARY KEY, country_name TEXT)",
            "CREATE TABLE IF NOT EXISTS state (state_id INTEGER PRIMARY KEY, state_name TEXT, country_id INTEGER)"
    };

    /**
     * Checkout pickers: country 1 is the one with a state list.
     */
    private static final String[] COUNTRIES = {"United States", "Canada", "United Kingdom", "Israel", "Germany", "France"};
    private static final String[] STATES = {"Alabama", "Alaska", "Arizona", "California", "Florida", "New York", "Texas", "Washington"};

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context != null ? context.getApplicationContext() : PaptapApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context != null ? context.getApplicationContext() : PaptapApplication.getAppContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL(table);
        }
        ContentValues settings = new ContentValues();
        settings.put("USR_CC", "");
        settings.put("USR_PAYMENT_TYPE", "");
        db.insert("tbl_settings", null, settings);
        for (int i = 0; i < COUNTRIES.length; i++) {
            ContentValues country = new ContentValues();
            country.put("country_id", i + 1);
            country.put("country_name", COUNTRIES[i]);
            db.insert("Country", null, country);
        }
        for (int i = 0; i < STATES.length; i++) {
            ContentValues state = new ContentValues();
            state.put("state_id", i + 1);
            state.put("state_name", STATES[i]);
            state.put("country_id", 1);
            db.insert("state", null, state);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * The shared open database of the current application.
     */
    private SQLiteDatabase database() {
        synchronized (DatabaseHelper.class) {
            Context appContext = PaptapApplication.getAppContext() != null ? PaptapApplication.getAppContext() : context;
            if (shared == null || sharedContext != appContext) {
                shared = new DatabaseHelper(appContext);
                sharedContext = appContext;
            }
            try {
                return shared.getWritableDatabase();
            } catch (IllegalStateException closed) {
                shared = new DatabaseHelper(appContext);
                return shared.getWritableDatabase();
            }
        }
    }

    //region statements

    /**
     * Runs one statement. Returns "" when it ran, else the error text.
     */
    public String executeQuery(String sql, Object... args) {
        try {
            database().execSQL(sql, args);
            return "";
        } catch (SQLException e) {
            Log.e(TAG, sql, e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    public String execSql(String sql, Object... args) {
        return executeQuery(sql, args);
    }

    public String executeSql(String sql, Object... args) {
        return executeQuery(sql, args);
    }

    public String execute(String sql, Object... args) {
        return executeQuery(sql, args);
    }

    //endregion

    //region queries

    /**
     * The rows of a query, before the first row.
     */
    public Cursor select(String sql, String... args) {
        return database().rawQuery(sql, args);
    }

    public Cursor query(String sql, String... args) {
        return select(sql, args);
    }

    public Cursor runQuery(String sql, String... args) {
        return select(sql, args);
    }

    /**
     * The rows of a query, already on the first row (callers read it with do { } while).
     */
    public Cursor rawQuery(String sql, String... args) {
        Cursor cursor = select(sql, args);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * The first column of the first row. When the query gives no row, the error text is returned
     * ("Index 0 requested, with a size of 0"); a NULL value reads as "".
     */
    public String querySingleValue(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = select(sql, args);
            cursor.moveToFirst();
            String value = cursor.getString(0);
            return value != null ? value : "";
        } catch (RuntimeException e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The first column of the first row, "" when there is no row or it is NULL.
     */
    public String queryValue(String sql, String... args) {
        Cursor cursor = select(sql, args);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            cursor.close();
        }
    }

    public String queryString(String sql, String... args) {
        return queryValue(sql, args);
    }

    public String selectValue(String sql, String... args) {
        return queryValue(sql, args);
    }

    /**
     * The first column of the first row as a number, 0 when there is none.
     */
    public int queryInt(String sql, String... args) {
        Cursor cursor = select(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public int queryCount(String sql, String... args) {
        return queryInt(sql, args);
    }

    public int getCount(String sql, String... args) {
        return queryInt(sql, args);
    }

    //endregion
}
