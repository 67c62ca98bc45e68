package ui.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.paptap.pt429723.R;

/**
 * A vertical list of element views the user reorders by dragging. Child 0 is a fixed spacer that
 * keeps the list below the screen's header; the items follow it. A long press on an item (or on
 * its handle) picks it up, it follows the finger, and on release it drops at the place it was
 * let go, or is removed when let go over the trash view (R.id.deleteTrash's frame).
 */
public class dragLayoutView extends LinearLayout {

    private static final int HEADER_HEIGHT_DP = 150;
    private static final int AUTO_SCROLL_EDGE_DP = 48;
    private static final int AUTO_SCROLL_STEP_DP = 8;

    /** Colour strings of the app; the picked-up item is outlined in the secondary colour over a
     * light wash of the primary one. */
    public String primaryColor = "#000000";
    public String secondaryColor = "#FFFFFF";

    private ScrollViewExt containerScrollView;
    private View draggedView;
    private float grabOffsetY;
    private float lastDownY = -1;

    public dragLayoutView(Context context) {
        super(context);
        init();
    }

    public dragLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        View header = new View(getContext());
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(HEADER_HEIGHT_DP)));
        addView(header, 0);
    }

    /**
     * The scroll view around this layout; it scrolls when an item is dragged to its edge.
     */
    public void setContainerScrollView(ScrollViewExt scrollView) {
        this.containerScrollView = scrollView;
    }

    public void addItem(View item, View handle) {
        addItemAt(item, handle, getChildCount());
    }

    /**
     * Adds the item at the index (never before the spacer at 0).
     */
    public void addItemAt(View item, View handle, int index) {
        index = Math.max(1, Math.min(index, getChildCount()));
        addView(item, index);
        OnLongClickListener startDrag = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startDrag(item);
                return true;
            }
        };
        item.setOnLongClickListener(startDrag);
        if (handle != null && handle != item) {
            handle.setOnLongClickListener(startDrag);
        }
    }

    private void startDrag(View item) {
        if (item.getParent() != this) {
            return;
        }
        draggedView = item;
        // The item is held where the finger went down on it, or by its middle when that is not
        // known (a long click without a touch on this layout).
        if (lastDownY >= item.getTop() && lastDownY <= item.getBottom()) {
            grabOffsetY = lastDownY - item.getTop();
        } else {
            grabOffsetY = item.getHeight() / 2f;
        }
        item.setAlpha(0.8f);
        if (Build.VERSION.SDK_INT >= 23) {
            item.setForeground(dragOutline());
        }
        item.setTranslationZ(dp(8));
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastDownY = event.getY();
        }
        if (draggedView != null) {
            onTouchEvent(event);
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                draggedView.setTranslationY(event.getY() - grabOffsetY - draggedView.getTop());
                View trash = trashView();
                if (trash != null) {
                    float scale = isOverView(trash, event) ? 1.2f : 1f;
                    trash.setScaleX(scale);
                    trash.setScaleY(scale);
                }
                autoScroll(event);
                return true;
            case MotionEvent.ACTION_UP:
                drop(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return true;
    }

    private void drop(MotionEvent event) {
        View item = draggedView;
        View trash = trashView();
        if (trash != null && isOverView(trash, event)) {
            endDrag();
            removeView(item);
            return;
        }
        // The item lands after every other item whose middle is above its own middle.
        float middle = item.getTop() + item.getTranslationY() + item.getHeight() / 2f;
        int target = 1;
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != item && child.getTop() + child.getHeight() / 2f < middle) {
                target++;
            }
        }
        endDrag();
        removeView(item);
        addView(item, Math.min(target, getChildCount()));
    }

    private void endDrag() {
        if (draggedView != null) {
            draggedView.setTranslationY(0);
            draggedView.setAlpha(1f);
            if (Build.VERSION.SDK_INT >= 23) {
                draggedView.setForeground(null);
            }
            draggedView.setTranslationZ(0);
        }
        View trash = trashView();
        if (trash != null) {
            trash.setScaleX(1f);
            trash.setScaleY(1f);
        }
        draggedView = null;
        lastDownY = -1;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    private void autoScroll(MotionEvent event) {
        if (containerScrollView == null) {
            return;
        }
        Rect bounds = new Rect();
        if (!containerScrollView.getGlobalVisibleRect(bounds)) {
            return;
        }
        float y = event.getRawY();
        if (y < bounds.top + dp(AUTO_SCROLL_EDGE_DP)) {
            containerScrollView.scrollBy(0, -dp(AUTO_SCROLL_STEP_DP));
        } else if (y > bounds.bottom - dp(AUTO_SCROLL_EDGE_DP)) {
            containerScrollView.scrollBy(0, dp(AUTO_SCROLL_STEP_DP));
        }
    }

    /**
     * The frame of the trash icons on the screen around this layout, if there is one.
     */
    private View trashView() {
        View trash = getRootView().findViewById(R.id.deleteTrash);
        if (trash == null) {
            return null;
        }
        return trash.getParent() instanceof View ? (View) trash.getParent() : trash;
    }

    private boolean isOverView(View view, MotionEvent event) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    private GradientDrawable dragOutline() {
        GradientDrawable outline = new GradientDrawable();
        outline.setColor(withAlpha(parseColor(primaryColor, Color.BLACK), 0x20));
        outline.setStroke(dp(2), parseColor(secondaryColor, Color.WHITE));
        return outline;
    }

    private static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
