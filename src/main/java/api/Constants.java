/*
 * Builds checkout request bodies from JSON parameters: one encoded through ParamEncoder, the other
 * signed by ApiSecurity with country, reference and token.
 */
package api;

import org.json.JSONObject;

import devTools.ApiSecurity;
import encoding.ParamEncoder;

/**
 * Request bodies of the checkout.
 */
public class Constants {

    public static String buildRequest(JSONObject params) {
        // The second argument is ParamEncoder's URL-encoding flag, as ApiSettings.buildPostData
        // passes it.
        return ParamEncoder.encodeParams(params, true);
    }

    public static String buildOrderParams(JSONObject params, String country, String reference, String token) {
        return ApiSecurity.Constants.getSignedPostBody(params, country, reference, token);
    }
}
