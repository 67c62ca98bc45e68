/*
 * Groups the static helpers the screens call directly: a preferences store, toasts and alerts,
 * connectivity checks and query building, text cleanup, price spans, date and colour conversion,
 * view animations, screen metrics, image URLs and bitmaps, and device actions. Most families have
 * one core method, such as readString and writeString, showToast, toMillis, parse and hex, or
 * buildImageUrl, and the alias methods only forward to it, so changing the core changes every
 * alias. Date helpers read config.Constants.dateFormat on each call, and colour helpers go through
 * parse, which falls back to black. Methods without a Context use PaptapApplication's application
 * context, so that context must already be available.
 */
package devTools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.global.PaptapApplication;
import com.jaltaTix.BizBaseActivity;
import com.paptap.pt429723.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers. Settings, preferences and configuration values all live in ONE
 * SharedPreferences file (PREFS_NAME); the many getter and setter names below are aliases of
 * readString / writeString. A missing value reads as "" (or the given default), so a URL such as
 * paptapUrl or themeUrl is only what the launcher or a test has set.
 */
public class AppUtils {

    /**
     * Every settings key shares this one preferences file, so a value written through any alias is
     * read back by every other alias; renaming the file would leave values already stored on
     * devices unread.
     */
    private static final String PREFS_NAME = "paptap_settings";

    private static final String TAG = "AppUtils";

    //region settings store

    private static SharedPreferences store(Context context) {
        // The given context is narrowed to its application context, since the file is app-wide; a
        // null context falls back to PaptapApplication's context, which must then be non-null or
        // the next line throws NullPointerException.
        Context ctx = context != null ? context.getApplicationContext() : null;
        if (ctx == null) {
            ctx = PaptapApplication.getAppContext();
        }
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String readString(String key, String defaultValue, Context context) {
        // Reads with a null default so a missing key can be told apart from a stored value; only a
        // missing key yields defaultValue, while a stored empty string comes back as "".
        String value = store(context).getString(key, null);
        return value != null ? value : defaultValue;
    }

    private static void writeString(String key, String value, Context context) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // readString right after sees the new value; the caller gets no success result.
        store(context).edit().putString(key, value).apply();
    }

    public static String getSetting(String key) {
        return readString(key, "", null);
    }

    public static String getSetting(String key, Context context) {
        return readString(key, "", context);
    }

    public static void setSetting(String key, String value) {
        writeString(key, value, null);
    }

    public static void setSetting(String key, String value, Context context) {
        writeString(key, value, context);
    }

    /**
     * The int default is turned into text, so getSettingOrDefault("count", 5, ctx) returns "5"
     * when the key was never written, and the stored text otherwise.
     */
    public static String getSettingOrDefault(String key, int defaultValue, Context context) {
        return readString(key, String.valueOf(defaultValue), context);
    }

    public static String getConfigValue(String key) {
        return getSetting(key);
    }

    public static String getConfigValue(String key, Context context) {
        return getSetting(key, context);
    }

    public static String getConfig(String key) {
        return getSetting(key);
    }

    public static String getConfig(String key, Context context) {
        return getSetting(key, context);
    }

    public static String getConfigString(String key, Context context) {
        return getSetting(key, context);
    }

    public static String getCachedConfigValue(String key) {
        return getSetting(key);
    }

    public static String getAppSetting(String key, Context context) {
        return getSetting(key, context);
    }

    public static void saveConfigValue(String key, String value, Context context) {
        setSetting(key, value, context);
    }

    public static String getPref(String key) {
        return getSetting(key);
    }

    public static String getPref(String key, Context context) {
        return getSetting(key, context);
    }

    public static String getPrefWithContext(String key, Context context) {
        return getSetting(key, context);
    }

    public static String getPrefOrDefault(String key, int defaultValue, Context context) {
        return getSettingOrDefault(key, defaultValue, context);
    }

    public static String getPreference(String key) {
        return getSetting(key);
    }

    public static String getPreference(String key, Context context) {
        return getSetting(key, context);
    }

    public static String getPreference(String key, int defaultValue, Context context) {
        return getSettingOrDefault(key, defaultValue, context);
    }

    public static String getStoredValue(String key) {
        return getSetting(key);
    }

    public static String getLocalValue(String key) {
        return getSetting(key);
    }

    public static void setLocalValue(String key, String value) {
        setSetting(key, value);
    }

    public static void savePref(String key, String value) {
        setSetting(key, value);
    }

    public static void savePref(String key, int value) {
        // The int is stored as text, so a later getPref on the same key returns "3" for 3, not a
        // number.
        setSetting(key, String.valueOf(value));
    }

    public static void setPref(String key, String value) {
        setSetting(key, value);
    }

