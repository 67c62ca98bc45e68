/*
 * Fetches a Yelp business as raw JSON text over HttpURLConnection. Each GET is signed with an
 * OAuth 1.0a HMAC-SHA1 Authorization header built from the four keys given at construction.
 * getBusiness builds the URL and get opens the connection and reads the body. authorizationHeader
 * computes a fresh nonce, timestamp and signature for that exact URL, so each request gets its own
 * header.
 */
package com.global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A request to the Yelp API (v2), signed with OAuth 1.0a (HMAC-SHA1) using the keys that the
 * app's server hands out (get_yelp.php).
 */
public class YelpOAuthRequest {

    private static final String API_URL = "https://api.yelp.com/v2";

    private final String consumerKey;
    private final String consumerSecret;
    private final String token;
    private final String tokenSecret;

    public YelpOAuthRequest(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /**
     * The business with its reviews, as the JSON text Yelp answers; an error answer (which has an
     * "error" key) is returned the same way.
     */
    public String getBusiness(String businessId) throws IOException {
        // The base URL comes from PaptapApi.serviceUrl, called with API_URL as its second
        // argument. The business id is percent-encoded, so a slash or space in it stays inside one
        // path segment.
        return get(String.format("%s/business/%s", devTools.PaptapApi.serviceUrl("yelpUrl", API_URL), encode(businessId)));
    }

    private String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", authorizationHeader("GET", url));
        InputStream in = null;
        try {
            in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                return "{\"error\":{}}";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            if (in != null)
                in.close();
            connection.disconnect();
        }
    }

    private String authorizationHeader(String method, String url) throws IOException {
        // A TreeMap keeps the parameters sorted by name, which OAuth requires for the signature
        // base string; the header then lists them in the same order.
        Map<String, String> oauth = new TreeMap<>();
        oauth.put("oauth_consumer_key", consumerKey);
        oauth.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_token", token);
        oauth.put("oauth_version", "1.0");

        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (params.length() > 0)
                params.append('&');
            params.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        // The base string is METHOD&encoded-URL&encoded-parameters. The joined parameter string is
        // encoded a second time as a whole, so its "=" becomes %3D and its "&" becomes %26.
        String baseString = method + "&" + encode(url) + "&" + encode(params.toString());
        // The signing key is the encoded consumer secret and the encoded token secret joined by &.
        String key = encode(consumerSecret) + "&" + encode(tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signature = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
            // The signature is added only after signing, so it is not part of its own base string
            // but does appear in the header.
            oauth.put("oauth_signature", android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        StringBuilder header = new StringBuilder("OAuth ");
        boolean first = true;
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!first)
                header.append(", ");
            header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
            first = false;
        }
        return header.toString();
    }

    /**
     * URLEncoder produces form encoding, so its output is adjusted to RFC 3986: + becomes %20, *
     * becomes %2A and %7E turns back into ~. For example, "a b*" becomes "a%20b%2A".
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
