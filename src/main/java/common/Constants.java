/*
 * Forwards to other classes: screenWidth is copied from config.Constants once at class load,
 * getCustomerId reads it there on each call, and both payload methods call
 * ParamEncoder.encodeParams alike.
 */
package common;

import org.json.JSONObject;

import encoding.ParamEncoder;

/**
 * Values and request bodies of the admin and booking requests.
 */
public class Constants {

    public static int screenWidth = config.Constants.screenWidth;

    public static String getCustomerId() {
        return config.Constants.getCustomerId();
    }

    public static String buildPayload(JSONObject params, boolean urlEncode) {
        return ParamEncoder.encodeParams(params, urlEncode);
    }

    public static String encodeParams(JSONObject params, boolean urlEncode) {
        return ParamEncoder.encodeParams(params, urlEncode);
    }
}
