package config;

import android.content.Context;
import android.util.DisplayMetrics;

import com.global.PaptapApplication;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import devTools.ApiSecurity;
import devTools.AppUtils;

/**
 * App-wide values: this device's customer id, the date format and the screen size, and the
 * request bodies built from them.
 */
public class Constants {

    /**
     * This install's customer id: made once and kept in the setting "device_id". It is the
     * customer's cust_id locally and the customerID the server knows.
     */
    public static String deviceId = loadDeviceId();

    /**
     * The customer id sent as cust_id with the customer's requests.
     */
    public static String URL_PREFS = deviceId;

    public static String customerId = deviceId;
    public static String customerKey = deviceId;

    /**
     * "1" shows dates month first (MM/dd/yyyy) and times on a 12-hour clock; "0" day first and
     * 24 hours. Month first where the device's country writes it so.
     */
    public static String dateFormat = Locale.getDefault().getCountry().equals("US") ? "1" : "0";
    public static String dateFormatCode = dateFormat;

    public static int screenWidth = displayMetrics() != null ? displayMetrics().widthPixels : 0;
    public static int screenHeight = displayMetrics() != null ? displayMetrics().heightPixels : 0;

    private static String loadDeviceId() {
        String id = "";
        try {
            id = AppUtils.getSetting("device_id");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString().replace("-", "");
                AppUtils.setSetting("device_id", id);
            }
        } catch (RuntimeException noContext) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        return id;
    }

    private static DisplayMetrics displayMetrics() {
        Context context = PaptapApplication.getAppContext();
        return context != null ? context.getResources().getDisplayMetrics() : null;
    }

    public static String getCustomerId() {
        return deviceId;
    }

    public static String getUserId() {
        return deviceId;
    }

    /**
     * A built query string as the form body "data=...".
     */
    public static String wrap(String queryString) {
        try {
            return "data=" + URLEncoder.encode(queryString == null ? "" : queryString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "data=" + queryString;
        }
    }

    public static String buildRequest(JSONObject params, String country, String reference, String token) {
        return ApiSecurity.Constants.getSignedPostBody(params, country, reference, token);
    }
}
