/*
 * Forwards every scroll position change of a ScrollView to one optional listener, passing the view
 * with its new and old offsets.
 */
package ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import devTools.ScrollTracker;

/**
 * A ScrollView that tells its listener each time it scrolls.
 */
public class ScrollViewExt extends ScrollView {

    private ScrollTracker.ScrollViewListener scrollViewListener = null;

    public ScrollViewExt(Context context) {
        super(context);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops the calls.
     */
    public void setScrollViewListener(ScrollTracker.ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The super call runs first, so ScrollView's own handling is done before the listener
        // hears of it.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
