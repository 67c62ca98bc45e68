package devTools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the content above the soft keyboard: while attached, the content view's first child is
 * resized to the visible part of the window whenever that changes. detach() stops the watch set
 * on the same root view (by any watcher) and gives the child its full height back.
 */
public class RootViewWatcher {

    private static final Map<View, ViewTreeObserver.OnGlobalLayoutListener> listeners = new WeakHashMap<>();

    private final Activity activity;
    private final View rootView;

    public RootViewWatcher(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    private View child() {
        if (rootView instanceof ViewGroup && ((ViewGroup) rootView).getChildCount() > 0) {
            return ((ViewGroup) rootView).getChildAt(0);
        }
        return null;
    }

    public void attach() {
        final View child = child();
        if (child == null) {
            return;
        }
        detach();
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                child.getWindowVisibleDisplayFrame(visible);
                int usable = visible.bottom - visible.top;
                if (usable <= 0 || usable == lastHeight) {
                    return;
                }
                lastHeight = usable;
                int full = child.getRootView().getHeight();
                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.height = full - usable > full / 4 ? usable : ViewGroup.LayoutParams.MATCH_PARENT;
                child.requestLayout();
            }
        };
        child.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        listeners.put(rootView, listener);
    }

    public void detach() {
        ViewTreeObserver.OnGlobalLayoutListener listener = listeners.remove(rootView);
        View child = child();
        if (listener == null || child == null) {
            return;
        }
        child.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        child.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        child.requestLayout();
    }
}
