package devTools;

public class TaskRunner {

    /**
     * The reply of a request (as JsonTask.JsonCallback).
     */
    public interface TaskCallback extends JsonTask.JsonCallback {
    }
}
