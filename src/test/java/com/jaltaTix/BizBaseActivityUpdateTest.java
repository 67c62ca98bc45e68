/*
 * Follows an optional update whose package is served by the business's server. The Before step
 * mounts shared storage, grants write permission and sets the update settings. acceptUpdate starts
 * the app and presses Update. download then plays the device's download service by copying the
 * requested URL into the request's destination and broadcasting completion. The Downloads shadow
 * lets the app ask a download's media type, which Robolectric's cursor cannot give.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import com.paptap.pt429723.R;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppRun;
import testsupport.Backend;

/** An update the business offers is downloaded from its server and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = BizBaseActivityUpdateTest.Downloads.class)
public class BizBaseActivityUpdateTest {

    /**
     * The device's download service as Robolectric stands it in, plus the media type of a
     * download (its cursor has no media type column).
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // This returns the media type the app set on the request; String.valueOf turns a null
            // into the text "null".
            return String.valueOf(shadowOf(getRequest(id)).getMimeType());
        }
    }

    @Rule
    public Backend backend = new Backend();

    @Before
    public void sharedStorage() throws Exception {
        // as on a device, the public Download folder is in the shared storage
        Path storage = RuntimeEnvironment.getTempDirectory().create("shared-storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // Both external folders point at the same temporary folder, so the public Download folder
        // is writable shared storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backend.server.store().setBusinessSetting("apk_update_type", "have_update");
        // apk_update_location "server" makes the package come from the business's server.
        backend.server.store().setBusinessSetting("apk_update_location", "server");
    }

    /** Starts the app and presses Update on the dialog it shows. */
    private static Activity acceptUpdate() {
        Activity home = AppRun.start();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            List<String> texts = new ArrayList<>();
            AppRun.texts(dialog.getWindow().getDecorView(), texts);
            // Only a dialog that is still showing and carries the update title gets its positive
            // button pressed; other dialogs are left alone.
            if (dialog.isShowing() && texts.contains(home.getString(R.string.update_title)))
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppRun.settle();
        return home;
    }

    /** The download service fetches what the app asked for into its destination, ends it with this status and says so. */
    private static File download(Activity home, int status) throws Exception {
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queue = downloads.query(new DownloadManager.Query());
        // The query has no filter; the test requires at least one queued download and takes the
        // first.
        assertTrue(queue.moveToFirst());
        long id = queue.getLong(queue.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        // The file is fetched only on success; a failed status leaves the destination missing.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                // REPLACE_EXISTING lets a destination left from an earlier run be overwritten.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        shadowOf(request).setStatus(status);
        // The status is set before the completion broadcast because the app's receiver reads it
        // when the broadcast arrives.
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppRun.settle();
        return file;
    }

    @Test
    public void updateIsDownloadedFromTheServerAndHandedToTheInstaller() throws Exception {
        Activity home = acceptUpdate();
        File apk = download(home, DownloadManager.STATUS_SUCCESSFUL);
        try (ZipFile archive = new ZipFile(apk)) {
            // The package's assets/update.txt names business 429723, which shows it came from this
            // business's server.
            assertTrue(new String(archive.getInputStream(archive.getEntry("assets/update.txt")).readAllBytes()).contains("business=429723"));
        }

        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives the package through the app's own content provider, not a file
        // path.
        assertEquals("content://com.paptap.pt429723.provider/downloads/429723.apk", install.getData().toString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception {
        Activity home = acceptUpdate();
        download(home, DownloadManager.STATUS_FAILED);
        assertEquals(home.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        // A failed download shows download_error and starts no installer.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
