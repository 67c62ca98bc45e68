/*
 * Tests the Slider gallery. shownPicture finds the pager child whose left edge equals the pager's
 * scroll position, which is the page in view, and returns its image view's tag. The tests compare
 * that tag with the expected picture URL. One test follows the coupon's picture from the deal
 * screen into the gallery. The other starts the gallery with an intent holding three pictures and
 * a start position.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.paptap.pt429723.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** The picture gallery the screens open with galleryImages and galleryPosition. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SliderTest {

    @Rule
    public Backend backend = new Backend();

    /** The picture on the current page of the gallery. */
    private static Object shownPicture(Activity gallery) {
        ViewPager pager = gallery.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages are laid side by side, so the page in view starts at scrollX; when no page
            // matches, null is returned and the caller's assertion fails.
            if (page.getLeft() == pager.getScrollX()) return page.findViewById(R.id.image).getTag();
        }
        return null;
    }

    @Test
    public void theCouponsPictureOpensInTheGallery() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "Today's deal");
        home.findViewById(R.id.baseButtonInnerFill).performClick();
        AppRun.settle();
        home.findViewById(R.id.imgProductBox).performClick();

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Slider.class.getName(), opened.getComponent().getClassName());
        Activity gallery = AppRun.open(opened);
        // The picture URL is the server's URL plus the image path, and it is the gallery's only
        // page.
        assertEquals(backend.server.url() + "/bizImages/coupon_latte.jpg", shownPicture(gallery));
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
        // The page indicator shows even with a single page.
        assertTrue(gallery.findViewById(R.id.indicator).isShown());
    }

    @Test
    public void opensAtTheGivenPosition() {
        // The app is started first, and the gallery is then opened on its own with a hand-built
        // intent.
        AppRun.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Slider.class);
        intent.putExtra("galleryImages", new String[]{"http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg", "http://127.0.0.1/c.jpg"});
        // galleryPosition is zero-based, so 2 must put the third picture in view.
        intent.putExtra("galleryPosition", 2);
        Activity gallery = AppRun.open(intent);
        assertEquals("http://127.0.0.1/c.jpg", shownPicture(gallery));
    }
}
