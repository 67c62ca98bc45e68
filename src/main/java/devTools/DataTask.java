package devTools;

/**
 * A request to the payment service (the setting "paymentUrl"; no request is made while it is
 * unset and the callback gets ""). execute() with no payload reads the service (GET); a payload
 * is posted. The reply goes to callback.getJSON(requestCode, reply) on the main thread.
 */
public class DataTask {

    public interface TaskCallback extends JsonTask.JsonCallback {
    }

    private final JsonTask.JsonCallback callback;
    private final int requestCode;

    public DataTask(JsonTask.JsonCallback callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void execute(String... payload) {
        String url = AppUtils.getSetting("paymentUrl");
        JsonTask task = new JsonTask(requestCode, callback, com.global.PaptapApplication.getAppContext());
        if (payload.length > 0 && payload[0] != null) {
            task.execute(url, null, payload[0]);
        } else {
            task.execute(url);
        }
    }
}
