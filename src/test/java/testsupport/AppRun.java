package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.jaltaTix.StartActivity;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app from its launcher, as a user starts it, and reads what a screen shows. */
public final class AppRun {

    private AppRun() {
    }

    /** Starts the launcher and returns the Layout activity it opens, set up and loaded. */
    public static Activity start() {
        ActivityController<StartActivity> launcher = Robolectric.buildActivity(StartActivity.class).setup();
        Backend.waitFor(() -> launcher.get().isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return open(next);
    }

    /** Builds the activity an intent names, runs it to resumed and lets its requests answer. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets background requests finish and their answers run on the main thread. */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 8000;
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(android.os.Looper.getMainLooper()).isIdle();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (busy) quietSince = System.currentTimeMillis();
            if (System.currentTimeMillis() - quietSince > 600) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
