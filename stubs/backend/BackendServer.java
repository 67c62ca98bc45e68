// Stand-in for the app's backend, used by the tests and the start command. It serves, on
// 127.0.0.1, the requests the app sends to its base-URL setting (and theme files to its theme-URL
// setting), answering from its own store: the business seeded from business.json beside this
// file, plus whatever the app posts. It is not the real service and keeps nothing on disk.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static backend.Store.str;

/**
 * The HTTP side. Start it with {@link #start(int, Path)}, point the app's base-URL and theme-URL
 * settings at {@link #url()}, and read what the app did through {@link #store()}.
 *
 * Every request is handled while holding the store's lock, one at a time.
 */
public final class BackendServer {
    private static final String SEED_NAME = "business.json";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final ChatSocketServer chat;
    private final Storage storage = new Storage();

    private BackendServer(HttpServer http, ExecutorService pool, Store store, ChatSocketServer chat) {
        this.http = http;
        this.pool = pool;
        this.store = store;
        this.chat = chat;
    }

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port the port, or 0 for a free one (see {@link #port()})
     * @param seedFileOrNull the business data; null uses stubs/backend/business.json
     */
    public static BackendServer start(int port, Path seedFileOrNull) throws IOException {
        Path seed = seedFileOrNull != null ? seedFileOrNull : defaultSeed();
        Store store = Store.load(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        ChatSocketServer chat = ChatSocketServer.start(store);
        store.chatSocket = chat;
        BackendServer server = new BackendServer(http, pool, store, chat);
        http.createContext("/", server::serve);
        http.createContext(Storage.PATH, server.storage::serve);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    /**
     * "http://127.0.0.1:PORT", with no "/" at the end: the value for the app's base-URL and
     * theme-URL settings, to which the app appends "/api/...", "/templates/..." itself. (With a
     * trailing "/", "//MobileShopTerms.php" would not even reach this server's handler.)
     */
    public String url() { return "http://127.0.0.1:" + port(); }

    /** The chat websocket stand-in beside this server: its url() is the app's webSocketUrl. */
    public ChatSocketServer chat() { return chat; }

    /** The storage host stand-in served under /storage: the app's storageUrl is url() + "/storage". */
    public Storage storage() { return storage; }

    public void stop() {
        chat.stop();
        http.stop(0);
        pool.shutdownNow();
    }

    /** What the business holds and what the app posted (copies; see Store's public methods). */
    public Store store() { return store; }

    /** The last verification code this server made for the phone, or null. */
    public String lastCode(String phone) { return store.lastCode(phone); }

    /** java backend.BackendServer [port] [seed.json]: starts and blocks until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = args.length > 1 ? Paths.get(args[1]) : null;
        BackendServer server = start(port, seed);
        System.out.println("backend stand-in listening on " + server.url() + ", chat socket on " + server.chat().url());
        CountDownLatch forever = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        forever.await();
    }

    // ---------------------------------------------------------------- serving

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex, url());
            synchronized (store) {
                reply = route(req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static final Pattern SHARE = Pattern.compile(".*/admin/api/get_share_short_url/([^/]+)/?");
    private static final Pattern INVITE = Pattern.compile(".*/admin/api/get_invite_short_url/([^/]+)/([^/]+)/?");
    private static final Pattern PHP = Pattern.compile(".*?/([A-Za-z_]+)\\.php");
    private static final Pattern TEMPLATE = Pattern.compile(".*/templates/([^/]+)/(.+)");

    private Reply route(Req r) {
        String p = r.path;
        Matcher m;
        if ((m = SHARE.matcher(p)).matches()) return Reply.text(r.base + "/s/" + m.group(1));
        if ((m = INVITE.matcher(p)).matches()) return Reply.text(r.base + "/i/" + inviteCode(m.group(2)));
        if (p.startsWith("/ext/")) { // the outside services' stand-ins
            if (p.endsWith("/picture")) return image(p + ".png", 64, 64);
            Reply outside = OutsideApi.handle(store, r);
            return outside != null ? outside : Reply.notFound(p);
        }
        if ((m = PHP.matcher(p)).matches()) {
            String name = m.group(1);
            switch (name) {
                case "user_api": return UserApi.userApi(store, r);
                case "user_class": return UserApi.userClass(store, r);
                case "app_admin": return AdminApi.handle(store, r);
                case "MobileShopTerms": return Reply.html("Terms", "<h1>" + Reply.esc(str(store.biz, "biz_short_name", ""))
                        + "</h1><p>" + Reply.esc(str(store.biz, "terms_text", "")) + "</p>"
                        + (r.get("express").equals("1") ? "<p>Express checkout: the order is paid when placed.</p>" : ""));
                case "privacy": return Reply.html("Privacy", "<h1>Privacy</h1><p>" + Reply.esc(str(store.biz, "privacy_text", "")) + "</p>");
                case "verify_sale": {
                    // The payment page returns here; the app reads status from this URL itself.
                    store.log("verify_sale", null, "pytoken", r.get("pytoken"), "status", r.get("status"));
                    return Reply.html("Payment", "<p>Payment status: " + Reply.esc(r.get("status")) + "</p>");
                }
                default: {
                    Reply reply = SiteApi.handle(store, r, name);
                    return reply != null ? reply : Reply.notFound(p);
                }
            }
        }
        if ((m = TEMPLATE.matcher(p)).matches()) return themeFile(m.group(2));
        if (p.startsWith("/s/")) return Reply.html(str(store.biz, "biz_short_name", ""), "<h1>"
                + Reply.esc(str(store.biz, "biz_short_name", "")) + "</h1><p>" + Reply.esc(str(store.biz, "description", "")) + "</p>");
        if (p.startsWith("/i/")) {
            String code = p.substring(3);
            JsonObject inviter = store.findCustomer(store.inviteCodes.get(code));
            if (inviter == null) return Reply.notFound(p);
            return Reply.html("Invitation", "<p>" + Reply.esc(str(inviter, "cust_first_name", "A friend"))
                    + " invites you to " + Reply.esc(str(store.biz, "biz_short_name", "")) + ".</p><p>Code: <b>"
                    + Reply.esc(code) + "</b></p>");
        }
        if (p.startsWith("/apk/")) return new Reply(200, "application/vnd.android.package-archive", apk());
        if (p.matches(".*\\.(png|jpg|jpeg|gif|webp)")) return image(p, 64, 64);
        if (p.endsWith(".svg")) return themeFile(p.substring(p.lastIndexOf('/') + 1));
        if (p.equals("/")) return Reply.html("Backend stand-in", "<p>Stand-in for the app's backend ("
                + Reply.esc(str(store.biz, "biz_short_name", "")) + ").</p>");
        return Reply.notFound(p);
    }

    /** One invite code per customer (the device uuid in the link request names the customer). */
    private String inviteCode(String deviceUuid) {
        JsonObject cust = store.findCustomer(deviceUuid);
        if (cust == null) cust = store.newCustomer(deviceUuid);
        String id = str(cust, "cust_id", "");
        for (java.util.Map.Entry<String, String> e : store.inviteCodes.entrySet()) if (e.getValue().equals(id)) return e.getKey();
        String code = Integer.toString(store.newId() * 31 + Integer.parseInt(id), 36).toUpperCase();
        store.inviteCodes.put(code, id);
        return code;
    }

    /** Theme files: an SVG icon is one square in the theme colour with its name cut out, so it reads after any tint; pictures are plain images in the theme colours. */
    private Reply themeFile(String file) {
        if (!file.endsWith(".svg")) return image(file, 360, 640);
        String label = file.replaceAll("\\.svg$", "").replaceAll("^mod", "");
        int size = Math.min(44, 150 / Math.max(1, label.length()));
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\" viewBox=\"0 0 100 100\">"
                + "<mask id=\"name\"><rect width=\"100\" height=\"100\" fill=\"white\"/>"
                + "<text x=\"50\" y=\"" + (50 + size * 35 / 100) + "\" font-size=\"" + size + "\" font-weight=\"bold\" text-anchor=\"middle\" fill=\"black\">"
                + Reply.esc(label) + "</text></mask>"
                + "<rect x=\"2\" y=\"2\" width=\"96\" height=\"96\" rx=\"14\" fill=\"" + str(store.theme, "color1", "#333333")
                + "\" mask=\"url(#name)\"/></svg>";
        return new Reply(200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain picture for any image path: a colour taken from the name, in the asked format. */
    private Reply image(String path, int w, int h) {
        boolean jpg = path.endsWith(".jpg") || path.endsWith(".jpeg");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        boolean background = path.contains("background");
        Color base = Color.decode(str(store.theme, "color1", "#336699"));
        g.setColor(background ? base : new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, w, h);
        // The background's disc is in the card colour, on which the text colour reads too.
        g.setColor(Color.decode(background ? str(store.theme, "color4", "#996633") : str(store.theme, "color2", "#FFFFFF")));
        g.fillOval(w / 4, h / 4, w / 2, w / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, jpg ? "jpg" : "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, jpg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    /** The file behind bizApkUpdateUrl: a small archive naming the business and version. */
    private byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/update.txt"));
            zip.write(("business=" + store.bizId + "\nversion=" + str(store.biz, "apk_version", "1") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- the default seed

    /** stubs/backend/business.json, looked for from the working folder and from the classes. */
    private static Path defaultSeed() throws IOException {
        List<Path> tries = new ArrayList<>();
        tries.add(Paths.get("stubs", "backend", SEED_NAME));
        try {
            Path classes = Paths.get(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path d = classes; d != null; d = d.getParent()) tries.add(d.resolve("stubs").resolve("backend").resolve(SEED_NAME));
        } catch (URISyntaxException | RuntimeException ignored) {
            // no code source: only the working folder is tried
        }
        for (Path t : tries) if (Files.isRegularFile(t)) return t;
        try (InputStream in = BackendServer.class.getResourceAsStream(SEED_NAME)) {
            if (in != null) {
                Path tmp = Files.createTempFile("business", ".json");
                tmp.toFile().deleteOnExit();
                Files.copy(in, tmp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                return tmp;
            }
        }
        throw new IOException("no seed file: pass one to BackendServer.start (looked at " + tries + ")");
    }
}