    public static void setPreference(String key, String value, Context context) {
        setSetting(key, value, context);
    }

    public static void setPreference(String key, int value, Context context) {
        setSetting(key, String.valueOf(value), context);
    }

    public static void savePreference(String key, String value, Context context) {
        setSetting(key, value, context);
    }

    /**
     * The app runs as a preview (the "isAppetize" setting is "1").
     */
    public static boolean isPreview() {
        // The comparison is exact: only "1" counts, while "true", " 1" or a missing key ("") do
        // not.
        return getSetting("isAppetize").equals("1");
    }

    //endregion

    //region toasts and dialogs

    /**
     * Shows the message as a toast. The parent view group and the type ("error", "success")
     * come from the custom toast layout callers once used; the text is what is shown.
     */
    public static void showToast(Context context, ViewGroup parent, String message, String type) {
        showToast(context, parent, message, type, false);
    }

    public static void showToast(Context context, ViewGroup parent, String message, String type, boolean longDuration) {
        if (context == null || message == null) {
            return;
        }
        // Callers also report from background threads (the checkout's payment steps): the toast
        // is posted to the main thread then.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // Re-posts the same call to the main looper, where the Looper check passes and the
            // toast is built; this call returns at once, so the toast appears after the caller has
            // moved on.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> showToast(context, parent, message, type, longDuration));
            return;
        }
        // parent and type are not read; only the text and the duration decide the toast.
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * As showToast; the toast sits yOffset pixels above its usual place.
     */
    public static void showToast(Context context, ViewGroup parent, String message, String type, int yOffset, boolean longDuration) {
        // A null context or message shows nothing; unlike the five-argument overload, this one has
        // no switch to the main thread.
        if (context == null || message == null) {
            return;
        }
        Toast toast = Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // A zero offset keeps the system's default placement; any other value pins the toast to
        // bottom centre, for example yOffset 120 puts it 120 px above the bottom edge.
        if (yOffset != 0) {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        }
        toast.show();
    }

    public static void showCustomToast(Context context, ViewGroup parent, String message, String type) {
        showToast(context, parent, message, type, false);
    }

    public static void showCustomToast(Context context, ViewGroup parent, String message, String type, boolean longDuration) {
        showToast(context, parent, message, type, longDuration);
    }

    public static void showToastMessage(Context context, ViewGroup parent, String message, String type) {
        showToast(context, parent, message, type, false);
    }

    public static void showToastMessage(Context context, ViewGroup parent, String message, String type, boolean longDuration) {
        showToast(context, parent, message, type, longDuration);
    }

