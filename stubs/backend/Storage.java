// Stand-in for the cloud storage host the admin composer uploads pictures and PDF files to
// (devTools.CloudStorageUploader), used by the tests and the start command. The backend stand-in
// serves it under /storage, so the app's setting storageUrl is <backend url>/storage. It keeps the
// uploaded files in memory and serves each back at <storageUrl>/<bucket>/<name>.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Store.put;

/**
 * POST /upload/storage/v1/b/{bucket}/o?uploadType=media&name={name} keeps the body as the object
 * "{bucket}/{name}" and answers its description as JSON; GET /{bucket}/{name} answers the object.
 */
public final class Storage {
    public static final String PATH = "/storage";
    private static final String UPLOAD = "/upload/storage/v1/b/";

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> types = new LinkedHashMap<>();

    /** The file stored as "{bucket}/{name}", or null. */
    public synchronized byte[] file(String bucketAndName) { return files.get(bucketAndName); }

    /** Every stored "{bucket}/{name}", in upload order. */
    public synchronized List<String> names() { return new ArrayList<>(files.keySet()); }

    void serve(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(PATH.length()), "UTF-8");
        int status = 200;
        String type;
        byte[] body;
        synchronized (this) {
            if (ex.getRequestMethod().equals("POST") && path.startsWith(UPLOAD) && path.endsWith("/o")) {
                String bucket = path.substring(UPLOAD.length(), path.length() - 2);
                String name = query(ex.getRequestURI().getRawQuery(), "name");
                String key = bucket + "/" + name;
                type = ex.getRequestHeaders().getFirst("Content-Type");
                files.put(key, readAll(ex.getRequestBody()));
                types.put(key, type == null ? "application/octet-stream" : type);
                JsonObject o = new JsonObject();
                put(o, "kind", "storage#object", "bucket", bucket, "name", name,
                        "size", String.valueOf(files.get(key).length), "contentType", types.get(key));
                type = "application/json; charset=utf-8";
                body = o.toString().getBytes(StandardCharsets.UTF_8);
            } else if (ex.getRequestMethod().equals("GET") && files.containsKey(path.replaceFirst("^/+", ""))) {
                String key = path.replaceFirst("^/+", "");
                type = types.get(key);
                body = files.get(key);
            } else {
                status = 404;
                type = "text/plain; charset=utf-8";
                body = ("no such object: " + path).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(String rawQuery, String key) throws IOException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
