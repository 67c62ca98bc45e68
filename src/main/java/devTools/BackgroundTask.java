package devTools;

public class BackgroundTask {

    /**
     * The reply of a request (as JsonTask.JsonCallback).
     */
    public interface TaskCallback extends JsonTask.JsonCallback {
    }
}
