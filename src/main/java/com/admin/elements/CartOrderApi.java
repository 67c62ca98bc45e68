/*
 * Moves order, pay-request, cart, booking and loyalty data between server JSON, a local SQL
 * database reached through DatabaseHelper, and an ObjectBox store, and sends shop-admin actions to
 * the server over HTTP. Static methods parse server arrays into OrderData, CartItem and TreeNode
 * objects and write or read rows with SQL text built by String.format. Instance methods build
 * query-string URLs from the configured paptapUrl base and run a JsonTask with this object as
 * callback, so each reply returns through getJSON to the ResultCallback given at construction.
 * Loyalty rewards are applied by splitting or repricing cart rows and undone by merging those rows
 * back, with the matching PTLoyaltyObject flags in SessionHolder.itemBenefits updated alongside.
 * Most methods read the current business id from SessionHolder.instance, so a session must exist
 * before they run.
 */
package com.admin.elements;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lormeDex.MyApp;
import com.biz.dataManagement.BBCartBenefitObject;
import com.biz.dataManagement.BenefitFields;
import com.biz.dataManagement.CardObject;
import com.biz.dataManagement.CartItem;
import com.biz.dataManagement.DataManager.SessionHolder;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.Organization;
import com.biz.dataManagement.PTCouponObject;
import com.biz.dataManagement.PTLoyaltyObject;
import com.biz.dataManagement.PTMeetingObject;
import com.biz.dataManagement.Person;
import com.biz.dataManagement.TreeNode;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;

import config.Constants;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.JsonTask;
import devTools.JsonTask.JsonCallback;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JsonCallback so every request an instance starts reports back through getJSON; the
 * static helpers need no instance, and the static request methods take their own callback instead.
 */
public class CartOrderApi implements JsonCallback {

    /**
     * Receives every server reply through getJSON, which calls it without a null check, so any
     * instance that starts a network request needs a listener; saveProductCategories and
     * saveAttributes do check it before reporting a missing connection.
     */
    private ResultCallback listener;
    /**
     * Cast to MyApp to read bizInfo and to show the loading view, and used to show the no-internet
     * toast; only the two-argument constructor sets it, so methods that touch it need an instance
     * built that way.
     */
    private Activity activity;
    /**
     * code is the value getJSON receives, or 0 when saveProductCategories or saveAttributes find
     * no network; result is the raw response string or the localized no-internet message.
     */
    public interface ResultCallback {
        void onResult(int code, Object result);
    }

    /**
     * Leaves listener and activity null, which is enough for the static helpers but gives getJSON
     * no listener to call.
     */
    public CartOrderApi() {
    }

