/*
 * Builds app request bodies through ParamEncoder, always URL-encoding the JSON text.
 */
package helpers;

import org.json.JSONObject;

import encoding.ParamEncoder;

public class Constants {

    /**
     * The request body "data=<json>".
     */
    public static String encodeRequest(JSONObject params) {
        return ParamEncoder.encodeParams(params, true);
    }
}
