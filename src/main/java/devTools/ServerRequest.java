package devTools;

public class ServerRequest {

    /**
     * The reply of a request (as JsonTask.JsonCallback).
     */
    public interface JsonCallback extends JsonTask.JsonCallback {
    }
}
