package com.admin.elements;

import org.json.JSONObject;

import encoding.ParamEncoder;

public class ApiSettings {

    public static class Constants {

        /**
         * The customer's id on the server, from the business's first call (initialBizCall).
         */
        public static String serverCustomerId = "";

        public static String buildPostData(JSONObject params, boolean urlEncode) {
            return ParamEncoder.encodeParams(params, urlEncode);
        }
    }
}
