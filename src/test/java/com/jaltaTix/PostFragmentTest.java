/*
 * Tests the Social_Info screen with posts built in memory. openPost fills a map with blank text
 * fields and a fixed network, name and like count, then lays the caller's key-value pairs over it.
 * It opens the screen with the map as the post_data extra. The three tests cover a photo shown as
 * an image, a video loaded into the page's web view and a link opened through a view intent.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import com.paptap.pt429723.R;
import java.util.HashMap;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** One social post (Social_Info): its text, and its photo, video or link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PostFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** Opens the post as the app opens a screen, with the fields PaptapApi's post readers fill. */
    private static Activity openPost(String type, String... fields) {
        HashMap<String, String> post = new HashMap<>();
        // Each text key starts as an empty string, so only the pairs a test passes carry text.
        for (String key : new String[]{"caption", "description", "message", "story", "link", "fromid", "created_time", "status_type"})
            post.put(key, "");
        post.put("type", type);
        post.put("network", "instagram");
        post.put("name", "harborstudio");
        post.put("likesCount", "12");
        // fields are read in pairs, so fields[0] is a key and fields[1] its value; an odd count
        // throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < fields.length; i += 2) post.put(fields[i], fields[i + 1]);
        Activity home = AppRun.start();
        Bundle bundle = new Bundle();
        bundle.putString("ms_view_type", "Social_Info");
        bundle.putString("biz_mod_mod_name", "Instagram");
        bundle.putSerializable("post_data", post);
        ((BizBaseActivity) home).openScreen(bundle);
        AppRun.settle();
        return home;
    }

    @Test
    public void aPhotoPostShowsItsPictureAndText() {
        Activity home = openPost("photo", "description", "Sunrise flow on the pier", "mediaUrlString", "http://127.0.0.1/p.jpg");
        // likesCount 12 shows as "12 Likes", and the user name comes from name.
        assertTrue(AppRun.shown(home).containsAll(List.of("harborstudio", "Sunrise flow on the pier", "12 Likes")));
        assertEquals(View.VISIBLE, home.findViewById(R.id.postBigImage).getVisibility());
        // A photo post shows the big image and keeps the web view gone.
        assertEquals(View.GONE, home.findViewById(R.id.webViewPost).getVisibility());
    }

    @Test
    public void aVideoPostPlaysItsSourceInThePage() {
        // With status_type added_video, the HTML loaded into the web view must embed videoSource
        // as a src attribute.
        Activity home = openPost("video", "status_type", "added_video", "videoSource", "http://127.0.0.1/v.mp4");
        WebView page = home.findViewById(R.id.webViewPost);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("src=\"http://127.0.0.1/v.mp4\""));
    }

    @Test
    public void aLinkPostOpensItsLinkOutsideTheApp() {
        Activity home = openPost("link", "link", "harbor-studio.example/blog");
        AppRun.tap(home.findViewById(R.id.postLink).getRootView(), "harbor-studio.example/blog");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://harbor-studio.example/blog", opened.getDataString());
    }
}
