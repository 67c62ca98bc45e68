/*
 * Tests the News feed against a server whose news array the rule's seed lambda extends. One test
 * checks that the first page holds ten items and that scrolling to the end fetches the rest. The
 * other checks that tapping an item replaces the list with its story.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** The News module: the feed in pages, newest first, and a tapped item's story. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsFragmentTest {

    /** Eleven older items besides the two of the business: more than one page of the feed. */
    @Rule
    public Backend backend = new Backend(seed -> {
        // For i = 1 to 11 the record ids run 901 to 911 and postTime moves on one day per item, so
        // item 1 is the oldest and "Studio note 1" sorts last in a newest-first feed.
        for (int i = 1; i <= 11; i++) {
            JsonObject news = new JsonObject();
            news.addProperty("recordID", String.valueOf(900 + i));
            news.addProperty("headLine", "Studio note " + i);
            news.addProperty("story", "Note number " + i);
            news.addProperty("postTime", "2024-01-" + (10 + i) + " 09:00:00");
            seed.getAsJsonArray("news").add(news);
        }
    });

    @Test
    public void scrollingToTheEndOfTheFeedLoadsTheOlderPage() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "News");
        RecyclerView feed = home.findViewById(R.id.listNews);
        assertNotNull(AppRun.find(feed, "Oat latte is back"));
        // 2 business items plus 11 seeded make 13, but only 10 are loaded at first, which is the
        // first page.
        assertEquals(10, feed.getAdapter().getItemCount());

        // Scrolls to the last loaded item and then to whatever is last after that; by then the
        // feed must hold all 10 + 3 = 13, with the oldest note among them.
        feed.scrollToPosition(9);
        AppRun.settle();
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        AppRun.settle();
        assertEquals(13, feed.getAdapter().getItemCount());
        assertNotNull(AppRun.find(feed, "Studio note 1"));
    }

    @Test
    public void tappingAnItemOpensItsStory() {
        Activity home = AppRun.start();
        AppRun.tap(home.findViewById(R.id.menuLayout), "News");
        AppRun.tap(home.findViewById(R.id.listNews), "New evening yin class");
        assertTrue(AppRun.shown(home).contains("Starting this week, every evening at 19:30."));
        // The list view is gone from the hierarchy, so the story replaced the feed rather than
        // opening over it.
        assertNull(home.findViewById(R.id.listNews));
    }
}
