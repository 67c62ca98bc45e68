/*
 * Static client for the app's backend HTTP API and for several social feeds. Most methods build a
 * GET URL from the paptapUrl setting, the query string from ApiSecurity.Constants.getAuthQS and
 * their own parameters, then read the whole reply with AppUtils.convertToStringResponse and map
 * its JSON into string maps or data objects. The calls that send form data go through postForm as
 * a POST body. Many listing calls treat a reply of "0" as failure and return a one-entry list
 * whose id key holds "error". Some methods fill and return shared lists in
 * DataManager.SessionHolder (coupons, loyalty cards, module items, shop and cart variants), so
 * callers see later refills. The social methods turn Facebook, Twitter, Instagram, Google+ and
 * Yelp results into maps with largely the same keys, such as network, type, status_type,
 * created_time, description and mediaUrlString.
 */
package devTools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTCouponObject;
import com.biz.dataManagement.PTLoyaltyObject;
import com.biz.dataManagement.PTLoyaltyObjectInfo;
import com.biz.dataManagement.ProductVariant;
import com.biz.dataManagement.ValueObject;
import com.biz.dataManagement.ModuleItem;
import com.biz.dataManagement.Profile;
import com.global.PaptapApplication;
import com.global.T4JTwitterLoginActivity;
import com.global.YelpOAuthRequest;
import com.paptap.pt429723.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Has no fields and is used only through static methods; every call does blocking network I/O on
 * the calling thread, which on Android must not be the main thread. Network and HTTP errors mostly
 * surface as IOException to the caller, except in the few methods that catch everything and return
 * an error string or null.
 */
public class PaptapApi {

	/**
	 * An outside service's base URL: the setting of that name when it is set (a stand-in), else the
	 * service's own host.
	 */
	public static String serviceUrl(String setting, String host) {
		String url = AppUtils.getSetting(setting);
		return AppUtils.isEmpty(url) ? host : url;
	}

	/**
	 * Looks up the device's public IP location and returns a map that holds status and, when that
	 * status is "success", also countryCode and region. Connection errors are thrown; a reply that
	 * fails to parse is logged and yields whatever was put before the failure, possibly an empty
	 * map.
	 */
	public static HashMap<String,String> getIpLocation() throws IOException, JSONException{
		URL url = new URL(serviceUrl("ipApiUrl", "http://ip-api.com") + "/json");
		URLConnection urlConnection =  url.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		HashMap<String, String> resultData = new HashMap<String, String>();

		// Parse errors stay inside this method: a missing countryCode on a success reply leaves
		// status in the map but no location keys, and the caller gets no exception.
		try{
			JSONObject jsonObject = new JSONObject(result);
			resultData.put("status", jsonObject.getString("status"));
			// Status is read a second time here; only the exact text "success" adds the location
			// fields, any other status leaves the map with the single status entry.
			if (jsonObject.getString("status").equals("success")){
				resultData.put("countryCode", jsonObject.getString("countryCode"));
				resultData.put("region", jsonObject.getString("region"));
			}

		}catch (Exception e) {
			if (e.getMessage() != null)
				Log.e("error", e.getMessage());
		}
		return resultData;
	}
	/**
	 * Registers the given user with the backend under the fixed nick "_customer_"; nothing from
	 * the reply is kept.
	 */
	public static void setUser(String user, Context context) throws IOException
	{
		// The first two arguments are fixed at "0" and the last two are null; only the user string
		// varies between calls.
		String customQuery = ApiSecurity.Constants.getUserQS("0","0",user, null, null);
		String urlStr = String.format("%s/api/set_user.php?nick=_customer_&%s", AppUtils.getSetting("paptapUrl",context) , customQuery);
		URL url = new URL(urlStr);
		URLConnection urlConnection = url.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		// Reading the stream to the end is what makes the request complete; the text is discarded,
		// so a server-side refusal goes unnoticed here.
		AppUtils.convertToStringResponse(inputStream);
	}
	
