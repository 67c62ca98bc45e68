/*
 * Packs an item's ids into a bundle that names the YouTube screen.
 */
package devTools;

import android.app.Activity;
import android.os.Bundle;

import com.jaltaTix.BizBaseActivity;

/**
 * Opens a YouTube item's level in the app's YouTube screen.
 */
public class YouTubeLauncher {

    public String bizId;
    public String modId;
    public String levelNo;
    public String parentId;

    public void launch(Activity activity) {
        // Each public field goes in as it is, null included, so set them before launch.
        Bundle data = new Bundle();
        data.putString("biz_id", bizId);
        data.putString("modID", modId);
        data.putString("ms_level_no", levelNo);
        data.putString("md_parent", parentId);
        data.putString("ms_view_type", "YouTubeFragment");
        // Any other activity gets no screen and no error.
        if (activity instanceof BizBaseActivity) {
            ((BizBaseActivity) activity).openScreen(data);
        }
    }
}