    /**
     * Shows an alert with a title, a message and one OK button. The last argument names the
     * action the dialog stands for (for example "askForMerchant").
     */
    public static void showDialog(Context context, boolean cancelable, String title, String message, String extra, String action) {
        if (context == null) {
            return;
        }
        // The OK button has a null listener, so it only closes the dialog; extra and action are
        // not read, so nothing runs after the dialog closes.
        new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlert(Context context, boolean cancelable, String title, String message, String extra, String action) {
        showDialog(context, cancelable, title, message, extra, action);
    }

    public static void showAlertDialog(Context context, boolean cancelable, String title, String message, String extra, String action) {
        showDialog(context, cancelable, title, message, extra, action);
    }

    /**
     * A screen (module) could not be opened: tells the user, and closes the activity when asked.
     */
    public static void showModuleError(BizBaseActivity activity, boolean finish) {
        // Goes through showToastMessage, so it is posted to the main thread when needed; the text
        // is the comunication_error string resource, and finishing is left to the flag so a caller
        // can keep the screen open.
        showToastMessage(activity, null, activity.getString(R.string.comunication_error), "error", false);
        if (finish) {
            activity.finish();
        }
    }

    //endregion

    //region network

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(null);
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context falls back to the application context, which is enough for the system
        // service lookup.
        Context ctx = context != null ? context : PaptapApplication.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device is reported offline instead of throwing.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or an active one that is not yet connected, both count as offline.
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isNetworkAvailable(null);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean hasInternet() {
        return isNetworkAvailable(null);
    }

    public static String convertToStringResponse(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Always decoded as UTF-8, whatever charset the response declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            // Reads 4096 chars at a time; the finally closes the reader, and the stream under it,
            // even when a read throws, and the IOException still reaches the caller.
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Builds "&key=value&key=value" with URL-encoded values, to follow a query that has begun.
     */
    public static String buildQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each pair starts with '&', so the result can go straight after an existing
                // query; a null or empty map gives "", and pairs follow the map's iteration order.
                appendParam(sb, entry.getKey(), entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * The map's pairs followed by the JSON object's pairs, as one query string.
     */
    public static String buildQuery(Map<String, String> params, JSONObject extra) {
        StringBuilder sb = new StringBuilder(buildQuery(params));
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers and booleans into their text, so every value is sent as
                // a string.
                appendParam(sb, key, extra.optString(key));
            }
        }
        return sb.toString();
    }

    private static void appendParam(StringBuilder sb, String key, String value) {
        try {
            // Key and value are both URL-encoded as UTF-8, for example key q with value "a b&c"
            // appends "&q=a+b%26c"; a null value gives "&q=".
            sb.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (IOException e) {
            // UTF-8 is always supported, so this branch is not reached in practice; it only
            // handles the checked exception.
            Log.e(TAG, "encode", e);
        }
    }

    //endregion

    //region text

    public static boolean isBlank(String value) {
        // Trims before checking, so "  " and " null " count as blank, as well as the literal text
        // "null".
        return value == null || value.trim().isEmpty() || value.trim().equals("null");
    }

    public static boolean isEmpty(Object value) {
        // Unlike isBlank, whitespace counts as content here: " " is not empty.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNullOrEmpty(Object value) {
        // The "null" check runs on the untrimmed text, so "null" is caught by it but " null " is
        // not.
        return value == null || value.toString().trim().isEmpty() || value.toString().equals("null");
    }

    /**
     * Doubles single quotes so the value can sit inside '...' in an SQL string.
     */
    public static String escapeSql(String value) {
        // For example it's becomes it''s; null becomes "" so callers can concatenate without a
        // null check.
        return value == null ? "" : value.replace("'", "''");
    }

    public static String escape(String value) {
        return escapeSql(value);
    }

    public static String escapeQuotes(String value) {
        return escapeSql(value);
    }

    /**
     * Turns backslash-escaped quotes (\' and \") back into plain quotes.
     */
    public static String unescapeQuotes(String value) {
        if (value == null) {
            return "";
        }
        // Only a backslash right before a quote is removed, so \'x\' becomes 'x' and other
        // backslashes stay.
        return value.replace("\\'", "'").replace("\\\"", "\"");
    }

    /**
     * A server text value without backslash escapes; null and "null" read as "".
     */
    public static String cleanText(String value) {
        // Checked before unescaping so the literal "null" maps to "" instead of being shown;
        // trimming comes last.
        if (value == null || value.equals("null")) {
            return "";
        }
        return unescapeQuotes(value).trim();
    }

    /**
     * Decodes HTML entities (&amp; and the like) in a stored text.
     */
    public static String decodeText(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        // Text without '&' cannot hold an entity, so it skips the HTML parse and keeps its exact
        // characters, including newlines that the parse would collapse.
        if (text.indexOf('&') < 0) {
            return text;
        }
        // FROM_HTML_MODE_LEGACY exists from API 24; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(text).toString();
    }

    public static String join(List<String> values) {
        return join(values, ",");
    }

    public static String join(List<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                // The separator goes only between values, so [a, b, c] with "," gives "a,b,c"; a
                // null list gives "", while a null element is appended as "null".
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidPhone(String phone) {
        if (phone == null) {
            return false;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        // Both checks must pass: at least six digits once everything else is stripped, so "(12)
        // 345-67" with seven passes that part, and the Android PHONE pattern on the trimmed text.
        return digits.length() >= 6 && Patterns.PHONE.matcher(phone.trim()).matches();
    }

    public static String getYoutubeVideoId(String url) {
        if (url == null) {
            return "";
        }
        // Takes the first 11-character id after youtu.be/, v=, /embed/, /v/ or /shorts/, for
        // example "...watch?v=abcdefghijk&t=5" yields abcdefghijk.
        Matcher matcher = Pattern.compile("(?:youtu\\.be/|v=|/embed/|/v/|/shorts/)([A-Za-z0-9_-]{11})").matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Without any such marker, an input of exactly 11 characters is taken as a bare id;
        // anything else yields "".
        return url.length() == 11 ? url : "";
    }

    //endregion

    //region prices

    /**
     * "12.50 USD": the part after the first word (the currency) is drawn smaller.
     */
    public static SpannableString formatPrice(String text) {
        if (text == null) {
            return new SpannableString("");
        }
        int space = text.indexOf(' ');
        // With no space there is no currency part, so nothing is styled; otherwise styling starts
        // just after the first space, so "12.50 USD" shrinks "USD".
        return space < 0 ? new SpannableString(text) : styleCurrency(text, space + 1, text.length());
    }

    /**
     * The last styledWords space-separated words are drawn smaller, for example
     * ("12 $ /", 2) makes "$ /" small.
     */
    public static SpannableString formatPrice(String text, int styledWords) {
        if (text == null) {
            return new SpannableString("");
        }
        // Walks back from the end one space per styled word; start ends on the space before the
        // first styled word.
        int start = text.length();
        for (int i = 0; i < styledWords; i++) {
            // Searching from start - 1 skips the space already found: for "12 $ /" with 2, the
            // first pass finds the space at 4 and the second the one at 2, so styling runs from 3
            // and covers "$ /".
            int space = text.lastIndexOf(' ', start - 1);
            // Fewer spaces than styledWords leaves the whole text unstyled; styledWords 0 passes
            // length + 1, which styleCurrency clamps to an empty range, so nothing is styled.
            if (space < 0) {
                return new SpannableString(text);
            }
            start = space;
        }
        return styleCurrency(text, start + 1, text.length());
    }

    public static SpannableString formatPriceText(String text) {
        return formatPrice(text);
    }

    public static SpannableString formatCurrency(String text) {
        return formatPrice(text);
    }

    public static SpannableString formatText(String text) {
        return formatPrice(text);
    }

    public static SpannableString formatText(String text, int styledWords) {
        return formatPrice(text, styledWords);
    }

    public static SpannableString styleCurrency(String text, int start, int end) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        // Both bounds are clamped into the text and to never falls below from, so out-of-range or
        // reversed indexes never throw and an empty range adds no span; the span draws the range
        // at 70% of normal size.
        int from = Math.max(0, Math.min(start, spannable.length()));
        int to = Math.max(from, Math.min(end, spannable.length()));
        if (to > from) {
            spannable.setSpan(new RelativeSizeSpan(0.7f), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    //endregion

    //region dates

    /**
     * A date value as milliseconds: a number (Unix seconds or milliseconds) or a text
     * "yyyy-MM-dd[ HH:mm[:ss]]". Returns null when it cannot be read.
     */
    private static Long toMillis(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            // Values below 100,000,000,000 are taken as Unix seconds and multiplied by 1000, so
            // 1,500,000,000 becomes 1,500,000,000,000 ms; larger values are kept as milliseconds,
            // and zero and negative values count as seconds.
            return number < 100000000000L ? number * 1000L : number;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || text.equals("null")) {
            return null;
        }
        // All-digit text, optionally negative, is parsed as a number and follows the
        // seconds-or-milliseconds rule above; more than 19 digits throws NumberFormatException.
        if (text.matches("-?\\d+")) {
            return toMillis(Long.parseLong(text));
        }
        // Tried longest first, because parse accepts a leading match and the date-only pattern
        // would drop the time part; parsing uses the device's default time zone.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy"};
        for (String pattern : patterns) {
            try {
                // A new formatter for each try, since SimpleDateFormat is not thread-safe; it is
                // lenient by default, so out-of-range fields roll over instead of failing.
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text).getTime();
            } catch (ParseException ignore) {
            }
        }
        return null;
    }

    private static String datePattern() {
        // "1" gives month first and anything else day first; it is read on every call, so a change
        // to config.Constants.dateFormat takes effect at once.
        return config.Constants.dateFormat.equals("1") ? "MM/dd/yyyy" : "dd/MM/yyyy";
    }

    private static String timePattern() {
        // hh:mm a is the 12-hour clock with an am/pm marker; HH:mm runs 00 to 23.
        return config.Constants.dateFormat.equals("1") ? "hh:mm a" : "HH:mm";
    }

    public static String formatDate(Object value) {
        Long millis = toMillis(value);
        if (millis == null) {
            // Unreadable input comes back as its own text instead of "", so the caller still sees
            // the raw value; null gives "".
            return value == null ? "" : value.toString();
        }
        return new SimpleDateFormat(datePattern(), Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(Object value) {
        Long millis = toMillis(value);
        if (millis == null) {
            return value == null ? "" : value.toString();
        }
        return new SimpleDateFormat(timePattern(), Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTimestamp(Object value) {
        return formatDate(value);
    }

    /**
     * A redeem time as date and time.
     */
    public static String formatRedeemDate(Object value) {
        Long millis = toMillis(value);
        if (millis == null) {
            return "";
        }
        // Unlike formatDate, unreadable input yields "" here.
        return new SimpleDateFormat(datePattern() + " " + timePattern(), Locale.getDefault()).format(new Date(millis));
    }

    /**
     * "05/Mar 2024": the day, a slash, then month and year.
     */
    public static String formatDayMonth(Object value) {
        Long millis = toMillis(value);
        if (millis == null) {
            // Unreadable input yields the bare separator "/".
            return "/";
        }
        return new SimpleDateFormat("dd/MMM yyyy", Locale.getDefault()).format(new Date(millis));
    }

    public static String currentDate() {
        // The current millisecond count is far above the seconds threshold, so toMillis keeps it
        // as milliseconds.
        return formatDate(System.currentTimeMillis());
    }

    public static String getTodayDate() {
        return currentDate();
    }

    /**
     * A time in milliseconds; a value given in seconds is turned into milliseconds.
     */
    public static Long normalizeTime(long time) {
        // The long is boxed into a Number, so toMillis takes its Number branch and never returns
        // null here.
        return toMillis(time);
    }

    /**
     * Whole days from now (or from start, when start is later) until the given date, as text;
     * "0" once it has passed.
     */
    public static String getDaysLeft(Object endDate) {
        return getDaysLeft(endDate, null);
    }

    public static String getDaysLeft(Object endDate, Object startDate) {
        Long end = toMillis(endDate);
        if (end == null) {
            // An unreadable end date reads as no days left.
            return "0";
        }
        long from = System.currentTimeMillis();
        Long start = toMillis(startDate);
        // A start date in the future moves the reference point forward, so the count runs from the
        // start instead of from now; a past or unreadable start is ignored.
        if (start != null && start > from) {
            from = start;
        }
        // Rounded up: 1.2 days left shows "2" and a few minutes left shows "1"; a negative
        // difference is clamped to "0".
        long days = (long) Math.ceil((end - from) / (double) DateUtils.DAY_IN_MILLIS);
        return String.valueOf(Math.max(0, days));
    }

    public static String daysRemaining(Object endDate) {
        return getDaysLeft(endDate);
    }

    /**
     * The days left until date (the value itself when date cannot be read).
     */
    public static String formatValue(Object value, Object date) {
        // Only a readable date switches to the day count; otherwise value is passed through as
        // text.
        if (toMillis(date) == null) {
            return value == null ? "" : value.toString();
        }
        return getDaysLeft(date);
    }

    public static String getTimeAgo(long time, long now) {
        // Gives text such as "5 minutes ago" in the device language, with minutes as the smallest
        // unit; a time after now reads as a future span.
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static long addEventReminder(ContentResolver resolver, long eventId, int minutes) {
        ContentValues values = new ContentValues();
        // Adds a reminder row for an existing calendar event; METHOD_ALERT notifies the given
        // number of minutes before it, and the insert needs calendar write permission.
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        android.net.Uri uri = resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
        // The new row id is the last segment of the returned URI; -1 when the insert returned no
        // URI.
        return uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;
    }

    //endregion

    //region colours

    /**
     * A colour text "#RRGGBB", "#AARRGGBB" or "RRGGBB" as an int; black when it cannot be read.
     */
    private static int parse(Object color) {
        if (color == null) {
            return Color.BLACK;
        }
        // An Integer is taken as an already packed ARGB colour and returned unchanged.
        if (color instanceof Integer) {
            return (Integer) color;
        }
        String text = color.toString().trim();
        // A missing '#' is added, so "ff0000" and "#ff0000" read the same; any text
        // Color.parseColor rejects, such as a wrong length, gives black.
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    private static String hex(int color) {
        // Opaque colours are written with six hex digits, the rest with alpha first as eight, so
        // 0x80FF0000 gives "#80FF0000".
        if (Color.alpha(color) == 0xFF) {
            return String.format("#%06X", 0xFFFFFF & color);
        }
        return String.format("#%08X", color);
    }

    private static boolean isLight(int color) {
        // Weighted brightness from 0 to 1, with alpha ignored; pure red gives 0.299 × 255 / 255 =
        // 0.299, which counts as dark.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    public static int toColorInt(Object color) {
        return parse(color);
    }

    public static int toColor(Object color) {
        return parse(color);
    }

    public static int getColor(Object color) {
        return parse(color);
    }

    /**
     * Round-trips through parse, so any input comes back in upper-case canonical form: "ff0000"
     * gives "#FF0000" and unreadable text gives "#000000".
     */
    public static String toHexColor(Object color) {
        return hex(parse(color));
    }

    public static String toColorHex(Object color) {
        return hex(parse(color));
    }

    public static String toColorString(Object color) {
        return hex(parse(color));
    }

    public static String normalizeColor(Object color) {
        return hex(parse(color));
    }

    public static String parseThemeColor(Object color) {
        return hex(parse(color));
    }

    /**
     * The colour for icons drawn on the given background: black or white, whichever stands out.
     */
    public static String getIconColor(Object backgroundColor) {
        return getContrastColor(backgroundColor);
    }

    /**
     * The given colour text as an asset colour value ("#RRGGBB"); any other text is passed on.
     */
    public static String toAssetPath(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString().trim();
        // Only six- or eight-digit hex, with or without '#', is normalised; any other text, such
        // as a file name, is returned trimmed and unchanged.
        return text.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})") ? hex(parse(text)) : text;
    }

    /**
     * "#000000" on a light colour, "#FFFFFF" on a dark one.
     */
    public static String getContrastColor(Object color) {
        // Yellow #FFFF00 scores (0.299 + 0.587) = 0.886, so it is light and gets black; red scores
        // 0.299 and gets white.
        return isLight(parse(color)) ? "#000000" : "#FFFFFF";
    }

    public static int contrastColor(Object color) {
        return isLight(parse(color)) ? Color.BLACK : Color.WHITE;
    }

    public static String darkenColor(Object color) {
        // Scales each channel to 80%, so #FF8000 becomes #CC6600.
        return hex(shadeColor(parse(color), 0.8f));
    }

    /**
     * Each RGB channel multiplied by factor (below 1 darkens); alpha is kept.
     */
    public static int shadeColor(int color, float factor) {
        // Capped at 255 so a factor above 1 lightens without spilling into the next channel;
        // rounding turns 128 × 0.8 = 102.4 into 102.
        int red = Math.min(255, Math.round(Color.red(color) * factor));
        int green = Math.min(255, Math.round(Color.green(color) * factor));
        int blue = Math.min(255, Math.round(Color.blue(color) * factor));
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * The colour with its alpha set to factor (0..1).
     */
    public static int adjustAlpha(int color, float factor) {
        // The factor is clamped to 0..1 first, so 0.4 gives alpha 102 and 1.5 gives 255.
        int alpha = Math.round(255 * Math.max(0f, Math.min(1f, factor)));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int withAlpha(int color, float factor) {
        return adjustAlpha(color, factor);
    }

    /**
     * The colour with the given two-digit hex alpha ("33" is 20%).
     */
    public static int withAlpha(Object color, String hexAlpha) {
        int base = parse(color);
        int alpha;
        try {
            // The & 0xFF keeps only the low byte, so "1FF" gives 0xFF; null or unreadable text
            // falls back to fully opaque.
            alpha = Integer.parseInt(hexAlpha, 16) & 0xFF;
        } catch (NumberFormatException e) {
            alpha = 0xFF;
        }
        return Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base));
    }

    public static int getColorWithAlpha(Object color, String hexAlpha) {
        return withAlpha(color, hexAlpha);
    }

    public static int colorWithAlpha(Object color, String hexAlpha) {
        return withAlpha(color, hexAlpha);
    }

    /**
     * A faded form of the colour (40% alpha), for hints and separators.
     */
    public static int getFadedColor(Object color) {
        // 0x66 is 102 of 255, i.e. 40%.
        return withAlpha(color, "66");
    }

    public static int toFadedColor(Object color) {
        return getFadedColor(color);
    }

    /**
     * The text colour for labels: the colour at 60% alpha.
     */
    public static int getLabelColor(Object color) {
        // 0x99 is 153 of 255, i.e. 60%.
        return withAlpha(color, "99");
    }

    //endregion

    //region views

    public static void tintImage(ImageView imageView, int color) {
        if (imageView != null) {
            // SRC_ATOP keeps the image's own transparency and paints the colour only over its
            // visible pixels.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void tintView(ImageView imageView, int color) {
        tintImage(imageView, color);
    }

    public static void setTint(ImageView imageView, int color) {
        tintImage(imageView, color);
    }

    public static void tintIcon(ImageView imageView, int color) {
        tintImage(imageView, color);
    }

    public static void tint(ImageView imageView, int color) {
        tintImage(imageView, color);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (view != null) {
            // A null view is ignored; a null drawable clears the background.
            view.setBackground(drawable);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        setBackgroundDrawable(view, drawable);
    }

    public static void setViewBackground(View view, Drawable drawable) {
        setBackgroundDrawable(view, drawable);
    }

    public static void hideKeyboard(Object inputMethodManager, IBinder windowToken) {
        // Takes the manager as Object; anything that is not an InputMethodManager, including null,
        // is ignored without error.
        if (inputMethodManager instanceof InputMethodManager) {
            ((InputMethodManager) inputMethodManager).hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Grows the view from zero to its wrap-content height and shows it.
     */
    public static void expand(final View view) {
        // Measures at most as wide as the parent, with unlimited height, to get the height the
        // content wants; a parent not yet laid out reports width 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()) != null ? ((View) view.getParent()).getWidth() : 0,
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        // Starts almost collapsed before the view is made visible, so it does not show at full
        // height on the first frame.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT instead of the measured
                // number, so later content changes still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Every animation in this class lasts 250 ms.
        animation.setDuration(250);
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view to zero height, then hides it (GONE).
     */
    public static void collapse(final View view) {
        // Uses the last measured height, so the view needs a completed layout; a view never
        // measured has 0 and simply goes GONE.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // On the last frame the view is hidden, but its height stays at the last small
                    // value; expand sets a new height before showing it again.
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(250);
        view.startAnimation(animation);
    }

    /**
     * Animates the view's height from one value to another (pixels).
     */
    public static void animateHeight(final View view, final int fromHeight, final int toHeight) {
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear in the interpolated time, so 100 to 300 at 0.25 gives 150, and the final
                // frame lands exactly on toHeight.
                view.getLayoutParams().height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(250);
        view.startAnimation(animation);
    }

    /**
     * Fades the view in and shows it.
     */
    public static void animateIn(View view) {
        view.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(250);
        view.startAnimation(animation);
    }

    /**
     * Fades the view out and hides it (GONE).
     */
    public static void animateOut(final View view) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(250);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    public static void hideView(View view) {
        if (view != null) {
            // Any running animation is cleared first, so it cannot keep drawing the view after it
            // is hidden.
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the view out; the listener is told when the animation ends (callers remove the view
     * there).
     */
    public static void removeWithAnimation(View view, Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(250);
        // setFillAfter keeps the view transparent once the fade ends; its visibility is not
        // changed here, so it still takes up layout space until the listener removes it.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * The position of the row whose first column (_id) equals id, or 0.
     */
    public static int get_spin_index(Cursor cursor, String id) {
        if (cursor == null || id == null) {
            return 0;
        }
        // The cursor's current row is saved and restored after the scan, so a caller bound to the
        // cursor is left where it was.
        int position = cursor.getPosition();
        int index = 0;
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is compared as text and the first match wins; no match returns 0, the
                // same as a match in the first row.
                if (id.equals(cursor.getString(0))) {
                    index = cursor.getPosition();
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.moveToPosition(position);
        return index;
    }

    //endregion

    //region screen

    private static DisplayMetrics metrics() {
        // Needs PaptapApplication's context to be set, since there is no context argument to fall
        // back on.
        return PaptapApplication.getAppContext().getResources().getDisplayMetrics();
    }

    public static int dpToPx(int dp) {
        // Rounded, so 10 dp at density 2.75 is 27.5 and gives 28 px.
        return Math.round(dp * metrics().density);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /**
     * Screen width and height in pixels, in that order.
     */
    public static ArrayList<Integer> getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        ArrayList<Integer> size = new ArrayList<>();
        size.add(displayMetrics.widthPixels);
        size.add(displayMetrics.heightPixels);
        return size;
    }

    /**
     * 0 small, 1 normal, 2 large, 3 extra large (-1 undefined).
     */
    public static int getScreenSizeClass(Context context) {
        // The masked size field is 1 for small through 4 for extra large and 0 for undefined, so
        // subtracting 1 gives the documented range.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size - 1;
    }

    public static boolean isTablet(Context context) {
        // A smallest width of 600 dp or more counts as a tablet; the smallest width does not
        // change with rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    //endregion

    //region images

    /**
     * The image name when it is already a full URL, else the URL built from it; "" when the name
     * is empty.
     */
    public static String buildImageUrl(String url, String imageName) {
        if (isBlank(imageName)) {
            // isBlank makes "null" and whitespace-only names give "" as well.
            return "";
        }
        String name = imageName.trim();
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return name;
        }
        if (name.startsWith("//")) {
            // Protocol-relative names such as "//host/a.png" get https.
            return "https:" + name;
        }
        // Any other name returns the given url argument unchanged.
        return url;
    }

    public static String resolveImageUrl(String url, String imageName) {
        return buildImageUrl(url, imageName);
    }

    public static String getImageUrl(String url, String imageName) {
        return buildImageUrl(url, imageName);
    }

    /**
     * A full URL for an image path: protocol-relative gets https, a relative path gets paptapUrl.
     */
    public static String normalizeImageUrl(Object imageUrl) {
        if (imageUrl == null) {
            return "";
        }
        String url = imageUrl.toString().trim();
        // Absolute http(s) URLs, file: URLs and "" pass through unchanged.
        if (url.isEmpty() || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        // A leading '/' is dropped so the join has one slash, so base B and "/img/a.png" give
        // "B/img/a.png"; if paptapUrl was never stored, the result starts with "/".
        return String.format("%s/%s", getSetting("paptapUrl"), url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * The image's URL (as buildImageUrl); ImageLoader caches it under its last path segment.
     */
    public static String buildFileName(String url, String imageName) {
        return buildImageUrl(url, imageName);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Scales to exactly width x height, so the aspect ratio is not kept; filtering smooths the
        // result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Downloads an image and scales it to width x height; null when it cannot be loaded.
     */
    public static Bitmap loadBitmap(Object imageUrl, int height, int width) {
        try {
            // Blocking network I/O: on the main thread Android throws
            // NetworkOnMainThreadException, so callers run this on a background thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(normalizeImageUrl(imageUrl)).openConnection();
            // 15 s to connect and 15 s between reads, so a stalled server ends in an IOException
            // and a null result instead of hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream inputStream = connection.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap == null) {
                    return null;
                }
                // Scales only when both sizes are positive, otherwise the decoded size is kept;
                // the parameters come height first, then width.
                return width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
            } finally {
                // Closed in finally, also when decoding returns null or throws.
                inputStream.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException gives null, including a malformed URL or an HTTP error status
            // reported by getInputStream.
            Log.e(TAG, "loadBitmap", e);
            return null;
        }
    }

    /**
     * The bitmap cut to the shape of the mask drawable (its opaque part). The result is also
     * saved as cacheKey in the image cache folder, where ImageLoader.isCached finds it.
     */
    public static Bitmap maskBitmap(Bitmap bitmap, String folder, String cacheKey, int maskResId, Context context) {
        if (bitmap == null) {
            return null;
        }
        Drawable mask = ContextCompat.getDrawable(context, maskResId);
        if (mask == null) {
            // A missing mask returns the source bitmap uncut and writes nothing to the cache.
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The mask is stretched to the bitmap's size and drawn first; SRC_IN then keeps the photo
        // only where the mask has alpha, so the mask's transparent areas stay transparent.
        mask.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mask.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        File file = ImageLoader.cacheFile(context, folder, cacheKey);
        // The folder is created if missing; if that fails, the bitmap is still returned but not
        // cached.
        if (file.getParentFile().exists() || file.getParentFile().mkdirs()) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // PNG keeps the transparent areas; PNG ignores the quality argument.
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A write failure is only logged, and the masked bitmap is returned either way.
                Log.w(TAG, "maskBitmap cache", e);
            }
        }
        return result;
    }

    /**
     * Draws a rounded frame of the given colour and stroke width around the width x height area
     * of the bitmap and returns it.
     */
    public static Bitmap applyFrame(Bitmap bitmap, int height, int width, int color, int strokeWidth, float radiusX, float radiusY) {
        // A mutable bitmap is drawn on in place, so the caller's bitmap changes; an immutable one
        // is copied first.
        Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        // The stroke is centred on its path, so insetting by half its width keeps it fully inside
        // the area; a width of 4 insets by 2 px.
        float half = strokeWidth / 2f;
        canvas.drawRoundRect(new RectF(half, half, width - half, height - half), radiusX, radiusY, paint);
        return result;
    }

    public static String getDownloadsPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    //endregion

    //region device and app

    public static boolean isAmazonDevice() {
        // Case-insensitive match on the manufacturer string.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * From Android 12 the user may grant approximate location only, so fine location is not
     * required.
     */
    public static boolean isFineLocationOptional() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static void logEvent(String action, String label, String category, String type) {
        // Only written to the debug log; nothing here sends it anywhere.
        Log.d(TAG, String.format("event %s label=%s category=%s type=%s", action, label, category, type));
    }

    /**
     * Opens the system share sheet with the subject and text (the link appended when the text
     * does not hold it); smsText is the SMS body.
     */
    public static void sendShareIntent(Activity activity, String subject, String text, String smsText, String link) {
        String body = text == null ? "" : text;
        // The link is added once, after a space, and only when the text does not already contain
        // it, so text "Try it" and link L give "Try it L".
        if (!isBlank(link) && !body.contains(link)) {
            body = body.isEmpty() ? link : body + " " + link;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra("sms_body", smsText);
        // The chooser is always shown, titled with the subject, even when the user has set a
        // default app.
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * The name of a country from the local Country table; the value itself when it is not an id
     * there.
     */
    public static String getCountryName(Object countryId, Context context) {
        String id = countryId == null ? "" : countryId.toString();
        if (id.isEmpty()) {
            return "";
        }
        // The id is bound as a query parameter; a missing row or an empty name falls back to the
        // id text.
        String name = new DatabaseHelper(context).querySingleValue("SELECT country_name FROM Country WHERE country_id = ?", id);
        return name == null || name.isEmpty() ? id : name;
    }

    /**
     * After the customer signed in: the badges are refreshed.
     */
    public static void onCustomerSignedIn(BizBaseActivity activity) {
        activity.refreshNotificationBadge();
    }

    /**
     * Stored data changed under the screen: the activity is recreated to show it.
     */
    public static void notifyDataChanged(FragmentActivity activity) {
        refreshApp(activity);
    }

    public static void refreshApp(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            // Skipped for a null or finishing activity; recreate() rebuilds the activity with its
            // saved instance state.
            activity.recreate();
        }
    }

    //endregion
}
