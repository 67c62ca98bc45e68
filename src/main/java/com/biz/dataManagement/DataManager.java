package com.biz.dataManagement;

import android.content.Context;
import android.database.Cursor;

import com.admin.elements.BizLoader;
import com.admin.elements.CartOrderApi;

import com.global.PaptapApplication;

import devTools.DatabaseHelper;
import devTools.PaptapApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the business (getBiz / getBizFull) into the session and keeps a copy of the answer in
 * shared preferences for offline starts. The session itself is SessionHolder.
 */
public class DataManager {

    private static final String PREFS = "biz_data";

    /** The session, for callers that reach it through an instance (OrderDetailFragment). */
    public static final SessionHolder sessionHolder = new SessionHolder();

    private final String bizId;
    private final Context context;

    public DataManager(String bizId, Context context) {
        this.bizId = bizId;
        this.context = context;
    }

    /**
     * Loads the first object of a getBiz / getBizFull answer into the session and saves it for
     * loadLocalData. An empty list or a biz_id of "error" (the server's code 0) changes nothing.
     */
    public void loadData(ArrayList<JSONObject> data, Context context) {
        if (data == null || data.isEmpty()) return;
        JSONObject biz = data.get(0);
        if (biz.optString("biz_id").equals("error")) return;
        SessionHolder.load(biz);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(SessionHolder.session.getBizId(), biz.toString()).apply();
    }

    /** Loads the business saved by the last loadData; without one it fails, as a failed load does. */
    public void loadLocalData(String bizId, Context context) throws JSONException {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(bizId, null);
        if (saved == null) throw new JSONException("no saved copy of business " + bizId);
        SessionHolder.load(new JSONObject(saved));
    }

    /** Loads the business's basic data (getBiz). saveLocal keeps a copy for offline starts. */
    public void loadDefaults(Context context, boolean saveLocal) throws IOException, JSONException {
        load(PaptapApi.getBiz(bizId, context), context, saveLocal);
    }

    /** Loads the business with all its data (getBizFull). saveLocal keeps a copy for offline starts. */
    public void loadFromServer(Context context, boolean saveLocal) throws IOException, JSONException {
        load(PaptapApi.getBizFull(bizId, context), context, saveLocal);
    }

    private void load(ArrayList<JSONObject> data, Context context, boolean saveLocal) {
        if (saveLocal) {
            loadData(data, context);
        } else if (!data.isEmpty() && !data.get(0).optString("biz_id").equals("error")) {
            SessionHolder.load(data.get(0));
        }
    }

