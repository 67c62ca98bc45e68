package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.jaltaTix.StartActivity;
import devTools.JsonTask;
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
        return start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
    }

    /** Starts the launcher with this intent (a notification's, say) and returns the activity it opens. */
    public static Activity start(Intent launch) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // activities started before this launch are not the launcher's
        }
        ActivityController<StartActivity> launcher = Robolectric.buildActivity(StartActivity.class, launch).setup();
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

    /**
     * Opens a screen with this tap and goes back from it before the server's replies to it come
     * (JsonTask's requests are held until then), then lets them come.
     */
    public static void leaveBeforeTheReply(Activity activity, Runnable open) {
        List<Runnable> held = new java.util.ArrayList<>();
        JsonTask.setExecutor(held::add);
        try {
            open.run();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            activity.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            JsonTask.setExecutor(request -> new Thread(request).start());
        }
        held.forEach(request -> new Thread(request).start());
        settle();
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

    /** The texts shown on an activity's window, in layout order. */
    public static List<String> shown(Activity activity) {
        List<String> out = new java.util.ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The visible text view under a view that shows this text (a button, a menu entry), or null. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a shown text as a finger would: the nearest view around it that takes clicks, or its list row. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("not shown: " + text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Signs up on the sign-in sheet the screen shows, as a user does: name, phone, then the code the stand-in sent. */
    public static void signUp(Activity screen, backend.BackendServer server, String name, String phone) {
        ((TextView) screen.findViewById(com.paptap.pt429723.R.id.fullName)).setText(name);
        ((TextView) ((ViewGroup) screen.findViewById(com.paptap.pt429723.R.id.phone_edit_text)).getChildAt(1)).setText(phone);
        ((android.widget.CheckBox) screen.findViewById(com.paptap.pt429723.R.id.agreeCheckBox)).setChecked(true);
        screen.findViewById(com.paptap.pt429723.R.id.verifyButton).performClick();
        settle();
        ((TextView) screen.findViewById(com.paptap.pt429723.R.id.validationCode)).setText(server.lastCode(phone));
        screen.findViewById(com.paptap.pt429723.R.id.verifyButton).performClick();
        settle();
    }
}
