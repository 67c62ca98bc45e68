package devTools;

import ui.objects.ScrollViewExt;

public class ScrollTracker {

    /**
     * Told each time the scroll view scrolls.
     */
    public interface ScrollViewListener {
        void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY);
    }
}
