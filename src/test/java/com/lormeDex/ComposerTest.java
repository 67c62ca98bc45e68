/*
 * Tests the admin composer, which edits one module level as a list of elements and saves that list
 * to the backend. Each test opens the composer with an intent, waits for its ready flag and closes
 * the legend dialog. It then adds elements through the add dialog and their forms, edits them,
 * drags them to reorder or onto the trash, answers the file picker with local files, and saves.
 * The checks read the level saves and stored file names from the backend rule, plus the toasts for
 * refused forms and the activity's result code and finishing state. A temporary folder rule holds
 * the files handed to the picker.
 */
package com.lormeDex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import com.biz.dataManagement.DataManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.paptap.pt429723.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppRun;
import testsupport.Backend;

/**
 * The admin composer, started as the README says (an intent with app_data, mod_id, parent, level
 * and mod_name), against the backend stand-in and its storage host.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * JUnit creates this folder for each test and deletes it with its files afterwards.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Test
    public void adminLoadsALevelAddsAndReordersElementsAndSavesTheNewOrder() {
        Composer composer = open(1, "About");
        ViewGroup elements = composer.findViewById(R.id.container);
        // Children 1 and 2 of the container are the level's two existing elements. Child 1 shows
        // two texts, and child 2 is an image whose ImageView already has a drawable.
        assertEquals("[Breathe, stretch, have a coffee., Open every day 7:00-21:00.]", texts(elements.getChildAt(1)).toString());
        assertNotNull(((ImageView) elements.getChildAt(2).findViewById(R.id.imageFile)).getDrawable());

        add(composer, R.id.paragraphElement, "md_desc", "Opening hours", "md_info", "Mon-Fri 7-21");
        // The new paragraph shows up as child 2 with its title and text.
        assertEquals("[Opening hours, Mon-Fri 7-21]", texts(elements.getChildAt(2)).toString());
        // Dropping it 5 px below the top of child 1 places it ahead of that element, so it becomes
        // child 1.
        drag(composer, elements.getChildAt(2), elements.getChildAt(1), 5);
        assertEquals("[Opening hours, Mon-Fri 7-21]", texts(elements.getChildAt(1)).toString());

        composer.findViewById(R.id.btn_save_form).performClick();
        AppRun.settle();
        // The save holds the children in screen order without child 0. The new paragraph has type
        // Paragraph and comes first, followed by rows 101 and 102, three in all.
        JsonArray saved = lastSave().getAsJsonArray("elements");
        assertEquals("Opening hours", field(saved, 0, "md_desc"));
        assertEquals("Paragraph", field(saved, 0, "md_type"));
        assertEquals("101", field(saved, 1, "md_row_id"));
        assertEquals("102", field(saved, 2, "md_row_id"));
        assertEquals(3, saved.size());
        // A successful save returns result code 81 and finishes the composer. Leaving without
        // saving, in another test, gives 82.
        assertEquals(81, shadowOf(composer).getResultCode());
        assertTrue(composer.isFinishing());
    }

    @Test
    public void editRefusesAFormThatFailsItsChecksAndShowsTheAcceptedValues() {
        Composer composer = open(1, "About");
        ViewGroup elements = composer.findViewById(R.id.container);
        // Clicking an element opens its form already filled in. Each field is found by a tag equal
        // to its saved key.
        elements.getChildAt(1).performClick();
        AppRun.settle();
        View form = composer.findViewById(R.id.popupData);
        assertEquals("Open every day 7:00-21:00.", ((EditText) form.findViewWithTag("md_info")).getText().toString());
        ((EditText) form.findViewWithTag("md_info")).setText("");
        // An empty md_info is refused with the fill_required_fields toast, and isPopupShowing
        // stays true. A non-empty value closes the form and updates child 1 in place.
        composer.findViewById(R.id.btnOkPopUp).performClick();
        assertEquals(composer.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(composer.isPopupShowing);
        ((EditText) form.findViewWithTag("md_info")).setText("Open 8-20");
        composer.findViewById(R.id.btnOkPopUp).performClick();
        assertFalse(composer.isPopupShowing);
        assertEquals("[Breathe, stretch, have a coffee., Open 8-20]", texts(elements.getChildAt(1)).toString());

        // A new element's form: a link, a phone number and a video link must have their form.
        add(composer, R.id.linkElement, "md_info", "not a link");
        // Each refused form leaves its own toast. The link field rejects plain text, the phone
        // field rejects "call us", and the video field rejects a URL that it does not take as a
        // video link.
        assertEquals(composer.getString(R.string.wrong_url), ShadowToast.getTextOfLatestToast());
        // Back closes the refused form, so the next add starts again from the add dialog.
        composer.onBackPressed();
        add(composer, R.id.phoneElement, "md_info", "call us");
        assertEquals(composer.getString(R.string.menu_label_254), ShadowToast.getTextOfLatestToast());
        composer.onBackPressed();
        add(composer, R.id.videoElementAdd, "md_info", "https://example.com/clip");
        assertEquals(composer.getString(R.string.wrong_video_url), ShadowToast.getTextOfLatestToast());
        composer.onBackPressed();
        add(composer, R.id.videoElementAdd, "md_desc", "Studio tour", "md_info", "https://youtu.be/abc123XYZ");
        // Only the valid video was added, so the three children from before become four.
        assertEquals(4, elements.getChildCount());

        composer.findViewById(R.id.btn_save_form).performClick();
        AppRun.settle();
        JsonArray saved = lastSave().getAsJsonArray("elements");
        // Saved index 0 is the edited element with its new md_info, and index 1 is the video.
        assertEquals("Open 8-20", field(saved, 0, "md_info"));
        assertEquals("Studio tour", field(saved, 1, "md_desc"));
        // The video's picture is the thumbnail the backend made for the link.
        assertTrue(saved.get(1).getAsJsonObject().getAsJsonObject("biz_level_img").get("1").getAsString().endsWith("video_abc123XYZ.png"));
    }

    @Test
    public void aMapElementKeepsItsAddressThroughSaveReloadAndASaveOfAnotherElement() {
        Composer composer = open(3, "News");
        add(composer, R.id.locationElement, "md_desc", "Find us", "md_info1", "17 Dock Street",
                "md_info2", "Haifa", "md_info4", "3303", "md_info5", "Israel");
        // The address joins md_info1, md_info2, md_info4 and md_info5 with ", ". For example, "17
        // Dock Street" + "Haifa" + "3303" + "Israel" gives the string checked here, and the unset
        // md_info3 adds no empty part.
        String address = "17 Dock Street, Haifa, 3303, Israel";
        assertTrue(texts(composer.findViewById(R.id.container)).contains(address));
        composer.findViewById(R.id.btn_save_form).performClick();
        AppRun.settle();
        JsonObject map = lastSave().getAsJsonArray("elements").get(0).getAsJsonObject();
        // The save stores the joined address in md_info and also keeps the separate parts,
        // md_info5 among them.
        assertEquals(address, map.get("md_info").getAsString());
        assertEquals("Israel", map.get("md_info5").getAsString());

        // Reopening the level reads the saved map back. A quote is then added and saved ahead of
        // the map, and a third open checks that the second save kept the address.
        Composer reloaded = open(3, "News");
        assertTrue(texts(reloaded.findViewById(R.id.container)).contains(address));
        add(reloaded, R.id.quoteElement, "md_info", "Breathe in", "md_desc", "Noa");
        reloaded.findViewById(R.id.btn_save_form).performClick();
        AppRun.settle();
        assertEquals("Breathe in", field(lastSave().getAsJsonArray("elements"), 0, "md_info"));
        assertEquals(address, field(lastSave().getAsJsonArray("elements"), 1, "md_info"));
        assertTrue(texts(open(3, "News").findViewById(R.id.container)).contains(address));
    }

    @Test
    public void anElementDroppedOnTheTrashIsDeletedAndNotSaved() {
        Composer composer = open(1, "About");
        ViewGroup elements = composer.findViewById(R.id.container);
        // A dy of -1 drops the element on the middle of the trash. The container goes from three
        // children to two, and the save holds only row 102.
        drag(composer, elements.getChildAt(1), composer.findViewById(R.id.deleteTrash), -1);
        assertEquals(2, elements.getChildCount());

        composer.findViewById(R.id.btn_save_form).performClick();
        AppRun.settle();
        JsonArray saved = lastSave().getAsJsonArray("elements");
        assertEquals(1, saved.size());
        assertEquals("102", field(saved, 0, "md_row_id"));
    }

    @Test
    public void savingNothingIsRefusedAndLeavingWithUnsavedChangesAsksFirst() {
        Composer composer = open(3, "News");
        // With no elements, save shows missing_elements and sends nothing to the backend.
        composer.findViewById(R.id.btn_save_form).performClick();
        AppRun.settle();
        assertEquals(composer.getString(R.string.missing_elements), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.server.store().levelSaves().isEmpty());

        add(composer, R.id.quoteElement, "md_info", "Breathe in", "md_desc", "Noa");
        // After an unsaved change, back asks first with the not_saved text. The negative button
        // keeps the composer open, while the positive one leaves with code 82 and still saves
        // nothing.
        composer.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(composer.getString(R.string.not_saved)));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertFalse(composer.isFinishing());
        composer.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(composer.isFinishing());
        assertEquals(82, shadowOf(composer).getResultCode());
        assertTrue(backend.server.store().levelSaves().isEmpty());
    }

    @Test
    public void aPickedImageIsUploadedWithItsThumbnailAndSavedAtItsStorageAddress() throws Exception {
        Composer composer = open(1, "About");
        startAdding(composer, R.id.imageElement);
        File png = files.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The picked file is a 40x30 ARGB PNG written at quality 100.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(composer, png);
        // Backend.waitFor holds the test until four names are stored: the image and its thumbnail,
        // each under a plain path and an original path.
        Backend.waitFor(() -> backend.server.storage().names().size() == 4);
        List<String> names = backend.server.storage().names();
        // Cutting the 7-character bucket prefix from the first name leaves the folder and file,
        // e.g. 429723/123.png. The expected names put that under the main and thumbs buckets, then
        // again with /original/ after the folder.
        String name = names.get(0).substring("paptap/".length());
        assertTrue(name.matches("429723/\\d+\\.png"));
        assertEquals("[paptap/" + name + ", paptap-thumbs/" + name + ", paptap/" + name.replace("/", "/original/")
                + ", paptap-thumbs/" + name.replace("/", "/original/") + "]", names.toString());
        // OK closes the image form, and the save then records the image's address under
        // biz_level_img key "1".
        composer.findViewById(R.id.btnOkPopUp).performClick();
        composer.findViewById(R.id.btn_save_form).performClick();
        AppRun.settle();

        String url = lastSave().getAsJsonArray("elements").get(1).getAsJsonObject()
                .getAsJsonObject("biz_level_img").get("1").getAsString();
        // The saved URL is the backend's /storage/ path for the plain name. Fetching it returns
        // exactly the bytes the storage holds.
        assertEquals(backend.server.url() + "/storage/paptap/" + name, url);
        assertArrayEquals(backend.server.storage().file("paptap/" + name), fetch(url));
    }

    @Test
    public void aPickedPdfIsUploadedAndAnyOtherFileIsRefused() throws Exception {
        Composer composer = open(1, "About");
        startAdding(composer, R.id.pdfElement);
        pick(composer, write("prices.txt", "Latte 4.50"));
        // The .txt file is refused with wrong_pdf. The later wait for exactly one stored name
        // shows it uploaded nothing.
        assertEquals(composer.getString(R.string.wrong_pdf), ShadowToast.getTextOfLatestToast());

        pick(composer, write("menu.pdf", "%PDF-1.4 menu"));
        Backend.waitFor(() -> backend.server.storage().names().size() == 1);
        String name = backend.server.storage().names().get(0);
        // A PDF gets one stored name under original/ and no thumbnail.
        assertTrue(name.matches("paptap/429723/original/\\d+\\.pdf"));
        ((EditText) composer.findViewById(R.id.popupData).findViewWithTag("md_head")).setText("Our menu");
        composer.findViewById(R.id.btnOkPopUp).performClick();
        composer.findViewById(R.id.btn_save_form).performClick();
        AppRun.settle();

        JsonObject pdf = lastSave().getAsJsonArray("elements").get(1).getAsJsonObject();
        assertEquals("Our menu", pdf.get("md_head").getAsString());
        String url = pdf.getAsJsonObject("biz_level_img").get("1").getAsString();
        assertEquals(backend.server.url() + "/storage/" + name, url);
        // Fetching the saved URL, read as UTF-8, returns the PDF's written content unchanged.
        assertEquals("%PDF-1.4 menu", new String(fetch(url), "UTF-8"));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app, then the composer for the module's first level as the README says. */
    private static Composer open(int modId, String modName) {
        Activity home = AppRun.start();
        Intent intent = new Intent(home, Composer.class);
        // The session comes from DataManager.SessionHolder. Only mod_id and mod_name vary, while
        // parent 0 and level 1 are fixed.
        intent.putExtra("app_data", DataManager.SessionHolder.session);
        intent.putExtra("mod_id", modId);
        intent.putExtra("parent", 0);
        intent.putExtra("level", 1);
        intent.putExtra("mod_name", modName);
        Composer composer = AppRun.open(intent);
        // On the first visits a splash stands over the composer for a while, then the legend
        // picture, which a tap closes.
        Backend.waitFor(() -> composer.composerReady);
        // The latest dialog is the legend, and the first child of its content is the view that
        // takes the closing click.
        ViewGroup legend = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        legend.getChildAt(0).performClick();
        AppRun.settle();
        return composer;
    }

    /** Opens the add dialog and picks the element tile: the new element's form opens. */
    private static void startAdding(Composer composer, int tile) {
        // The fab opens the add dialog, and the tile id chooses which element type's form opens.
        composer.findViewById(R.id.fab).performClick();
        AppRun.settle();
        composer.findViewById(tile).performClick();
        AppRun.settle();
    }

    /** Adds an element: its form filled by field key and value, then OK. */
    private static void add(Composer composer, int tile, String... keysAndValues) {
        startAdding(composer, tile);
        View form = composer.findViewById(R.id.popupData);
        // Keys and values alternate. The i + 1 < length test skips a trailing key with no value: 4
        // arguments give i = 0 and 2, while 3 arguments give only i = 0.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            ((EditText) form.findViewWithTag(keysAndValues[i])).setText(keysAndValues[i + 1]);
        }
        // OK is pressed whether or not the form passes, so a refused form stays open for the
        // caller to close.
        composer.findViewById(R.id.btnOkPopUp).performClick();
        AppRun.settle();
    }

    /** Picks the file in the open form (its "choose file" button, then the picker's answer). */
    private static void pick(Composer composer, File file) {
        composer.findViewById(R.id.popupData).findViewById(R.id.fieldPick).performClick();
        // The picker is the activity started for a result. It is answered RESULT_OK with a file
        // Uri, the same shape of reply a system picker sends.
        Intent picker = shadowOf(composer).getNextStartedActivityForResult().intent;
        shadowOf(composer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppRun.settle();
    }

    /**
     * Long-presses the element and drags it with the finger onto the target, let go dy pixels
     * below the target's top (its middle for -1).
     */
    private static void drag(Activity activity, View element, View target, int dy) {
        View window = activity.getWindow().getDecorView();
        int[] from = new int[2];
        int[] to = new int[2];
        element.getLocationInWindow(from);
        target.getLocationInWindow(to);
        // The finger goes down at the element's horizontal middle, 20 px below its top.
        float x = from[0] + element.getWidth() / 2f;
        float y = from[1] + 20;
        float toX = to[0] + target.getWidth() / 2f;
        // The drop point is the target's horizontal middle. Its height is dy below the target's
        // top, or half the target's height when dy is negative: a 100 px target with dy -1 gives
        // 50.
        float toY = to[1] + (dy < 0 ? target.getHeight() / 2f : dy);
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the finger for the long-press timeout plus 200 ms of looper time lets the long
        // press that starts the drag fire before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // Four moves at quarter steps take the finger to the drop point; i = 2 puts it halfway.
        for (int i = 1; i <= 4; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        AppRun.settle();
    }

    private JsonObject lastSave() {
        List<JsonObject> saves = backend.server.store().levelSaves();
        // Fails with "nothing was saved" when the store has no level saves, and otherwise returns
        // the most recent one.
        assertFalse("nothing was saved", saves.isEmpty());
        return saves.get(saves.size() - 1);
    }

    private static String field(JsonArray elements, int index, String key) {
        // A missing key makes get return null, so getAsString fails with a NullPointerException.
        return elements.get(index).getAsJsonObject().get(key).getAsString();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        AppRun.texts(view, out);
        return out;
    }

    private File write(String name, String content) throws Exception {
        File file = files.newFile(name);
        // The content is written as UTF-8 bytes, matching how the PDF test decodes the fetched
        // file.
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in chunks of up to 4096 bytes until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