    /**
     * Reads the points-shop offers (getPointsShop): id, title, description, image, date, points and
     * price. A null array gives an empty list; an entry that is not an object is skipped.
     */
    public static ArrayList<Deal> parseDeals(JSONArray array) {
        ArrayList<Deal> deals = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            Deal deal = new Deal();
            deal.setId(json.optInt("id"));
            deal.setTitle(json.optString("title"));
            deal.setName(json.optString("title"));
            deal.setDescription(json.optString("description"));
            deal.setImage(json.optString("image"));
            deal.setDate(json.optString("date"));
            deal.setPoints(json.optInt("points"));
            deal.setPrice(json.optInt("price"));
            deals.add(deal);
        }
        return deals;
    }

    /**
     * Reads a membership object: membership_name, next_membership_name, current_points,
     * total_points and next_membership_point_left.
     */
    public static MembershipInfo parseMembership(JSONObject json) {
        MembershipInfo info = new MembershipInfo();
        info.setName(json.optString("membership_name"));
        info.setNextLevelName(json.optString("next_membership_name"));
        info.setPoints(json.optInt("current_points"));
        info.setTotalPoints(json.optInt("total_points"));
        info.setPointsToNextLevel(json.optInt("next_membership_point_left"));
        return info;
    }

    /**
     * Reads the membership saved in tbl_membership for the session's business. Without a saved
     * row the membership is empty.
     */
    public static MembershipInfo loadMembership(Context context) {
        MembershipInfo info = new MembershipInfo();
        Cursor cursor = new DatabaseHelper(context).rawQuery("select * from tbl_membership");
        if (cursor == null) return info;
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(cursor.getColumnIndex("mem_biz_id")).equals(SessionHolder.session.getBizId())) {
                        info.setName(cursor.getString(cursor.getColumnIndex("mem_membership_name")));
                        info.setNextLevelName(cursor.getString(cursor.getColumnIndex("mem_next_membership_name")));
                        info.setPoints(cursor.getInt(cursor.getColumnIndex("mem_current_points")));
                        info.setTotalPoints(cursor.getInt(cursor.getColumnIndex("mem_total_points")));
                        info.setPointsToNextLevel(cursor.getInt(cursor.getColumnIndex("mem_next_membership_point_left")));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return info;
    }

    /**
     * The session: the business (one BizInfo under every name below), its settings, menu and
     * module levels, the customer's badges, coupons, loyalty cards and default subscription and
     * card. Everything is static; AppSession.SessionHolder is the same session.
     */
    public static class SessionHolder {

        /** The business and its theme. All these names are the same object. */
        public static final BizInfo session = new BizInfo();
        public static final BizInfo Session = session;
        public static final BizInfo theme = session;
        public static final BizInfo bizInfo = session;
        public static final BizInfo biz = session;
        public static final BizInfo Biz = session;
        public static final BizInfo business = session;
        public static final BizInfo instance = session;
        public static final BizInfo INSTANCE = session;
        public static final BizInfo appSettings = session;
        public static final BizInfo account = session;
        public static final BizInfo customer = session;

        public static ArrayList<ModuleItem> moduleItems;
        public static ArrayList<PTCouponObject> coupons = new ArrayList<>();
        public static ArrayList<PTLoyaltyObject> loyaltyCards = new ArrayList<>();
        /** The customer's rewards by product (item) id. */
        public static HashMap<String, ArrayList<PTLoyaltyObject>> itemBenefits = new HashMap<>();
        public static HashMap<String, String> badges;
        public static BizItem primaryItem;
        public static BizItem defaultSubscription;
        public static CardObject defaultPaymentSource;

        // replaced whole by load (never changed in place): the screens read them on the main thread
        // while a background load of the business runs
        private static volatile LinkedHashMap<String, MenuItem2> menuItems = new LinkedHashMap<>();
        private static final HashMap<String, ArrayList<ModuleItem>> levels = new HashMap<>();
        private static volatile ArrayList<BookInfo> bizInfoList = new ArrayList<>();
        private static volatile ArrayList<ActionParams> actionParams = new ArrayList<>();
        private static ModuleItem selectedItem;
        private static String group = "";
        private static boolean initialized, active = true, skipUpdate;

        private static String currency = "", currencyCode = "", currencySymbol = "", taxRate = "0";
        private static boolean taxIncluded, merchant, cashEnabled, shipping, actionLayout;
        private static String publicKey = "", authKey = "", secretKey = "", commentsTitle = "";
        private static String appMode = "1", bizNumMod = "", defaultViewType = "", menuViewType = "";
        private static String layoutNumber = "", layoutName = "", address = "", inviteText = "";
        private static String orgPosition = "0", customerKey = "";
        private static boolean adminMode, customersEnabled, locationTracking, floatingButtonDisabled, cartEnabled;

        /**
         * Loads the business, its settings and its menu from a getBiz answer. Setting keys:
         * currency, currency_code, currency_symbol, tax_included, tax_rate, has_merchant,
         * cash_enabled, payment_public_key, payment_auth_key, payment_secret_key,
         * requires_shipping, action_layout, comments_title, app_mode, admin_mode, biz_num_mod,
         * ms_view_type, menu_view_type, biz_layout, layout_name, biz_address, invite_text,
         * org_position, customers_enabled, location_tracking, floating_button_disabled,
         * cart_enabled, customer_key, membership_percent_discount (flags are "1" for on). Lists:
         * biz_modules (the menu, see MenuItem2 keys below), biz_info_list ({active, position}) and
         * action_params (see ActionParams.fromJson). A missing key keeps the current value, but a
         * missing currency_code or currency_symbol takes the currency.
         */
        static void load(JSONObject json) {
            session.load(json);
            if (json.has("membership_percent_discount"))
                session.setMembershipDiscount(json.optString("membership_percent_discount"));
            currency = json.optString("currency", currency);
            currencyCode = json.optString("currency_code", currency);
            currencySymbol = json.optString("currency_symbol", currency);
            taxRate = json.optString("tax_rate", taxRate);
            taxIncluded = flag(json, "tax_included", taxIncluded);
            merchant = flag(json, "has_merchant", merchant);
            cashEnabled = flag(json, "cash_enabled", cashEnabled);
            shipping = flag(json, "requires_shipping", shipping);
            actionLayout = flag(json, "action_layout", actionLayout);
            publicKey = json.optString("payment_public_key", publicKey);
            authKey = json.optString("payment_auth_key", authKey);
            secretKey = json.optString("payment_secret_key", secretKey);
            commentsTitle = json.optString("comments_title", commentsTitle);
            appMode = json.optString("app_mode", appMode);
            adminMode = flag(json, "admin_mode", adminMode);
            bizNumMod = json.optString("biz_num_mod", bizNumMod);
            defaultViewType = json.optString("ms_view_type", defaultViewType);
            menuViewType = json.optString("menu_view_type", menuViewType);
            layoutNumber = json.optString("biz_layout", layoutNumber);
            layoutName = json.optString("layout_name", layoutName);
            address = json.optString("biz_address", address);
            inviteText = json.optString("invite_text", inviteText);
            orgPosition = json.optString("org_position", orgPosition);
            customersEnabled = flag(json, "customers_enabled", customersEnabled);
            locationTracking = flag(json, "location_tracking", locationTracking);
            floatingButtonDisabled = flag(json, "floating_button_disabled", floatingButtonDisabled);
            cartEnabled = flag(json, "cart_enabled", cartEnabled);
            customerKey = json.optString("customer_key", customerKey);

            JSONArray modules = json.optJSONArray("biz_modules");
            if (modules != null) {
                LinkedHashMap<String, MenuItem2> loaded = new LinkedHashMap<>();
                for (int i = 0; i < modules.length(); i++) {
                    JSONObject module = modules.optJSONObject(i);
                    if (module != null) loaded.put(String.valueOf(loaded.size()), toMenuItem(module));
                }
                menuItems = loaded;
                // The modules' names, which a chat push reads back by module id.
                DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
                for (MenuItem2 item : loaded.values())
                    db.executeQuery("INSERT OR REPLACE INTO tbl_biz_module (bm_biz_id, bm_biz_mod_mod_id, bm_biz_mod_mod_name) VALUES (?, ?, ?)",
                            session.getBizId(), item.getModId(), item.getName());
            }
            JSONArray infoList = json.optJSONArray("biz_info_list");
            if (infoList != null) {
                ArrayList<BookInfo> loadedInfo = new ArrayList<>();
                for (int i = 0; i < infoList.length(); i++) {
                    JSONObject info = infoList.optJSONObject(i);
                    if (info == null) continue;
                    BookInfo bookInfo = new BookInfo();
                    bookInfo.setPublisher(info.optString("active"));
                    bookInfo.setIsbn(info.optString("position"));
                    loadedInfo.add(bookInfo);
                }
                bizInfoList = loadedInfo;
            }
            JSONArray actions = json.optJSONArray("action_params");
            if (actions != null) {
                ArrayList<ActionParams> loadedActions = new ArrayList<>();
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.optJSONObject(i);
                    if (action != null) loadedActions.add(ActionParams.fromJson(action));
                }
                actionParams = loadedActions;
            }
        }

        private static boolean flag(JSONObject json, String key, boolean current) {
            return json.has(key) ? json.optString(key).equals("1") || json.optBoolean(key, false) : current;
        }

        /**
         * A menu module: biz_mod_mod_id, biz_mod_mod_name, label, header_text, ms_level_no,
         * ms_view_type, row_id and instance_id.
         */
        private static MenuItem2 toMenuItem(JSONObject json) {
            MenuItem2 item = new MenuItem2();
            item.setModId(json.optString("biz_mod_mod_id", "0"));
            item.setName(json.optString("biz_mod_mod_name"));
            item.setLabel(json.optString("label", item.getName()));
            item.setHeaderText(json.optString("header_text"));
            item.setLevelNo(json.optString("ms_level_no"));
            item.setViewType(json.optString("ms_view_type"));
            item.setRowId(json.optInt("row_id"));
            item.setInstanceId(json.optInt("instance_id"));
            return item;
        }

        private static String levelKey(String modId, String levelNo, String parentId) {
            return modId + "/" + levelNo + "/" + parentId;
        }

        /**
         * Starts a new module level: moduleItems becomes a new empty list, kept for loadItems
         * under the module, level and parent.
         */
        public static void setCurrentLevel(String modId, String levelNo, String parentId) {
            moduleItems = new ArrayList<>();
            levels.put(levelKey(modId, levelNo, parentId), moduleItems);
        }

        /** The items last loaded for this module level; empty if it was never loaded. */
        public static ArrayList<ModuleItem> loadItems(String modId, String levelNo, String parentId) {
            ArrayList<ModuleItem> items = levels.get(levelKey(modId, levelNo, parentId));
            return items != null ? items : new ArrayList<ModuleItem>();
        }

        public static ArrayList<ModuleItem> loadModuleItems(String modId, String levelNo, String parentId) {
            return loadItems(modId, levelNo, parentId);
        }

        public static ArrayList<ModuleItem> getOfflineItems(String modId, String levelNo, String parentId) {
            return loadItems(modId, levelNo, parentId);
        }

        /** The home screen's rows (module 0) kept in tbl_mod_data whose element id is the given one. */
        public static ArrayList<ModuleItem> fetchItems(String category, String quantity, String itemId, int element) {
            JSONArray rows = new JSONArray();
            Cursor cursor = new DatabaseHelper(PaptapApplication.getAppContext()).select(
                    "SELECT * FROM tbl_mod_data WHERE md_mod_id=0 AND md_biz_id=? AND md_element=?", session.getBizId(), String.valueOf(element));
            try {
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i), cursor.getString(i));
                    try {
                        row.put("biz_level_img", new JSONObject(row.optString("biz_level_img", "{}")));
                    } catch (JSONException e) {
                        row.put("biz_level_img", new JSONObject());
                    }
                    rows.put(row);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
            return BizLoader.parseModules(rows);
        }

        public static LinkedHashMap<String, MenuItem2> getMenuItems() {
            return menuItems;
        }

        /** The menu module with this module id, or null. */
        public static MenuItem2 findMenuItem(String modId) {
            for (MenuItem2 item : menuItems.values()) {
                if (item.getModId().equals(modId)) return item;
            }
            return null;
        }

        public static MenuItem2 findModule(String modId) {
            return findMenuItem(modId);
        }

        public static MenuItem2 getModule(String modId) {
            return findMenuItem(modId);
        }

        /** No level is saved per module, so this is null and callers use the menu item's level. */
        public static AddressRecord getAddressRecord(String modId) {
            return null;
        }

        public static ArrayList<BookInfo> getBizInfoList() {
            return bizInfoList;
        }

        public static ArrayList<ActionParams> getActionParams() {
            return actionParams;
        }

        public static BizInfo getCurrentSession() {
            return session;
        }

        public static BizInfo getLayoutSettings() {
            return session;
        }

        /** Adds the product to the cart (tbl_cart) at its own price, quantity 1. */
        public static void addToCart(ModuleItem item) {
            float price;
            try {
                price = Float.parseFloat(item.getPrice());
            } catch (NumberFormatException e) {
                price = 0;
            }
            CartOrderApi.insertCartItem(CartOrderApi.productToCartItem(item, "", price));
        }

        public static void setSelectedItem(ModuleItem item) {
            selectedItem = item;
        }

        public static void saveSelectedItem(ModuleItem item) {
            selectedItem = item;
        }

        public static void setModule(ModuleItem item) {
            selectedItem = item;
        }

        public static ModuleItem getSelectedItem() {
            return selectedItem;
        }

        public static void setGroup(String customerGroup) {
            group = customerGroup;
        }

        public static void setInitialized(boolean value) {
            initialized = value;
        }

        public static void setActive(boolean value) {
            active = value;
        }

        public static void setAppActive(boolean value) {
            active = value;
        }

        public static boolean isSkipUpdate() {
            return skipUpdate;
        }

        public static void setSkipUpdate(boolean value) {
            skipUpdate = value;
        }

        public static String getCurrency() {
            return currency;
        }

        public static String getCurrencyCode() {
            return currencyCode;
        }

        public static String getCurrencySymbol() {
            return currencySymbol;
        }

        public static String getTaxRate() {
            return taxRate;
        }

        public static boolean isTaxIncluded() {
            return taxIncluded;
        }

        public static boolean isTaxIncludedInPrice() {
            return taxIncluded;
        }

        public static boolean isPriceIncludingTax() {
            return taxIncluded;
        }

        public static boolean hasMembershipDiscount() {
            String discount = session.getMembershipDiscount();
            return !discount.isEmpty() && !discount.equals("0");
        }

        public static boolean hasMerchant() {
            return merchant;
        }

        public static boolean hasMerchantAccount() {
            return merchant;
        }

        public static boolean isMerchantAccount() {
            return merchant;
        }

        public static boolean isMerchantEnabled() {
            return merchant;
        }

        public static boolean isMerchantSelected() {
            return merchant;
        }

        public static boolean isCashEnabled() {
            return cashEnabled;
        }

        public static String getPublicKey() {
            return publicKey;
        }

        public static String getAuthKey() {
            return authKey;
        }

        public static String getSecretKey() {
            return secretKey;
        }

        public static boolean requiresShipping() {
            return shipping;
        }

        public static boolean isActionLayoutEnabled() {
            return actionLayout;
        }

        public static String getCommentsTitle() {
            return commentsTitle;
        }

        /** "1" keeps an offline copy of the business, "0" loads it online only. */
        public static String getAppMode() {
            return appMode;
        }

        public static boolean isAdminMode() {
            return adminMode;
        }

        public static String getBizNumMod() {
            return bizNumMod;
        }

        public static String getDefaultViewType() {
            return defaultViewType;
        }

        public static String getMenuViewType() {
            return menuViewType;
        }

        public static String getLayoutNumber() {
            return layoutNumber;
        }

        public static String getLayoutName() {
            return layoutName;
        }

        public static String getAddress() {
            return address;
        }

        public static String getInviteText() {
            return inviteText;
        }

        public static String getOrgPosition() {
            return orgPosition;
        }

        public static String getCustomerKey() {
            return customerKey;
        }

        public static boolean isCustomersEnabled() {
            return customersEnabled;
        }

        public static boolean isLocationTrackingEnabled() {
            return locationTracking;
        }

        public static boolean isFloatingButtonDisabled() {
            return floatingButtonDisabled;
        }

        public static boolean isCartEnabled() {
            return cartEnabled;
        }
    }
}
