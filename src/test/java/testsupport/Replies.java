package testsupport;

import com.admin.elements.CartOrderApi;
import com.admin.elements.ChatStore;
import com.admin.elements.CustomerManager;
import com.admin.elements.ScheduleApi;
import devTools.JsonTask;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands where a screen hands itself to an API class as its callback: keeps each reply by its
 * request code, for tests that call the API classes as the screens do.
 */
public class Replies implements JsonTask.JsonCallback, CustomerManager.Callback, ChatStore.ChatCallback,
        ScheduleApi.Callback, CartOrderApi.ResultCallback {

    private final Map<Integer, Object> got = new ConcurrentHashMap<>();

    @Override
    public void getJSON(int requestCode, String response) {
        got.put(requestCode, response);
    }

    @Override
    public void onResult(int requestCode, Object result) {
        got.put(requestCode, result == null ? "" : result);
    }

    /** Runs the main looper until the reply to that request code has come, and returns it. */
    @SuppressWarnings("unchecked")
    public <T> T await(int requestCode) {
        Backend.waitFor(() -> got.containsKey(requestCode));
        return (T) got.remove(requestCode);
    }
}
