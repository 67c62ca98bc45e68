package devTools;

import android.content.Context;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import encoding.ParamEncoder;

/**
 * The identifying parameters added to requests. They are plain query parameters taken from the
 * request and the device; nothing is secret.
 */
public class ApiSecurity {

    public static class Constants {

        /**
         * "deviceid=...&lang=..", plus "&auth_bizid=.." when a bizId is given; appended to a
         * query after "&".
         */
        public static String getAuthQS(String bizId, Context context) {
            StringBuilder qs = new StringBuilder();
            qs.append("deviceid=").append(encode(config.Constants.deviceId));
            qs.append("&lang=").append(encode(Locale.getDefault().getLanguage()));
            if (bizId != null && !bizId.isEmpty()) {
                qs.append("&auth_bizid=").append(encode(bizId));
            }
            return qs.toString();
        }

        /**
         * A user's query: position, user and (when given) token and app id, then the auth query.
         */
        public static String getUserQS(String latitude, String longitude, String user, String token, String appId) {
            StringBuilder qs = new StringBuilder();
            qs.append("lati=").append(encode(latitude));
            qs.append("&longt=").append(encode(longitude));
            qs.append("&user=").append(encode(user));
            if (token != null) {
                qs.append("&token=").append(encode(token));
            }
            if (appId != null) {
                qs.append("&appid=").append(encode(appId));
            }
            return qs.append('&').append(getAuthQS(null, null)).toString();
        }

        /**
         * The form body "data=<json>" followed by the auth query.
         */
        public static String getAuthPostBody(JSONObject params) {
            return ParamEncoder.encodeParams(params, true) + "&" + getAuthQS(null, null);
        }

        /**
         * As getAuthPostBody, plus country, reference and token fields for those given non-empty.
         */
        public static String getSignedPostBody(JSONObject params, String country, String reference, String token) {
            StringBuilder body = new StringBuilder(getAuthPostBody(params));
            if (country != null && !country.isEmpty()) {
                body.append("&country=").append(encode(country));
            }
            if (reference != null && !reference.isEmpty()) {
                body.append("&reference=").append(encode(reference));
            }
            if (token != null && !token.isEmpty()) {
                body.append("&token=").append(encode(token));
            }
            return body.toString();
        }

        private static String encode(String value) {
            try {
                return URLEncoder.encode(value == null ? "" : value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
    }
}
