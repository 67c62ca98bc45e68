// Stand-in for the app's backend, used by the tests and the start command: one HTTP request.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request as the handlers see it: the path, and one flat map of parameters made from the query
 * and the body. The app's body encoders live in classes that are missing, so the body may be JSON,
 * "data=<json>", form-encoded text, or Base64 of one of these; all are accepted. Keys the handlers
 * do not ask for (such as signing keys) are simply never read.
 */
final class Req {
    final String method;
    /** The path, with repeated slashes folded. */
    final String path;
    /** Query and body parameters; body values win over query values of the same name. */
    final Map<String, String> params = new LinkedHashMap<>();
    /** The body as received (empty for a GET). */
    final String body;
    /** "http://host:port" as the client addressed this server, for links in replies. */
    final String base;
    /** The caller's address. */
    final String remote;

    Req(HttpExchange ex, String fallbackBase) throws IOException {
        remote = ex.getRemoteAddress().getAddress().getHostAddress();
        method = ex.getRequestMethod();
        // "//api/x.php" (a base URL ending in "/" plus "/api/...") parses as authority "api" and
        // path "/x.php"; the authority is put back in front of the path.
        java.net.URI uri = ex.getRequestURI();
        String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) raw = "/" + uri.getRawAuthority() + raw;
        path = raw.replaceAll("/{2,}", "/");
        String host = ex.getRequestHeaders().getFirst("Host");
        base = host == null || host.isEmpty() ? fallbackBase : "http://" + host;
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) parseForm(rawQuery, params);
        body = readAll(ex.getRequestBody()).trim();
        if (!body.isEmpty()) parseBody(body);
    }

    String get(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** The first non-empty value among the keys, or "". */
    String any(String... keys) {
        for (String k : keys) {
            String v = params.get(k);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    int intParam(String key, int def) {
        try {
            return (int) Double.parseDouble(get(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The "data" parameter (or the whole body) as JSON, or null when it is not JSON. */
    JsonElement dataJson() {
        String d = params.containsKey("data") ? params.get("data") : body;
        return parseJson(d);
    }

    // ---- parsing ----

    private void parseBody(String b) {
        JsonElement json = parseJson(b);
        if (json != null && json.isJsonObject()) {
            flatten(json.getAsJsonObject());
            return;
        }
        if (json != null && json.isJsonArray()) {
            params.put("data", b);
            return;
        }
        // "data=[...]" is sent raw by the admin screens: keep it whole, it may hold '&' or '%'.
        // "data=<encoded JSON>&deviceid=..." (the signed bodies) is a form: read below.
        int amp = b.indexOf('&');
        boolean signedForm = b.startsWith("data=") && amp > 5 && parseJson(b.substring(5)) == null
                && parseJson(decode(b.substring(5, amp))) != null;
        if (b.startsWith("data=") && !signedForm) {
            String rest = b.substring(5);
            String text = parseJson(rest) != null ? rest : decode(rest);
            params.put("data", text);
            JsonElement json2 = parseJson(text);
            if (json2 != null && json2.isJsonObject()) flatten(json2.getAsJsonObject());
            // "data=" holding a whole query string (the checkout's contact details) is read as one.
            else if (json2 == null && text.contains("=")) parseForm(text, params);
            return;
        }
        // Base64 of JSON or of a form (only when the whole body is Base64 text).
        if (b.matches("[A-Za-z0-9+/\\r\\n]+={0,2}") && b.length() % 4 == 0) {
            try {
                String text = new String(Base64.getMimeDecoder().decode(b), StandardCharsets.UTF_8).trim();
                if (text.startsWith("{") || text.startsWith("[") || text.contains("=")) {
                    parseBody(text);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
                // not Base64 after all
            }
        }
        if (b.contains("=")) {
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(b, form);
            params.putAll(form);
            // A form field that carries a whole JSON object (data=, json=, payload=...) is opened.
            for (String v : form.values()) {
                JsonElement inner = parseJson(v);
                if (inner != null && inner.isJsonObject()) flatten(inner.getAsJsonObject());
            }
            return;
        }
        params.put("body", b);
    }

    private void flatten(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) params.put(e.getKey(), "");
            else if (v.isJsonPrimitive()) params.put(e.getKey(), v.getAsString());
            else params.put(e.getKey(), v.toString());
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a stray '%' : keep the text as it came
        }
    }

    /**
     * Some values reach the server URL-encoded inside a JSON body (the app encodes them before
     * building the body). Decodes such a value once; a plain "+" in a phone number is kept.
     */
    static String soft(String s) {
        if (s == null) return "";
        if (s.matches("(?s).*%[0-9A-Fa-f]{2}.*")) return decode(s);
        if (s.contains("+") && !s.matches("\\+?[0-9 ()-]+")) return s.replace('+', ' ');
        return s;
    }

    static JsonElement parseJson(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (!(t.startsWith("{") || t.startsWith("["))) return null;
        try {
            return new JsonParser().parse(t);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
