package devTools;

/**
 * Posts a payload (JSON text) to the payment service (the setting "paymentUrl"; no request is
 * made while it is unset and the callback gets ""). The reply goes to
 * callback.getJSON(requestCode, reply) on the main thread.
 */
public class RequestTask {

    public interface TaskCallback extends JsonTask.JsonCallback {
    }

    public interface Listener extends JsonTask.JsonCallback {
    }

    private final JsonTask.JsonCallback callback;
    private final int requestCode;

    public RequestTask(JsonTask.JsonCallback callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void execute(String... payload) {
        new DataTask(callback, requestCode).execute(payload.length > 0 && payload[0] != null ? payload[0] : "");
    }
}
