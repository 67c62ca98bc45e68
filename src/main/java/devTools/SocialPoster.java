package devTools;

import android.app.Activity;

/**
 * Publishing the business's app: the state is kept in the setting "published_<bizId>" ("1" or
 * "0") and logged as an event.
 */
public class SocialPoster {

    private final Activity activity;

    public SocialPoster(Activity activity) {
        this.activity = activity;
    }

    public void publish(String bizName, String bizId) {
        AppUtils.setSetting("published_" + bizId, "1", activity);
        AppUtils.logEvent("publish", bizName, "App", bizId);
    }

    public void unpublish(String bizName, String bizId) {
        AppUtils.setSetting("published_" + bizId, "0", activity);
        AppUtils.logEvent("unpublish", bizName, "App", bizId);
    }
}
