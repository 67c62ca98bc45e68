package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import backend.BackendServer;
import devTools.AppUtils;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;

/**
 * Starts the backend stand-in on a free loopback port for one test and points the app's server
 * settings at it.
 */
public class Backend extends ExternalResource {

    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start(0, null);
        AppUtils.setSetting("paptapUrl", server.url());
        AppUtils.setSetting("themeUrl", server.url());
        AppUtils.setSetting("webSocketUrl", "ws://127.0.0.1:" + server.port());
    }

    @Override
    protected void after() {
        server.stop();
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
