package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import backend.BackendServer;
import com.admin.elements.CustomerManager;
import com.paptap.pt429723.R;
import devTools.AppUtils;
import org.robolectric.RuntimeEnvironment;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.rules.ExternalResource;

/**
 * Starts the backend stand-in (with its chat socket) on free loopback ports for one test and
 * points the app's server settings at them.
 */
public class Backend extends ExternalResource {

    public BackendServer server;
    private final Consumer<JsonObject> seedChange;

    public Backend() {
        this(null);
    }

    /** A stand-in whose business data (stubs/backend/business.json) the test changes first. */
    public Backend(Consumer<JsonObject> seedChange) {
        this.seedChange = seedChange;
    }

    @Override
    protected void before() throws Throwable {
        Path seed = null;
        if (seedChange != null) {
            JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs", "backend", "business.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            seedChange.accept(data);
            seed = Files.createTempFile("business", ".json");
            seed.toFile().deleteOnExit();
            Files.write(seed, data.toString().getBytes(StandardCharsets.UTF_8));
        }
        server = BackendServer.start(0, seed);
        AppUtils.setSetting("paptapUrl", server.url());
        AppUtils.setSetting("themeUrl", server.url());
        AppUtils.setSetting("webSocketUrl", server.chat().url());
        AppUtils.setSetting("storageUrl", server.url() + "/storage");
        // the outside services PaptapApi reads are served by the stand-in too (OutsideApi)
        AppUtils.setSetting("ipApiUrl", server.url() + "/ext/ip-api");
        AppUtils.setSetting("checkIpUrl", server.url() + "/ext/checkip");
        AppUtils.setSetting("facebookUrl", server.url() + "/ext/facebook");
        AppUtils.setSetting("twitterUrl", server.url() + "/ext/twitter/1.1/");
        AppUtils.setSetting("yelpUrl", server.url() + "/ext/yelp");
        AppUtils.setSetting("paymentUrl", server.url() + "/ext/zooz");
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Signs this device in by phone as the sign-in sheet does (CustomerManager), sending back the
     * code the server made, and returns the server's answer to the code.
     */
    public String signIn(String name, String phone) {
        String bizId = RuntimeEnvironment.getApplication().getString(R.string.biz_id);
        Replies replies = new Replies();
        new CustomerManager(replies).validatePhoneNumber(bizId, name, phone, 1, 0);
        replies.await(600);
        new CustomerManager(replies).validatePhoneCode(bizId, server.lastCode(phone), false);
        return replies.await(601);
    }

    /** This device's customer as the server keeps it. */
    public JsonObject myCustomer() {
        for (JsonObject c : server.store().customers()) {
            if (config.Constants.deviceId.equals(c.get("device_id").getAsString())) return c;
        }
        throw new AssertionError("no customer for this device");
    }

    /** Runs the main looper until the condition holds (asynchronous requests answer on it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
