/*
 * Keeps customer records in the local tbl_Customers table and sends the admin-side customer
 * requests to the server. Static methods build SQL strings and run them through a new
 * DatabaseHelper on each call. Instance methods start a JsonTask with a request code and this
 * object as its callback, so each reply comes back through getJSON. getJSON turns the
 * customer-details reply into a SyncPayload and hands other replies, as raw strings, to the
 * Callback given at construction. Registration checks the local table first, then inserts a row
 * and uploads the customer on a background thread before fetching the business config. Friend
 * records go to a separate object box store instead of the SQL table.
 */
package com.admin.elements;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.biz.dataManagement.Article;
import com.biz.dataManagement.CustomerList;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.FriendObject;
import com.biz.dataManagement.FriendObjectInfo;
import com.biz.dataManagement.OrderData;
import com.biz.dataManagement.SyncPayload;
import com.global.PaptapApplication;
import com.paptap.pt429723.R;

import config.Constants;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.JsonTask;
import devTools.PaptapApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerManager implements JsonTask.JsonCallback {

    /**
     * Request codes passed to JsonTask and matched again in getJSON. Only 20 and 21 get special
     * handling there. Every other code, such as 1, 22, 23 and the literal codes used below,
     * reaches the listener with the raw reply string.
     */
    private static int customerDetailsRequest = 20;
    private static int setGroupsRequest = 21;
    private static int rewardRequest = 22;
    private static int loyaltyRequest = 23;

    /**
     * Code for the group-members fetch. It is different from the 0 that listeners receive when a
     * request is not sent because the device is offline.
     */
    private static int groupCustomersRequest = 1;

    /**
     * Receives every reply and offline notice. Each use checks it for null, so an instance built
     * with the no-argument constructor still runs its requests but reports nothing.
     */
    private Callback listener;

    public interface Callback {
        /**
         * resultCode is the request code of the finished task, or 0 with a localized no-internet
         * String when a request was skipped because the device is offline.
         */
        void onResult(int resultCode, Object result);
    }

    public CustomerManager(){

    }

    public CustomerManager(Callback callback){
        listener = callback;
    }

    //region registration

    public static void registerCustomer(String bizId){
        // Passes an empty name so that registerCustomerWithName derives one from the device, and
        // sends no preview flag.
        registerCustomerWithName(bizId, "", false);
    }

    /**
     * Does nothing when offline. If the current user has no local row for bizId and the isAppetize
     * preference is not "1", it inserts a local row, then uploads the customer and fetches the
     * config on a new thread. Otherwise it only fetches the config, on the calling thread.
     */
    public static void registerCustomerWithName(final String bizId, String firstName, boolean preview){

        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context)){

            if (!customerExists(bizId) && !AppUtils.getPreference("isAppetize").equals("1")){

                // Name fallback chain: the device_name system setting, then the bluetooth_name
                // secure setting, then "Guest - " plus the first six characters of the device id.
                // The device id must therefore have at least six characters, or substring throws.
                if (firstName.isEmpty()){
                    firstName = android.provider.Settings.System.getString(context.getContentResolver(),
                            "device_name");
                    if (AppUtils.isBlank(firstName))
                        firstName = android.provider.Settings.Secure.getString(context.getContentResolver(),
                                "bluetooth_name");
                    if (AppUtils.isBlank(firstName))
                        firstName = String.format("Guest - %s", Constants.deviceId.substring(0,6));
                }

                // insertCustomerWithField takes ready SQL fragments, so the value is escaped and
                // wrapped in single quotes here. For example, the name Guest becomes the fragment
                // 'Guest'.
                ArrayList<String> cols = new ArrayList<>();
                ArrayList<String> vals = new ArrayList<>();

                cols.add("cust_first_name");
                vals.add(String.format("'%s'", AppUtils.escape(firstName)));

                String colsStr = AppUtils.join(cols);
                String valsStr = AppUtils.join(vals);
                // The local row is written before the upload starts. A second call for the same
                // business therefore sees customerExists as true and skips registration, even if
                // the upload later fails.
                insertCustomerWithField(bizId, Constants.getUserId(), colsStr, valsStr);

                // This copy is needed because the anonymous Runnable can only capture effectively
                // final locals, and firstName is reassigned above.
                final String firstNameFinal = firstName;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            HashMap<String,String> columnsAndValues = new HashMap<>();
                            columnsAndValues.put("cust_first_name", firstNameFinal);
                            columnsAndValues.put("type", "registration");
                            // With preview the uploaded map gets preview=1. Without it the key is
                            // absent rather than set to 0.
                            if (preview){
                                columnsAndValues.put("preview", "1");
                            }

                            PaptapApi.uploadCustomer(null, bizId, Constants.deviceId, columnsAndValues, PaptapApplication.getContext());

                            // The config fetch runs only after uploadCustomer returns without
                            // throwing. An exception skips it and is logged only when it carries a
                            // message.
                            BizLoader bl = new BizLoader();
                            bl.fetchBizConfig(bizId);
                        }
                        catch (Exception e){
                            if(e.getMessage() != null){
                                Log.e("error", e.getMessage());
                            }
                        }
                    }
                });
                t.start();
            }
            else {
                // Existing customer, or isAppetize set: there is no upload, and fetchBizConfig
                // runs synchronously on the caller's thread.
                BizLoader bl = new BizLoader();
                bl.fetchBizConfig(bizId);
            }
        }
    }

    //endregion

    public static void saveCustomer(JSONObject jo){
        try {
            // Writes one full row from a server object. cust_id is always the local device id, not
            // a value from the JSON. Every listed key must be present, because getString throws
            // JSONException on a missing key, and then nothing is written. If the table key makes
            // this replace an existing row, columns not listed here take their defaults.
            String sql = String.format("insert or replace into tbl_Customers (cust_id,customer_server_id,cust_biz_id," +
                            "cust_first_name,cust_email,cust_phone2,cust_address,cust_city,cust_phone1,cust_zip," +
                            "cust_state,cust_country,cust_gender,cust_birth_date,cust_wedding_date," +
                            "cust_pic,cust_last_seen,new_messages,valid_phone,cust_status)" +
                            " values ('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                    Constants.deviceId,AppUtils.escape(jo.getString("customer_server_id")),AppUtils.escape(jo.getString("cust_biz_id")),
                    AppUtils.escape(jo.getString("cust_first_name")),AppUtils.escape(jo.getString("cust_email")),AppUtils.escape(jo.getString("cust_phone2")),
                    AppUtils.escape(jo.getString("cust_address")),AppUtils.escape(jo.getString("cust_city")),AppUtils.escape(jo.getString("cust_phone1")),AppUtils.escape(jo.getString("cust_zip")),
                    AppUtils.escape(jo.getString("cust_state")),AppUtils.escape(jo.getString("cust_country")),AppUtils.escape(jo.getString("cust_gender")),
                    AppUtils.escape(jo.getString("cust_birth_date")),AppUtils.escape(jo.getString("cust_wedding_date")),AppUtils.escape(jo.getString("cust_pic")),
                    AppUtils.escape(jo.getString("cust_last_seen")),AppUtils.escape(jo.getString("new_messages")),AppUtils.escape(jo.getString("valid_phone")),AppUtils.escape(jo.getString("cust_status")));

            DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
            db.executeSql(sql);

        }
        catch (JSONException e){
            Log.e("CUSTOMER", "saveSingleCustToDb: ERROR ADDING TO DB");
        }
    }

    /**
     * Bulk import from a server array. Each element becomes its own insert or replace, built only
     * from the whitelisted keys that element contains, so absent keys are simply left out of its
     * statement.
     */
    public static void saveCustomers(JSONArray customersArray){

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());

        ArrayList<String> cols = new ArrayList<>();
        ArrayList<String> vals = new ArrayList<>();

        for (int i = 0; i < customersArray.length(); i++){

            try {

                JSONObject jo = customersArray.getJSONObject(i);

                // Fresh lists for each element, so columns from one customer never carry into the
                // next insert.
                cols = new ArrayList<>();
                vals = new ArrayList<>();

                Iterator<String> keysIter = jo.keys();

                // cust_need_photo_update is required. If the key is missing, get throws, the catch
                // below skips this element, and no row is written for it.
                if(jo.get("cust_need_photo_update").toString().equals("1")){
                    //download the customer photos
                    ImageLoader ima = new ImageLoader(PaptapApplication.getContext());

                    // Both the small and big photo files are named by cust_id and fetched into the
                    // customers/<cust_biz_id> folder. A blank cust_pic skips the download even
                    // when the update flag is 1.
                    if (!AppUtils.isBlank(jo.get("cust_pic").toString())){
                        String fileNameSmall = String.format("user_%s.png", jo.get("cust_id"));
                        String fileNameBig =  String.format("user_big_%s.png", jo.get("cust_id"));
                        ima.downloadImage(fileNameSmall,
                                String.format("customers/%s", jo.get("cust_biz_id")));
                        ima.downloadImage(fileNameBig,
                                String.format("customers/%s", jo.get("cust_biz_id")));
                    }
                }

                while (keysIter.hasNext()){
                    String key = keysIter.next();
                    String val = jo.get(key).toString();

                    // Text columns are single-quoted, with any embedded quote doubled. For
                    // example, it's becomes 'it''s'.
                    if (key.equals("cust_id") || key.equals("cust_first_name")
                            || key.equals("cust_pic") || key.equals("cust_email")
                            || key.equals("cust_address") || key.equals("cust_city")
                            || key.equals("cust_zip") || key.equals("cust_phone1")
                            || key.equals("cust_phone2") || key.equals("valid_phone")
                            || key.equals("cust_gender")){
                        cols.add(key);
                        vals.add(String.format("'%s'", val.replace("'", "''")));
                    }

                    // These four keys are written unquoted, as bare literals in the values list.
                    if (key.equals("cust_biz_id") || key.equals("cust_country")
                            || key.equals("cust_state") || key.equals("new_messages")){
                        cols.add(key);
                        vals.add(String.format("%s", val));
                    }

                    // Dates arrive as Y-M-D with an optional h:m:s part and are rewritten for
                    // display. With Constants.dateFormat "1", Y-M-D h:m:s becomes M/D/Y h:m; any
                    // other setting gives D/M/Y h:m. Seconds are dropped, a date-only value gets
                    // no time, and a blank value is stored as '' unchanged.
                    if (key.equals("cust_birth_date") || key.equals("cust_wedding_date")){
                        cols.add(key);
                        if (!AppUtils.isBlank(val)){
                            String[] dateTime = val.split(" ");
                            // A date with fewer than three dash-separated parts throws
                            // ArrayIndexOutOfBoundsException below, and the catch then skips the
                            // whole element.
                            String[] date = dateTime[0].split("-");
                            String[] time = null;
                            if (dateTime.length > 1){
                                time = dateTime[1].split(":");
                            }

                            if (Constants.dateFormat.equals("1")){
                                val = String.format("%s/%s/%s", date[1], date[2], date[0]);
                            }
                            else{
                                val = String.format("%s/%s/%s", date[2], date[1], date[0]);
                            }

                            if (time != null){
                                val = String.format("%s %s:%s", val, time[0], time[1]);
                            }
                        }
                        vals.add(String.format("'%s'", val));
                    }
                    // Last-seen is stored as the AppUtils date and time renderings joined by one
                    // space. A blank value stays ''.
                    if (key.equals("cust_last_seen")){
                        cols.add(key);
                        if (!AppUtils.isBlank(val)) {
                            String dateStr = AppUtils.formatDate(val);
                            String timeStr = AppUtils.formatTime(val);
                            val = String.format("%s %s", dateStr,timeStr);
                        }
                        vals.add(String.format("'%s'", val));
                    }
                }

            }catch (Exception e){
                // Any failure in this element skips its insert, including a missing flag key or a
                // malformed date. The loop then goes on to the next element.
                e.printStackTrace();
                continue;
            }

            String colsStr = AppUtils.join(cols);
            String valsStr = AppUtils.join(vals);
            // Each statement runs right away, so rows for elements before a failing one are
            // already written.
            db.executeSql(String.format("insert or replace into tbl_Customers (%s) values (%s)", colsStr, valsStr));
        }
    }

    /**
     * bizId goes into the SQL without quotes, as in the other lookups here, so it is expected to
     * be numeric; the user id is quoted. Any row for this user and business counts, whatever its
     * other columns hold.
     */
    public static boolean customerExists(String bizId){
        String userId = Constants.getUserId();

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        Cursor c = db.rawQuery(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", bizId, userId));

        boolean ex = c.getCount()!=0;
        c.close();

        return ex;
    }

    public static boolean hasCustomerWithPhone(String bizId){
        String userId = Constants.getUserId();

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        Cursor c = db.rawQuery(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s' and cust_phone1 <> ''", bizId, userId));

        // Unlike customerExists, this accepts a null cursor and then reports false. An empty
        // cust_phone1 counts as no phone, and a NULL one also fails the <> test in SQL.
        boolean ex = c != null && c.getCount()!=0;
        if (c != null) c.close();

        return ex;
    }

    public static boolean hasCustomerWithPhoneAndFlag(String bizId){
        String userId = Constants.getUserId();

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        Cursor c = db.rawQuery(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s' and cust_phone1 <> ''", bizId, userId));

        // Same lookup as hasCustomerWithPhone, but it also requires the biz_x preference to be
        // "1".
        boolean ex = c.getCount()!=0 && AppUtils.getPreference("biz_x").equals("1");
        c.close();

        return ex;
    }

    public static String getCustomerFirstName(String bizId, String customerId){

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        String name = db.queryString(String.format("SELECT cust_first_name FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", bizId, customerId));
        if (!name.isEmpty())
            return name;

        return "";
    }

    public static String getCustomerPic(String bizId, String customerId){

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        String pic = db.queryString(String.format("SELECT cust_pic FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", bizId, customerId));
        if (!pic.isEmpty())
            return pic;

        return "";
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryCustomer(String bizId, String customerId){

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        return db.rawQuery(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", bizId, customerId));
    }

    public static void updateCustomer(String customerId, OrderData orderData){
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());

        // Only updates an existing row. When nothing matches cust_id and the session's business
        // id, no row is created, unlike insertCustomer. The shipping fields, the first name and
        // the email are written by three separate statements.
        String sql = String.format("update tbl_Customers set cust_ship_name='%s',cust_ship_address1='%s',cust_ship_address2='%s',cust_ship_country='%s',cust_ship_state='%s',cust_ship_zip='%s',cust_ship_phone='%s',cust_ship_city='%s' where cust_id='%s' and cust_biz_id=%s",
                AppUtils.escape(orderData.getShipName()),AppUtils.escape(orderData.getShipAddress1()),AppUtils.escape(orderData.getShipAddress2()),
                AppUtils.escape(orderData.getShipCountry()),AppUtils.escape(orderData.getShipState()),
                AppUtils.escape(orderData.getShipZip()),AppUtils.escape(orderData.getShipPhone()),AppUtils.escape(orderData.getShipCity()),customerId,
                DataManager.SessionHolder.session.getBizId());
        db.executeSql(sql);
        Cursor customerCursor = queryCustomer(DataManager.SessionHolder.session.getBizId(), customerId);
        if (customerCursor != null) customerCursor.close();

        db.executeSql(String.format("update tbl_Customers set cust_first_name='%s' where cust_id='%s' and cust_biz_id=%s",
                AppUtils.escape(orderData.getFirstName()),customerId,DataManager.SessionHolder.session.getBizId()));

        db.executeSql(String.format("update tbl_Customers set cust_email='%s' where cust_id='%s' and cust_biz_id=%s",
                AppUtils.escape(orderData.getEmail()),customerId,DataManager.SessionHolder.session.getBizId()));
    }

    public static void insertCustomer(String customerId, OrderData orderData){
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());

        // Plain insert with cust_send_email fixed at 1. The business id comes from the current
        // session, not from a parameter.
        String sql = String.format("insert into tbl_Customers (cust_id,cust_biz_id,cust_send_email,cust_first_name,cust_email,cust_phone1,cust_ship_name,cust_ship_address1,cust_ship_address2,cust_ship_country,cust_ship_state,cust_ship_zip,cust_ship_phone,cust_ship_city)" +
                        " values ('%s',%s,1,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                customerId,DataManager.SessionHolder.session.getBizId(),
                AppUtils.escape(orderData.getFirstName()),AppUtils.escape(orderData.getEmail()),
                AppUtils.escape(orderData.getPhone1()),
                AppUtils.escape(orderData.getShipName()),AppUtils.escape(orderData.getShipAddress1()),AppUtils.escape(orderData.getShipAddress2()),
                AppUtils.escape(orderData.getShipCountry()),AppUtils.escape(orderData.getShipState()),
                AppUtils.escape(orderData.getShipZip()),AppUtils.escape(orderData.getShipPhone()),AppUtils.escape(orderData.getShipCity()));

        db.executeSql(sql);
    }

    public static void insertCustomerWithField(String bizId, String userId, String field, String value){
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());

        // field and value are inserted verbatim as SQL fragments, so callers pass column names and
        // already-quoted values. For example, field cust_first_name with value 'Guest' gives
        // insert into tbl_Customers (cust_id,cust_biz_id,cust_first_name) values
        // ('<userId>',<bizId>,'Guest').
        String sql = String.format("insert into tbl_Customers (cust_id,cust_biz_id,%s)" +
                        " values ('%s',%s,%s)",
                field, userId, bizId, value);

        db.executeSql(sql);
    }

    public static void updateCustomerField(String bizId, String userId, String sql){
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getContext());
        // sql is a ready SET clause such as cust_email='x' and is inserted as given.
        db.executeSql(String.format("update tbl_Customers set %s where cust_id='%s' and cust_biz_id=%s",
                sql,userId,bizId));
    }


        // CUSTOMER INFORMATION SCREEN FUNCTIONS


    public void fetchCustomer(String bizId, String customerId){

        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context))
        {
            try {

                // The reply returns through getJSON as customerDetailsRequest and is parsed into a
                // SyncPayload there. An exception while starting the task is swallowed, and the
                // listener then hears nothing.
                JsonTask fetchCustomerTask = new JsonTask(customerDetailsRequest, this, PaptapApplication.getContext());
                String url = String.format("%s/api/app_admin.php?action=%s&customer_id_for_admin=%s&bizid=%s", AppUtils.getPreference("paptapUrl", context), "getCustomer", customerId, bizId);
                fetchCustomerTask.execute(url,null);

            } catch (Exception e){}
        }
        else {
            if (listener != null){
                // Offline, the listener gets code 0 with a String message instead of a request
                // code.
                listener.onResult(0, context.getResources().getString(R.string.no_internet));
            }
        }
    }

    public void fetchCustomers(String bizId, int oneDevice, int pluginDeviceScreen){
        // An empty query sends an empty qs parameter.
        fetchCustomersWithQuery(bizId, oneDevice, pluginDeviceScreen, "");
    }

    public void fetchCustomersWithQuery(String bizId, int oneDevice, int pluginDeviceScreen, String query){

        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context))
        {
            try {

                // Code 602 has no special case in getJSON, so the listener gets the raw reply. The
                // query is appended without URL encoding.
                JsonTask fetchCustomersTask = new JsonTask(602, this, PaptapApplication.getContext());
                String url = String.format("%s/api/get_customers.php?bizid=%s&oneDevice=%s&isadmin=%s&qs=%s",
                        AppUtils.getPreference("paptapUrl", context), bizId, oneDevice, pluginDeviceScreen, query);

                fetchCustomersTask.execute(url, bizId);

            } catch (Exception e){}
        }
        else {
            if (listener != null){
                listener.onResult(0, context.getResources().getString(R.string.no_internet));
            }
        }
    }


        // CLASS FUNCTIONS


    public void fetchGroupCustomers(String bizId, String groupId){

        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context))
        {
            try {

                // Reply comes back as code 1 with the raw string.
                JsonTask fetchCustomersTask = new JsonTask(groupCustomersRequest, this, PaptapApplication.getContext());
                String url = String.format("%s/api/app_admin.php?action=%s&groupid=%s&bizid=%s", AppUtils.getPreference("paptapUrl", context), "getGroupCustomers", groupId, bizId);
                fetchCustomersTask.execute(url,null);

            } catch (Exception e){}
        }
        else {
            if (listener != null){
                listener.onResult(0, context.getResources().getString(R.string.no_internet));
            }
        }
    }

    /**
     * Sends each article's checked state as {cust_number, checked}. It reads the subtitle and
     * selected fields that parseCustomer fills from cust_number and connected_to_group, so
     * articles from parseCustomers go straight back here. An empty list still sends data=[].
     */
    public void saveGroupCustomers(String bizId, String groupId, ArrayList<Article> array){

        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context))
        {
            JSONArray jsonArray = new JSONArray();
            if(array.size()>0)
            {
                for(int loop=0;loop<array.size();loop++)
                {
                    Article article = array.get(loop);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("cust_number", article.getSubtitle());
                        json.put("checked", article.getSelected());
                        jsonArray.put(json);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            String str= String.format("data=%s", jsonArray.toString());

            // The data=<json array> string goes to the task as its third argument. Code 2 returns
            // to the listener with the raw reply.
            JsonTask groupCustomersSaveTask = new JsonTask(2, this, PaptapApplication.getContext());

            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&groupid=%s", AppUtils.getPreference("paptapUrl", context), "saveGroupCustomers", bizId, groupId);
            groupCustomersSaveTask.execute(url, bizId, str);

        }
        else {
            if (listener != null){
                listener.onResult(0, context.getResources().getString(R.string.no_internet));
            }
        }
    }


        // CUSTOMER INFORMATION FUNCTIONS


    public void setCustomerGroups(String bizId, String customerId, ArrayList<CustomerList> list){

        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context))
        {
            JSONArray jsonArray = new JSONArray();
            if(list.size()>0)
            {
                for(int loop=0;loop<list.size();loop++)
                {
                    CustomerList group = list.get(loop);
                    JSONObject json = new JSONObject();
                    try {
                        // Each group contributes its title as group_id and its isSuccess flag as
                        // checked.
                        json.put("group_id", group.getTitle());
                        json.put("checked", group.isSuccess());
                        jsonArray.put(json);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            String str= String.format("data=%s", jsonArray.toString());

            // getJSON drops the body of this reply. The listener only gets code 21 with a null
            // result, as a completion signal.
            JsonTask setGroupsTask = new JsonTask(setGroupsRequest, this, PaptapApplication.getContext());

            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&custid=%s", AppUtils.getPreference("paptapUrl", context), "setCustomerGroups", bizId, customerId);
            setGroupsTask.execute(url, bizId, str);
        }
        else {
            if (listener != null){
                listener.onResult(0, context.getResources().getString(R.string.no_internet));
            }
        }
    }

    /**
     * No online check here, so the offline message is never sent. The customer id goes out as the
     * code parameter. Coupon and reward redemptions share rewardRequest, so both replies reach the
     * listener as code 22.
     */
    public void redeemCoupon(String bizId, String couponId, String customerId, String customerDeviceId){

        JsonTask redeemTask = new JsonTask(rewardRequest, this, PaptapApplication.getContext());

        Context context = PaptapApplication.getContext();
        String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&couponId=%s&code=%s&custDeviceId=%s", AppUtils.getPreference("paptapUrl", context), "redeemCoupon", bizId, couponId, customerId, customerDeviceId);
        redeemTask.execute(url, null);
    }

    /**
     * Same request shape and code as redeemCoupon, with rewardId in place of couponId.
     */
    public void redeemReward(String bizId, String rewardId, String customerId, String customerDeviceId){

        JsonTask redeemTask = new JsonTask(rewardRequest, this, PaptapApplication.getContext());

        Context context = PaptapApplication.getContext();
        String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&rewardId=%s&code=%s&custDeviceId=%s", AppUtils.getPreference("paptapUrl", context), "redeemReward", bizId, rewardId, customerId, customerDeviceId);
        redeemTask.execute(url, null);
    }

    public void punchLoyalty(String bizId, String cardId, long programId, String customerId){

        JsonTask punchTask = new JsonTask(loyaltyRequest, this, PaptapApplication.getContext());

        Context context = PaptapApplication.getContext();
        // programId is a long and %s writes it as decimal text. The reply arrives as
        // loyaltyRequest (23), as a raw string.
        String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&cardId=%s&programId=%s&custid=%s", AppUtils.getPreference("paptapUrl", context), "punchLoyalty", bizId, cardId, programId, customerId);
        punchTask.execute(url, null);
    }


        // PARSING CUSTOMERS INTO ARTICLES


    public static ArrayList<Article> parseCustomers(JSONArray jsonArray) {
        // Elements that are not JSON objects are skipped with a stack trace. parseCustomer itself
        // never throws, so each object element yields an article, possibly only partly filled.
        ArrayList<Article> items = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {

            try {

                JSONObject object = (JSONObject) jsonArray.get(i);
                Article article = parseCustomer(object);
                items.add(article);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    public static Article parseCustomer(JSONObject object) {

        // Packs a customer into the generic Article by slot, not by meaning. Title holds cust_id,
        // description the business id, imageUrl the first name and thumbnailUrl the email. Link
        // and category hold the two phones, and so on down to code for cust_pic. Readers of these
        // articles must use the same mapping.
        Article article = new Article();

        // The fifteen fields before the optional block are read with getString, so the first
        // missing one throws. Every later field, optional ones included, then stays unset.
        try {

            article.setTitle(object.getString("cust_id"));
            article.setDescription(object.getString("cust_biz_id"));
            article.setImageUrl(object.getString("cust_first_name"));
            article.setThumbnailUrl(object.getString("cust_email"));
            article.setLink(object.getString("cust_phone1"));
            article.setCategory(object.getString("cust_phone2"));
            article.setTags(object.getString("cust_address"));
            article.setAuthor(object.getString("cust_city"));
            article.setPublisher(object.getString("cust_zip"));
            article.setIsbn(object.getString("cust_state"));
            article.setLanguage(object.getString("cust_country"));
            article.setYear(object.getString("cust_gender"));
            article.setEdition(object.getString("cust_birth_date"));
            article.setNote(object.getString("cust_wedding_date"));
            article.setCode(object.getString("cust_pic"));

            if (object.has("cust_last_seen"))
                article.setSortName(object.getString("cust_last_seen"));

            if (object.has("cust_reg_date"))
                article.setFormat(object.getString("cust_reg_date"));

            if (object.has("new_messages"))
                article.setSortCode(object.getString("new_messages"));

            if (object.has("msg_text"))
                article.setExtraInfo(object.getString("msg_text"));

            if (object.has("msg_time"))
                article.setSummary(object.getString("msg_time"));

            // Only the exact string "1" marks the customer as selected; any other value sets
            // false.
            if (object.has("connected_to_group"))
                article.setSelected(object.getString("connected_to_group").equals("1"));

            if (object.has("cust_number"))
                article.setSubtitle(object.getString("cust_number"));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return article;
    }


        // VALIDATION


    public void validatePhoneNumber(String bizId, String full_name, String phone, int type, int checkExistence){

        // Code 600 reply goes to the listener raw. Only full_name is URL-encoded; phone is
        // inserted as given. The type argument is sent as the countryCode parameter.
        JsonTask validateTask = new JsonTask(600, this, PaptapApplication.getContext());

        String url = null;
        try {
            url = String.format("%s/api/validate_full_phone_number.php?bizid=%s&fullName=%s&phone=%s&countryCode=%s&checkExistence=%s", AppUtils.getPreference("paptapUrl", PaptapApplication.getContext()), bizId, URLEncoder.encode(full_name, "utf-8"), phone, type, checkExistence);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        validateTask.execute(url, bizId);
    }

    public void validatePhoneCode(String bizId, String fullName, boolean getWelcomeData){

        // getWelcomeData becomes welcome=1 or 0. The fullName argument is sent as the code
        // parameter, and the reply code 601 is passed through raw.
        int welcome = getWelcomeData?1:0;
        JsonTask validateCodeTask = new JsonTask(601, this, PaptapApplication.getContext());

        String url = String.format("%s/api/validate_phone_code.php?bizid=%s&code=%s&welcome=%s&result_type=json", AppUtils.getPreference("paptapUrl",PaptapApplication.getContext()), bizId, fullName, welcome);
        validateCodeTask.execute(url, bizId);
    }

    public void fetchDateCustomers(String bizId, String dateId){

        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context))
        {
            try {

                // Code 3 reply is passed through raw.
                JsonTask fetchDateCustomersTask = new JsonTask(3, this, PaptapApplication.getContext());
                String url = String.format("%s/api/app_admin.php?action=%s&dateid=%s&bizid=%s", AppUtils.getPreference("paptapUrl", context), "getDateCustomers", dateId, bizId);
                fetchDateCustomersTask.execute(url,null);
            } catch (Exception e){}
        }
        else {
            if (listener != null){
                listener.onResult(0, context.getResources().getString(R.string.no_internet));
            }
        }
    }

    /**
     * Same payload shape as saveGroupCustomers, but keyed to a date and a class id instead of a
     * group. The reply arrives as code 4.
     */
    public void saveDateCustomers(String bizId, String dateId, ArrayList<Article> array, String classId){

        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context))
        {
            JSONArray jsonArray = new JSONArray();
            if(array.size()>0)
            {
                for(int loop=0;loop<array.size();loop++)
                {
                    Article article = array.get(loop);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("cust_number", article.getSubtitle());
                        json.put("checked", article.getSelected());
                        jsonArray.put(json);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            String str = String.format("data=%s", jsonArray.toString());

            JsonTask saveDateCustomersTask = new JsonTask(4, this, PaptapApplication.getContext());

            String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&dateid=%s&classid=%s",
                    AppUtils.getPreference("paptapUrl", context), "saveDateCustomers", bizId, dateId, classId);
            saveDateCustomersTask.execute(url, bizId, str);

        }
        else {
            if (listener != null){
                listener.onResult(0, context.getResources().getString(R.string.no_internet));
            }
        }
    }

    //region JsonTask callback

    // JSON RESULT

    @Override
    public void getJSON(int code, String result){

        // Dispatches on the request code given when the task was created.
        if (code == customerDetailsRequest){

            // A payload is delivered even when the reply is empty or cannot be parsed. It then
            // holds only the fields set before the failure, or none.
            SyncPayload apis = new SyncPayload();

            try {
                // A null result throws here inside the try and is handled like any parse error.
                if (!result.equals("")) {
                    JSONObject json = new JSONObject(result);

                    // Keys land in payload slots with other names. groups goes to rewards, rewards
                    // to loyaltyCards, orders to profiles and loyalty to stampCards, and history
                    // is stored as chat messages. Consumers read them from those slots.
                    apis.setSettings(json.getJSONObject("details"));
                    apis.setChatMessages(json.getJSONArray("history"));
                    apis.setRewards(json.getJSONArray("groups"));
                    apis.setLoyaltyCards(json.getJSONArray("rewards"));
                    apis.setCoupons(json.getJSONArray("coupons"));
                    apis.setMeetings(json.getJSONArray("meetings"));
                    apis.setProfiles(json.getJSONArray("orders"));
                    apis.setStampCards(json.getJSONArray("loyalty"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listener != null){
                listener.onResult(customerDetailsRequest, apis);
            }
        }
        else if (code == setGroupsRequest){

            if (listener != null){
                listener.onResult(setGroupsRequest, null);
            }
        }
        else {

            // Every other code gets the raw reply string, including 0 from updateCustomerHistory,
            // codes 1 to 4, 22, 23 and 600 to 602.
            if (listener != null){
                listener.onResult(code, result);
            }
        }
    }

    //endregion


        // AUTOMATED FUNCTIONS


    public void updateCustomerHistory(String bizId, String status) {

        // Fire-and-forget status report. Offline it does nothing, not even notify the listener.
        // Its reply reaches the listener as code 0, the same code the other methods use for the
        // offline message.
        Context context = PaptapApplication.getContext();

        if (AppUtils.isOnline(context)) {
            try {
                JsonTask updateTask = new JsonTask(0, this, PaptapApplication.getContext());
                String url = String.format("%s/api/user_api.php?action=%s&status=%s&bizid=%s",
                        AppUtils.getPreference("paptapUrl", context), "setCustomerHistory", status, bizId);

                updateTask.execute(url, null);
            }
            catch (Exception e){}
        }
    }


        // FRIENDS FUNCTIONS


    public static ArrayList<FriendObject> parseFriends(String bizId, JSONArray jsonArray, ExecutorService executor){

        // Builds friend objects and skips entries that are missing any key read here. It stores
        // them on the executor, or synchronously before returning when the executor is null. The
        // same list is returned in both cases, so with an executor the save may still be pending
        // when the caller gets it.
        ArrayList<FriendObject> friends = new ArrayList<>();

        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {

            try {
                JSONObject friend = jsonArray.getJSONObject(i);

                FriendObject friendObject = new FriendObject();
                friendObject.setId(Integer.valueOf(friend.getString("fr_id")));
                friendObject.setBizId(bizId);
                friendObject.setName(friend.getString("fr_name"));
                friendObject.setRegistrationDate(AppUtils.escape(friend.getString("fr_registration_date")));
                friendObject.setEarnedPoints(Integer.valueOf(friend.getString("fr_earned_points")));

                friends.add(friendObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (executor != null){
            executor.submit(() -> saveFriendsAsync(friends));
        }
        else {
            saveFriends(friends);
        }

        return friends;
    }

    private static void saveFriendsAsync(ArrayList<FriendObject> friends){

        saveFriends(friends);
    }

    public static void saveFriends(ArrayList<FriendObject> items)
    {
        // Writes the whole list in a single put call on the FriendObject box.
        PaptapApplication.getBoxStore().boxFor(FriendObject.class).put(items);
    }

    public static ArrayList<FriendObject> loadFriends(String bizId)
    {
        // Returns the friends whose FR_BIZ_ID equals bizId. The found list is cast to ArrayList to
        // match the return type.
        return (ArrayList) PaptapApplication.getBoxStore().boxFor(FriendObject.class).query().equal(FriendObjectInfo.FR_BIZ_ID, bizId).build().find();
    }
}
