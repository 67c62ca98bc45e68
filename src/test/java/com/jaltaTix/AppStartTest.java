/*
 * Starts the app under Robolectric with native graphics on a 360x640dp xhdpi screen, draws the
 * first activity's decor view into a bitmap saved as start.png, and prints the texts AppRun.texts
 * collects from it. The test then requires a BizBaseActivity that shows "Cafe".
 */
package com.jaltaTix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import testsupport.AppRun;
import testsupport.Backend;

/**
 * The start: the backend stand-in on this machine, the launcher under Robolectric, the first
 * screen drawn to target/start.png and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void startShowsTheFirstScreenWithItsMenu() throws Exception {
        Activity screen = AppRun.start();
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at xhdpi (2x) a 360x640dp screen is
        // 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder comes from the buildDir system property and falls back to target; PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("buildDir", "target") + "/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        // AppRun.texts adds into the list it is given, so the list must exist before the call.
        AppRun.texts(root, texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
        for (String text : texts) System.out.println("  " + text);
        assertTrue(screen instanceof BizBaseActivity);
        assertTrue(texts.contains("Cafe"));
    }
}
