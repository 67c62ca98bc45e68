/*
 * Downloads images over HTTP into a per-folder file cache and shows them in views or returns them
 * as bitmaps. Every display entry point maps onto show with default arguments; show sets a
 * placeholder, then on a shared pool fetch returns the cached or newly downloaded file and decode
 * turns it into a bitmap, sampled down or rendered from SVG. The bitmap is then posted to the main
 * looper and set on the view. The download methods call fetch and decode directly, blocking the
 * calling thread.
 */
package devTools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.global.PaptapApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from the server into views. A downloaded file is kept in the cache folder
 * ("folder" is a path under the app's cache directory, e.g. "bizImages/12" or "theme/x") under its
 * file name, and read from there next time. Downloads run on a background executor; views are set
 * on the main thread.
 * <p>
 * Icons given with a colour (load, loadSvg, loadIcon, loadImage with a file name) are tinted with
 * it. An SVG file is drawn with AndroidSVG at the asked width x height in dp (its own size when none is
 * asked); other files are decoded with BitmapFactory.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * Applied separately to connecting and to each read, so a slow but steady download can take
     * longer than 20 seconds in total.
     */
    private static final int TIMEOUT_MS = 20000;
    /**
     * Static, so all instances share it: at most three download-and-decode tasks run at once and
     * further tasks wait in the queue; daemon threads do not keep the process alive on their own.
     */
    private static final Executor executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;

    public ImageLoader(Context context) {
        // Keeps the application context rather than the caller's, so the loader does not hold an
        // activity; a null context falls back to the application's static context.
        this.context = context != null ? context.getApplicationContext() : PaptapApplication.getAppContext();
    }

    //region cache

    /**
     * The cache file for a name in a folder (both under the app's cache directory).
     */
    static File cacheFile(Context context, String folder, String fileName) {
        // Files live at cacheDir/images/folder/fileName; a null folder puts the file directly
        // under images.
        File dir = new File(new File(context.getCacheDir(), "images"), folder == null ? "" : folder);
        return new File(dir, fileName);
    }

    private static String fileNameOf(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL ending in a slash leaves an empty name, so its hashCode in decimal is used
        // instead, which may start with a minus sign.
        return name.isEmpty() ? String.valueOf(url.hashCode()) : name;
    }

    public void prepareFolder(String folder) {
        // The dummy name "x" only serves to get the folder's directory through cacheFile.
        File dir = cacheFile(context, folder, "x").getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
    }

    public boolean isCached(String fileName, String folder) {
        return cacheFile(context, folder, fileName).exists();
    }

    /**
     * The cached file decoded at about width x height; null when it is not cached.
     */
    public Bitmap getCachedBitmap(String fileName, String folder, int width, int height) {
        File file = cacheFile(context, folder, fileName);
        // width and height are only a sampling target for bitmaps, and a size in dp for SVG files.
        return file.exists() ? decode(file, width, height) : null;
    }

    /**
     * Downloads url into folder/fileName (kept if already there). Returns the file, or null.
     */
    private File fetch(String url, String folder, String fileName, boolean refresh) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        // Without an explicit fileName the name comes from the URL, so URLs ending in the same
        // name share one cache file within a folder.
        File file = cacheFile(context, folder, fileName != null && !fileName.isEmpty() ? fileName : fileNameOf(url));
        // A cached file is reused however old it is; only refresh forces a new download.
        if (file.exists() && !refresh) {
            return file;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppUtils.normalizeImageUrl(url.trim())).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Error statuses return null without touching the file, so an older cached copy stays
            // in place.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            file.getParentFile().mkdirs();
            // Data goes into a .part file named with the thread id, so two pool threads fetching
            // the same name write separate files and the cache name only appears once renameTo
            // moves a finished download into place.
            File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return part.renameTo(file) ? file : null;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap decode(File file, int width, int height) {
        byte[] data;
        try {
            data = readFile(file);
        } catch (IOException e) {
            Log.w(TAG, file + ": " + e);
            return null;
        }
        // The SVG path is chosen by file extension alone, ignoring case.
        if (file.getName().toLowerCase().endsWith(".svg")) {
            return drawSvg(file, data, width, height);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (width > 0 && height > 0) {
            // Doubles the sample size while a further halving still covers the target on both
            // sides; e.g. 2000x1500 for 400x300: 1000x750 fits, so 2; 500x375 fits, so 4; 250 is
            // below 400, so it stops at 4, decoding about 500x375. Without a target size the image
            // is decoded at full size.
            while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        // Returns null when the bytes are not an image BitmapFactory can decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The SVG drawn into a bitmap of width x height dp (the document's size when none is given).
     */
    private Bitmap drawSvg(File file, byte[] data, int width, int height) {
        try {
            SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(data));
            float density = context.getResources().getDisplayMetrics().density;
            if (width <= 0 || height <= 0) {
                // With no requested size the document's own width and height are used, or 48 for a
                // side the SVG leaves out.
                width = Math.round(svg.getDocumentWidth() > 0 ? svg.getDocumentWidth() : 48);
                height = Math.round(svg.getDocumentHeight() > 0 ? svg.getDocumentHeight() : 48);
            }
            // A viewBox matching the document size is added when missing, so that once width and
            // height are set to 100% below, the drawing scales to the bitmap instead of keeping
            // its original pixel size.
            if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
                svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
            }
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
            // Sizes are dp converted with the screen density, e.g. 24 dp at density 3 gives 72 px;
            // each side is at least 1 px.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * density)), Math.max(1, Math.round(height * density)), Bitmap.Config.ARGB_8888);
            // The viewport covers the whole bitmap, so the document is scaled to fill it.
            svg.renderToCanvas(new Canvas(bitmap), RenderOptions.create().viewPort(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            return bitmap;
        } catch (SVGParseException | RuntimeException e) {
            Log.w(TAG, file + ": " + e);
            return null;
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    //endregion

    //region display

    /**
     * Downloads (or reads from the cache) and shows the image in the view on the main thread: an
     * ImageView gets the bitmap, any other view gets it as background. A colour, when given, tints
     * an ImageView. The placeholder (a drawable id, 0 for none) is shown first.
     */
    private void show(final String url, final String folder, final String fileName, final View view, final int width,
                      final int height, final Object color, final int placeholder, final boolean refresh) {
        // A null view loads nothing, not even into the cache.
        if (view == null) {
            return;
        }
        // Runs on the caller's thread before the task is queued, so the placeholder shows while
        // the download waits; only an ImageView gets it.
        if (placeholder != 0 && view instanceof ImageView) {
            ((ImageView) view).setImageResource(placeholder);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Network and decoding run on the pool thread, never on the main thread.
                File file = fetch(url, folder, fileName, refresh);
                final Bitmap bitmap = file != null ? decode(file, width, height) : null;
                // On any failure nothing is posted, so the placeholder or the previous content
                // stays.
                if (bitmap == null) {
                    return;
                }
                // View changes must happen on the main thread, so the finished bitmap is posted to
                // the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (view instanceof ImageView) {
                            ImageView imageView = (ImageView) view;
                            imageView.setImageBitmap(bitmap);
                            Integer tint = parseColor(color);
                            if (tint != null) {
                                // SRC_ATOP keeps the image's alpha and paints its visible pixels
                                // in the tint, so an icon becomes a solid shape of that colour.
                                imageView.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
                            }
                        } else {
                            // A view that is not an ImageView gets the bitmap as its background
                            // and the colour is ignored.
                            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                        }
                    }
                });
            }
        });
    }

    private static Integer parseColor(Object color) {
        if (color == null) {
            return null;
        }
        // An Integer is used as an ARGB value as is.
        if (color instanceof Integer) {
            return (Integer) color;
        }
        String text = color.toString().trim();
        // Other objects are read through toString with 6 or 8 hex digits and an optional '#'; e.g.
        // "ff0000" becomes "#ff0000", opaque red, while text such as "red" gives no tint.
        if (!text.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
            return null;
        }
        return Color.parseColor(text.startsWith("#") ? text : "#" + text);
    }

    private static String folderOf(String folder) {
        // Callers that give no folder all share "remote".
        return folder != null ? folder : "remote";
    }

    public void loadRemoteImage(String url, Context context, ImageView imageView) {
        show(url, folderOf(null), null, imageView, 0, 0, null, 0, false);
    }

    public void displayImage(Object url, Context context, ImageView imageView) {
        // url may be any object; its toString is used, and null makes fetch return at once so
        // nothing loads.
        show(url == null ? null : url.toString(), folderOf(null), null, imageView, 0, 0, null, 0, false);
    }

    public void loadImage(String url, Context context, ImageView imageView) {
        show(url, folderOf(null), null, imageView, 0, 0, null, 0, false);
    }

    public void loadImage(String url, Context context, View view, int width, int height) {
        show(url, folderOf(null), null, view, width, height, null, 0, false);
    }

    public void loadImage(String url, Context context, View view, String folder, int width, int height) {
        show(url, folderOf(folder), null, view, width, height, null, 0, false);
    }

    /**
     * refresh: download again even when the file is cached.
     */
    public void loadImage(String url, Context context, ImageView imageView, String folder, int width, int height, boolean refresh) {
        // Same as the plain sized load, but refresh passes through to fetch.
        show(url, folderOf(folder), null, imageView, width, height, null, 0, refresh);
    }

    public void loadImage(String url, Context context, ImageView imageView, String folder, int width, int height, int placeholder) {
        show(url, folderOf(folder), null, imageView, width, height, null, placeholder, false);
    }

    /**
     * An icon saved as fileName in folder, tinted with color.
     */
    public void loadImage(String url, String fileName, ImageView imageView, String folder, Object color, int width, int height) {
        // fileName names the cache file instead of a name taken from the URL, and color goes to
        // parseColor for the tint.
        show(url, folderOf(folder), fileName, imageView, width, height, color, 0, false);
    }

    public void loadImageResized(String url, Context context, ImageView imageView, int width, int height) {
        show(url, folderOf(null), null, imageView, width, height, null, 0, false);
    }

    public void loadWithPlaceholder(String url, Context context, ImageView imageView, String folder, int width, int height, int placeholder) {
        show(url, folderOf(folder), null, imageView, width, height, null, placeholder, false);
    }

    public void loadCachedImage(String url, Context context, View view, String folder, int width, int height) {
        show(url, folderOf(folder), null, view, width, height, null, 0, false);
    }

    public void loadCachedImage(String url, Context context, ImageView imageView, String folder, int width, int height,
                                String fileName, boolean refresh, int placeholder) {
        // The one load that passes fileName, refresh and placeholder together.
        show(url, folderOf(folder), fileName, imageView, width, height, null, placeholder, refresh);
    }

    public void displayCachedImage(Object url, Context context, ImageView imageView, String folder, int width, int height, int placeholder) {
        show(url == null ? null : url.toString(), folderOf(folder), null, imageView, width, height, null, placeholder, false);
    }

    public void displayCachedImage(Object url, Context context, ImageView imageView, String folder, int width, int height, boolean refresh) {
        show(url == null ? null : url.toString(), folderOf(folder), null, imageView, width, height, null, 0, refresh);
    }

    public void load(String url, Context context, ImageView imageView, String folder, int width, int height, boolean refresh) {
        show(url, folderOf(folder), null, imageView, width, height, null, 0, refresh);
    }

    public void load(String url, String fileName, ImageView imageView, String folder, Object color, int width, int height) {
        show(url, folderOf(folder), fileName, imageView, width, height, color, 0, false);
    }

    public void load(String url, String fileName, ImageView imageView, String folder, Object color, int width, int height, boolean refresh) {
        show(url, folderOf(folder), fileName, imageView, width, height, color, 0, refresh);
    }

    public void loadSvg(String url, String fileName, ImageView imageView, String folder, Object color, int width, int height) {
        show(url, folderOf(folder), fileName, imageView, width, height, color, 0, false);
    }

    public void loadSvg(String url, String fileName, ImageView imageView, String folder, Object color, int width, int height, boolean refresh) {
        show(url, folderOf(folder), fileName, imageView, width, height, color, 0, refresh);
    }

    public void loadIcon(String url, String fileName, ImageView imageView, String folder, Object color, int width, int height) {
        show(url, folderOf(folder), fileName, imageView, width, height, color, 0, false);
    }

    //endregion

    //region download (calling thread)

    /**
     * Downloads url into folder (on the calling thread).
     */
    public void downloadSvg(String url, String folder) {
        // Stores the file only; nothing is decoded, failures are logged inside fetch and ignored,
        // and the name comes from the URL.
        fetch(url, folderOf(folder), null, false);
    }

    /**
     * Downloads a customer picture file (from {paptapUrl}/cust_pic/{bizId}/{fileName}, the bizId
     * being the folder's last part) into folder, on the calling thread.
     */
    public void downloadImage(String fileName, String folder) {
        // e.g. folder "bizImages/12" gives bizId "12"; a folder without a slash is used whole and
        // a null folder gives an empty id.
        String bizId = folder == null ? "" : folder.substring(folder.lastIndexOf('/') + 1);
        // The base address comes from the "paptapUrl" setting read through AppUtils.
        String url = String.format("%s/cust_pic/%s/%s", AppUtils.getSetting("paptapUrl", context), bizId, fileName);
        // refresh is true, so the file is downloaded again even when cached, and the cached copy
        // changes only when the rename succeeds.
        fetch(url, folderOf(folder), fileName, true);
    }

    /**
     * The image at url as a bitmap of about width x height, downloaded into folder unless
     * already there (on the calling thread); null when it cannot be loaded.
     */
    public Bitmap getBitmap(String url, String folder, int width, int height) {
        // Downloads on the calling thread unless the file is already cached, then decodes it like
        // the display path.
        File file = fetch(url, folderOf(folder), null, false);
        return file != null ? decode(file, width, height) : null;
    }

    public Bitmap downloadBitmap(String url, String folder, int width, int height) {
        // Delegates to getBitmap, with the same caching and null on failure.
        return getBitmap(url, folder, width, height);
    }

    //endregion
}
