/*
 * Turns the status bar of an activity's window transparent and lays out the given root view, or
 * the window's decor view when none is given, under it.
 */
package devTools;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets an activity's content run under a transparent status bar.
 */
public class StatusBarHelper {

    private final Activity activity;
    private final View rootView;

    public StatusBarHelper(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    public void transparentStatusBar() {
        Window window = activity.getWindow();
        // Translucent status is cleared so the transparent colour set below is what shows.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = rootView != null ? rootView : window.getDecorView();
        // LAYOUT_FULLSCREEN puts content under the status bar; LAYOUT_STABLE keeps insets steady.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