    /**
     * Sets both fields, which every request method needs; the activity must be a MyApp for the
     * casts in the product, category and order methods.
     */
    public CartOrderApi(Activity activity, ResultCallback listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Without an activity only methods that never reach it stay usable: setOrderStatus,
     * setOrderPaymentStatus, saveProductCategories and saveAttributes; the rest read activity for
     * the business id or for the no-internet toast.
     */
    public CartOrderApi(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Writes each server order into tbl_orders through insertOrder. A first element whose recordID
     * is "0" means the server had nothing, so nothing is written; an empty array makes
     * getJSONObject(0) throw, and the exception is only printed. Unlike savePayRequests, local
     * rows missing from the server list are left in place.
     */
    public static void saveOrders(JSONArray orders) {
        try {
            if (!orders.getJSONObject(0).getString("recordID").equals("0")) {
                for (int i = 0; i < orders.length(); i++) {
                    OrderData orderData = parseOrder(orders.getJSONObject(i));
                    insertOrder(orderData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as savePayRequests with saveToDatabase true, so the local tbl_pay_request rows of this
     * business end up matching the server list.
     */
    public static void saveOrdersFromJson(JSONArray array) {
        savePayRequests(array, true);
    }

    /**
     * Inserts or replaces every pay request in tbl_pay_request through insertPayRequest whatever
     * the flag is; saveToDatabase only controls the extra delete of this business's rows whose
     * server id is not in the array. Example: server ids 7 and 9 build "delete from
     * tbl_pay_request where ord_biz_id=B and ord_server_id not in ('7','9')". A first recordID of
     * "0" means the server returned none, so with the flag set every row of the business is
     * deleted.
     */
    public static void savePayRequests(JSONArray array, boolean saveToDatabase) {
        try {
            // Stays empty only when saveToDatabase is false, and then it is never executed.
            String query = "";
            if (!array.getJSONObject(0).getString("recordID").equals("0")) {
                ArrayList<String> serverIds = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    OrderData orderData = parseOrder(array.getJSONObject(i));
                    insertPayRequest(orderData);
                    // Ids are gathered after parsing, so an order whose recordID could not be read
                    // contributes a null id, which sqlText turns into the text null.
                    serverIds.add(orderData.getServerId());
                }
                if (saveToDatabase) {
                    ArrayList<String> quotedIds = new ArrayList<>();
                    for (String serverId : serverIds) {
                        // Each id is escaped and wrapped in single quotes so the NOT IN list
                        // compares text values.
                        quotedIds.add("'" + sqlText(serverId) + "'");
                    }
                    // Joins the quoted ids with commas, e.g. '7','9'; the array was non-empty
                    // here, so the list is never empty.
                    query = TextUtils.join(",", quotedIds);
                    query = String.format("delete from tbl_pay_request where ord_biz_id=%s and ord_server_id not in (%s)",
                            SessionHolder.instance.getBizId(), query);
                }
            } else if (saveToDatabase) {
                // The server reported no pay requests, so all local rows of the current business
                // are removed.
                query = String.format("delete from tbl_pay_request where ord_biz_id=%s", SessionHolder.instance.getBizId());
            }
            if (saveToDatabase) {
                // A fresh DatabaseHelper is created per call here and in every other database
                // method of this class.
                DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
                dba.executeQuery(query);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts each element with parseOrder; an element that is not a JSONObject throws a
     * ClassCastException that is caught, so only that element is skipped. parseOrder swallows its
     * own JSON errors, so partly filled orders still land in the list.
     */
    public static ArrayList<OrderData> parseOrders(JSONArray array) {
        ArrayList<OrderData> results = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                results.add(parseOrder((JSONObject)array.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Copies one server order into an OrderData, keeping every value as a string. recordID,
     * cto_order_tyme, the three amount fields, cto_long_order_id, cto_currency,
     * tr_paymentMethodType, items and the five membership and benefit fields are read unguarded;
     * if one is missing the outer catch returns the object filled only up to that key, and
     * setItems is never called. The other keys are optional and guarded by has().
     */
    public static OrderData parseOrder(JSONObject item) {
        OrderData orderData = new OrderData();
        try {
            orderData.setServerId(item.getString("recordID"));
            orderData.setOrderDate(item.getString("cto_order_tyme"));
            if (item.has("cto_due_date")) {
                orderData.setDueDate(item.getString("cto_due_date"));
            }
            if (item.has("cto_title")) {
                orderData.setTitle(item.getString("cto_title"));
            }
            if (item.has("status_id")) {
                orderData.setStatusId(item.getString("status_id"));
            }
            if (item.has("status_name")) {
                orderData.setStatusName(item.getString("status_name"));
            }
            if (item.has("status_date")) {
                orderData.setStatusDate(item.getString("status_date"));
            }
            orderData.setTotal(item.getString("cto_amount"));
            orderData.setSubTotal(item.getString("cto_without_vat"));
            orderData.setVat(item.getString("cto_vat"));
            if (item.has("cto_addr_country")) {
                orderData.setShipCountry(item.getString("cto_addr_country"));
            }
            if (item.has("cto_addr_state")) {
                orderData.setShipState(item.getString("cto_addr_state"));
            }
            if (item.has("cto_addr_city")) {
                orderData.setShipCity(item.getString("cto_addr_city"));
            }
            if (item.has("cto_addr_line1")) {
                orderData.setShipAddress1(item.getString("cto_addr_line1"));
            }
            if (item.has("cto_addr_line2")) {
                orderData.setShipAddress2(item.getString("cto_addr_line2"));
            }
            if (item.has("cto_addr_postcode")) {
                orderData.setShipZip(item.getString("cto_addr_postcode"));
            }
            if (item.has("cto_addr_name")) {
                orderData.setShipName(item.getString("cto_addr_name"));
            }
            if (item.has("cto_addr_phone")) {
                orderData.setShipPhone(item.getString("cto_addr_phone"));
            }
            if (item.has("cto_note")) {
                orderData.setComments(item.getString("cto_note"));
            }
            if (item.has("cto_buyer_email")) {
                orderData.setBuyerEmail(item.getString("cto_buyer_email"));
            }
            if (item.has("cto_sipping")) {
                orderData.setShippingPrice(item.getString("cto_sipping"));
            }
            if (item.has("cto_shipping_type_id")) {
                orderData.setShippingTypeId(item.getString("cto_shipping_type_id"));
            }
            if (item.has("ship_method_name")) {
                orderData.setShippingTypeName(item.getString("ship_method_name"));
            }
            if (item.has("ship_method_time")) {
                orderData.setShippingTypeDays(item.getString("ship_method_time"));
            }
            orderData.setLongId(item.getString("cto_long_order_id"));
            orderData.setCurrency(item.getString("cto_currency"));
            orderData.setPaymentMethodType(item.getString("tr_paymentMethodType"));
            if (item.has("tr_paymentMethodStatus")) {
				// A tr_paymentMethodStatus of "1" selects the menu_label_404 string resource and
				// any other value the not_paid resource, so the stored name depends on the device
				// language.
				orderData.setPaymentStatusName(item.getString("tr_paymentMethodStatus").equals("1") ? PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_404) : PaptapApplication.getAppContext().getResources().getString(R.string.not_paid));
            }
            if (item.has("tr_paymentMethodStatus")) {
                // Alongside the localized name, the status is normalized to the code "1" or "0";
                // insertPayRequest stores this code and loadPayRequests compares it to "1" again.
                orderData.setPaymentStatus(item.getString("tr_paymentMethodStatus").equals("1") ? "1" : "0");
            }
            // The raw items JSON is kept as text so insertOrder and insertPayRequest can store it
            // in ord_products for later reparsing.
            orderData.setProductsJson(item.getString("items"));
            orderData.setMembershipDiscount(item.getString("cto_membership_discount"));
            orderData.setBenefitValue(item.getString("cto_benefit_value"));
            orderData.setBenefitName(item.getString("cto_benefit_name"));
            orderData.setBenefitOrigValueType(item.getString("cto_benefit_orig_value_type"));
            orderData.setBenefitOrigValue(item.getString("cto_benefit_orig_value"));
            ArrayList<CartItem> items = new ArrayList<>();
            // Separate try so a malformed items array keeps the order's other fields; items parsed
            // before the bad entry stay in the list. Each item needs tri_name, tri_quantity,
            // tri_price and tri_orig_price, unlike loadPayRequests, which falls back to the price
            // when tri_orig_price is absent.
            try {
                JSONArray arr = new JSONArray(item.getString("items"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.getJSONObject(i);
                    CartItem ct_item = new CartItem();
                    ct_item.setName(it.getString("tri_name"));
                    ct_item.setQuantity(it.getString("tri_quantity"));
                    ct_item.setPrice(it.getString("tri_price"));
                    ct_item.setOriginalPrice(it.getString("tri_orig_price"));
                    if (it.has("tri_variation_values")) {
                        ct_item.setVariantText(it.getString("tri_variation_values"));
                    } if (it.has("md_icon")) {
                        ct_item.setPicture(it.getString("md_icon"));
                    }
                    items.add(ct_item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            orderData.setItems(items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderData;
    }

    /**
     * Reads this business's pay requests from tbl_pay_request newest first by ord_date and tags
     * each with orderType "request". An empty serverId returns all of them, otherwise only rows
     * with that server id; a null cursor yields an empty list. Items are rebuilt from the
     * ord_products JSON stored by insertPayRequest.
     */
    public static ArrayList<OrderData> loadPayRequests(String serverId) {
        ArrayList<OrderData> results = new ArrayList<>();
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        // serverId must not be null because equals is called on it; "42" gives the extra clause "
        // and ord_server_id = '42' ".
        String extra = serverId.equals("") ? "" : String.format(" and ord_server_id = '%s' ", sqlText(serverId));
        Cursor cursor = dba.select(String.format("select * from tbl_pay_request where ord_biz_id=%s %s order by ord_date desc",
                SessionHolder.instance.getBizId(), extra));
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Moving to the first row after the count check guarantees the do-while body sees
                // a real row.
                cursor.moveToFirst();
                do {
                    OrderData orderData = new OrderData();
                    orderData.setId(cursor.getString(cursor.getColumnIndex("ord_id")));
                    orderData.setServerId(cursor.getString(cursor.getColumnIndex("ord_server_id")));
                    orderData.setOrderDate(cursor.getString(cursor.getColumnIndex("ord_date")));
                    orderData.setDueDate(cursor.getString(cursor.getColumnIndex("ord_due_date")));
                    orderData.setTitle(cursor.getString(cursor.getColumnIndex("ord_title")));
                    orderData.setCurrency(cursor.getString(cursor.getColumnIndex("ord_currency")));
                    orderData.setTotal(cursor.getString(cursor.getColumnIndex("ord_total")));
                    orderData.setSubTotal(cursor.getString(cursor.getColumnIndex("ord_sub_total")));
                    orderData.setVat(cursor.getString(cursor.getColumnIndex("ord_vat")));
                    orderData.setLongId(cursor.getString(cursor.getColumnIndex("ord_long_id")));
                    orderData.setPaymentMethodType(cursor.getString(cursor.getColumnIndex("ord_paymentMethodType")));
                    // ord_paymentStatus holds the "1"/"0" code written by insertPayRequest, so
                    // this rebuilds the same localized name parseOrder produced and then keeps the
                    // code as well.
                    orderData.setPaymentStatusName(cursor.getString(cursor.getColumnIndex("ord_paymentStatus")).equals("1") ? PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_404) : PaptapApplication.getAppContext().getResources().getString(R.string.not_paid));
                    orderData.setPaymentStatus(cursor.getString(cursor.getColumnIndex("ord_paymentStatus")));
                    orderData.setOrderType("request");
                    ArrayList<CartItem> items = new ArrayList<>();
                    // A bad ord_products value is caught here, so the request is still returned
                    // with whatever items were parsed.
                    try {
                        JSONArray arr = new JSONArray(cursor.getString(cursor.getColumnIndex("ord_products")));
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject it = arr.getJSONObject(i);
                            CartItem ct_item = new CartItem();
                            ct_item.setName(it.getString("tri_name"));
                            ct_item.setQuantity(it.getString("tri_quantity"));
                            ct_item.setPrice(it.getString("tri_price"));
                            // Older stored items may lack tri_orig_price; the current price then
                            // doubles as the original price so later price comparisons see no
                            // discount.
                            if (it.has("tri_orig_price")) {
                                ct_item.setOriginalPrice(it.getString("tri_orig_price"));
                            } else {
                                ct_item.setOriginalPrice(ct_item.getPrice());
                            }
                            if (it.has("tri_variation_values")) {
                                ct_item.setVariantText(it.getString("tri_variation_values"));
                            } if (it.has("md_icon")) {
                                ct_item.setPicture(it.getString("md_icon"));
                            }
                            items.add(ct_item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    orderData.setItems(items);
                    results.add(orderData);
                } while (cursor.moveToNext());
            }
            // Closed only inside the null check, since a null cursor has nothing to close.
            cursor.close();
        }
        return results;
    }

    /**
     * Writes one server order into tbl_orders; "insert or replace" in SQLite replaces an existing
     * row only when the new one breaks a uniqueness constraint of the table. The column list and
     * the format arguments must stay in the same order and count. ord_status receives the status
     * id, while ord_paymentStatus receives the localized payment status name rather than the code
     * stored for pay requests. The business id is placed unquoted, so it must be numeric text.
     */
    private static void insertOrder(OrderData orderData) {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String query = String.format("insert or replace INTO tbl_orders (ord_biz_id,ord_server_id,ord_date,ord_sub_total,ord_vat,ord_total,ord_status," +
                        "ord_status_date,ord_paymentMethodType,ord_paymentMethodLast4Digits,ord_paymentStatus,ord_sip_name,ord_sip_country,ord_sip_state," +
                        "ord_sip_city,ord_sip_address1,ord_sip_address2,ord_sip_zip,ord_sip_phone,ord_comments,ord_SippingPrice," +
                        "ord_ShippingTypeID,ord_ShippingTypeName,ord_ShippingTypeDays,ord_long_id,ord_status_name,ord_currency,ord_products," +
                        "membership_discount,ord_benefit_name,ord_benefit_value,ord_benefit_orig_value,ord_benefit_orig_value_type,ord_due_date) VALUES ( %s,'%s','%s','%s','%s'," +
                        "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                        "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                        "'%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                SessionHolder.instance.getBizId(), sqlText(orderData.getServerId()), sqlText(orderData.getOrderDate()), AppUtils.escapeSql(orderData.getSubTotal()), AppUtils.escapeSql(orderData.getVat()), AppUtils.escapeSql(orderData.getTotal()), sqlText(orderData.getStatusId()), sqlText(orderData.getStatusDate()),
                AppUtils.escapeSql(orderData.getPaymentMethodType()), AppUtils.escapeSql(orderData.getPaymentLast4Digits()), AppUtils.escapeSql(orderData.getPaymentStatusName()), AppUtils.escapeSql(orderData.getShipName()), AppUtils.escapeSql(orderData.getShipCountry()), AppUtils.escapeSql(orderData.getShipState()), AppUtils.escapeSql(orderData.getShipCity()),
                AppUtils.escapeSql(orderData.getShipAddress1()), AppUtils.escapeSql(orderData.getShipAddress2()), AppUtils.escapeSql(orderData.getShipZip()), AppUtils.escapeSql(orderData.getShipPhone()), AppUtils.escapeSql(orderData.getComments()), AppUtils.escapeSql(String.valueOf(orderData.getShippingPrice())),
                AppUtils.escapeSql(orderData.getShippingTypeId()), AppUtils.escapeSql(orderData.getShippingTypeName()), AppUtils.escapeSql(orderData.getShippingTypeDays()), AppUtils.escapeSql(orderData.getLongId()), AppUtils.escapeSql(orderData.getStatusName()), AppUtils.escapeSql(orderData.getCurrency()), AppUtils.escapeSql(orderData.getProductsJson()),
                sqlText(orderData.getMembershipDiscount()), AppUtils.escapeSql(orderData.getBenefitName()), sqlText(orderData.getBenefitValue()), sqlText(orderData.getBenefitOrigValue()), sqlText(orderData.getBenefitOrigValueType()), sqlText(orderData.getDueDate()));
        // executeQuery's return value is ignored, so a failed insert is not reported to the
        // caller.
        dba.executeQuery(query);
    }

    /**
     * String.valueOf accepts any object and turns null into the four letters null before
     * AppUtils.escapeSql runs, so a missing field is stored as that text instead of reaching
     * escapeSql as null.
     */
    private static String sqlText(Object value) {
        return AppUtils.escapeSql(String.valueOf(value));
    }

    /**
     * Stores a pay request with ord_cust_id from Constants.getCustomerId and ord_biz_id from the
     * session; unlike insertOrder it stores the payment status code and the title, and no shipping
     * or benefit fields.
     */
    private static void insertPayRequest(OrderData orderData) {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String query = String.format("insert or replace INTO tbl_pay_request (ord_cust_id,ord_biz_id,ord_server_id," +
                        "ord_date,ord_sub_total,ord_vat,ord_total," +
                        "ord_paymentMethodType,ord_paymentMethodLast4Digits,ord_paymentStatus," +
                        "ord_long_id,ord_currency,ord_products,ord_due_date,ord_title) VALUES ('%s', %s,'%s','%s','%s','%s','%s','%s','%s','%s',"  +
                        "'%s','%s','%s','%s','%s')",
                Constants.getCustomerId(), SessionHolder.instance.getBizId(), sqlText(orderData.getServerId()), sqlText(orderData.getOrderDate()), AppUtils.escapeSql(orderData.getSubTotal()), AppUtils.escapeSql(orderData.getVat()), AppUtils.escapeSql(orderData.getTotal()),
                AppUtils.escapeSql(orderData.getPaymentMethodType()), AppUtils.escapeSql(orderData.getPaymentLast4Digits()), AppUtils.escapeSql(orderData.getPaymentStatus()),
                AppUtils.escapeSql(orderData.getLongId()), AppUtils.escapeSql(orderData.getCurrency()), AppUtils.escapeSql(orderData.getProductsJson()), sqlText(orderData.getDueDate()), AppUtils.escapeSql(orderData.getTitle()));
        dba.executeQuery(query);
    }

    /**
     * Rows are matched by server id alone, with no business filter, so every tbl_pay_request row
     * carrying that server id is updated.
     */
    public static void updatePayRequestStatus(OrderData orderData) {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String query = String.format("update tbl_pay_request set ord_paymentMethodType='%s',ord_paymentStatus = '%s' where ord_server_id = '%s'",
                AppUtils.escapeSql(orderData.getPaymentMethodType()), sqlText(orderData.getPaymentStatus()), sqlText(orderData.getServerId()));
        dba.executeQuery(query);
    }

    /**
     * custId fills the bizid parameter and all values go into the query string as given, with no
     * URL encoding here. The JsonTask is built with 24, and the reply reaches the listener through
     * getJSON.
     */
    public void setOrderStatus(String custId, String orderId, String status) {
        String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&orderId=%s&status=%s",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "setOrderStatus", custId, orderId, status);
        JsonTask task = new JsonTask(24, this, PaptapApplication.getAppContext());
        task.execute(url, null);
    }

    /**
     * Same request shape as setOrderStatus with the setOrderPaymentStatus action and JsonTask code
     * 25.
     */
    public void setOrderPaymentStatus(String custId, String orderId, String status) {
        String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&orderId=%s&status=%s",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "setOrderPaymentStatus", custId, orderId, status);
        JsonTask task = new JsonTask(25, this, PaptapApplication.getAppContext());
        task.execute(url, null);
    }

    /**
     * Passes 1 as the JsonTask code (the Constant parameter), not as a page number.
     */
    public void loadProducts(int category, String filter, String type) {
        loadProductsPage(category, filter, 1, type);
    }

    /**
     * Constant is handed to JsonTask and comes back through getJSON. In the URL the category
     * argument fills existingItems, filter fills filter and type fills category, so callers must
     * pass values in that mapping.
     */
    public void loadProductsPage(int category, String filter, int Constant, String type) {
        // Offline, no request is made and only a toast is shown; the listener hears nothing.
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&existingItems=%s&filter=%s&category=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getProductsList", ((MyApp) activity).bizInfo.getBizId(), category, filter, type);
            JsonTask task = new JsonTask(Constant, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            // The toast expects the activity's layout to contain a view with id
            // custom_toast_layout_id, cast to ViewGroup.
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Uses JsonTask code 13 for the default order-list request.
     */
    public void loadOrdersList(int existingItems) {
        fetchOrders(existingItems, 13);
    }

    /**
     * existingItems is sent to the server as given; Constant is the JsonTask code that getJSON
     * later receives.
     */
    public void fetchOrders(int existingItems, int Constant) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&existingItems=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getOrdersList", ((MyApp) activity).bizInfo.getBizId(), existingItems);
            JsonTask task = new JsonTask(Constant, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Builds catalog products from server JSON; every key is optional and flags are true only for
     * the exact string "1". The try wraps the whole loop, so one JSON error, such as an element
     * that is not an object or categories that is not an array, stops parsing and returns the
     * products read before it.
     */
    public static ArrayList<CartItem> parseProducts(JSONArray array) {
        ArrayList<CartItem> result = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                CartItem product = new CartItem();
                if (item.has("id")) {
                    product.setProductId(item.getString("id"));
                }  if (item.has("name")) {
                    product.setName(item.getString("name"));
                }  if (item.has("price")) {
                    product.setPrice(item.getString("price"));
                }  if (item.has("original_price")) {
                    product.setOldPrice(item.getString("original_price"));
                }  if (item.has("description")) {
                    product.setFullDescription(item.getString("description"));
                }  if (item.has("pic")) {
                    product.setPicture(item.getString("pic"));
                }  if (item.has("is_featured")) {
                    // "0", "true" or any other text all give false; only "1" marks a product as
                    // featured.
                    product.setFeatured(item.getString("is_featured").equals("1"));
                }  if (item.has("is_visible")) {
                    product.setVisible(item.getString("is_visible").equals("1"));
                }  if (item.has("discount_type")) {
                    product.setDiscountType(item.getString("discount_type"));
                }  if (item.has("discount_amount")) {
                    product.setDiscount(item.getString("discount_amount"));
                }  if (item.has("has_discount")) {
                    product.setHasDiscount(item.getString("has_discount").equals("1"));
                }  if (item.has("sku")) {
                    product.setSku(item.getString("sku"));
                }  if (item.has("weight")) {
                    product.setWeight(item.getString("weight"));
                }  if (item.has("variants")) {
                    product.setVariantFullText(item.getString("variants"));
                }  if (item.has("categories_count")) {
                    product.setCategoriesCount(item.getString("categories_count"));
                }  if (item.has("connected_to_cat")) {
                    product.setConnectedToCategory(item.getString("connected_to_cat").equals("1"));
                } if (item.has("currency")) {
                    product.setCurrency(item.getString("currency"));
                }  if (item.has("weight_units")) {
                    product.setWeightUnits(item.getString("weight_units"));
                }  if (item.has("currency_symbol")) {
                    product.setCurrencySymbol(item.getString("currency_symbol"));
                }  if (item.has("tax_rate")) {
                    product.setTaxRate(item.getString("tax_rate"));
                }  if (item.has("categories")) {
                    // Categories and attributes are kept as JSONArray objects, not converted into
                    // model types.
                    product.setCategories(item.getJSONArray("categories"));
                }  if (item.has("attributes")) {
                    product.setAttributes(item.getJSONArray("attributes"));
                }
                result.add(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Shows the MyApp loading view before sending, and nothing in this class hides it again, so
     * the reply handler is left to do that. toState is sent unchanged as tostate; the JsonTask
     * code is 2.
     */
    public void hideProduct(String productId, String toState) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp)activity).showLoading("");
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&productid=%s&tostate=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "hideProduct", ((MyApp)activity).bizInfo.getBizId(), productId, toState);
            JsonTask task = new JsonTask(2, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Same pattern as hideProduct with the setProductFeatured action and JsonTask code 3.
     */
    public void setProductFeatured(String productId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp)activity).showLoading("");
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&productid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "setProductFeatured", ((MyApp)activity).bizInfo.getBizId(), productId);
            JsonTask task = new JsonTask(3, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Same pattern as hideProduct with the deleteProduct action and JsonTask code 4.
     */
    public void deleteProduct(String productId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp)activity).showLoading("");
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&productid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "deleteProduct", ((MyApp)activity).bizInfo.getBizId(), productId);
            JsonTask task = new JsonTask(4, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }


    /**
     * Sends the checked state of every category node for one product as a form body "data=[...]",
     * each entry holding category_id and checked; two nodes, 3 checked and 5 unchecked, give a
     * two-entry array with true and false. An empty list sends data=[]. bizId comes from the
     * argument rather than the activity, which lets the single-argument constructor use this
     * method.
     */
    public void saveProductCategories(String bizId, String productId, ArrayList<TreeNode> items) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            JSONArray jsonArray = new JSONArray();
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TreeNode node = items.get(i);
                    JSONObject item = new JSONObject();
                    try {
                        item.put("category_id", node.getId());
                        item.put("checked", node.isChecked());
                        jsonArray.put(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String data = String.format("data=%s", jsonArray.toString());
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&productid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "saveProductCategory", bizId, productId);
            JsonTask task = new JsonTask(5, this, PaptapApplication.getAppContext());
            // Unlike the GET requests, the business id and the data body are passed to execute as
            // extra arguments.
            task.execute(url, bizId, data);
        } else {
            // Offline, the listener gets code 0 with the no-internet text instead of a toast, so a
            // caller without an activity can still show the error.
            if (listener != null) {
                listener.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));
            }
        }
    }

    /**
     * The productId argument is sent as attributeid; JsonTask code 6.
     */
    public void deleteAttribute(int productId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp)activity).showLoading("");
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&attributeid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "deleteAttribute", ((MyApp)activity).bizInfo.getBizId(), productId);
            JsonTask task = new JsonTask(6, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * data is posted exactly as given, so the caller must already have formatted it, e.g. as
     * "data=..."; JsonTask code 7, and offline it reports code 0 through the listener.
     */
    public void saveAttributes(String bizId, String data) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "saveAttributes", bizId);

            JsonTask task = new JsonTask(7, this, PaptapApplication.getAppContext());
            task.execute(url, bizId, data);
        } else {
            if (listener != null) {
                listener.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));
            }
        }
    }

    /**
     * Requests the category list for the activity's business with JsonTask code 8.
     */
    public void loadCategories() {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getCategoriesList", ((MyApp)activity).bizInfo.getBizId());
            JsonTask task = new JsonTask(8, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Turns server categories into TreeNode objects; id must be an int and name and active must be
     * present, otherwise that element alone is skipped by the per-element catch. Names are cleaned
     * with AppUtils.cleanText, active is true only for "1", and connected_products is optional.
     */
    public static ArrayList<TreeNode> parseCategories(JSONArray arr) {
        ArrayList<TreeNode> items = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject item = (JSONObject) arr.get(i);
                TreeNode node = new TreeNode();
                node.setId(item.getInt("id"));
                node.setName(AppUtils.cleanText(item.getString("name")));
                node.setActive(AppUtils.cleanText(item.getString("active")).equals("1"));
                if (item.has("connected_products")) {
                    node.setConnectedProducts(item.getInt("connected_products"));
                }
                items.add(node);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * status is sent as the active parameter without conversion; JsonTask code 9.
     */
    public void setCategoryStatus(int itemId, String status) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&categoryid=%s&active=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "categoryStatus", ((MyApp)activity).bizInfo.getBizId(), itemId, status);
            JsonTask task = new JsonTask(9, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Same pattern as deleteProduct with categoryid and JsonTask code 10.
     */
    public void deleteCategory(int categoryId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp)activity).showLoading("");
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&categoryid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "deleteCategory", ((MyApp)activity).bizInfo.getBizId(), categoryId);
            JsonTask task = new JsonTask(10, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Reuses the getProductsList action filtered by categoryid instead of the existingItems and
     * filter parameters; JsonTask code 11.
     */
    public void loadCategoryProducts(int categoryId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&categoryid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "getProductsList", ((MyApp)activity).bizInfo.getBizId(), categoryId);
            JsonTask task = new JsonTask(11, this, PaptapApplication.getAppContext());
            task.execute(url, null);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Posts the checked state of every product for one category as data=[...] entries of id and
     * checked, like saveProductCategories. Offline it shows a toast, so it needs the activity even
     * though the business id comes in as an argument; JsonTask code 12.
     */
    public void saveCategoryProducts(String bizId, int categoryId, ArrayList<CartItem> items) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            JSONArray jsonArray = new JSONArray();
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    CartItem item = items.get(i);
                    JSONObject item_data = new JSONObject();
                    try {
                        item_data.put("id", item.getProductId());
                        item_data.put("checked", item.isChecked());
                        jsonArray.put(item_data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String data = String.format("data=%s", jsonArray.toString());
            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&categoryid=%s",
                    AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()), "saveCategoryProduct", bizId, categoryId);
            JsonTask task = new JsonTask(12, this, PaptapApplication.getAppContext());
            task.execute(url, bizId, data);
        } else {
            AppUtils.showCustomToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Forwards the code and the raw result string unchanged; parsing is left to the listener, and
     * listener must be non-null here.
     */
    @Override
    public void getJSON(int method, String result) {
        listener.onResult(method, result);
    }

    /**
     * A null or empty itemId leaves the where clause empty, so the statement deletes every row of
     * the table. Example: itemId "15" on tbl_cart gives "DELETE FROM tbl_cart WHERE cart_id=15".
     * itemId is placed unquoted and must be numeric text; the result is whatever executeQuery
     * returns.
     */
    public static String deleteCartItem(String table, String itemId) {
        String where = "";
        if (itemId != null)
            if (!itemId.equals("")) {
                where = "WHERE cart_id=" + itemId;
            }
        String deleteFrom = "DELETE FROM %s %s";
        String query = String.format(deleteFrom, table, where);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        return dba.executeQuery(query);
    }

    /**
     * Adds a booked meeting as one tbl_cart_booking row with quantity 1, item type "3" and
     * cart_to_ship "1". The price fills both cart_price and old_price, the meeting type goes into
     * cart_cuponType, and reward_id is the literal -1 in the SQL, meaning no reward. INSERT OR
     * REPLACE replaces a row only on a uniqueness conflict.
     */
    public static void addBookingToCart(PTMeetingObject meetingObject) {
        String insert = "INSERT OR REPLACE INTO tbl_cart_booking (cart_biz_id,cart_product_id,cart_sku," +
                "cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text," +
                "cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount," +
                "cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours," +
                "cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price," +
                "item_original_price,reward_id," +
                "multi_use_item_type,multi_use_item_id) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','-1'," +
                "'%s','%s')";
        // Twenty-eight arguments for twenty-eight placeholders; reward_id has no placeholder
        // because '-1' is written into the SQL text.
        String query = String.format(insert,
                SessionHolder.instance.getBizId(), meetingObject.getServiceId(),
                "", "", meetingObject.getPrice(), SessionHolder.getCurrency(), "1",
                AppUtils.escapeSql(bookingVariantText(meetingObject)), "", "",
                meetingObject.getImage(), "3",
                AppUtils.escapeSql(meetingObject.getServiceName()), "0",
                "0", "1",
                "", AppUtils.escapeSql(meetingObject.getMeetingType()),
                "", "",
                "", "",
                "", "",
                meetingObject.getPrice(),
                "", "", "");
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Builds the cart label for a meeting as "<menu_label_209>: <title>, <menu_label_398>: <time>
     * (<date>)" from localized strings. The start time must be numeric text for Long.valueOf, and
     * the title must be non-null because it is trimmed.
     */
    public static String bookingVariantText(PTMeetingObject item) {
        String date = AppUtils.formatDate(Long.valueOf(item.getStartTime()));
        String time = AppUtils.formatTime(Long.valueOf(item.getStartTime()));
        String cartItemTxt = String.format("%s: %s, %s: %s (%s)",
                PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_209), item.getTitle().trim(),
                PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_398), time, date);
        return cartItemTxt;
    }

    /**
     * Returns the current business's cart rows not yet linked to an order (cart_order_id=0);
     * linkCartToOrder is what moves rows out of this set. Each row goes through cursorToCartItem,
     * so the table must have every column that method reads.
     */
    public static ArrayList<CartItem> loadCartItems(String bizId, String cartTable) {
        ArrayList<CartItem> carts = new ArrayList<>();
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String query = String.format("SELECT * FROM %s where cart_order_id=0 and cart_biz_id=%s", cartTable, bizId);
        Cursor c = dba.select(query);
        if (c.moveToFirst()) {
            do {
                CartItem item = cursorToCartItem(c, bizId);
                carts.add(item);
            } while(c.moveToNext());
        }
        c.close();
        return carts;
    }

    /**
     * quantity and itemId are placed unquoted, so both must be numeric text; cartTable selects
     * which cart table is changed.
     */
    public static void updateCartQuantity(String cartTable, String itemId, String quantity) {
        String update = "UPDATE %s set cart_quantity=%s where cart_id=%s";
        String query = String.format(update, cartTable, quantity, itemId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Sends the address with the session business id to the calculate_shipping script; the
     * JsonTask is built with 628 and the reply goes to the given callback rather than to an
     * instance listener.
     */
    public static void calculateShipping(JsonCallback callback, String cartItems, String address) {
        String url = String.format("%s/api/calculate_shipping.php",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()));
        JsonTask task = new JsonTask(628, callback, PaptapApplication.getAppContext());
        task.execute(url, SessionHolder.instance.getBizId(), address);
    }

    /**
     * Posts bizData with the business id to the set_customer_order script; JsonTask code 634,
     * reply to the given callback.
     */
    public static void saveBenefit(JsonCallback callback, String bizData) {
        String url = String.format("%s/api/set_customer_order.php",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()));
        JsonTask task = new JsonTask(634, callback, PaptapApplication.getAppContext());
        task.execute(url, SessionHolder.instance.getBizId(), bizData);
    }

    /**
     * Posts data with the business id to the get_customer_number script; JsonTask code 635, reply
     * to the given callback.
     */
    public static void getCustomerNumber(JsonCallback callback, String data) {
        String url = String.format("%s/api/get_customer_number.php",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()));

        JsonTask task = new JsonTask(635, callback, PaptapApplication.getAppContext());
        task.execute(url, SessionHolder.instance.getBizId(), data);
    }

    /**
     * Records a locally placed order. ord_date and ord_status_date receive the unquoted expression
     * datetime('now'), so the database fills in the current time, and ord_status is fixed at 1.
     * The server id and products JSON come from the arguments, not from orderData. A plain INSERT
     * does not replace an existing row. linkCartToOrder takes the largest ord_id as the order to
     * link, so it belongs right after this insert.
     */
    public static void insertOrderRecord(OrderData orderData, String serverId, String products) {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String query = String.format("INSERT INTO tbl_orders (ord_biz_id,ord_server_id,ord_date,ord_sub_total,ord_vat,ord_total,ord_status," +
                        "ord_status_date,ord_paymentMethodType,ord_paymentMethodLast4Digits,ord_paymentStatus,ord_sip_name,ord_sip_country,ord_sip_state," +
                        "ord_sip_city,ord_sip_address1,ord_sip_address2,ord_sip_zip,ord_sip_phone,ord_comments,ord_SippingPrice," +
                        "ord_ShippingTypeID,ord_ShippingTypeName,ord_ShippingTypeDays,membership_discount," +
                        "ord_currency,ord_products,ord_benefit_name,ord_benefit_value,ord_benefit_orig_value,ord_benefit_orig_value_type) VALUES ( %s,'%s',%s,'%s','%s','%s','%s'," +
                        "%s,'%s','%s','%s','%s','%s','%s','%s','%s'," +
                        "'%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                        "'%s','%s','%s','%s','%s','%s')",
                SessionHolder.instance.getBizId(), sqlText(serverId), "datetime('now')", AppUtils.escapeSql(orderData.getSubTotal()), AppUtils.escapeSql(orderData.getVat()), AppUtils.escapeSql(orderData.getTotal()), "1", "datetime('now')",
                AppUtils.escapeSql(orderData.getPaymentMethodType()), AppUtils.escapeSql(orderData.getPaymentLast4Digits()), AppUtils.escapeSql(orderData.getPaymentStatusName()), AppUtils.escapeSql(orderData.getShipName()), AppUtils.escapeSql(orderData.getShipCountry()), AppUtils.escapeSql(orderData.getShipState()), AppUtils.escapeSql(orderData.getShipCity()),
                AppUtils.escapeSql(orderData.getShipAddress1()), AppUtils.escapeSql(orderData.getShipAddress2()), AppUtils.escapeSql(orderData.getShipZip()), AppUtils.escapeSql(orderData.getShipPhone()), AppUtils.escapeSql(orderData.getComments()), AppUtils.escapeSql(orderData.getShippingPrice()),
                AppUtils.escapeSql(orderData.getShippingTypeId()), AppUtils.escapeSql(orderData.getShippingTypeName()), AppUtils.escapeSql(orderData.getShippingTypeDays()),
                sqlText(orderData.getMembershipDiscount()), sqlText(orderData.getCurrency()), sqlText(products),
                AppUtils.escapeSql(orderData.getBenefitName()), sqlText(orderData.getBenefitValue()), sqlText(orderData.getBenefitOrigValue()), sqlText(orderData.getBenefitOrigValueType()));
        dba.executeQuery(query);
    }

    /**
     * max(ord_id) over all of tbl_orders with no business filter; the result is whatever
     * selectValue returns, including for an empty table.
     */
    public static String lastOrderId() {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String query = "select max(ord_id) from tbl_orders";
        String orderId = dba.selectValue(query);
        return orderId;
    }

    /**
     * Stamps every unlinked cart row of the current business with the newest order id, which
     * removes those rows from loadCartItems; any order inserted in between would take the cart
     * rows instead.
     */
    public static void linkCartToOrder(String cartTable) {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String query = String.format("update %s set cart_order_id=%s where cart_biz_id=%s and cart_order_id=0",
                cartTable, lastOrderId(), SessionHolder.instance.getBizId());
        dba.executeQuery(query);
    }

    /**
     * Has no where clause, so every row of tbl_settings receives the card value and payment type.
     */
    public static void saveCardSettings(String card, String cardType) {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String query = String.format("update tbl_settings set USR_CC='%s',USR_PAYMENT_TYPE='%s'",
                card, cardType);
        dba.executeQuery(query);
    }

    /**
     * Converts a catalog item into a one-unit cart line whose price is the float total in Java's
     * default form, so 12.5f gives "12.5" and 10f gives "10.0". An empty image falls back to
     * noimage.png under the configured base URL. toShip is formatted with Locale.ENGLISH so the
     * digits stay ASCII whatever the device language.
     */
    public static CartItem productToCartItem(ModuleItem moduleItem, String varText, float total) {
        CartItem carItem = new CartItem();
        if (AppUtils.isEmpty(moduleItem.getImage()))
			carItem.setPicture(String.format("%s/images/fresh-layout/noimage.png", AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext())));
        else
            carItem.setPicture(moduleItem.getImage());
        carItem.setCouponType(moduleItem.getCouponType());
        carItem.setName(moduleItem.getName());
        carItem.setDescription("");
        carItem.setPrice(total+ "");
        carItem.setOldPrice(moduleItem.getOldPrice());
        carItem.setTerms("");
        carItem.setProductId(moduleItem.getId() + "");
        carItem.setItemId("");
        carItem.setItemType(moduleItem.getType() + "");
        carItem.setUniqueId("");
        carItem.setCouponClaimed("");
        carItem.setTimeLeft("");
        carItem.setHours("");
        carItem.setDisclaimer("");
        carItem.setFullDescription("");
        carItem.setEndDate("");
        carItem.setQuantity("1");
        carItem.setCurrency(SessionHolder.getCurrency());
        carItem.setSku(moduleItem.getSku());
        carItem.setDiscount("");
        carItem.setVariantText(varText);
        carItem.setToShip(String.format(Locale.ENGLISH,"%d", moduleItem.getToShip()));
        return carItem;
    }

    /**
     * Adds a cart line to tbl_cart with cart_item_id "0" and reward_id -1 (stored as text), the
     * value restoreRewards and loadRewardIds treat as no reward. The currency comes from the
     * session, not from the item. The business and product ids are unquoted, so the product id
     * must be numeric text; the thirty columns and thirty arguments must stay aligned.
     */
    public static void insertCartItem(CartItem carItem) {
        String insertCart = "INSERT INTO tbl_cart (cart_biz_id,cart_product_id,cart_sku," +
                "cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text," +
                "cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount," +
                "cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours," +
                "cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price,parent_id," +
                "item_original_price,reward_id," +
                "multi_use_item_type,multi_use_item_id) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s')";
        String query = String.format(insertCart,
                SessionHolder.instance.getBizId(), carItem.getProductId(),
                carItem.getSku(), AppUtils.escapeSql(carItem.getDescription()), carItem.getPrice(), SessionHolder.getCurrency(), carItem.getQuantity(),
                AppUtils.escapeSql(carItem.getVariantText()), AppUtils.escapeSql(carItem.getVariantFullText()), "",
                carItem.getPicture(), carItem.getItemType(),
                AppUtils.escapeSql(carItem.getName()), carItem.getDiscount(),
                "0", carItem.getToShip(), AppUtils.escapeSql(carItem.getCouponClaimed()), AppUtils.escapeSql(carItem.getCouponType()),
                AppUtils.escapeSql(carItem.getTimeLeft()), AppUtils.escapeSql(carItem.getHours()), AppUtils.escapeSql(carItem.getDisclaimer()), AppUtils.escapeSql(carItem.getFullDescription()),
                AppUtils.escapeSql(carItem.getTerms()), AppUtils.escapeSql(carItem.getEndDate()), carItem.getOldPrice(), carItem.getParentId(), carItem.getOriginalPrice(),
                -1, "",
                "");
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Same row as insertCartItem, but the line is free: cart_price is "0" and the item's price
     * moves to item_original_price. rewardType and reward fill multi_use_item_type and
     * multi_use_item_id, while reward_id itself stays -1.
     */
    public static void insertCartItemWithReward(CartItem carItem, String reward, String rewardType) {
        String insertCart = "INSERT INTO tbl_cart (cart_biz_id,cart_product_id,cart_sku," +
                "cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text," +
                "cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount," +
                "cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours," +
                "cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price,parent_id," +
                "item_original_price,reward_id," +
                "multi_use_item_type,multi_use_item_id) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s')";
        String query = String.format(insertCart,
                SessionHolder.instance.getBizId(), carItem.getProductId(),
                carItem.getSku(), AppUtils.escapeSql(carItem.getDescription()), "0", SessionHolder.getCurrency(), carItem.getQuantity(),
                AppUtils.escapeSql(carItem.getVariantText()), AppUtils.escapeSql(carItem.getVariantFullText()), "",
                carItem.getPicture(), carItem.getItemType(),
                AppUtils.escapeSql(carItem.getName()), carItem.getDiscount(),
                "0", carItem.getToShip(), AppUtils.escapeSql(carItem.getCouponClaimed()), AppUtils.escapeSql(carItem.getCouponType()),
                AppUtils.escapeSql(carItem.getTimeLeft()), AppUtils.escapeSql(carItem.getHours()), AppUtils.escapeSql(carItem.getDisclaimer()), AppUtils.escapeSql(carItem.getFullDescription()),
                AppUtils.escapeSql(carItem.getTerms()), AppUtils.escapeSql(carItem.getEndDate()), carItem.getOldPrice(), carItem.getParentId(), carItem.getPrice(),
                -1, rewardType,
                reward);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * rewardId is quoted, so it is stored as text; -1 becomes '-1', which loadRewardIds excludes.
     */
    public static void updateRewardId(String cartTable, String itemId, long rewardId) {
        String update = "UPDATE %s SET reward_id = '%s' WHERE cart_id = %s";
        String query = String.format(update, cartTable, rewardId, itemId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Returns the highest cart_id in the table, or -1 for a null cursor or an empty table.
     * applyLoyalty calls it right after insertCartItem to find the row just added, so no other
     * insert may run in between.
     */
    public static int lastCartItemId(String cartTable) {
        String select = "SELECT cart_id FROM %s ORDER BY cart_id DESC LIMIT 1;";
        String query = String.format(select, cartTable);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        Cursor c = dba.select(query);
        int id = -1;
        if (c != null)
            if (c.moveToFirst()) {
                id = Integer.valueOf(c.getString(0));
            }
        if (c != null)
            c.close();
        return id;
    }

    /**
     * price is quoted and stored as text; applyLoyalty writes "0" to make a line free and
     * releaseRewardItems restores the saved price.
     */
    public static void updateCartPrice(String cartTable, String itemId, String price) {
        String update = "UPDATE %s set cart_price = '%s' WHERE cart_id = %s";
        String query = String.format(update, cartTable, price, itemId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * ObjectBox's Box.get returns null when no object has this id, and restoreRewards passes that
     * result on as is.
     */
    public static PTLoyaltyObject findLoyalty(long id) {
        return PaptapApplication.getBoxStore().boxFor(PTLoyaltyObject.class).get(id);
    }

    /**
     * Maps the current cursor row to a CartItem; every column read here must be in the query's
     * result, since a missing name makes getColumnIndex return -1 and the read fail, so callers
     * select all columns. reward_id is parsed with Integer.valueOf, so a null or non-numeric value
     * throws. bizId is copied from the argument, not from the row.
     */
    public static CartItem cursorToCartItem(Cursor c, String bizId) {
        CartItem item = new CartItem();
        item.setCartId(c.getString(c.getColumnIndex("cart_id")));
        item.setPicture(c.getString(c.getColumnIndex("cart_picture")));
        item.setProductId(c.getString(c.getColumnIndex("cart_product_id")));
        item.setSku(c.getString(c.getColumnIndex("cart_sku")));
        item.setName(c.getString(c.getColumnIndex("cart_product_name")));
        item.setDescription(c.getString(c.getColumnIndex("cart_description")));
        item.setPrice(c.getString(c.getColumnIndex("cart_price")));
        item.setCurrency(c.getString(c.getColumnIndex("cart_currency")));
        item.setQuantity(c.getString(c.getColumnIndex("cart_quantity")));
        item.setVariantText(c.getString(c.getColumnIndex("cart_variant_text")));
        item.setVariantFullText(c.getString(c.getColumnIndex("cart_variant_full_text")));
        item.setItemType(c.getString(c.getColumnIndex("cart_item_type")));
        item.setDiscount(c.getString(c.getColumnIndex("cart_discount")));
        item.setVat(c.getString(c.getColumnIndex("cart_vat")));
        item.setItemId(c.getString(c.getColumnIndex("cart_item_id")));
        item.setToShip(c.getString(c.getColumnIndex("cart_to_ship")));
        item.setCouponClaimed(c.getString(c.getColumnIndex("cart_cuponClaimed")));
        item.setCouponType(c.getString(c.getColumnIndex("cart_cuponType")));
        item.setTimeLeft(c.getString(c.getColumnIndex("cart_timeLeft")));
        item.setHours(c.getString(c.getColumnIndex("cart_hours")));
        item.setDisclaimer(c.getString(c.getColumnIndex("cart_disclaimer")));
        item.setFullDescription(c.getString(c.getColumnIndex("cart_full_description")));
        item.setTerms(c.getString(c.getColumnIndex("cart_terms")));
        item.setEndDate(c.getString(c.getColumnIndex("cart_enddate")));
        item.setOldPrice(c.getString(c.getColumnIndex("old_price")));
        item.setBizId(bizId + "");
        item.setParentId(c.getString(c.getColumnIndex("parent_id")));
        item.setOriginalPrice(c.getString(c.getColumnIndex("item_original_price")));
        item.setRewardId((long) Integer.valueOf(c.getString(c.getColumnIndex("reward_id"))));
        item.setUsedRewardQty(c.getInt(c.getColumnIndex("used_reward_qty")));
        item.setMultiUseItemType(c.getString(c.getColumnIndex("multi_use_item_type")));
        item.setMultiUseItemId(c.getString(c.getColumnIndex("multi_use_item_id")));
        // The unique id is the product id followed by the last eight digits of the current epoch
        // seconds; product 55 read at 1712345678 gives "5512345678". Rows of the same product read
        // within the same second get the same id.
        Long tsLong = System.currentTimeMillis()/1000;
        item.setUniqueId(String.format("%s%s", c.getString(c.getColumnIndex("cart_product_id")),
                tsLong.toString().substring(tsLong.toString().length() - 8)));
        return item;
    }

    /**
     * Writes iditemId, the cart_id of the parent line, into parent_id of row itemId; applyLoyalty
     * uses it to tie a free split line to the line it came from.
     */
    public static void updateParentId(String cartTable, String itemId, String iditemId) {
        String update = "UPDATE %s set parent_id = '%s' WHERE cart_id = %s";
        String query = String.format(update, cartTable, iditemId, itemId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Saves the price a line had before a reward made it free, so releaseRewardItems can restore
     * it.
     */
    public static void updateOriginalPrice(String cartTable, String itemId, String price) {
        String update = "UPDATE %s SET item_original_price = '%s' WHERE cart_id = %s";
        String query = String.format(update, cartTable, price, itemId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }


    /**
     * parentId is a cart_id; returns that row's quantity, or -1 when the cursor is null or no row
     * matches.
     */
    public static int getCartQuantity(String cartTable, String parentId) {
        String select = "SELECT * FROM %s WHERE cart_id = %s";
        String query = String.format(select, cartTable, parentId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        Cursor c = dba.select(query);
        int result = -1;
        if (c != null)
            if (c.moveToFirst()) {
                result = Integer.valueOf(c.getString(c.getColumnIndex("cart_quantity")));
            }
        if (c != null)
            c.close();
        return result;
    }

    /**
     * Reattaches loyalty objects to cart items read from the database: each item whose rewardId is
     * not -1 gets its PTLoyaltyObject from the store (possibly null) and is marked used in the
     * session list. cursorToCartItem is what fills rewardId from the reward_id column.
     */
    public static void restoreRewards(ArrayList<CartItem> cartItems) {
        int itemSize = cartItems.size();
        for (int i = 0; i < itemSize; i++) {
            CartItem item = cartItems.get(i);
            long rewardId = item.getRewardId();
            if (rewardId != -1) {
                PTLoyaltyObject loyalty = findLoyalty(rewardId);
                item.setLoyalty(loyalty);
                setLoyaltyUsed(rewardId, item.getProductId(), true);
            }
        }
    }

    /**
     * Looks up the product's loyalty list in SessionHolder.itemBenefits, flips the first entry
     * whose id equals rewardId and persists it through MembershipDataMapper.saveLoyalty; with no
     * list or no matching id nothing changes.
     */
    public static void setLoyaltyUsed(long rewardId, String productId, boolean isUsed) {
        ArrayList<PTLoyaltyObject> loyalties = SessionHolder.itemBenefits.get(productId);
        if (loyalties != null) {
            int loySize = loyalties.size();
            for (int j = 0; j < loySize; j++) {
                PTLoyaltyObject object = loyalties.get(j);
                if (object.getId() == rewardId) {
                    object.setUsed(isUsed);
                    MembershipDataMapper.saveLoyalty(object);
                    break;
                }
            }
        }
    }

    /**
     * Adds a claimed coupon to tbl_cart_booking as one unit; custId fills cart_biz_id, the coupon
     * id fills cart_product_id, and cart_to_ship is "0". old_price, parent_id and
     * item_original_price are empty and reward_id is -1.
     */
    public static void addCouponToBooking(PTCouponObject couponObject, String custId) {
        String insert = "INSERT INTO tbl_cart_booking (cart_biz_id,cart_product_id,cart_sku," +
                "cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text," +
                "cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount," +
                "cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours," +
                "cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price,parent_id," +
                "item_original_price,reward_id," +
                "multi_use_item_type,multi_use_item_id) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s')";
        String query = String.format(insert,
                custId, couponObject.getCouponId(),
                "", AppUtils.escapeSql(couponObject.getDescription()), couponObject.getPrice(), SessionHolder.getCurrency(), "1",
                "", "", "",
                couponObject.getImage(), couponObject.getItemType(),
                AppUtils.escapeSql(couponObject.getTitle()), "0",
                "0", "0", AppUtils.escapeSql(couponObject.getClaimed()), AppUtils.escapeSql(couponObject.getCouponType()),
                AppUtils.escapeSql(couponObject.getTimeLeft()), AppUtils.escapeSql(couponObject.getHours()), AppUtils.escapeSql(couponObject.getDisclaimer()), AppUtils.escapeSql(couponObject.getFullDescription()),
                AppUtils.escapeSql(couponObject.getTerms()), AppUtils.escapeSql(couponObject.getEndDate()), "", "", "",
                -1, "",
                "");
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Returns an open cursor that the caller must close. Rows are not filtered by business, and
     * rows whose ord_sip_name is empty or NULL are left out, because NULL <> '' is not true in
     * SQL.
     */
    public static Cursor loadOrderHistory() {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        String order = "SELECT * FROM tbl_orders where ord_sip_name<>'' order by ord_id desc";
        return dba.select(order);
    }

    /**
     * Applies a loyalty reward to the cheapest priced lines of a product. rewardQuantity is both
     * the LIMIT on rows and the units to make free; value is the unit cap for marking
     * used_reward_qty. Example: reward quantity 2 and one line of 5 at 10 splits into a new line
     * of 2 at price 0, parent pointing to the original, plus the original cut to 3 with
     * used_reward_qty 3. Two lines of 1 at 4 and 1 at 6 are both made free in place.
     */
    public static void applyLoyalty(PTLoyaltyObject loyaltyObj, CartItem cartItem, String cartTable) {
        // Lines already free (price 0) are skipped and the rest are ordered cheapest first by
        // numeric price, so the reward always covers the lowest-priced units.
        String select = "SELECT cart_id,cart_quantity,CAST(cart_price AS FLOAT) FROM %s WHERE cart_product_id=%s AND cart_price<>0 " +
                "ORDER BY CAST(cart_price AS FLOAT) ASC LIMIT %s";
        String query = String.format(select, cartTable,
                cartItem.getProductId(), loyaltyObj.getRewardQuantity());
        // The in-memory loyalty and cart item are marked before the query, so they carry the
        // reward even when no line matches.
        loyaltyObj.setUsed(true);
        cartItem.setLoyalty(loyaltyObj);
        cartItem.setRewardId(loyaltyObj.getId());
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        Cursor c = dba.select(query);
        if (c.getCount() > 0) {
            // Marks the session loyalty entry used on a separate thread, concurrently with the row
            // updates below.
            new Thread(() -> {
                    releaseLoyalty(loyaltyObj, cartItem);
            }).start();
            // getValue and getRewardQuantity must be integer text, or Integer.valueOf throws
            // before any row is changed.
            int loyaltyQty = Integer.valueOf(loyaltyObj.getValue());
            int reqQuantity = Integer.valueOf(loyaltyObj.getRewardQuantity());
            c.moveToFirst();
            int q = 0;
            do {
                String cartId = c.getString(0);
                int cartQuantity = c.getInt(1);
                String price = c.getString(2);
                if (reqQuantity > 0) {
                    if (cartQuantity > reqQuantity) {
                        // split the line: a new rewarded line takes the free quantity, the original keeps the rest
                        insertCartItem(cartItem);
                        // Reads the newest cart_id to find the row insertCartItem just added; the
                        // updates below then turn it into the free child of cartId.
                        String lastId = lastCartItemId(cartTable) + "";
                        updateParentId(cartTable, lastId, cartId);
                        updateOriginalPrice(cartTable, lastId, price);
                        updateCartPrice(cartTable, lastId, "0");
                        updateRewardId(cartTable, lastId, loyaltyObj.getId());
                        // The original line keeps the units beyond the reward; e.g. 5 units with 2
                        // free leave 3, which also becomes its used_reward_qty.
                        int subtract = cartQuantity - reqQuantity;
                        updateUsedRewardQty(cartId, subtract, cartTable);
                        updateCartQuantity(cartTable, lastId, reqQuantity + "");
                        updateCartQuantity(cartTable, cartId, subtract + "");
                        q += subtract + q;
                        // The split original now holds only paid units, so its reward id is
                        // cleared and only the new child carries the reward.
                        updateRewardId(cartTable, cartId, -1);
                    } else {
                        // The whole line fits within the reward: its price is saved, set to 0 and
                        // stamped with the reward id, with no new row.
                        updateOriginalPrice(cartTable, cartId, price);
                        updateCartPrice(cartTable, cartId, "0");
                        updateRewardId(cartTable, cartId, loyaltyObj.getId());
                    }
                    // reqQuantity can go negative after a split, which sends any later rows to the
                    // else branch.
                    reqQuantity -= cartQuantity;
                    // Set for every line the reward covers, after the row updates for that line.
                    MembershipDataMapper.updateLoyaltyFlag(loyaltyObj.getId(), true);
                } else {
                    // Once the free units are used up, later lines only get used_reward_qty
                    // marked, capped at what is left of the value; q counts the units seen so far.
                    int remainingAvailable = loyaltyQty - q;
                    if (remainingAvailable > 0) {
                        if (cartQuantity > remainingAvailable) {
                            updateUsedRewardQty(cartId, remainingAvailable, cartTable);
                        } else {
                            updateUsedRewardQty(cartId, cartQuantity, cartTable);
                        }
                    }
                    q += cartQuantity;
                    // Stops once the counted units reach the loyalty value; rows after that keep
                    // their used_reward_qty.
                    if (q >= loyaltyQty) {
                        break;
                    }
                }
            } while(c.moveToNext());
        }
        // The cursor is closed on both paths; dba.select is assumed non-null here, unlike in
        // lastCartItemId.
        c.close();
    }

    /**
     * Sets the loyalty's session flag to used (true); applyLoyalty runs it on a background thread.
     */
    private static void releaseLoyalty(PTLoyaltyObject loyaltyObj, CartItem cartItem) {
        setLoyaltyUsed(loyaltyObj.getId(), cartItem.getProductId(), true);
    }

    /**
     * Quoted, so the quantity is stored as text; releaseRewardItems resets it to 0.
     */
    public static void updateUsedRewardQty(String cartId, int usedQty, String cartTable) {
        String update = "UPDATE %s set used_reward_qty = '%s' WHERE cart_id = %s";
        String query = String.format(update, cartTable, usedQty, cartId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Requires the item to carry a loyalty object, since it is dereferenced. Clears the in-memory
     * link (reward id -1) first, then reverts the database rows stamped with that loyalty.
     */
    public static void removeLoyalty(CartItem cartItem, String cartTable) {
        PTLoyaltyObject loyaltyObject = cartItem.getLoyalty();
        loyaltyObject.setUsed(false);
        cartItem.setLoyalty((PTLoyaltyObject) null);
        cartItem.setRewardId(-1L);
        releaseRewardItems(loyaltyObject.getId(), cartItem.getProductId(), cartTable);
    }

    /**
     * Undoes applyLoyalty for every row stamped with this loyalty id. A split child is merged into
     * its parent: the parent's quantity grows by the child's, its used_reward_qty resets and the
     * child is deleted, e.g. parent 3 plus free child 2 gives parent 5. An unsplit row gets its
     * saved price back, item_original_price "0", used_reward_qty 0 and reward -1. The session flag
     * is cleared on a separate thread.
     */
    public static void releaseRewardItems(long loyaltyId, String productId, String cartTable) {
        String select = "SELECT cart_id,cart_quantity,parent_id,item_original_price FROM %s WHERE reward_id=%s";
        String query = String.format(select, cartTable, loyaltyId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        Cursor c = dba.select(query);
        if (c.getCount() > 0) {
            new Thread(() -> {
                releaseLoyaltyById(loyaltyId, productId);
            }).start();
            c.moveToFirst();
            do {
                String cartId = c.getString(0);
                int cartQty = Integer.valueOf(c.getString(1));
                String parentId = c.getString(2);
                String orgPrice = c.getString(3);
                // A parent_id marks a row created by the split path of applyLoyalty; rows made
                // free in place have no parent.
                if (parentId != null && !parentId.equals("")) {
                    // merge the rewarded split line back into its parent
                    int parentQty = getCartQuantity(cartTable, parentId);
                    updateCartQuantity(cartTable, parentId, (parentQty + cartQty) + "");
                    updateUsedRewardQty(parentId, 0, cartTable);
                    deleteCartItem(cartTable, cartId);
                } else {
                    updateRewardId(cartTable, cartId, -1);
                    updateUsedRewardQty(cartId, 0, cartTable);
                    updateCartPrice(cartTable, cartId, orgPrice);
                    updateOriginalPrice(cartTable, cartId, "0");
                }
            } while(c.moveToNext());
        }
        c.close();
    }

    /**
     * Sets the loyalty's session flag to not used (false); releaseRewardItems runs it on a
     * background thread.
     */
    private static void releaseLoyaltyById(long loyaltyId, String productId) {
        setLoyaltyUsed(loyaltyId, productId, false);
    }

    /**
     * Resets used_reward_id to '0' on every row of one product; productId is placed unquoted and
     * must be numeric text.
     */
    public static void clearUsedReward(String cartTable, String productId) {
        String update = "UPDATE %s set used_reward_id = '0'  WHERE cart_product_id= %s";
        String query = String.format(update, cartTable, productId);
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Collects the distinct reward ids used by a product's lines, skipping NULL, empty and -1
     * values, which mark lines without a reward.
     */
    public static ArrayList<Long> loadRewardIds(String cartTable, String productId) {
        ArrayList<Long> items = new ArrayList<>();
        String select = "SELECT DISTINCT reward_id FROM %s WHERE cart_product_id = %s " +
                "AND reward_id IS NOT NULL AND reward_id <> '' AND reward_id <> -1 ";
        String query = String.format(select, cartTable, productId + "");
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        Cursor c = dba.select(query);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                items.add(c.getLong(0));
            } while(c.moveToNext());
        }
        c.close();
        return items;
    }

    /**
     * Returns every stored BBCartBenefitObject whose ownerId equals custId, as a raw List;
     * ObjectBox's find gives an empty list when none match.
     */
    public static List loadBenefits(String custId) {
        return PaptapApplication.getBoxStore().boxFor(BBCartBenefitObject.class)
                .query()
                .equal(BenefitFields.ownerId, custId)
                .build()
                .find();
    }

    /**
     * Copies a loyalty into a cart benefit tagged with source table "tbl_loyalty"; getValue must
     * be numeric text for Float.valueOf, and custId becomes the customer id.
     */
    public static BBCartBenefitObject loyaltyToBenefit(PTLoyaltyObject loyalty, String custId) {
        BBCartBenefitObject benefit = new BBCartBenefitObject();
        benefit.setTitle(loyalty.getTitle());
        benefit.setDescription(loyalty.getDescription());
        benefit.setBenefitId(loyalty.getId());
        benefit.setCustomerId(custId);
        benefit.setRewardType(loyalty.getRewardType());
        benefit.setQuantity(loyalty.getRewardQuantity());
        benefit.setSourceTable("tbl_loyalty");
        benefit.setValue(Float.valueOf(loyalty.getValue()));
        benefit.setStatus(loyalty.getStatus());
        return benefit;
    }

    /**
     * Removes every stored benefit whose ownerId equals custId before putting the given benefit,
     * so for that owner only this one remains from earlier saves.
     */
    public static void saveBenefitObject(BBCartBenefitObject benefit, String custId) {
        Box<BBCartBenefitObject> box = PaptapApplication.getBoxStore().boxFor(BBCartBenefitObject.class);
        Query query = box.query()
                .equal(BenefitFields.ownerId, custId)
                .build();
        if (query.count() > 0)
            query.remove();
        box.put(benefit);
    }

    /**
     * Removes every stored benefit whose ownerId equals custId; no match removes nothing.
     */
    public static void deleteBenefit(String custId) {
        PaptapApplication.getBoxStore().boxFor(BBCartBenefitObject.class)
                .query()
                .equal(BenefitFields.ownerId, custId)
                .build()
                .remove();
    }

    /**
     * Adds an organization entry to tbl_cart_booking as one unit of item type "4"; its id fills
     * both cart_product_id and cart_item_id and its description fills both description columns.
     * reward_id is -1 and cart_to_ship "0".
     */
    public static void addCouponBooking(Organization couponObject, String bizId) {
        String insert = "INSERT INTO tbl_cart_booking (cart_biz_id,cart_product_id,cart_sku," +
                "cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text," +
                "cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount," +
                "cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours," +
                "cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price,parent_id," +
                "item_original_price,reward_id," +
                "multi_use_item_type,multi_use_item_id) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s')";
        String query = String.format(insert,
                bizId, couponObject.getId(),
                "", AppUtils.escapeSql(couponObject.getDescription()), couponObject.getPrice(), SessionHolder.getCurrency(), "1",
                couponObject.getVariantText(), "", "",
                couponObject.getPictureId(), "4",
                AppUtils.escapeSql(couponObject.getName()), "0",
                couponObject.getId(), "0", "", "",
                "", "", AppUtils.escapeSql(couponObject.getDisclaimer()), AppUtils.escapeSql(couponObject.getDescription()),
                "", couponObject.getEndDate(), "", "", "",
                -1, "",
                "");
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Same row layout as addCouponBooking, for a Person entry with item type "5".
     */
    public static void addServiceBooking(Person couponObject, String bizId) {
        String insert = "INSERT INTO tbl_cart_booking (cart_biz_id,cart_product_id,cart_sku," +
                "cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text," +
                "cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount," +
                "cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours," +
                "cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price,parent_id," +
                "item_original_price,reward_id," +
                "multi_use_item_type,multi_use_item_id) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'," +
                "'%s','%s')";
        String query = String.format(insert,
                bizId, couponObject.getId(),
                "", AppUtils.escapeSql(couponObject.getDescription()), couponObject.getPrice(), SessionHolder.getCurrency(), "1",
                couponObject.getVariantText(), "", "",
                couponObject.getPictureId(), "5",
                AppUtils.escapeSql(couponObject.getName()), "0",
                couponObject.getId(), "0", "", "",
                "", "", AppUtils.escapeSql(couponObject.getDisclaimer()), AppUtils.escapeSql(couponObject.getDescription()),
                "", couponObject.getEndDate(), "", "", "",
                -1, "",
                "");
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        dba.executeQuery(query);
    }

    /**
     * Posts data with the business id to the set_customer_stripe_order script; JsonTask code 646,
     * reply to the given callback.
     */
    public static void saveStripeOrder(JsonCallback callback, String data) {
        String url = String.format("%s/api/set_customer_stripe_order.php",
                AppUtils.getConfigValue("paptapUrl", PaptapApplication.getAppContext()));
        JsonTask task = new JsonTask(646, callback, PaptapApplication.getAppContext());
        task.execute(url, SessionHolder.instance.getBizId(), data);
    }

    /**
     * Requires last4, type, vendor and card_inner_id; if any is missing the exception is printed
     * and null is returned, so callers must handle null.
     */
    public static CardObject parseCard(JSONObject object) {
        try {
            return new CardObject(object.getString("last4"), object.getString("type"),
                    object.getString("vendor"), object.getString("card_inner_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the base URL from the cached configuration rather than through the application
     * context; the URL ends in "?" and the data goes as the body. JsonTask code 650.
     */
    public static void loadUserApi(JsonCallback callback, String data) {
        String url = String.format("%s/api/user_api.php?",
                AppUtils.getCachedConfigValue("paptapUrl"));
        JsonTask task = new JsonTask(650, callback, PaptapApplication.getAppContext());
        task.execute(url, SessionHolder.instance.getBizId(), data);
    }

    /**
     * Builds the benefit with loyaltyToBenefit, whose customer id receives the cartTable argument,
     * then replaces the quantity with the loyalty's minimum instead of its reward quantity.
     */
    public static BBCartBenefitObject createCartBenefit(PTLoyaltyObject loyalty, String cartTable) {
        BBCartBenefitObject benefit = loyaltyToBenefit(loyalty, cartTable);
        benefit.setQuantity(loyalty.getMinimum());
        return benefit;
    }

    public static void clearUsedReward(String cartTable) {
        DatabaseHelper dba = new DatabaseHelper(PaptapApplication.getAppContext());
        // Passes "0" to executeQuery as an extra argument for the ? placeholder and has no where
        // clause, so every row of the table is reset.
        dba.executeQuery(String.format("UPDATE %s SET used_reward_id = ?", cartTable), "0");
    }

}