	/**
	 * Uploads a customer record with an optional picture as a POST and returns the server's reply
	 * text. It never throws in practice: any failure, including a null details map, comes back as
	 * the exception's toString, so callers must inspect the returned text to tell success from
	 * failure.
	 */
	public static String uploadCustomer(Bitmap img,String setPage,String setUser,HashMap<String, String> details, Context context) throws IOException
	{
		try{

			BitmapFactory.Options pre = new BitmapFactory.Options();
			pre.inSampleSize = 2;
			String imageData = "";
			// With no bitmap the image field is sent as an empty string while the image name is
			// still sent.
			if (img != null)
			{
				ByteArrayOutputStream baos = new  ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 90 has no effect on the bytes; the full
				// bitmap is encoded.
				img.compress(Bitmap.CompressFormat.PNG, 90, baos);
				byte[] b = baos.toByteArray();
				imageData = Base64.encode(b);
			}
			// The file name joins the session's app id and the customer id, e.g. app id "12" and
			// user "345" give "12_345.png"; the session must already exist or this line throws and
			// the error text is returned.
			String nameOfUser = String.format(
					"%s_%s.png", DataManager.SessionHolder.session.getAppId()
					,setUser
					);
			JSONObject params = new JSONObject();
			// The Base64 text is passed through Uri.encode so characters such as '+', '/' and '='
			// survive a form body.
			params.put("image",Uri.encode(imageData));
			params.put("imageName",nameOfUser);
			params.put("customerID",setUser);
			params.put("bizid",setPage);
			// Detail entries are added after the fixed fields, so a detail keyed "bizid" or
			// "image" replaces the value set above; null values become empty strings and every
			// value is URL-encoded, while keys are used as given.
			for (String key : details.keySet()) {
				String val = details.get(key);
				if (val == null) val = "";
				params.put(key,URLEncoder.encode(val,"utf-8"));
			}
			try {
				String url = String.format("%s/api/set_customer.php", AppUtils.getSetting("paptapUrl",context));
				// The JSON parameters are turned into the POST body by getAuthPostBody and sent by
				// postForm, whose joined reply lines become the return value.
				String res = postForm(url, ApiSecurity.Constants.getAuthPostBody(params));
				return res;
			}
			catch(Exception e)
			{
				return e.toString();
			}
		}
		catch (Exception e) {
			return e.toString();
		}
	}
	/**
	 * Builds the create-app request from a Profile whose getters carry registration fields under
	 * unrelated names, posts it and returns the parsed JSON reply. It returns null when building
	 * the parameters fails (for example a null getter value) and also when the post or the parse
	 * fails.
	 */
	public static JSONObject createApp(Profile create_data, Context context) throws IOException
	{
		// The order matters: a website value of "1" clears the first name before the next check,
		// so that case never gets the "register" company value.
		if (create_data.getWebsite().equals("1")){
			create_data.setFirstName("");
		}
		// A zip code of "0" together with a non-empty first name marks the request source as
		// "register"; this rewrites the caller's Profile, not a copy.
		if (create_data.getZipCode().equals("0") && !create_data.getFirstName().isEmpty()){
			create_data.setCompany("register");
		}
		JSONObject postParameters = new JSONObject();
		try {
			// The first four fields use isNullOrEmpty and may be null; the remaining getters are
			// called with isEmpty and must not return null, or the NullPointerException is caught
			// below and the method returns null.
			if (!AppUtils.isNullOrEmpty(create_data.getCountry()))
				postParameters.put("fb_user",create_data.getCountry());
			if (!AppUtils.isNullOrEmpty(create_data.getProvince()))
				postParameters.put("fb_email",create_data.getProvince());
			if (!AppUtils.isNullOrEmpty(create_data.getMobile()))
				postParameters.put("fb_token",create_data.getMobile());
			if (!AppUtils.isNullOrEmpty(create_data.getFirstName()))
				postParameters.put("fb_page",create_data.getFirstName());
			if (!create_data.getBirthDate().isEmpty())
				postParameters.put("reg_user",create_data.getBirthDate());
			if (!create_data.getGender().isEmpty())
				postParameters.put("reg_pass",create_data.getGender());
			if (!create_data.getNickname().isEmpty())
				postParameters.put("p_category",create_data.getNickname());
			if (!create_data.getEmail().isEmpty())
				postParameters.put("p_website",create_data.getEmail());
			if (!create_data.getWebsite().isEmpty())
				postParameters.put("reg_type",create_data.getWebsite());
			// The "from" field is always sent with the same fixed value, whatever the profile
			// holds.
			postParameters.put("from","AppName");
			if (!create_data.getLastName().isEmpty())
				postParameters.put("appName",URLEncoder.encode(create_data.getLastName(), "utf-8"));
			if (!create_data.getCity().isEmpty())
				postParameters.put("oname",URLEncoder.encode(create_data.getCity(),"utf-8"));

			if (!create_data.getCompany().isEmpty())
				postParameters.put("source",create_data.getCompany());

			if (!create_data.getZipCode().isEmpty())
				postParameters.put("ownerId",create_data.getZipCode());

			postParameters.put("action","createApp");
		} catch (Exception e) {
			// Any error while filling the parameters returns null before any network request is
			// made.
			return null;
		}
		try {
			String url = String.format("%s/api/app_admin.php", AppUtils.getSetting("paptapUrl",context));
			String res = postForm(url,  ApiSecurity.Constants.getAuthPostBody(postParameters));
			// A reply that is not a JSON object, or any network error, is printed and turned into
			// a null return at the end.
			JSONObject jsonObject = new JSONObject(res);
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches the top-level category list; each entry is a map with cat_id, cat_name, biz_count,
	 * cat_icon, cat_background and cat_stamp.
	 */
	public static ArrayList<HashMap<String, String>> getCategories(Context context) throws IOException,
	JSONException {

		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/get_category.php?%s", AppUtils.getSetting("paptapUrl",context) , customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<HashMap<String, String>> retrivedCategories = new ArrayList<HashMap<String, String>>();

		// A reply of "0" yields a single map whose cat_id is "error"; callers check the first
		// entry for that marker instead of catching an exception.
		if (result.equalsIgnoreCase("0"))
		{
			HashMap<String, String> category = new HashMap<String, String>();
			category.put("cat_id", "error");
			retrivedCategories.add(category);
			return retrivedCategories;
		}
		JSONObject jsonResult = new JSONObject(result);
		// A reply with an empty rows array gives an empty list, which is different from the
		// "error" marker list.
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		// getString throws JSONException when a key is absent, so a single row missing any of
		// these six keys aborts the whole call and no partial list is returned.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			HashMap<String, String> category = new HashMap<String, String>();
			category.put("cat_id", jsonObject.getString("cat_id"));
			category.put("cat_name", jsonObject.getString("cat_name"));
			category.put("biz_count", jsonObject.getString("biz_count"));
			category.put("cat_icon", jsonObject.getString("cat_icon"));
			category.put("cat_background", jsonObject.getString("cat_background"));
			category.put("cat_stamp", jsonObject.getString("cat_stamp"));
			retrivedCategories.add(category);
		}
		return retrivedCategories;
	}

	/**
	 * Fetches one business's news items between the given last and oldest ids and returns one
	 * string map per row, or a single map with recordID "error" when the server replies "0".
	 */
	public static  LinkedList<HashMap<String, String>> getNews(String setPage, String lastId, String oldestId, Context context)
			throws IOException, JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage, context);
		// setPage, lastId and oldestId are inserted into the URL as given, without encoding, so
		// they must already be URL-safe values such as plain numbers.
		String url = String.format("%s/api/get_news.php?bizid=%s&lastid=%s&oldestid=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage, lastId, oldestId,
				customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		LinkedList<HashMap<String, String>> retrievedNews = new LinkedList<HashMap<String, String>>();
		if (result.equalsIgnoreCase("0")) {
			HashMap<String, String> oneNews = new HashMap<String, String>();
			oneNews.put("recordID", "error");
			retrievedNews.add(oneNews);
			return retrievedNews;
		}
		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			HashMap<String, String> oneNews = new HashMap<String, String>();
			oneNews.put("recordID", jsonObject.getString("recordID"));
			oneNews.put("bizID", jsonObject.getString("bizID"));
			oneNews.put("bizShortName", jsonObject.getString("bizShortName"));
			oneNews.put("bizIcon", jsonObject.getString("bizIcon"));
			oneNews.put("postTime", jsonObject.getString("postTime"));
			oneNews.put("postTime_date", jsonObject.getString("postTime_date"));
			oneNews.put("headLine", jsonObject.getString("headLine"));
			oneNews.put("story", jsonObject.getString("story"));
			oneNews.put("bodyImage", jsonObject.getString("bodyImage"));
			oneNews.put("html", jsonObject.getString("html"));
			oneNews.put("biz_first_id", jsonObject.getString("biz_first_id"));
			oneNews.put("biz_mod_mod_name",
					jsonObject.getString("biz_mod_mod_name"));
			// The map key ms_view_type is filled from the server's md_next_view field, so readers
			// of these maps find the next-view value under ms_view_type.
			oneNews.put("ms_view_type",
					jsonObject.getString("md_next_view"));
			oneNews.put("biz_num_mod", jsonObject.getString("biz_num_mod"));
			oneNews.put("news", jsonObject.getString("news"));
			oneNews.put("md_int1", jsonObject.getString("md_int1"));
			oneNews.put("md_price", jsonObject.getString("md_price"));
			oneNews.put("md_external_type", jsonObject.getString("md_external_type"));
			oneNews.put("md_external_id", jsonObject.getString("md_external_id"));
			oneNews.put("md_review_score", jsonObject.getString("md_review_score"));
			retrievedNews.add(oneNews);
		}
		return retrievedNews;
	}

	/**
	 * Fetches the cross-business feed page between lastId and oldestId; unlike getNews it sends no
	 * business id and calls getAuthQS with nulls.
	 */
	public static  LinkedList<HashMap<String, String>> getFeed(String lastId, String oldestId, Context context) throws IOException,
	JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/get_feed.php?lastid=%s&oldestid=%s&%s", AppUtils.getSetting("paptapUrl",context), lastId, oldestId, customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		LinkedList<HashMap<String, String>> retrievedNews = new LinkedList<HashMap<String, String>>();
		if (result.equalsIgnoreCase("0")) {
			HashMap<String, String> oneNews = new HashMap<String, String>();
			oneNews.put("recordID", "error");
			retrievedNews.add(oneNews);
			return retrievedNews;
		}
		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			HashMap<String, String> oneNews = new HashMap<String, String>();
			oneNews.put("recordID", jsonObject.getString("recordID"));
			oneNews.put("bizID", jsonObject.getString("bizID"));
			oneNews.put("bizShortName", jsonObject.getString("bizShortName"));
			oneNews.put("bizIcon", jsonObject.getString("bizIcon"));
			oneNews.put("postTime", jsonObject.getString("postTime"));
			oneNews.put("postTime_date", jsonObject.getString("postTime_date"));
			oneNews.put("headLine", jsonObject.getString("headLine"));
			oneNews.put("story", jsonObject.getString("story"));
			// Feed rows carry story_short, cat_id, cat_name and tap_likes, and read ms_view_type
			// under its own name; they lack the md_* price and review fields that getNews reads.
			oneNews.put("story_short", jsonObject.getString("story_short"));
			oneNews.put("bodyImage", jsonObject.getString("bodyImage"));
			oneNews.put("html", jsonObject.getString("html"));
			oneNews.put("biz_first_id", jsonObject.getString("biz_first_id"));
			oneNews.put("biz_mod_mod_name",
					jsonObject.getString("biz_mod_mod_name"));
			oneNews.put("ms_view_type",
					jsonObject.getString("ms_view_type"));
			oneNews.put("biz_num_mod", jsonObject.getString("biz_num_mod"));
			oneNews.put("cat_id", jsonObject.getString("cat_id"));
			oneNews.put("cat_name", jsonObject.getString("cat_name"));
			oneNews.put("tap_likes", jsonObject.getString("tap_likes"));
			retrievedNews.add(oneNews);
		}
		return retrievedNews;
	}

	/**
	 * Fetches coupons for a business page and returns PTCouponObjects. A lastId of "-1" marks a
	 * fresh load that goes through the shared session coupon list; any other lastId returns only
	 * the new page in a fresh list.
	 */
	public static ArrayList<PTCouponObject> getCoupons(String setPage, final String lastId, final String oldestId,
			final String couponID, Context context) throws IOException, JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage, context);
		String url = String.format("%s/api/get_coupons.php?bizid=%s&lastid=%s&oldestid=%s&coupid=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage, lastId, oldestId, couponID,
				customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<PTCouponObject> retrievedCoupons = new ArrayList<PTCouponObject>();
		// The shared list is cleared before the reply is checked, so on a fresh load even a "0"
		// reply leaves the session with no coupons.
		if (lastId.equals("-1"))
			DataManager.SessionHolder.coupons.clear();
		// Here the failure marker is simply an empty list, not a one-entry "error" list as in the
		// map-based calls.
		if (result.equalsIgnoreCase("0")){
			return new ArrayList<PTCouponObject>();
		}
		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			PTCouponObject oneCoupon = new PTCouponObject();
			oneCoupon.setRecordId(jsonObject.getString("recordID"));
			oneCoupon.setBizId(jsonObject.getString("bizID"));
			oneCoupon.setCouponType(jsonObject.getString("cuponType"));
			oneCoupon.setCouponClaimed(jsonObject.getString("cuponClaimed"));
			oneCoupon.setCouponHeader(jsonObject.getString("cuponHeader"));
			oneCoupon.setCouponImage(jsonObject.getString("cuponImage"));
			oneCoupon.setShortDescription(jsonObject.getString("shortDescription"));
			oneCoupon.setTimeLeft(jsonObject.getString("timeLeft"));
			oneCoupon.setHours(jsonObject.getString("hours"));
			oneCoupon.setDisclaimer(jsonObject.getString("disclaimer"));
			oneCoupon.setFullDescription(jsonObject.getString("full_description"));
			oneCoupon.setTerms(jsonObject.getString("terms"));
			oneCoupon.setEndDate(jsonObject.getString("enddate"));
			oneCoupon.setBizIcon(jsonObject.getString("bizIcon"));
			oneCoupon.setCategoryName(jsonObject.getString("cat_name"));
			oneCoupon.setPrice(jsonObject.getString("price"));
			oneCoupon.setVat(jsonObject.getString("vat"));
			oneCoupon.setItemId(jsonObject.getString("item_id"));
			// item_type must be numeric text; a non-numeric value, including a JSON null read back
			// as "null", throws NumberFormatException and ends the call.
			oneCoupon.setItemType(Integer.parseInt(jsonObject.getString("item_type")));
			oneCoupon.setLongitude(jsonObject.getString("long"));
			oneCoupon.setLatitude(jsonObject.getString("lati"));
			oneCoupon.setSms(jsonObject.getString("sms"));
			oneCoupon.setCall(jsonObject.getString("call"));
			oneCoupon.setEmail(jsonObject.getString("email"));
			// Only the exact text "Expired" in timeLeft marks the coupon expired; any countdown
			// text leaves it false.
			oneCoupon.setExpired(jsonObject.getString("timeLeft").equals("Expired") ? true : false);
			// redeem_code and min_cart_total are optional and are left at the object's defaults
			// when absent.
			if (jsonObject.has("redeem_code"))
				oneCoupon.setRedeemCode(jsonObject.getString("redeem_code"));
			if (jsonObject.has("min_cart_total"))
				oneCoupon.setMinCartTotal(jsonObject.getString("min_cart_total"));
			// With lastId "-1" each coupon goes into the shared session list and the local list
			// stays empty.
			if (lastId.equals("-1"))
				DataManager.SessionHolder.coupons.add(oneCoupon);
			else
				retrievedCoupons.add(oneCoupon);
		}

		// A fresh load returns the shared session list itself, so the caller's reference changes
		// when a later fresh load clears and refills it.
		if (lastId.equals("-1"))
		{
			return DataManager.SessionHolder.coupons;
		}
		else
		{
			return retrievedCoupons;
		}
	}

	/**
	 * Loads a business's loyalty cards into the shared session list, replacing its contents, and
	 * returns that same list. The reply here is a top-level JSON array rather than an object with
	 * rows.
	 */
	public static ArrayList<PTLoyaltyObject> getLoyaltyCards(String setPage , Context context)
			throws IOException, JSONException {

		String customQuery = ApiSecurity.Constants.getAuthQS(setPage, context);
		String url = String.format("%s/api/get_loyalty.php?bizid=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage,customQuery);
		URL loyaltyURL = new URL(url);
		URLConnection urlConnection = loyaltyURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);

		// The shared list is emptied before the "0" check, so a failed load leaves the session
		// without cards while returning a separate empty list.
		DataManager.SessionHolder.loyaltyCards.clear();
		if (result.equalsIgnoreCase("0"))
			return new ArrayList<PTLoyaltyObject>();

		JSONArray jsonArray = new JSONArray(result);


		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			PTLoyaltyObject onePTLoyaltyObject = new PTLoyaltyObject();
			// card_id is parsed as an int and then widened, so ids outside the int range throw
			// NumberFormatException even though the setter takes a long.
			onePTLoyaltyObject.setCardId((long)Integer.valueOf(jsonObject.getString("card_id")));
			onePTLoyaltyObject.setImage(jsonObject.getString("image"));
			onePTLoyaltyObject.setHeader(jsonObject.getString("header"));
			onePTLoyaltyObject.setDescription(jsonObject.getString("description"));
			onePTLoyaltyObject.setProgramType(jsonObject.getString("program_type"));
			onePTLoyaltyObject.setStampType(jsonObject.getString("stamp_type"));
			onePTLoyaltyObject.setStampNumber(jsonObject.getString("stamp_number"));
			onePTLoyaltyObject.setRewardType(jsonObject.getString("reward_type"));
			onePTLoyaltyObject.setRewardNumber(jsonObject.getString("reward_number"));
			onePTLoyaltyObject.setValidFrom(jsonObject.getString("valid_from"));
			onePTLoyaltyObject.setValidTo(jsonObject.getString("valid_to"));
			onePTLoyaltyObject.setDisclaimer(jsonObject.getString("disclaimer"));
			onePTLoyaltyObject.setCustomerCardId(jsonObject.getString("customer_card_id"));
			onePTLoyaltyObject.setStamps(jsonObject.getString("stamps"));
			// Location and sms fields are fixed values and the object type is set to "loyalty",
			// since the reply carries none of these.
			onePTLoyaltyObject.setLongitude("0");
			onePTLoyaltyObject.setLatitude("");
			onePTLoyaltyObject.setSms("");
			onePTLoyaltyObject.setObjectType("loyalty");
			onePTLoyaltyObject.setStampItems(jsonObject.getString("stamp_items"));
			onePTLoyaltyObject.setRewardItems(jsonObject.getString("reward_items"));
			DataManager.SessionHolder.loyaltyCards.add(onePTLoyaltyObject);
		} 
			
		// Returns the shared session list, not a copy.
		return DataManager.SessionHolder.loyaltyCards;

	}

	/**
	 * Fetches sub-categories of a category; the category id goes into the URL unencoded. A "0"
	 * reply yields one map with sub_cat_id "error".
	 */
	public static ArrayList<HashMap<String, String>> getSubCategories(String categoryId, Context context)
			throws IOException, JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/get_sub_category.php?category=%s&%s", AppUtils.getSetting("paptapUrl",context), categoryId,
				customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<HashMap<String, String>> retrivedSubCategories = new ArrayList<HashMap<String, String>>();

		if (result.equalsIgnoreCase("0"))
		{
			HashMap<String, String> subCategory = new HashMap<String, String>();
			subCategory.put("sub_cat_id", "error");
			retrivedSubCategories.add(subCategory);
			return retrivedSubCategories;
		}

		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			HashMap<String, String> subCategory = new HashMap<String, String>();
			subCategory.put("sub_cat_id", jsonObject.getString("sub_cat_id"));
			subCategory.put("sub_cat_name", jsonObject
					.getString("sub_cat_name"));
			subCategory.put("biz_count", jsonObject.getString("biz_count"));
			subCategory.put("sub_cat_icon", jsonObject.getString("sub_cat_icon"));
			subCategory.put("sub_cat_background",
					jsonObject.getString("sub_cat_background"));
			subCategory.put("sub_cat_stamp", jsonObject.getString("sub_cat_stamp"));
			retrivedSubCategories.add(subCategory);
		}
		return retrivedSubCategories;
	}

	/**
	 * Lists the businesses in a sub-category as string maps; a "0" reply yields one map with
	 * biz_id "error", and a row missing any listed key throws JSONException.
	 */
	public static ArrayList<HashMap<String, String>>  getBizList(String subCat, Context context) throws IOException,
	JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/get_biz_list.php?subcategory=%s&%s", AppUtils.getSetting("paptapUrl",context), subCat,
				customQuery);

		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<HashMap<String, String>> retrivedBizes = new ArrayList<HashMap<String, String>>();

		if (result.equalsIgnoreCase("0"))
		{
			HashMap<String, String> biz = new HashMap<String, String>();
			biz.put("biz_id", "error");
			retrivedBizes.add(biz);
			return retrivedBizes;
		}
		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			HashMap<String, String> biz = new HashMap<String, String>();
			biz.put("biz_id", jsonObject.getString("biz_id"));
			biz.put("biz_short_name", jsonObject.getString("biz_short_name"));
			biz.put("biz_icon", jsonObject.getString("biz_icon"));
			biz.put("biz_first_id", jsonObject.getString("biz_first_id"));
			biz.put("biz_num_mod", jsonObject.getString("biz_num_mod"));
			biz.put("biz_mod_mod_name",
					jsonObject.getString("biz_mod_mod_name"));
			biz.put("ms_view_type", jsonObject.getString("ms_view_type"));
			biz.put("cat_name", jsonObject.getString("cat_name"));
			biz.put("email", jsonObject.getString("email"));
			biz.put("sms", jsonObject.getString("sms"));
			biz.put("call", jsonObject.getString("call"));
			biz.put("lati", jsonObject.getString("lati"));
			biz.put("long", jsonObject.getString("long"));
			biz.put("description", jsonObject.getString("description"));
			biz.put("rating", jsonObject.getString("rating"));
			biz.put("biz_modules", jsonObject.getString("biz_modules"));
			biz.put("biz_layout", jsonObject.getString("biz_layout"));
			retrivedBizes.add(biz);
		}
		return retrivedBizes;
	}

	/**
	 * Lists businesses near the user within maxDistance in the given units for a category; the
	 * server does the distance filtering and this method only maps the rows.
	 */
	public static ArrayList<HashMap<String, String>> getNearMe(String categoryId , String maxDistance , String units ,Context context) throws IOException,
	JSONException{
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/get_near_me.php?category=%s&distance=%s&unit=%s&%s", AppUtils.getSetting("paptapUrl",context), categoryId, maxDistance , units,
				customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<HashMap<String, String>> retrivedBizes = new ArrayList<HashMap<String, String>>();

		if (result.equalsIgnoreCase("0"))
		{
			HashMap<String, String> biz = new HashMap<String, String>();
			biz.put("biz_id", "error");
			retrivedBizes.add(biz);
			return retrivedBizes;
		}

		JSONObject jsonResult = new JSONObject(result);
		// Rows come from the near_app array instead of rows, so the shape of this reply differs
		// from the other listing calls.
		JSONArray jsonArray = jsonResult.getJSONArray("near_app");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			HashMap<String, String> biz = new HashMap<String, String>();
			biz.put("biz_id", jsonObject.getString("biz_id"));
			biz.put("biz_short_name", jsonObject.getString("biz_short_name"));
			biz.put("biz_icon", jsonObject.getString("biz_icon"));
			biz.put("biz_first_id", jsonObject.getString("biz_first_id"));
			biz.put("biz_num_mod", jsonObject.getString("biz_num_mod"));
			// biz_mod_mod_name is set empty because near-me rows do not carry it; cat_id and
			// biz_address are added compared with getBizList.
			biz.put("biz_mod_mod_name","");
			biz.put("ms_view_type", jsonObject.getString("ms_view_type"));
			biz.put("cat_name", jsonObject.getString("cat_name"));
			biz.put("cat_id", jsonObject.getString("cat_id"));
			biz.put("email", jsonObject.getString("email"));
			biz.put("sms", jsonObject.getString("sms"));
			biz.put("call", jsonObject.getString("call"));
			biz.put("lati", jsonObject.getString("lati"));
			biz.put("long", jsonObject.getString("long"));
			biz.put("description", jsonObject.getString("description"));
			biz.put("rating", jsonObject.getString("rating"));
			biz.put("biz_modules", jsonObject.getString("biz_modules"));
			biz.put("biz_layout", jsonObject.getString("biz_layout"));
			biz.put("biz_address", jsonObject.getString("biz_address"));
			retrivedBizes.add(biz);
		}
		return retrivedBizes;

	}


	/**
	 * Fetches the settings of a pack (labels, colours, five menu entries, font, mail and share
	 * texts); values are strings even though the map type allows objects, and a "0" reply yields
	 * one map with pack_id "error".
	 */
	public static ArrayList<HashMap<String, Object>> getPack( String id, Context context) throws IOException,
	JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/get_pack.php?packid=%s&%s", AppUtils.getSetting("paptapUrl",context), id,
				customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<HashMap<String, Object>> retrivedPacks = new ArrayList<HashMap<String, Object>>();

		if (result.equalsIgnoreCase("0"))
		{
			HashMap<String, Object> pack = new HashMap<String, Object>();
			pack.put("pack_id", "error");
			retrivedPacks.add(pack);
			return retrivedPacks;
		}

		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			HashMap<String, Object> pack = new HashMap<String, Object>();
			pack.put("pack_id", jsonObject.getString("pack_id"));
			pack.put("pack_label", jsonObject.getString("pack_label"));
			pack.put("pack_label_color", jsonObject.getString("pack_label_color"));
			pack.put("pack_icon_text_color", jsonObject.getString("pack_icon_text_color"));
			pack.put("pack_menu_1", jsonObject.getString("pack_menu_1"));
			pack.put("pack_menu_2", jsonObject.getString("pack_menu_2"));
			pack.put("pack_menu_3", jsonObject.getString("pack_menu_3"));
			pack.put("pack_menu_4", jsonObject.getString("pack_menu_4"));
			pack.put("pack_menu_5", jsonObject.getString("pack_menu_5"));
			pack.put("pack_font", jsonObject.getString("pack_font"));
			pack.put("pack_mail_subject", jsonObject.getString("pack_mail_subject"));
			pack.put("pack_email", jsonObject.getString("pack_email"));
			pack.put("pack_share_subject", jsonObject.getString("pack_share_subject"));
			pack.put("pack_share_body", jsonObject.getString("pack_share_body"));
			pack.put("pack_about_text", jsonObject.getString("pack_about_text"));
			retrivedPacks.add(pack);
		}
		return retrivedPacks;

	}


	/**
	 * Lists the businesses in a pack with the basic fields needed to open each one; a "0" reply
	 * yields one map with biz_id "error".
	 */
	public static ArrayList<HashMap<String, String>> getPackApps( String id, Context context) throws IOException,
	JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/get_pack_apps.php?packid=%s&%s", AppUtils.getSetting("paptapUrl",context), id,
				customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<HashMap<String, String>> retrivedBizes = new ArrayList<HashMap<String, String>>();

		if (result.equalsIgnoreCase("0"))
		{
			HashMap<String, String> biz = new HashMap<String, String>();
			biz.put("biz_id", "error");
			retrivedBizes.add(biz);
			return retrivedBizes;
		}

		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			HashMap<String, String> biz = new HashMap<String, String>();
			biz.put("biz_id", jsonObject.getString("biz_id"));
			biz.put("biz_short_name", jsonObject.getString("biz_short_name"));
			biz.put("biz_icon", jsonObject.getString("biz_icon"));
			biz.put("biz_first_id", jsonObject.getString("biz_first_id"));
			biz.put("biz_num_mod", jsonObject.getString("biz_num_mod"));
			biz.put("ms_view_type", jsonObject.getString("ms_view_type"));
			retrivedBizes.add(biz);
		}
		return retrivedBizes;

	}
	/**
	 * Searches businesses by free text and returns maps shaped like getBizList rows, with
	 * biz_mod_mod_name left empty.
	 */
	public static ArrayList<HashMap<String, String>> searchBiz( String search ,Context context) throws IOException,
	JSONException
	{
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		// The search text is URL-encoded, so spaces and symbols are sent safely; a null search
		// throws NullPointerException.
		String encodedSearch = URLEncoder.encode(search,"utf-8");
		String url = String.format("%s/api/search.php?search=%s&%s", AppUtils.getSetting("paptapUrl",context), encodedSearch,
				customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<HashMap<String, String>> retrivedSearch = new ArrayList<HashMap<String, String>>();

		if (result.equalsIgnoreCase("0"))
		{
			HashMap<String, String> biz = new HashMap<String, String>();
			biz.put("biz_id", "error");
			retrivedSearch.add(biz);
			return retrivedSearch;
		}
		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("rows");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			HashMap<String, String> biz = new HashMap<String, String>();
			biz.put("biz_id", jsonObject.getString("biz_id"));
			biz.put("biz_short_name", jsonObject.getString("biz_short_name"));
			biz.put("biz_icon", jsonObject.getString("biz_icon"));
			biz.put("biz_first_id", jsonObject.getString("biz_first_id"));
			biz.put("biz_num_mod", jsonObject.getString("biz_num_mod"));
			biz.put("biz_mod_mod_name", "");
			biz.put("ms_view_type", jsonObject.getString("ms_view_type"));
			biz.put("cat_name", jsonObject.getString("cat_name"));
			biz.put("email", jsonObject.getString("email"));
			biz.put("sms", jsonObject.getString("sms"));
			biz.put("call", jsonObject.getString("call"));
			biz.put("lati", jsonObject.getString("lati"));
			biz.put("long", jsonObject.getString("long"));
			biz.put("description", jsonObject.getString("description"));
			biz.put("rating", jsonObject.getString("rating"));
			biz.put("biz_modules", jsonObject.getString("biz_modules"));
			biz.put("biz_layout", jsonObject.getString("biz_layout"));
			retrivedSearch.add(biz);
		}
		return retrivedSearch;

	}

	/**
	 * Fetches a customer's meetings for a business and returns one map per event holding the raw
	 * JSONObject under event_data. A "0" reply yields one map with biz_id "error".
	 */
	public static ArrayList<HashMap<String, Object>> getCustMeetings(String setPage, String customerId, Context context) throws IOException,
	JSONException {

		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/get_cust_meetings.php?bizid=%s&cust_id=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage , customerId, customQuery);
		URL eventsURL = new URL(url);
		URLConnection urlConnection = eventsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<HashMap<String, Object>> retrievedMeetings = new ArrayList<HashMap<String, Object>>();
		if (result.equalsIgnoreCase("0"))
		{
			HashMap<String, Object> oneMeeting = new HashMap<String, Object>();
			oneMeeting.put("biz_id", "error");
			retrievedMeetings.add(oneMeeting);
			return retrievedMeetings;
		}

		JSONArray eventsArray = null;
		// An empty reply gives an empty list without parsing; any other non-"0" text must be a
		// JSON object.
		if (!result.equals(""))
		{
			JSONObject jsonObject = new JSONObject(result);

			// Only the featured array is read; a reply without it throws JSONException.
			eventsArray = jsonObject.getJSONArray("featured");
			for (int i = 0; i < eventsArray.length(); i++) {
				JSONObject event = eventsArray.getJSONObject(i);
				HashMap<String, Object> oneEvent = new HashMap<String, Object>();
				try{
					// The JSON event is stored as is, so callers read its fields themselves.
					oneEvent.put("event_data", event);
				}
				catch(Exception e)
				{
					oneEvent.put("event_data", null);
				}
				retrievedMeetings.add(oneEvent);
			}
		}
		return retrievedMeetings;

	}
	/**
	 * Checks a login with the backend and returns the raw reply text; the device type and push
	 * token go in the query string.
	 */
	public static String checkUser(String email, String password, String registeringDevice, Context context, String registrationId) throws IOException,
	JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, context);
		String url = String.format("%s/api/check_user.php?type=%s&token=%s&%s", AppUtils.getSetting("paptapUrl",context), registeringDevice ,registrationId ,customQuery);
		// The email and password go in the POST body, out of the URL that servers and proxies log.
		return postForm(url, String.format("email=%s&pass=%s", URLEncoder.encode(email, "utf-8"), URLEncoder.encode(password, "utf-8")));
	}
	/**
	 * Fetches a business's data through user_api and returns it as a one-element list holding the
	 * whole reply object. A code of 0 returns a single object with biz_id "error"; a reply without
	 * code throws JSONException.
	 */
	public static ArrayList<JSONObject> getBiz( String setPage, Context context) throws IOException,
	JSONException {

		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/user_api.php?action=getBiz&bizid=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage, customQuery);
		URL eventsURL = new URL(url);
		URLConnection urlConnection = eventsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);

		JSONObject jsonObject = new JSONObject(result);
		ArrayList<JSONObject> bizObjects = new ArrayList<JSONObject>();
		// Only code 0 counts as failure; every other value, including negative ones, returns the
		// reply.
		if (jsonObject.getInt("code") == 0)
		{
			JSONObject oneError = new JSONObject();
			oneError.put("biz_id", "error");
			bizObjects.add(oneError);
			return bizObjects;
		}

		// The full reply, including its code field, is handed back unchanged.
		bizObjects.add(jsonObject);

		return bizObjects;
	}
	/**
	 * Same flow as getBiz but with action getBizFull, which asks the server for the fuller
	 * business record.
	 */
	public static ArrayList<JSONObject> getBizFull( String setPage, Context context) throws IOException,
	JSONException {

		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/user_api.php?action=getBizFull&bizid=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage, customQuery);
		URL eventsURL = new URL(url);
		URLConnection urlConnection = eventsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);

		JSONObject jsonObject = new JSONObject(result);
		ArrayList<JSONObject> bizObjects = new ArrayList<JSONObject>();
		if (jsonObject.getInt("code") == 0)
		{
			JSONObject oneError = new JSONObject();
			oneError.put("biz_id", "error");
			bizObjects.add(oneError);
			return bizObjects;
		}

		bizObjects.add(jsonObject);

		return bizObjects;
	}

	/**
	 * Decides whether the app must refresh and returns the server's answer, or "1" without asking
	 * when no earlier update is recorded or a skip was requested. It first refreshes the session's
	 * active flag through getActiveStatus, which makes a second request when online.
	 */
	public static String checkNeedUpdate( String setPage , String customizeTypes,Context context) throws IOException,
	JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		
		// setPage must be numeric text, since it is parsed to an int here; the app is marked
		// active only when the status text is exactly "1".
		DataManager.SessionHolder.setAppActive(	getActiveStatus(Integer.parseInt(setPage),context).equals("1")? true : false);
		// The skip flag is one-shot: it is cleared here, so the next call queries the server
		// again.
		if	(DataManager.SessionHolder.session.getLastUpdate().equals("") || DataManager.SessionHolder.isSkipUpdate()){
			DataManager.SessionHolder.setSkipUpdate(false);
			return "1";
		}
			
		// customizeTypes is sent in the user parameter; the reply is returned as raw text for the
		// caller to compare.
		String url = String.format("%s/api/get_need_update.php?bizid=%s&user=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage,customizeTypes,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}

	/**
	 * Returns the server's active status text for a business, or "1" without a request when no
	 * network is available, so being offline counts as active.
	 */
	public static String getActiveStatus(int setPage, Context context) throws IOException,
	JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		if	(!AppUtils.isNetworkAvailable(context))
			return "1";
		// The is_apptize parameter carries the isAppetize setting as stored, unencoded.
		String url = String.format("%s/api/get_active.php?bizid=%s&is_apptize=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage ,AppUtils.getSetting("isAppetize",context),customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}
	/**
	 * Claims a coupon with a signed POST and returns the reply text or, on any failure, the
	 * exception's toString. It checks the local ObjectBox store for a loyalty card with the given
	 * customer card code to choose the action value.
	 */
	public static String claimCoupon(String setPage, String couponId ,HashMap<String, String> details, String price, String vatStr , String customerCardCode, Context context) throws IOException {
		try {
			new DatabaseHelper(context);
			io.objectbox.BoxStore application = PaptapApplication.getBoxStore();
			String isCustomerCardExists = "0";

			// The query counts stored PTLoyaltyObject rows whose customer_card_code equals
			// customerCardCode; only the count is used.
			if (application.boxFor(PTLoyaltyObject.class).query().equal(PTLoyaltyObjectInfo.customer_card_code, customerCardCode).build().count() == 0)
				isCustomerCardExists = "1";

			JSONObject postParameters = new JSONObject();
			postParameters.put("couponID", couponId);
			postParameters.put("bizid", setPage);
			postParameters.put("amount", price);
			postParameters.put("currency", vatStr);
			// action is "1" when no stored card has that code and "0" when at least one does.
			postParameters.put("action", isCustomerCardExists);


			// Detail entries are added after the fixed fields and can replace them; null values
			// become empty strings and every value is URL-encoded.
			for (String key : details.keySet()) {
				String val = details.get(key);
				if (val == null) val = "";
				postParameters.put(key,URLEncoder.encode(val,"utf-8"));
			}
			try {
				String url = String.format("%s/api/claim_coupon.php", AppUtils.getSetting("paptapUrl",context));
				// The body comes from getSignedPostBody with three empty extra arguments rather
				// than from getAuthPostBody as in uploadCustomer.
				String res = postForm(url, ApiSecurity.Constants.getSignedPostBody(postParameters,"","",""));
				return res;
			}
			catch(Exception e)
			{
				return e.toString();
			}          
		}
		catch (Exception e) {
			return e.toString();
		}
	}
	/**
	 * Adds the business to the customer's favorites; in_favorites=0 in the request is fixed and
	 * the reply text is returned.
	 */
	public static String setFavorites( String setPage ,Context context)
			throws IOException, JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/set_favorites.php?bizid=%s&in_favorites=0&%s", AppUtils.getSetting("paptapUrl",context), setPage,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}
	/**
	 * Reports a push message as delivered; the reply is read to complete the request and then
	 * discarded.
	 */
	public static void markPushDelivered( String setPage , String id ,Context context)
			throws IOException, JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/get_push.php?action=delivered&bizid=%s&push_id=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage ,id,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		AppUtils.convertToStringResponse(inputStream);
	}
	/**
	 * Removes the business from favorites, sending in_favorites=1, and returns the reply text.
	 */
	public static String unsetFavorites( String setPage ,Context context)
			throws IOException, JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/unset_favorites.php?bizid=%s&in_favorites=1&%s", AppUtils.getSetting("paptapUrl",context), setPage,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;

	}

	/**
	 * Tells the server the update for this business and customizeTypes has been applied; pairs
	 * with checkNeedUpdate, which reads the same bizid and user parameters.
	 */
	public static String setIsUpdated( String setPage , String customizeTypes,Context context) throws IOException,
	JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/set_is_updated.php?bizid=%s&user=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage ,customizeTypes,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}
	/**
	 * Registers a push token with the backend; debugMode is sent in the user parameter and the
	 * reply text is returned.
	 */
	public static String registerGsm( String registrationId , String debugMode, Context context) throws IOException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/gsm_reg.php?token=%s&user=%s&%s", AppUtils.getSetting("paptapUrl",context), registrationId  ,debugMode ,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}
	/**
	 * Unregisters a push token; unlike registerGsm it sends no getAuthQS part and identifies the
	 * app by the stored user_id instead.
	 */
	public static String unregisterGsm( String registrationId , String debugMode, Context context) throws IOException {
		// The user_id preference defaults to 0 and is parsed as an int, so a stored non-numeric
		// value throws NumberFormatException.
		int userId = Integer.parseInt(AppUtils.getPreference("user_id", 0,context).toString());
		String url = String.format("%s/api/gsm_unreg.php?token=%s&user=%s&appid=%s", AppUtils.getSetting("paptapUrl",context), registrationId   ,debugMode ,userId);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}

	/**
	 * Loads a module level filtered by productId into the shared session list; query, category and
	 * sub-category are left empty.
	 */
	public static ArrayList<ModuleItem> getLevel(String bizId, String modId, String levelNo, String id,
			String productId, Context context) throws IOException,
			JSONException {
		return loadLevel(bizId, modId, levelNo, id, "", "", "", false, productId, context);
	}

	/**
	 * Loads a module level, into the shared session list unless isSingleLevel asks for a fresh
	 * list.
	 */
	public static ArrayList<ModuleItem> getLevel(String bizId, String modId, String levelNo, String id,
			boolean isSingleLevel, Context context) throws IOException, JSONException {
		return loadLevel(bizId, modId, levelNo, id, "", "", "", isSingleLevel, "", context);
	}

	/**
	 * Loads a module level filtered by category and sub-category into the shared session list.
	 */
	public static ArrayList<ModuleItem> getLevel( String bizID,String modID,String levelNo,String id
			, String pageCat, String subCat, Context context) throws IOException,
			JSONException {

		return  loadLevel(bizID, modID, levelNo, id, pageCat, subCat, "", false, "", context);
	}

	/**
	 * Loads one page of a module level matching query into a fresh list; perPage and alreadyParsed
	 * request paging, which loadLevel only adds for module "9".
	 */
	public static ArrayList<ModuleItem> getLevel( String bizID,String modID,String levelNo,String id
			, String pageCat, String subCat,String query, Context context,int perPage,int alreadyParsed) throws IOException,
			JSONException {

		return  loadLevel(bizID, modID, levelNo, id, pageCat, subCat, query, true, "", context, perPage, alreadyParsed);
	}

	/**
	 * Delegates with perPage 0, which keeps paging parameters out of the URL.
	 */
	private static ArrayList<ModuleItem> loadLevel( String bizID,String modID,String levelNo,String id,	String pageCat,
			String subCat,String query, boolean isSingle , String productId, Context context) throws IOException,
			JSONException {

		return  loadLevel(bizID, modID, levelNo, id, pageCat, subCat, query, isSingle, productId, context, 0, 0);
	}

	/**
	 * Fetches one level of a module's items, maps each row to a ModuleItem and, unless isSingle,
	 * also refreshes the session's shop and cart variants. With isSingle false, rows go into the
	 * shared DataManager.SessionHolder.moduleItems list and the current level is recorded; with
	 * isSingle true, only a fresh list is filled. An empty rows array returns a fresh list holding
	 * one item of type "error".
	 */
	private static ArrayList<ModuleItem> loadLevel( String bizID,String modID,String levelNo,String id,	String pageCat,
			String subCat,String query, boolean isSingle , String productId, Context context,int perPage,int alreadyParsed) throws IOException,
			JSONException {

		// query must not be null, because URLEncoder.encode throws on null; the other values are
		// placed in the URL unencoded.
		String cnvrt2UrlFormat = URLEncoder.encode(query, "utf-8");
		String customQuery = ApiSecurity.Constants.getAuthQS(bizID,context);
		// subCat fills the subcategory parameter and pageCat fills category, in that order in the
		// format arguments.
		String url = String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=%s&level_no=%s&parent=%s"
				+ "&subcategory=%s&category=%s&in_favorites=0&qs=%s&prodId=%s&%s",
				AppUtils.getSetting("paptapUrl",context), bizID ,modID ,levelNo ,id ,subCat ,pageCat , cnvrt2UrlFormat ,productId ,customQuery);

		// paging is only requested for module "9"
		if (perPage != 0 && modID.equals("9") )
		{
			// With perPage 20 and alreadyParsed 40 this appends
			// "&itemsPerPage=20&existingItems=40"; for other modules the values are ignored.
			url = url + String.format("&itemsPerPage=%s&existingItems=%s",perPage,alreadyParsed);
		}
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<ModuleItem> items = new ArrayList<>();
		// The shared list is created if missing and the current level is recorded before parsing,
		// so the level is updated even when the reply is empty or fails to parse.
		if (isSingle == false) {
			if (DataManager.SessionHolder.moduleItems == null) DataManager.SessionHolder.moduleItems = new ArrayList<ModuleItem>();
			DataManager.SessionHolder.setCurrentLevel(modID, levelNo, id);
		}

		JSONObject jsonObject = new JSONObject(result);
		JSONArray jsonArray = jsonObject.getJSONArray("rows");
		// The "error" item goes into a fresh list, not the shared one, whatever isSingle says.
		if (jsonArray.length() == 0)
		{
			ModuleItem moduleItem = new ModuleItem();
			moduleItem.setType("error");
			items.add(moduleItem);
			return items;
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jLevel = jsonArray.getJSONObject(i);
			ModuleItem moduleItem = new ModuleItem();
			// These ids must be integer text; a non-numeric value throws NumberFormatException and
			// ends the whole load.
			moduleItem.setRowId(Integer.parseInt(jLevel.getString("md_row_id")));
			moduleItem.setBizId(Integer.parseInt(jLevel.getString("md_biz_id")));
			moduleItem.setModId(Integer.parseInt(jLevel.getString("md_mod_id")));
			// The level number comes from the argument, not from the reply, so every row gets the
			// requested level.
			moduleItem.setLevelNo(Integer.parseInt(levelNo));
			moduleItem.setParent(Integer.parseInt(jLevel.getString("md_parent")));
			moduleItem.setIndex(Integer.parseInt(jLevel.getString("md_index")));
			moduleItem.setIcon(jLevel.getString("md_icon"));
			moduleItem.setHeader(jLevel.getString("md_head"));
			moduleItem.setDescription(jLevel.getString("md_desc"));
			moduleItem.setLocation(jLevel.getString("md_loc"));
			moduleItem.setDate(jLevel.getString("md_date"));
			// Strips backslashes before quotes: the text it\'s becomes it's and \"x\" becomes "x";
			// the patterns are regular expressions matching a literal backslash followed by the
			// quote.
			moduleItem.setInfo(jLevel.getString("md_info").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			moduleItem.setScore(jLevel.getString("md_score"));
			// Optional numeric fields use getInt, which also accepts numeric strings but throws on
			// other text.
			if (jLevel.has("md_external_type"))
				moduleItem.setExternalType(jLevel.getString("md_external_type"));
			if (jLevel.has("md_external_id"))
				moduleItem.setExternalId(jLevel.getInt("md_external_id"));
			if (jLevel.has("md_external_sub_id"))
				moduleItem.setExternalSubId(jLevel.getInt("md_external_sub_id"));

			if (jLevel.has("md_int1"))
				moduleItem.setInt1(jLevel.getInt("md_int1"));
			if (jLevel.has("md_int2"))
				moduleItem.setInt2(jLevel.getInt("md_int2"));
			if (jLevel.has("md_int3"))
				moduleItem.setInt3(jLevel.getInt("md_int3"));
			moduleItem.setPrice(jLevel.getString("md_price"));
			moduleItem.setCount(Integer.parseInt(jLevel.getString("cnt")));
			moduleItem.setNextView(jLevel.getString("md_next_view"));
			moduleItem.setType(jLevel.getString("md_type"));
			moduleItem.setLevelImage((JSONObject) jLevel.get("biz_level_img"));
			moduleItem.setBool1(Integer.parseInt(jLevel.getString("md_bool1")));
			moduleItem.setBool2(Integer.parseInt(jLevel.getString("md_bool2")));
			moduleItem.setImageUrl(jLevel.getString("md_icon"));
			moduleItem.setLink(jLevel.getString("md_link"));
			moduleItem.setAlbumsCount(Integer.parseInt(jLevel.getString("md_albums")));
			moduleItem.setPhotosCount(Integer.parseInt(jLevel.getString("md_photos")));
			moduleItem.setOriginalPrice(jLevel.getString("md_original_price"));
			if (jLevel.has("md_element"))
				moduleItem.setElement(jLevel.getInt("md_element"));
			moduleItem.setCurrency(jLevel.getString("currency"));
			moduleItem.setVariationsCount(Integer.parseInt(jLevel.getString("variations_count")));
			if (jLevel.has("md_info1"))
				moduleItem.setInfo1(jLevel.getString("md_info1").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info2"))
				moduleItem.setInfo2(jLevel.getString("md_info2").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info3"))
				moduleItem.setInfo3(jLevel.getString("md_info3").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info4"))
				moduleItem.setInfo4(jLevel.getString("md_info4").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info5"))
				moduleItem.setInfo5(jLevel.getString("md_info5").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));

			if (jLevel.has("md_content"))
				moduleItem.setContent(jLevel.getInt("md_content"));
			if (jLevel.has("md_review_score")){
				moduleItem.setReviewScore(jLevel.getString("md_review_score"));
			}
			if (jLevel.has("in_sub"))
				moduleItem.setInSub(jLevel.getString("in_sub").equals("1")? true : false);
			// org.json returns a JSON null as the text "null" from getString, so that case leaves
			// the item type unset instead of failing to parse.
			if (!jLevel.getString("item_type").equals("null"))
				moduleItem.setItemType(Integer.parseInt(jLevel.getString("item_type")));
			moduleItem.setItemSku(jLevel.getString("item_sku"));

			// Each attribute value is inserted at its own array index; ids are parsed as int and
			// widened to long, and every value is marked active.
			if (jLevel.has("attributeValues")) {
				for (int j=0;j<jLevel.getJSONArray("attributeValues").length();j++){
					JSONObject jsonObjectAttributeValues = (JSONObject) jLevel.getJSONArray("attributeValues").get(j);
					ValueObject valueObject = new ValueObject();
					valueObject.setId((long) Integer.parseInt(jsonObjectAttributeValues.getString("id")));
					valueObject.setName(jsonObjectAttributeValues.getString("name"));
					valueObject.setData(jsonObjectAttributeValues.getString("data"));
					valueObject.setPosition(Integer.parseInt(jsonObjectAttributeValues.getString("pos")));
					valueObject.setActive(true);
					moduleItem.getAttributeValues().add(j,valueObject);
				}
			}

			// Rows are inserted by index, not cleared first: a shared list [A, B] and rows X, Y
			// end as [X, Y, A, B], so earlier entries stay after the new ones.
			if (isSingle) {
				items.add(i, moduleItem);
			} else {
				DataManager.SessionHolder.moduleItems.add(i,moduleItem);
			}
		}

		// Variants are refreshed only for shared loads that include a variants array; otherwise
		// the session's existing variants stay as they were.
		if (jsonObject.has("variants") && !isSingle){
			JSONArray jsonArrayVariants = jsonObject.getJSONArray("variants");
			// Both the shop and the cart variant lists are emptied and refilled from the same
			// data, so they stay in step.
			DataManager.SessionHolder.session.getShop().getVariants().clear();
			DataManager.SessionHolder.session.getCart().getVariants().clear();
			for (int j=0;j<jsonArrayVariants.length();j++){
				JSONObject jsonObjectVariant = (JSONObject) jsonArrayVariants.get(j);
				ProductVariant variantObject = new ProductVariant();
				variantObject.setId(jsonObjectVariant.getString("id"));
				variantObject.setSku(jsonObjectVariant.getString("sku"));
				variantObject.setSurcharge(jsonObjectVariant.getString("surcharge"));
				String attributes = jsonObjectVariant.getString("attributes");
				String attributeValues = jsonObjectVariant.getString("values_ids");
				// attributes and values_ids are comma lists paired by position: "3,5" with "12,40"
				// gives [{3=12}, {5=40}]; values_ids must not have more entries than attributes,
				// or the key lookup goes out of bounds.
				String[] attributeKey = attributes.split(",");
				String[] attributeValue = attributeValues.split(",");
				for (int i = 0;i<attributeValue.length;i++){
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put(attributeKey[i],attributeValue[i]);
					variantObject.getAttributes().add(i,hashMap);
				}
				// The same ProductVariant instance is placed in both lists, so a change made
				// through the shop list is also seen through the cart list.
				DataManager.SessionHolder.session.getShop().getVariants().add(j, variantObject);
				DataManager.SessionHolder.session.getCart().getVariants().add(j, variantObject);
			}
		}
		// Shared loads return the session list itself, which holds these rows plus whatever it
		// held before.
		if (isSingle == false) {
			return DataManager.SessionHolder.moduleItems;
		} else {
			return items;
		}
	}

	/**
	 * Fetches a shop's featured and discounted products and returns a map with keys "featured" and
	 * "discounted", each a fresh list of ModuleItems. Nothing is written to session state.
	 */
	public static HashMap<String, Object> getShopDisplay( String modID, Context context) throws IOException,
	JSONException {
		// The modID argument is used both as the bizid parameter and as the first argument to
		// getAuthQS.
		String customQuery = ApiSecurity.Constants.getAuthQS(modID,context);
		String url = String.format("%s/api/get_shop_display.php?bizid=%s&%s", AppUtils.getSetting("paptapUrl",context), modID, customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		ArrayList<ModuleItem> bestSellerItems = new ArrayList<ModuleItem>();
		ArrayList<ModuleItem> discountedItems = new ArrayList<ModuleItem>();
		// There is no check for a "0" reply here: a non-object reply or a missing featured or
		// discounted array throws JSONException.
		JSONObject jsonObject = new JSONObject(result);
		JSONArray featuredJsonArray = jsonObject.getJSONArray("featured");
		JSONArray discountedJsonArray = jsonObject.getJSONArray("discounted");


		for (int i = 0; i < featuredJsonArray.length(); i++) {
			JSONObject jLevel = featuredJsonArray.getJSONObject(i);

			ModuleItem moduleItem = new ModuleItem();
			moduleItem.setRowId(Integer.parseInt(jLevel.getString("md_row_id")));
			moduleItem.setBizId(Integer.parseInt(jLevel.getString("md_biz_id")));
			moduleItem.setModId(Integer.parseInt(jLevel.getString("md_mod_id")));
			// Unlike loadLevel, the level number is read from each row's md_level_no.
			moduleItem.setLevelNo(Integer.parseInt(jLevel.getString("md_level_no")));
			moduleItem.setParent(Integer.parseInt(jLevel.getString("md_parent")));
			moduleItem.setIndex(Integer.parseInt(jLevel.getString("md_index")));
			moduleItem.setIcon(jLevel.getString("md_icon"));
			moduleItem.setHeader(jLevel.getString("md_head"));
			moduleItem.setDescription(jLevel.getString("md_desc"));
			moduleItem.setLocation(jLevel.getString("md_loc"));
			moduleItem.setDate(jLevel.getString("md_date"));
			moduleItem.setInfo(jLevel.getString("md_info").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			moduleItem.setScore(jLevel.getString("md_score"));
			if (jLevel.has("md_external_type"))
				moduleItem.setExternalType(jLevel.getString("md_external_type"));
			if (jLevel.has("md_external_id"))
				moduleItem.setExternalId(jLevel.getInt("md_external_id"));
			if (jLevel.has("md_external_sub_id"))
				moduleItem.setExternalSubId(jLevel.getInt("md_external_sub_id"));
			if (jLevel.has("md_int1"))
				moduleItem.setInt1(jLevel.getInt("md_int1"));
			if (jLevel.has("md_int2"))
				moduleItem.setInt2(jLevel.getInt("md_int2"));
			if (jLevel.has("md_int3"))
				moduleItem.setInt3(jLevel.getInt("md_int3"));
			moduleItem.setPrice(jLevel.getString("md_price"));
			moduleItem.setCount(Integer.parseInt(jLevel.getString("cnt")));
			moduleItem.setNextView(jLevel.getString("md_next_view"));
			moduleItem.setType(jLevel.getString("md_type"));
			moduleItem.setLevelImage((JSONObject) jLevel.get("biz_level_img"));
			moduleItem.setBool1(Integer.parseInt(jLevel.getString("md_bool1")));
			moduleItem.setBool2(Integer.parseInt(jLevel.getString("md_bool2")));
			moduleItem.setImageUrl(jLevel.getString("md_icon"));
			moduleItem.setLink(jLevel.getString("md_link"));
			moduleItem.setAlbumsCount(Integer.parseInt(jLevel.getString("md_albums")));
			moduleItem.setPhotosCount(Integer.parseInt(jLevel.getString("md_bool2")));
			moduleItem.setOriginalPrice(jLevel.getString("md_original_price"));
			if (jLevel.has("md_element"))
				moduleItem.setElement(jLevel.getInt("md_element"));
			moduleItem.setCurrency(jLevel.getString("currency"));
			moduleItem.setVariationsCount(Integer.parseInt(jLevel.getString("variations_count")));
			if (jLevel.has("md_info1"))
				moduleItem.setInfo1(jLevel.getString("md_info1").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info2"))
				moduleItem.setInfo2(jLevel.getString("md_info2").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info3"))
				moduleItem.setInfo3(jLevel.getString("md_info3").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info4"))
				moduleItem.setInfo4(jLevel.getString("md_info4").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info5"))
				moduleItem.setInfo5(jLevel.getString("md_info5").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("in_sub"))
				moduleItem.setInSub(jLevel.getString("in_sub").equals("1")? true : false);
			if (!jLevel.getString("item_type").equals("null"))
				moduleItem.setItemType(Integer.parseInt(jLevel.getString("item_type")));
			moduleItem.setItemSku(jLevel.getString("item_sku"));

			if (jLevel.has("attributeValues")) {
				for (int j=0;j<jLevel.getJSONArray("attributeValues").length();j++){
					JSONObject jsonObjectAttributeValues = (JSONObject) jLevel.getJSONArray("attributeValues").get(j);
					ValueObject valueObject = new ValueObject();
					valueObject.setId((long) Integer.parseInt(jsonObjectAttributeValues.getString("id")));
					valueObject.setName(jsonObjectAttributeValues.getString("name"));
					valueObject.setData(jsonObjectAttributeValues.getString("data"));
					valueObject.setPosition(Integer.parseInt(jsonObjectAttributeValues.getString("pos")));
					valueObject.setActive(true);
					moduleItem.getAttributeValues().add(j,valueObject);
				}
			}

			// Featured rows are collected in reply order into the list returned under "featured".
			bestSellerItems.add(i,moduleItem);
		}
		for (int i = 0; i < discountedJsonArray.length(); i++) {
			JSONObject jLevel = discountedJsonArray.getJSONObject(i);

			ModuleItem moduleItem = new ModuleItem();
			moduleItem.setRowId(Integer.parseInt(jLevel.getString("md_row_id")));
			moduleItem.setBizId(Integer.parseInt(jLevel.getString("md_biz_id")));
			moduleItem.setModId(Integer.parseInt(jLevel.getString("md_mod_id")));
			moduleItem.setLevelNo(Integer.parseInt(jLevel.getString("md_level_no")));
			moduleItem.setParent(Integer.parseInt(jLevel.getString("md_parent")));
			moduleItem.setIndex(Integer.parseInt(jLevel.getString("md_index")));
			moduleItem.setIcon(jLevel.getString("md_icon"));
			moduleItem.setHeader(jLevel.getString("md_head"));
			moduleItem.setDescription(jLevel.getString("md_desc"));
			moduleItem.setLocation(jLevel.getString("md_loc"));
			moduleItem.setDate(jLevel.getString("md_date"));
			moduleItem.setInfo(jLevel.getString("md_info").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			moduleItem.setScore(jLevel.getString("md_score"));
			if (jLevel.has("md_external_type"))
				moduleItem.setExternalType(jLevel.getString("md_external_type"));
			if (jLevel.has("md_external_id"))
				moduleItem.setExternalId(jLevel.getInt("md_external_id"));
			if (jLevel.has("md_external_sub_id"))
				moduleItem.setExternalSubId(jLevel.getInt("md_external_sub_id"));
			if (jLevel.has("md_int1"))
				moduleItem.setInt1(jLevel.getInt("md_int1"));
			if (jLevel.has("md_int2"))
				moduleItem.setInt2(jLevel.getInt("md_int2"));
			if (jLevel.has("md_int3"))
				moduleItem.setInt3(jLevel.getInt("md_int3"));
			moduleItem.setPrice(jLevel.getString("md_price"));
			moduleItem.setCount(Integer.parseInt(jLevel.getString("cnt")));
			moduleItem.setNextView(jLevel.getString("md_next_view"));
			moduleItem.setType(jLevel.getString("md_type"));
			moduleItem.setLevelImage((JSONObject) jLevel.get("biz_level_img"));
			moduleItem.setBool1(Integer.parseInt(jLevel.getString("md_bool1")));
			moduleItem.setBool2(Integer.parseInt(jLevel.getString("md_bool2")));
			moduleItem.setImageUrl(jLevel.getString("md_icon"));
			moduleItem.setLink(jLevel.getString("md_link"));
			moduleItem.setAlbumsCount(Integer.parseInt(jLevel.getString("md_albums")));
			moduleItem.setPhotosCount(Integer.parseInt(jLevel.getString("md_bool2")));
			moduleItem.setOriginalPrice(jLevel.getString("md_original_price"));
			if (jLevel.has("md_element"))
				moduleItem.setElement(jLevel.getInt("md_element"));
			moduleItem.setCurrency(jLevel.getString("currency"));
			moduleItem.setVariationsCount(Integer.parseInt(jLevel.getString("variations_count")));
			if (jLevel.has("md_info1"))
				moduleItem.setInfo1(jLevel.getString("md_info1").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info2"))
				moduleItem.setInfo2(jLevel.getString("md_info2").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info3"))
				moduleItem.setInfo3(jLevel.getString("md_info3").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info4"))
				moduleItem.setInfo4(jLevel.getString("md_info4").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
			if (jLevel.has("md_info5"))
				moduleItem.setInfo5(jLevel.getString("md_info5").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));

			if (jLevel.has("in_sub"))
				moduleItem.setInSub(jLevel.getString("in_sub").equals("1")? true : false);
			if (!jLevel.getString("item_type").equals("null"))
				moduleItem.setItemType(Integer.parseInt(jLevel.getString("item_type")));
			moduleItem.setItemSku(jLevel.getString("item_sku"));


			if (jLevel.has("attributeValues")) {
				for (int j=0;j<jLevel.getJSONArray("attributeValues").length();j++){
					JSONObject jsonObjectAttributeValues = (JSONObject) jLevel.getJSONArray("attributeValues").get(j);
					ValueObject valueObject = new ValueObject();
					valueObject.setId((long) Integer.parseInt(jsonObjectAttributeValues.getString("id")));
					valueObject.setName(jsonObjectAttributeValues.getString("name"));
					valueObject.setData(jsonObjectAttributeValues.getString("data"));
					valueObject.setPosition(Integer.parseInt(jsonObjectAttributeValues.getString("pos")));
					valueObject.setActive(true);
					moduleItem.getAttributeValues().add(j,valueObject);
				}
			}

			discountedItems.add(i,moduleItem);
		}
		// The two lists are built independently, so either can be empty while the other has items.
		HashMap<String, Object> shopDisplay = new HashMap<String, Object>();
		shopDisplay.put("featured", bestSellerItems);
		shopDisplay.put("discounted", discountedItems);

		return shopDisplay;
	}

	/**
	 * Records a visit statistic for a business; does nothing when offline and discards the reply.
	 */
	public static void setStats(String setPage , Context context) throws IOException ,JSONException
	{
		// The offline check returns before any URL is built, so no error is raised when there is
		// no network.
		if	(!AppUtils.isNetworkAvailable(context))
			return;
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/set_stats.php?bizid=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		AppUtils.convertToStringResponse(inputStream);

	}

	/**
	 * Sends a customer's rating for a business and returns the reply text.
	 */
	public static String setRate(String setPage , float rate , Context context)
			throws IOException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		// The float is formatted with %s, so 4.5f is sent as "4.5" and 4f as "4.0".
		String url = String.format("%s/api/set_rate.php?bizid=%s&rating=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage, rate,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}

	/**
	 * Adds or removes a like on a feed record, addLike telling which, and returns the reply text;
	 * no business id is sent.
	 */
	public static String setTapLike( String recID , String addLike, Context context)
			throws IOException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/set_tap_like.php?recid=%s&addlike=%s&%s", AppUtils.getSetting("paptapUrl",context), recID, addLike,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}

	/**
	 * Fetches a business's current rating as raw reply text.
	 */
	public static String getRate( String setPage, Context context)
			throws IOException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/get_rate.php?bizid=%s&%s", AppUtils.getSetting("paptapUrl",context), setPage,customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}

	/**
	 * Sends urlParameters as a POST body to url and returns the reply. An HTTP error status makes
	 * getInputStream throw IOException, so callers see failures as exceptions.
	 */
	private static String postForm (String url, String urlParameters) throws IOException{
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		//add request header
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", "Mozilla/5.0");
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		// Send post request
		con.setDoOutput(true);
		// The body is written with the writer's default charset; callers pass text already
		// URL-encoded, so it is plain ASCII in practice.
		OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
		writer.write(urlParameters);
		writer.flush();
		writer.close();

		// The reply is read only after the body is fully written and the writer closed, which
		// completes the request.
		BufferedReader in = new BufferedReader(
				new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuilder response = new StringBuilder();

		// Lines are joined without separators, so a reply "a\nb" comes back as "ab"; JSON replies
		// still parse because newlines between tokens are not needed.
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();
		return response.toString();
	}

	/**
	 * Reads one page of Facebook Graph posts from the full request URL sUrl and maps each post
	 * written by the page itself into a feed map. userId is compared with the likers to set
	 * selfLike.
	 */
	public static LinkedList<HashMap<String, String>> getFacebookPosts (String sUrl, String userId, String imageUrl) throws IOException, JSONException {
		URL url = new URL(sUrl);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		InputStream inputStream = con.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		LinkedList<HashMap<String, String>> retrievedPosts = new LinkedList<HashMap<String, String>>();

		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("data");

		// A missing paging object or next link leaves nextPageUrl empty, which then marks every
		// post on this page as the last page.
		JSONObject jsonPaging = null;
		String nextPageUrl = "";
		try {
			jsonPaging = jsonResult.getJSONObject("paging");
			if (jsonPaging != null) {
				nextPageUrl = jsonPaging.getString("next");
			}
		} catch (Exception e){
			jsonPaging = null;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// The post id starts with the poster's id before the first underscore: id "111_222"
			// with from.id "111" is kept, while from.id "333" is skipped, and posts without from
			// are skipped.
			String postBy = jsonObject.getString("id").split("_")[0];
			JSONObject jsonFrom = null;
			if (jsonObject.has("from"))
				jsonFrom = jsonObject.getJSONObject("from");
			else
				continue;
			if (!jsonFrom.getString("id").equals(postBy))
				continue;
			HashMap<String, String> onePost = new HashMap<String, String>();
			onePost.put("network", "facebook");
			// Each field is read in its own try block so a missing key becomes a default value
			// instead of dropping the post.
			try {
				onePost.put("status_type", jsonObject.getString("status_type"));
			}
			catch(Exception e) {
				onePost.put("status_type", "");
			}
			try {
				onePost.put("type", jsonObject.getString("type"));
			}
			catch(Exception e) {
				onePost.put("type", "");
			}
			try {
				onePost.put("updated_time", jsonObject.getString("updated_time"));
			}
			catch(Exception e) {
				onePost.put("updated_time", "");
			}
			try {
				onePost.put("created_time", jsonObject.getString("created_time"));
			}
			catch(Exception e) {
				onePost.put("created_time", "");
			}
			try {
				// Every post on the page carries the same next-page URL, so the caller can take it
				// from any entry.
				onePost.put("NextPageUrl", nextPageUrl);
			}
			catch(Exception e) {
				onePost.put("NextPageUrl", "");
			}
			try {
				onePost.put("link", jsonObject.getString("link"));
			}
			catch(Exception e) {
				onePost.put("link", "");
			}
			try {
				onePost.put("name", jsonObject.getJSONObject("from").getString("name"));
			}
			catch(Exception e) {
				onePost.put("name", "");
			}
			try {
				onePost.put("from", jsonObject.getJSONObject("from").getString("name"));
			}
			catch(Exception e) {
				onePost.put("from", "");
			}
			try {
				onePost.put("fromid", jsonObject.getJSONObject("from").getString("id"));
			}
			catch(Exception e) {
				onePost.put("fromid", "");
			}
			try {
				// The like total comes from likes.summary.total_count and defaults to "0" when the
				// post has no likes summary.
				onePost.put("likesCount", jsonObject.getJSONObject("likes").getJSONObject("summary").getString("total_count"));
			}
			catch(Exception e) {
				onePost.put("likesCount", "0");
			}
			try {
				onePost.put("object_id", jsonObject.getString("object_id"));
			}
			catch(Exception e) {
				onePost.put("object_id", "");
			}
			try {
				onePost.put("caption", jsonObject.getString("caption"));
			}
			catch(Exception e) {
				onePost.put("caption", "");
			}
			try {
				onePost.put("description", jsonObject.getString("description"));
			}
			catch(Exception e) {
				onePost.put("description", "");
			}
			try {
				onePost.put("story", jsonObject.getString("story"));
			}
			catch(Exception e) {
				onePost.put("story", "");
			}
			try {
				onePost.put("message", jsonObject.getString("message"));
			}
			catch(Exception e) {
				onePost.put("message", "");
			}
			// type is read here without a guard: a post with no type ends the call with a
			// JSONException even though the guarded read above stored an empty default. For
			// photos, mediaUrlString points at the picture of object_id on the Graph host.
			if (jsonObject.getString("type").equals("photo")){
				try {
					onePost.put("mediaUrlString", String.format("%s/%s/picture", serviceUrl("facebookUrl", "https://graph.facebook.com"), jsonObject.getString("object_id")));
				}
				catch(Exception e) {
					onePost.put("mediaUrlString", "");
				}
			}
			// Only video posts with status_type "added_video" get picture and source; status_type
			// is read only after type matched, because && stops at the first false.
			if (jsonObject.getString("type").equals("video") && jsonObject.getString("status_type").equals("added_video")){
				try {
					onePost.put("mediaUrlString", jsonObject.getString("picture"));
				}
				catch(Exception e) {
					onePost.put("mediaUrlString", "");
				}
				try {
					onePost.put("videoSource", jsonObject.getString("source"));
				}
				catch(Exception e) {
					onePost.put("videoSource", "");
				}
			}
			// selfLike is "yes" when any liker in the returned likes data has userId; only the
			// likers included in this reply are checked.
			String selfLike = "no";
			if (jsonObject.has("likes"))
			{
				for (int j=0;j<jsonObject.getJSONObject("likes").getJSONArray("data").length();j++){
					JSONObject like = jsonObject.getJSONObject("likes").getJSONArray("data").getJSONObject(j);
					if (like.getString("id").equals(userId)){
						selfLike = "yes";
					}
				}
			}
			onePost.put("selfLike", selfLike);
			retrievedPosts.add(onePost);
		}
		return retrievedPosts;
	}

	/**
	 * Reads a page of a user's tweets with twitter4j and maps each to a feed map with network
	 * "twitter". Stored user credentials are used when present, and the access token pair set on
	 * the lines below when not or when verification fails.
	 */
	public static LinkedList<HashMap<String, String>> getTwitterTimeline (String twitterUser, int page, Context context) throws IOException, JSONException{
		int userToken = 0;
		Twitter twitter;
		SharedPreferences preferences = context.getSharedPreferences("twitter_oauth", 0);
		String accessToken = "YOUR_TWITTER_ACCESS_TOKEN";
		String accessTokenSecret = "YOUR_TWITTER_ACCESS_TOKEN_SECRET";
		// A stored oauth_token marks a signed-in user; userToken 1 later enables the selfLike and
		// selfTweet flags.
		if (preferences.getString("oauth_token", null) != null){
			userToken = 1;
			accessToken = T4JTwitterLoginActivity.getAccessToken(context);
			accessTokenSecret = T4JTwitterLoginActivity.getAccessTokenSecret(context);
		}
		// Pages are 20 tweets long and page numbers are passed through as given.
		Paging paging = new Paging(page, 20);
		LinkedList<HashMap<String, String>> retrievedPosts = new LinkedList<HashMap<String, String>>();
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true).setRestBaseURL(serviceUrl("twitterUrl", "https://api.twitter.com/1.1/")).setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
		.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
		.setOAuthAccessToken(accessToken)
		.setOAuthAccessTokenSecret(accessTokenSecret);
		TwitterFactory tf = new TwitterFactory(cb.build());
		twitter = tf.getInstance();
		// If verification throws, the stored credentials are cleared and the client is rebuilt
		// with the token pair set in the catch block, which happens even when the first client
		// already used that pair.
		try {
			twitter.verifyCredentials();
		}
		catch (Exception e){
			// stored user credentials are rejected: fall back to the app's own token
			T4JTwitterLoginActivity.clearCredentials(context);
			cb = new ConfigurationBuilder();
			cb.setDebugEnabled(true).setRestBaseURL(serviceUrl("twitterUrl", "https://api.twitter.com/1.1/")).setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
			.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
			.setOAuthAccessToken("YOUR_TWITTER_ACCESS_TOKEN")
			.setOAuthAccessTokenSecret("YOUR_TWITTER_ACCESS_TOKEN_SECRET");
			tf = new TwitterFactory(cb.build());
			twitter = tf.getInstance();
			userToken = 0;
		}
		String result = "";
		// Any failure while fetching or mapping is printed and the posts collected so far are
		// returned, so the list can be partial or empty.
		try {
			List<Status> statuses = twitter.getUserTimeline(twitterUser, paging);
			for (Status status : statuses) {
				result = status.getText();
				HashMap<String, String> onePost = new HashMap<String, String>();
				String postType = "post";
				String mediaUrl = "";
				String status_type = "";
				// With several media entities the last one decides type and URL, while status_type
				// becomes "added_video" if any entity was a video.
				for (MediaEntity mediaEntity : status.getMediaEntities()){
					postType = mediaEntity.getType();
					mediaUrl = mediaEntity.getMediaURL();
					if (postType.equals("video")){
						status_type = "added_video";
					}
				}
				onePost.put("status_type", status_type);
				onePost.put("type", postType);
				onePost.put("updated_time", "");
				// Tweet times are converted from milliseconds to whole seconds, e.g. 1000123456789
				// ms gives "1000123456".
				onePost.put("created_time", String.valueOf(status.getCreatedAt().getTime() / 1000L));
				// For Twitter the next page is just the following page number, e.g. page 2 stores
				// "3".
				onePost.put("NextPageUrl", String.valueOf(page + 1));
				onePost.put("network", "twitter");
				String link = "";
				// The last URL entity's expanded URL becomes the link; tweets without links get
				// "".
				for (URLEntity entity : status.getURLEntities()) {
					link = entity.getExpandedURL();
				}
				try {
					onePost.put("link", link);
				}
				catch(Exception e) {
					onePost.put("link", "");
				}
				try {
					onePost.put("name", status.getUser().getName());
				}
				catch(Exception e) {
					onePost.put("name", "");
				}
				try {
					onePost.put("from", status.getUser().getName());
				}
				catch(Exception e) {
					onePost.put("from", "");
				}
				try {
					// fromid holds the author's small profile image URL here, not an id, matching
					// how the other networks fill it with an image URL.
					onePost.put("fromid", String.valueOf(status.getUser().getMiniProfileImageURL()));
				}
				catch(Exception e) {
					onePost.put("fromid", "");
				}
				try {
					onePost.put("likesCount", String.valueOf(status.getFavoriteCount()));
				}
				catch(Exception e) {
					onePost.put("likesCount", "0");
				}
				try {
					onePost.put("tweetCount", String.valueOf(status.getRetweetCount()));
				}
				catch(Exception e) {
					onePost.put("tweetCount", "0");
				}
				try {
					onePost.put("object_id", String.valueOf(status.getId()));
				}
				catch(Exception e) {
					onePost.put("object_id", "");
				}
				try {
					onePost.put("caption" ,"");
				}
				catch(Exception e) {
					onePost.put("caption", "");
				}
				try {
					onePost.put("description" ,result);
				}
				catch(Exception e) {
					onePost.put("description", "");
				}
				try {
					onePost.put("story" ,"");
				}
				catch(Exception e) {
					onePost.put("story", "");
				}
				try {
					onePost.put("message" ,"");
				}
				catch(Exception e) {
					onePost.put("message", "");
				}
				if (postType.equals("photo")){
					onePost.put("mediaUrlString", mediaUrl);
				}
				if (postType.equals("video") && status_type.equals("added_video")){
					onePost.put("mediaUrlString", "");
					onePost.put("videoSource", mediaUrl);
				}
				// Favorite and retweet flags are only meaningful for the signed-in user, so they
				// are forced to "no" when the client fell back to the other token pair.
				if (userToken != 0){
					onePost.put("selfLike", status.isFavorited()? "yes" : "no");
					onePost.put("selfTweet", status.isRetweeted()? "yes" : "no");
				} else {
					onePost.put("selfLike", "no");
					onePost.put("selfTweet", "no");
				}
				retrievedPosts.add(onePost);
			}
		}
		catch (Exception e){
			// Errors are only printed; the method does not rethrow them.
			e.printStackTrace();
		}
		return retrievedPosts;
	}

	/**
	 * Reads Instagram posts in the backend's relayed format from sUrl and maps each into a feed
	 * map with network "instagram". Paging links point back at the backend's getInstagram action
	 * for instagramUser.
	 */
	public static LinkedList<HashMap<String, String>> getInstagramPosts (String instagramUser, String sUrl) throws IOException, JSONException {
		URL url = new URL(sUrl);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		InputStream inputStream = con.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		LinkedList<HashMap<String, String>> retrievedPosts = new LinkedList<HashMap<String, String>>();

		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("data");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String status_type = "";
			String postType = "photo";
			// is_video decides both fields; a post without is_video throws JSONException and ends
			// the call.
			if (jsonObject.getBoolean("is_video")){
				status_type = "added_video";
				postType = "video";
			}
			HashMap<String, String> onePost = new HashMap<String, String>();
			onePost.put("status_type", status_type);
			onePost.put("type", postType);
			onePost.put("updated_time", jsonObject.getString("date"));
			onePost.put("created_time", jsonObject.getString("date"));
			// The next-page URL uses the application context's paptapUrl and the reply's
			// end_cursor as max_id; every post on the page gets the same link, or "" when
			// has_next_page is false.
			if (jsonResult.getBoolean("has_next_page"))
				onePost.put("NextPageUrl", String.format("%s/api/user_api.php?action=getInstagram&instagramUser=%s&max_id=%s", AppUtils.getSetting("paptapUrl",PaptapApplication.getAppContext()), instagramUser, jsonResult.getString("end_cursor")));
			else
				onePost.put("NextPageUrl", "");
			onePost.put("network", "instagram");
			try {
				onePost.put("link", jsonObject.getString("link"));
			}
			catch(Exception e) {
				onePost.put("link", "");
			}
			try {
				onePost.put("name", jsonObject.getString("full_name"));
			}
			catch(Exception e) {
				onePost.put("name", "");
			}
			try {
				// from holds the post's id and fromid the profile picture URL, so these keys carry
				// different meanings than for other networks.
				onePost.put("from", jsonObject.getString("id"));
			}
			catch(Exception e) {
				onePost.put("from", "");
			}
			try {
				onePost.put("fromid", jsonObject.getString("profile_pic_url"));
			}
			catch(Exception e) {
				onePost.put("fromid", "");
			}
			try {
				onePost.put("likesCount", jsonObject.getString("count"));
			}
			catch(Exception e) {
				onePost.put("likesCount", "0");
			}
			try {
				onePost.put("object_id", jsonObject.getString("object_id"));
			}
			catch(Exception e) {
				onePost.put("object_id", "");
			}
			try {
				onePost.put("caption", "");
			}
			catch(Exception e) {
				onePost.put("caption", "");
			}
			try {
				onePost.put("description", jsonObject.getString("caption"));
			}
			catch(Exception e) {
				onePost.put("description", "");
			}
			try {
				onePost.put("story", "");
			}
			catch(Exception e) {
				onePost.put("story", "");
			}
			try {
				onePost.put("message", "");
			}
			catch(Exception e) {
				onePost.put("message", "");
			}
			// thumbnail_src, and videoSource for videos, are read without guards, so a post
			// lacking them ends the call with JSONException.
			if (postType.equals("photo")){
				onePost.put("mediaUrlString", jsonObject.getString("thumbnail_src"));
			}
			if (postType.equals("video") && status_type.equals("added_video")){
				onePost.put("mediaUrlString", jsonObject.getString("thumbnail_src"));
				onePost.put("videoSource", jsonObject.getString("videoSource"));
			}
			retrievedPosts.add(onePost);
		}
		return retrievedPosts;
	}

	/**
	 * Reads a Google+ activity list from sUrl with sKey appended directly, and maps each item into
	 * a feed map with network "googleplus". Only the first attachment of each item is considered
	 * for type and media.
	 */
	public static LinkedList<HashMap<String, String>> getGooglePlusPosts (String sKey, String sUrl) throws IOException, JSONException {
		URL url = new URL(String.format("%s%s", sUrl, sKey));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		InputStream inputStream = con.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		LinkedList<HashMap<String, String>> retrievedPosts = new LinkedList<HashMap<String, String>>();
		JSONObject jsonResult = new JSONObject(result);
		JSONArray jsonArray = jsonResult.getJSONArray("items");
		// nextPageToken is turned into a ready "&pageToken=..." fragment for the caller to append
		// to the next request URL; "" means no further page.
		String nextPageUrl = jsonResult.has("nextPageToken") ? String.format("&pageToken=%s", jsonResult.getString("nextPageToken")) : "";
		String imageUrl = "";
		String videoUrl = "";
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			JSONObject jsonObjectDetail = jsonObject.getJSONObject("object");
			JSONObject jsonObjectUser = jsonObject.getJSONObject("actor");
			String status_type = "";
			String postType = "post";
			// postType takes the attachment's objectType as is, so kinds other than photo and
			// video pass through as their own type without media fields.
			if (jsonObjectDetail.has("attachments")){
				JSONArray jsonArrayAttachments = jsonObjectDetail.getJSONArray("attachments");
				if (jsonArrayAttachments.length() > 0){
					JSONObject jsonObjectAttachment = jsonArrayAttachments.getJSONObject(0);
					if (jsonObjectAttachment.getString("objectType").equals("video")) {
						imageUrl = jsonObjectAttachment.getJSONObject("image").getString("url");
						videoUrl = jsonObjectAttachment.getString("url");
						status_type = "added_video";
					}
					if (jsonObjectAttachment.getString("objectType").equals("photo")) {
						imageUrl = jsonObjectAttachment.getJSONObject("fullImage").getString("url");
					}
					postType = jsonObjectAttachment.getString("objectType");
				}
			}
			String updated_time = "";
			String created_time = "";
			// Timestamps must match the pattern exactly, milliseconds included; if parsing fails,
			// both times stay "", or only updated_time is filled when published alone fails.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
			try{
				updated_time = String.valueOf(sdf.parse(jsonObject.getString("updated")).getTime() / 1000L);
				created_time = String.valueOf(sdf.parse(jsonObject.getString("published")).getTime() / 1000L);
			}
			catch (Exception e){

			}
			String name = jsonObjectUser.getString("displayName");
			// An annotation on the item replaces the actor's display name as the shown name.
			if (jsonObject.has("annotation"))
				name = jsonObject.getString("annotation");
			HashMap<String, String> onePost = new HashMap<String, String>();
			onePost.put("status_type", status_type);
			onePost.put("type", postType);
			onePost.put("updated_time", updated_time);
			onePost.put("created_time", created_time);
			onePost.put("NextPageUrl", nextPageUrl);
			onePost.put("network", "googleplus");
			try {
				onePost.put("link", jsonObject.getString("url"));
			}
			catch(Exception e) {
				onePost.put("link", "");
			}
			try {
				onePost.put("name", name);
			}
			catch(Exception e) {
				onePost.put("name", "");
			}
			try {
				onePost.put("from", jsonObjectUser.getString("id"));
			}
			catch(Exception e) {
				onePost.put("from", "");
			}
			try {
				onePost.put("fromid", jsonObjectUser.getJSONObject("image").getString("url"));
			}
			catch(Exception e) {
				onePost.put("fromid", "");
			}
			try {
				// The +1 count is shown with a leading plus, e.g. totalItems 7 gives "+7", and
				// "+0" when missing.
				onePost.put("likesCount", String.format("+%s", jsonObjectDetail.getJSONObject("plusoners").getString("totalItems")));
			}
			catch(Exception e) {
				onePost.put("likesCount", "+0");
			}
			try {
				onePost.put("object_id", jsonObject.getString("id"));
			}
			catch(Exception e) {
				onePost.put("object_id", "");
			}
			try {
				onePost.put("caption", "");
			}
			catch(Exception e) {
				onePost.put("caption", "");
			}
			try {
				onePost.put("description", jsonObjectDetail.getString("content"));
			}
			catch(Exception e) {
				onePost.put("description", "");
			}
			try {
				onePost.put("story", "");
			}
			catch(Exception e) {
				onePost.put("story", "");
			}
			try {
				onePost.put("message", "");
			}
			catch(Exception e) {
				onePost.put("message", "");
			}
			if (postType.equals("photo")){
				onePost.put("mediaUrlString", imageUrl);
			}
			if (postType.equals("video") && status_type.equals("added_video")){
				onePost.put("mediaUrlString", imageUrl);
				onePost.put("videoSource", videoUrl);
			}
			onePost.put("selfLike", "no");
			retrievedPosts.add(onePost);
		}
		return retrievedPosts;
	}

	/**
	 * Fetches Yelp credentials from the backend, then the business through YelpOAuthRequest, and
	 * returns a summary entry followed by one entry per review. A Yelp reply containing error
	 * gives an empty list.
	 */
	public static LinkedList<HashMap<String, String>> getYelpReviews(String yelpId, Context context) throws IOException, JSONException {
		// This request sends no getAuthQS part; its reply must contain consumer_key,
		// consumer_secret, token and token_secret or JSONException is thrown.
		String url = String.format("%s/api/get_yelp.php", AppUtils.getSetting("paptapUrl",context));
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		JSONObject jsonObjectToken = new JSONObject(result);
		YelpOAuthRequest yelp = new YelpOAuthRequest(
				jsonObjectToken.getString("consumer_key"),
				jsonObjectToken.getString("consumer_secret"),
				jsonObjectToken.getString("token"),
				jsonObjectToken.getString("token_secret"));
		// The Yelp reply replaces the credentials text; from here result holds the business JSON.
		result = yelp.getBusiness(yelpId);
		LinkedList<HashMap<String, String>> retrievedPosts = new LinkedList<HashMap<String, String>>();
		JSONObject jsonObject = new JSONObject(result);
		// The error check comes before reviews are read, so an error reply never reaches the
		// unguarded reviews lookup.
		if (jsonObject.has("error"))
			return retrievedPosts;
		JSONArray jsonArrayReview = jsonObject.getJSONArray("reviews");
		JSONArray jsonArrayCategory = null;
		// Only the first inner categories array is used; if it is missing the caption stays empty.
		try {
			jsonArrayCategory = jsonObject.getJSONArray("categories").getJSONArray(0);
		}
		catch (Exception e){

		}
		// The first entry describes the business itself: its name, image and snippet, with the
		// rating in likesCount.
		HashMap<String, String> onePost = new HashMap<String, String>();
		onePost.put("status_type", "");
		onePost.put("type", "post");
		onePost.put("updated_time", "");
		onePost.put("created_time", "");
		onePost.put("NextPageUrl", "");
		onePost.put("network", "yelp");
		try {
			onePost.put("link", jsonObject.getString("mobile_url"));
		}
		catch(Exception e) {
			onePost.put("link", "");
		}
		try {
			onePost.put("name", jsonObject.getString("name"));
		}
		catch(Exception e) {
			onePost.put("name", "");
		}
		try {
			onePost.put("from", jsonObject.getString("id"));
		}
		catch(Exception e) {
			onePost.put("from", "");
		}
		try {
			onePost.put("fromid", jsonObject.getString("image_url"));
		}
		catch(Exception e) {
			onePost.put("fromid", "");
		}
		try {
			// For Yelp, likesCount carries the star rating, not a like count.
			onePost.put("likesCount", jsonObject.getString("rating"));
		}
		catch(Exception e) {
			onePost.put("likesCount", "0");
		}
		try {
			onePost.put("object_id", jsonObject.getString("id"));
		}
		catch(Exception e) {
			onePost.put("object_id", "");
		}
		// Categories are joined with commas: ["a", "b"] gives "a,b".
		String caption = "";
		if (jsonArrayCategory != null){
			String seperator = "";
			for (int j=0;j<jsonArrayCategory.length();j++){
				caption = String.format("%s%s%s", caption, seperator, jsonArrayCategory.getString(j));
				seperator = ",";
			}
		}
		try {
			onePost.put("caption", caption);
		}
		catch(Exception e) {
			onePost.put("caption", "");
		}
		try {
			onePost.put("description", jsonObject.getString("snippet_text"));
		}
		catch(Exception e) {
			onePost.put("description", "");
		}
		try {
			onePost.put("story", "");
		}
		catch(Exception e) {
			onePost.put("story", "");
		}
		try {
			onePost.put("message", "");
		}
		catch(Exception e) {
			onePost.put("message", "");
		}
		onePost.put("mediaUrlString", "");
		onePost.put("videoSource", "");
		// The large rating image URL is required; a reply without it throws JSONException.
		onePost.put("rateimg", jsonObject.getString("rating_img_url_large"));
		onePost.put("selfLike", "no");
		retrievedPosts.add(onePost);
		// Each review becomes its own entry with the reviewer as author, the business's mobile_url
		// as link and time_created as both times.
		for (int i = 0; i < jsonArrayReview.length(); i++) {
			JSONObject jsonObjectDetail = jsonArrayReview.getJSONObject(i);
			JSONObject jsonObjectUser = jsonObjectDetail.getJSONObject("user");
			HashMap<String, String> onePost1 = new HashMap<String, String>();
			onePost1.put("status_type", "");
			onePost1.put("type", "post");
			onePost1.put("updated_time", jsonObjectDetail.getString("time_created"));
			onePost1.put("created_time", jsonObjectDetail.getString("time_created"));
			onePost1.put("NextPageUrl", "");
			onePost1.put("network", "yelp");
			try {
				onePost1.put("link", jsonObject.getString("mobile_url"));
			}
			catch(Exception e) {
				onePost1.put("link", "");
			}
			try {
				onePost1.put("name", jsonObjectUser.getString("name"));
			}
			catch(Exception e) {
				onePost1.put("name", "");
			}
			try {
				onePost1.put("from", jsonObjectUser.getString("id"));
			}
			catch(Exception e) {
				onePost1.put("from", "");
			}
			try {
				onePost1.put("fromid", jsonObjectUser.getString("image_url"));
			}
			catch(Exception e) {
				onePost1.put("fromid", "");
			}
			try {
				onePost1.put("likesCount", jsonObjectDetail.getString("rating"));
			}
			catch(Exception e) {
				onePost1.put("likesCount", "0");
			}
			try {
				onePost1.put("object_id", jsonObjectDetail.getString("id"));
			}
			catch(Exception e) {
				onePost1.put("object_id", "");
			}
			try {
				onePost1.put("caption", "");
			}
			catch(Exception e) {
				onePost1.put("caption", "");
			}
			try {
				onePost1.put("description", jsonObjectDetail.getString("excerpt"));
			}
			catch(Exception e) {
				onePost1.put("description", "");
			}
			try {
				onePost1.put("story", "");
			}
			catch(Exception e) {
				onePost1.put("story", "");
			}
			try {
				onePost1.put("message", "");
			}
			catch(Exception e) {
				onePost1.put("message", "");
			}
			onePost1.put("mediaUrlString", "");
			onePost1.put("videoSource", "");
			onePost1.put("rateimg", jsonObjectDetail.getString("rating_image_large_url"));
			onePost1.put("selfLike", "no");
			retrievedPosts.add(onePost1);
		}
		return retrievedPosts;
	}

	/**
	 * Asks whether a redeem code was used and returns the reply text; the code goes into the URL
	 * unencoded.
	 */
	public static String getRedeemStatus(String code, Context context)
			throws IOException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, null);
		String url = String.format("%s/api/get_is_redeemed.php?redeemcode=%s&%s", AppUtils.getSetting("paptapUrl",context), code, customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		return result;
	}

	/**
	 * Fetches the customer's personal-zone data for a business and returns the parsed reply
	 * object; the last* ids tell the server which items the client already has.
	 */
	public static JSONObject getPersonalZone( String setPage, String lastBNId, String lastMessageId, 
			String lastPushId, String lastReminderId, String stamLoPh ,Context context)
					throws IOException, JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		// lastBNId is sent as the type parameter and stamLoPh as valid_phone; the values go in
		// unencoded in the order listed.
		String url = String.format("%s/api/get_personal_zone.php?bizid=%s&type=%s&lastmessageid=%s&lastpushid=%s&lastreminderid=%s&valid_phone=%s&%s", AppUtils.getSetting("paptapUrl",context)
				, setPage, lastBNId, lastMessageId, lastPushId, lastReminderId, stamLoPh, customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		String result = AppUtils.convertToStringResponse(inputStream);
		JSONObject jsonObject = new JSONObject(result);
		return jsonObject;
	}


	/**
	 * Sends a request for a module to a business with the customer's nickname URL-encoded; the
	 * reply is discarded.
	 */
	public static void askForModule( String setPage, String modIdAsk, String custNickName ,Context context)
			throws IOException, JSONException {
		String customQuery = ApiSecurity.Constants.getAuthQS(setPage,context);
		String url = String.format("%s/api/ask_for_module.php?bizid=%s&modid=%s&custName=%s&%s", AppUtils.getSetting("paptapUrl",context)
				, setPage, modIdAsk , URLEncoder.encode(custNickName, "utf-8"), customQuery);
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		AppUtils.convertToStringResponse(inputStream);

	}

	/**
	 * Sends the customer's current coordinates to the backend; the reply is discarded.
	 */
	public static void setLocation(double latitude, double longitude , Context context)
			throws IOException {
		String customQuery = ApiSecurity.Constants.getAuthQS(null, context);
		// Doubles are formatted with %s, e.g. 32.1 becomes "32.1"; the business id comes from the
		// biz_id string resource and the customer id from the stored customer_server_id value.
		String url = String.format("%s/api/setCustLocation.php?latiCust=%s&longtCust=%s&%s&bizid=%s&geo_customer_id=%s"
				, AppUtils.getSetting("paptapUrl",context) , latitude, longitude,customQuery,context.getString(R.string.biz_id),AppUtils.getStoredValue("customer_server_id"));
		Log.e("locationApi","setLocation: " + url);
		Log.e("custoemrID","setLocation: " + AppUtils.getStoredValue("customer_server_id"));
		URL newsURL = new URL(url);
		URLConnection urlConnection = newsURL.openConnection();
		InputStream inputStream = urlConnection.getInputStream();
		AppUtils.convertToStringResponse(inputStream);
	}
}
