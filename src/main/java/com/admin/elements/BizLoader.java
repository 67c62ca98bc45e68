/*
 * Fetches a business's start-up configuration from the server, caches its fields in app
 * preferences and in `DataManager.SessionHolder`, and turns module and review JSON into
 * `ModuleItem` and `Review` lists. `loadBizConfig` takes the response straight back from
 * `callApi`, stores it, and then starts background threads for badges and the default subscription
 * and, when the server reports no hash, for a hash upload. `fetchBizConfig` sends the same
 * `initialBizCall` through `JsonTask` with request code 72, and its response reaches `getJSON`,
 * which stores a smaller set of keys and only the badges. The parse methods are static and do not
 * depend on either loading path.
 */
package com.admin.elements;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.Review;
import com.global.PaptapApplication;

import devTools.AppUtils;
import devTools.HashProvider;
import devTools.JsonTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements `JsonCallback` so that an instance can receive the response to `fetchBizConfig`; the
 * static methods need no instance.
 */
public class BizLoader implements JsonTask.JsonCallback {


    /**
     * Does nothing when offline or when `bizid` is 2 or less. A missing required key throws into
     * the outer catch, so keys saved before it stay saved, later ones are skipped and no thread is
     * started.
     */
    public static void loadBizConfig(int bizid) {
        if (AppUtils.isOnline(PaptapApplication.getAppContext())) {
            if (bizid > 2) {
                String bizX;

                JsonTask jTask = new JsonTask(PaptapApplication.getAppContext());
                // The invite code stored under pref `bbinvitbb` is sent with the business id in
                // the query string.
                bizX = jTask.callApi("user_api", "initialBizCall", String.format("bizid=%s&invite_clipboard_code=%s", bizid, AppUtils.getPref("bbinvitbb")));

                if (bizX != null) {

                    try {

                        JSONObject bizXX = new JSONObject(bizX);

                        AppUtils.savePref("biz_x", bizXX.getString("biz_x"));
                        // The server customer id is kept in two places: the static `ApiSettings`
                        // field and a pref.
                        ApiSettings.Constants.serverCustomerId = bizXX.getString("server_customer_id");
                        AppUtils.savePref("customer_server_id", bizXX.getString("server_customer_id"));
                        AppUtils.savePref("biz_theme", bizXX.getString("biz_theme"));
                        AppUtils.savePref("biz_theme_live_background", bizXX.getString("biz_theme_live_background"));
                        AppUtils.savePref("biz_theme_live_magic", bizXX.getString("biz_theme_live_magic"));
                        AppUtils.savePref("points_balance", bizXX.getString("points_balance"));

                        // The whole raw response is kept as well, so fields not split out here can
                        // still be read later.
                        AppUtils.savePref("biz_partial_data", bizX);

                        AppUtils.savePref("apkUpdateType", bizXX.getString("bizApkUpdateType"));
                        AppUtils.savePref("apkUpdateLocation", bizXX.getString("bizApkUpdateLocation"));
                        AppUtils.savePref("apkUpdateUrl", bizXX.getString("bizApkUpdateUrl"));
                        AppUtils.savePref("bizPrivacyUrl", bizXX.getString("bizPrivacyUrl"));
                        // Saved only after every required key above has parsed.
                        AppUtils.savePref("biz_id", bizid);

                        // Optional keys are read in order, so a missing one leaves the keys before
                        // it saved. The catch then writes empty strings for `stripeKey`,
                        // `biz_logo_no_shadow` and `biz_lang`, which also overwrites any of them
                        // already saved in this block.
                        try {
                            AppUtils.savePref("biz_theme_color3", bizXX.getString("biz_theme_color3"));
                            AppUtils.savePref("stripeKey", bizXX.getString("stripe_pk"));
                            AppUtils.savePref("biz_logo_no_shadow", bizXX.getString("biz_logo_no_shadow"));
                            AppUtils.savePref("biz_lang", bizXX.getString("biz_lang"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.savePref("stripeKey", "");
                            AppUtils.savePref("biz_logo_no_shadow", "");
                            AppUtils.savePref("biz_lang", "");
                        }

                        // `cust_data` is required; if it is missing, the membership discount and
                        // both threads are skipped.
                        JSONObject cust_data = bizXX.getJSONObject("cust_data");

                        // A payment source is parsed only when the key is present and its value is
                        // not an empty string; otherwise the session value is left as it was.
                        if (cust_data.has("default_payment_source") && !cust_data.getString("default_payment_source").equals("")) {
                            DataManager.SessionHolder.defaultPaymentSource = CartOrderApi.parseCard(cust_data.getJSONObject("default_payment_source"));
                        }

                        DataManager.SessionHolder.appSettings.setMembershipDiscount(bizXX.getString("membership_percent_discount"));

                        // Load badges and membership subscription
                        final JSONObject custData = cust_data;
                        final int custBizId = bizid;
                        // `loadBizConfig` does not wait for this thread, so badges and
                        // `defaultSubscription` may be set after it has returned.
                        Thread thread = new Thread(() -> {
                            loadCustomerSubscription(custData, custBizId);
                        });
                        thread.start();

                        // A hash is uploaded only when the server sends exactly "0" for
                        // `bizHasHash`.
                        if (bizXX.getString("bizHasHash").equals("0"))
                        {
                            Thread _hashThread = new Thread(() -> {
                                uploadHash(bizid);
                            });
                            _hashThread.start();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A missing `badges` object is swallowed by the outer catch, and the subscription is then not
     * parsed. The inner catch keeps subscription errors separate, so badges that are already set
     * stay set.
     */
    private static void loadCustomerSubscription(JSONObject cust_data, int bizId) {
        try {
            // Badges
            DataManager.SessionHolder.badges = MembershipDataMapper.toStringMap(cust_data.getJSONObject("badges"));

            try {
                if (cust_data.has("cust_default_sub") && !cust_data.getString("cust_default_sub").equals("")) {
                    JSONObject subscription = cust_data.getJSONObject("cust_default_sub");
                    // Every `md_mod_id` other than "10" goes to `parsePunchPass`.
                    if (subscription.getString("md_mod_id").equals("10")) { // standard subscriptions
                        DataManager.SessionHolder.defaultSubscription = MembershipDataMapper.parseSubscription(subscription, Integer.valueOf(bizId));
                    } else { // punch pass
                        DataManager.SessionHolder.defaultSubscription = MembershipDataMapper.parsePunchPass(subscription, Integer.valueOf(bizId));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException ignore) {

        }
    }

    /**
     * Sends the first hash from `HashProvider`, URL-encoded as UTF-8, to `set_hash.php` under the
     * `paptapUrl` pref; the business id is also passed as the second task argument.
     */
    private static void uploadHash(int bizId) {
        try {
            JsonTask jTask=new JsonTask(PaptapApplication.getAppContext());
            HashProvider hashProvider = new HashProvider(PaptapApplication.getAppContext());
            jTask.execute(new String[]{String.format("%s/api/set_hash.php?bizid=%s&hash=%s", AppUtils.getPref("paptapUrl"), bizId + "", URLEncoder.encode((String) hashProvider.getHashes().get(0), "UTF-8")), bizId + ""});
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    void fetchBizConfig(String bizId) {
        if (AppUtils.isOnline(PaptapApplication.getAppContext())) {
            new JsonTask(72, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/user_api.php?action=initialBizCall&bizid=%s", AppUtils.getPrefWithContext("paptapUrl", PaptapApplication.getAppContext()), bizId), bizId});
        }
    }

    @Override
    public void getJSON(int requestCode, String bizX) {
        // Responses with any other request code are ignored. Compared with `loadBizConfig`, this
        // path does not set `ApiSettings.Constants.serverCustomerId`, the privacy URL, `biz_id`,
        // the optional keys, the payment source, the subscription or the hash.
        if (requestCode == 72) {

            try {

                // A malformed or null response throws here and is caught below, so nothing is
                // saved.
                JSONObject bizXX = new JSONObject(bizX);

                AppUtils.savePref("biz_x", bizXX.getString("biz_x"));
                AppUtils.savePref("customer_server_id", bizXX.getString("server_customer_id"));
                AppUtils.savePref("biz_theme", bizXX.getString("biz_theme"));
                AppUtils.savePref("biz_theme_live_background", bizXX.getString("biz_theme_live_background"));
                AppUtils.savePref("biz_theme_live_magic", bizXX.getString("biz_theme_live_magic"));
                AppUtils.savePref("points_balance", bizXX.getString("points_balance"));

                AppUtils.savePref("biz_partial_data", bizX);

                AppUtils.savePref("apkUpdateType", bizXX.getString("bizApkUpdateType"));
                AppUtils.savePref("apkUpdateLocation", bizXX.getString("bizApkUpdateLocation"));
                AppUtils.savePref("apkUpdateUrl", bizXX.getString("bizApkUpdateUrl"));

                DataManager.SessionHolder.appSettings.setMembershipDiscount(bizXX.getString("membership_percent_discount"));

                // The whole response is handed over, and `loadBadges` descends into `cust_data`
                // itself.
                final JSONObject bizCustData = bizXX;
                Thread thread = new Thread(() -> {
                    loadBadges(bizCustData);
                });
                thread.start();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Any failure, including a missing `cust_data` or `badges`, leaves the existing session badges
     * unchanged.
     */
    private static void loadBadges(JSONObject cust_data) {
        try {
            // Badges
            DataManager.SessionHolder.badges = MembershipDataMapper.toStringMap(cust_data.getJSONObject("cust_data").getJSONObject("badges"));
        }catch(Exception ignore){

        }
    }

    /**
     * Same as calling the full overload with no leading placeholder and no element filter.
     */
    public static ArrayList<ModuleItem> parseModules(JSONArray modules) {
        return parseModules(modules, false);
    }

    /**
     * `requiredElement` 0 keeps every item.
     */
    public static ArrayList<ModuleItem> parseModules(JSONArray modules, boolean top) {
        return parseModules(modules, top, 0);
    }

    /**
     * When `top` is true, an empty `ModuleItem` sits at index 0 ahead of the parsed items. A
     * positive `requiredElement` keeps only items whose `md_element` equals it; for example, with
     * 3, an item with 3 is kept, while an item with 5 or with no `md_element` is dropped.
     */
    public static ArrayList<ModuleItem> parseModules(JSONArray modules, boolean top, int requiredElement){
        ArrayList<ModuleItem> listModules = new ArrayList<>();
        if(top){
            listModules.add(new ModuleItem());
        }
        // A `JSONException` ends the whole loop, and the items parsed before it are still
        // returned. For example, if the third of five items lacks `md_head`, only the first two
        // come back (plus the placeholder when `top` is set). A non-numeric value makes `parseInt`
        // throw `NumberFormatException`, which is not caught here and reaches the caller.
        try {
            for (int i = 0; i < modules.length(); i++) {
                JSONObject item = modules.getJSONObject(i);

                ModuleItem md = new ModuleItem();
                md.setRowId(Integer.parseInt(item.getString("md_row_id")));
                md.setBizId(Integer.parseInt(item.getString("md_biz_id")));
                md.setModId(Integer.parseInt(item.getString("md_mod_id")));
                md.setLevelNo(Integer.parseInt(item.getString("md_level_no")));
                md.setParent(Integer.parseInt(item.getString("md_parent")));
                md.setIndex(Integer.parseInt(item.getString("md_index")));
                md.setIcon(item.getString("md_icon").toString());
                md.setHead(item.getString("md_head").toString());
                md.setDesc(item.getString("md_desc").toString());
                md.setLoc(item.getString("md_loc").toString());
                md.setDate(item.getString("md_date").toString());

                // The regexes turn a backslash-escaped quote back into a plain quote, so `It\'s`
                // becomes `It's` and `\"` becomes `"`; the same is done for the `info1` to `info5`
                // fields and the country.
                md.setInfo(item.getString("md_info").replaceAll("\\\\\'", "\'").replaceAll("\\\\\"", "\""));
                if (item.has("md_info1")) {
                    md.setInfo1(item.getString("md_info1").replaceAll("\\\\\'", "\'").replaceAll("\\\\\"", "\""));
                }
                if (item.has("md_info2")) {
                    md.setInfo2(item.getString("md_info2").replaceAll("\\\\\'", "\'").replaceAll("\\\\\"", "\""));
                }
                if (item.has("md_info3")) {
                    md.setInfo3(item.getString("md_info3").replaceAll("\\\\\'", "\'").replaceAll("\\\\\"", "\""));
                }
                if (item.has("md_info4")) {
                    md.setInfo4(item.getString("md_info4").replaceAll("\\\\\'", "\'").replaceAll("\\\\\"", "\""));
                }
                if (item.has("md_info5")) {
                    md.setInfo5(item.getString("md_info5").replaceAll("\\\\\'", "\'").replaceAll("\\\\\"", "\""));
                }
                if (item.has("md_country")) {
                    md.setCountry(item.getString("md_country").replaceAll("\\\\\'", "\'").replaceAll("\\\\\"", "\""));
                }


                md.setScore(item.getString("md_score"));
                md.setPrice(item.getString("md_price"));
                md.setCount(Integer.parseInt(item.getString("cnt")));
                md.setNextView(item.getString("md_next_view"));
                md.setType(item.getString("md_type"));

                // `biz_level_img` must be a JSON object; any other value makes the cast throw
                // `ClassCastException`, which this method does not catch.
                md.setLevelImages((JSONObject) item.get("biz_level_img"));

                md.setBool1(Integer.parseInt(item.getString("md_bool1")));
                md.setBool2(Integer.parseInt(item.getString("md_bool2")));
                md.setIconPath(item.getString("md_icon").toString());
                md.setLink(item.getString("md_link").toString());

                // Optional fields are set only when present; otherwise the `ModuleItem` keeps its
                // own defaults.
                if(item.has("md_element")) md.setElement(item.getInt("md_element"));
                // True only when the value is the string "1".
                if(item.has("md_visible_element")) md.setVisibleElement(item.getString("md_visible_element").equals("1"));
                if(item.has("md_content")) md.setContent(item.getInt("md_content"));

                if(item.has("md_photos")) md.setPhotos(item.getInt("md_photos"));
                if(item.has("md_albums")) md.setAlbums(item.getInt("md_albums"));
                if(item.has("md_folders")) md.setFolders(item.getInt("md_folders"));
                if(item.has("md_videos")) md.setVideos(item.getInt("md_videos"));

                if(item.has("currency")) md.setCurrency(item.getString("currency"));
                if(item.has("md_external_type")) md.setExternalType(item.getString("md_external_type"));
                if(item.has("md_external_id")) md.setExternalId(item.getInt("md_external_id"));
                if(item.has("md_external_sub_id")) md.setExternalSubId(item.getInt("md_external_sub_id"));
                if(item.has("md_int1")) md.setInt1(item.getInt("md_int1"));
                if(item.has("md_int2")) md.setInt2(item.getInt("md_int2"));
                if(item.has("md_int3")) md.setInt3(item.getInt("md_int3"));
                if(item.has("md_original_price")) md.setOriginalPrice(item.getString("md_original_price"));
                if(item.has("md_review_score")) md.setReviewScore(item.getString("md_review_score"));

                if(item.has("in_sub")) md.setInSub(item.getString("in_sub").equals("1"));

                // Filtering happens after the item has been fully parsed, so a dropped item can
                // still end the loop through a parse error.
                if(requiredElement > 0){
                    if(item.has("md_element")){
                        if (item.getInt("md_element") == requiredElement)
                            listModules.add(md);
                    }
                } else {
                    listModules.add(md);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listModules;
    }

    /**
     * Each entry is handled on its own: an entry that is not an object is skipped and the rest are
     * still parsed, unlike `parseModules`, which stops at the first error.
     */
    public static ArrayList<Review> parseReviews(JSONArray reviewsArray) {
        ArrayList<Review> reviews = new ArrayList<>();
        for (int i = 0; i < reviewsArray.length(); i++) {
            try {
                reviews.add(parseReview(reviewsArray.getJSONObject(i)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return reviews;
    }

    /**
     * Every field is optional, and a `Review` is always returned, possibly with nothing set.
     */
    public static Review parseReview(JSONObject reviewObject) {
        Review md = new Review();
        try {
            if(reviewObject.has("cr_customer_name")) md.setCustomerName(reviewObject.getString("cr_customer_name"));
            if(reviewObject.has("cr_date"))md.setDate(reviewObject.getString("cr_date"));
            if(reviewObject.has("cr_rating"))md.setRating(reviewObject.getString("cr_rating"));
            if(reviewObject.has("cr_text")) md.setText(reviewObject.getString("cr_text"));
            if(reviewObject.has("cr_customer_image"))md.setCustomerImage(reviewObject.getString("cr_customer_image"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return md;
    }
}
