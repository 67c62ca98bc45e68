package encoding;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The one body format of the app's POST requests: a form with one field, data, holding the
 * request's JSON text ("data=%7B...%7D").
 */
public class ParamEncoder {

    /**
     * "data=" followed by the JSON text, URL-encoded when urlEncode is set (as a form field must
     * be), else as it is.
     */
    public static String encodeParams(JSONObject params, boolean urlEncode) {
        String json = params != null ? params.toString() : "{}";
        if (!urlEncode) {
            return "data=" + json;
        }
        try {
            return "data=" + URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "data=" + json;
        }
    }
}
