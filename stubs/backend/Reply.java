// Stand-in for the app's backend, used by the tests and the start command: one HTTP reply.
package backend;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;

/** Status, content type and bytes of a reply. */
final class Reply {
    final int status;
    final String type;
    final byte[] body;
    /** Where a redirect (3xx) sends the client, or null. */
    String location;

    Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Plain text, for the endpoints the app reads as a bare value ("1", "0", "ok", a URL...). */
    static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String title, String bodyHtml) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + bodyHtml + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound(String what) {
        return new Reply(404, "text/plain; charset=utf-8", ("not served: " + what).getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
