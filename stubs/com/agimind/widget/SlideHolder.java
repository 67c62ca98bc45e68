/*
 * Stand-in for com.agimind.widget.SlideHolder, a library no registry serves.
 * A small replacement written from the app's calls (BizBaseActivity: setAllowInterceptTouch,
 * setSpeed; Layout2 and Layout3: toggle, close); it is not the original library.
 *
 * A FrameLayout whose first child is the menu and whose last child is the content. When touch
 * interception is allowed, a horizontal swipe slides the content aside to show the menu
 * (swipe right) or back over it (swipe left), animated at the set speed.
 */
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {

    private static final int BASE_DURATION_MS = 1000;

    private boolean allowInterceptTouch = true;
    private float speed = 1f;
    private boolean opened;
    private float downX, downY;
    private final int touchSlop;

    public SlideHolder(Context context) {
        this(context, null);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAllowInterceptTouch(boolean allow) {
        allowInterceptTouch = allow;
    }

    /** Animation speed: 1 slides in a second, 4 in a quarter of a second. */
    public void setSpeed(float speed) {
        if (speed > 0)
            this.speed = speed;
    }

    /** The menu starts hidden behind the content. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1)
            getChildAt(0).setVisibility(INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!allowInterceptTouch || getChildCount() < 2)
            return super.onInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY))
                    return (dx > 0) != opened;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!allowInterceptTouch || getChildCount() < 2)
            return super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean open = ev.getX() > downX;
            if (open != opened)
                slide(open);
        }
        return true;
    }

    /** Opens the menu when it is closed, closes it when it is open. */
    public void toggle() {
        if (getChildCount() > 1)
            slide(!opened);
    }

    /** Slides the content back over the menu. */
    public void close() {
        if (opened && getChildCount() > 1)
            slide(false);
    }

    private View getContent() {
        return getChildAt(getChildCount() - 1);
    }

    private void slide(final boolean open) {
        final View menu = getChildAt(0);
        opened = open;
        menu.setVisibility(VISIBLE);
        getContent().animate()
                .translationX(open ? menu.getWidth() : 0)
                .setDuration((long) (BASE_DURATION_MS / speed))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        menu.setVisibility(opened ? VISIBLE : INVISIBLE);
                    }
                });
    }
}
