package ui.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A scratch-off card: the view's own image lies under a cover bitmap, and the finger wipes the
 * cover away. The listener hears when scratching starts and, after each stroke, how much of the
 * cover is gone (0 to 1).
 */
public class ScratchView extends ImageView {

    public interface RevealListener {
        void onStart(ScratchView scratchView);

        void onProgress(ScratchView scratchView, float percent);
    }

    private static final int STROKE_WIDTH_DP = 30;
    /** Every how many pixels along each side the cover is sampled to measure the wiped share. */
    private static final int SAMPLE_STEP = 8;

    private Bitmap cover;
    private Canvas coverCanvas;
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final Rect destRect = new Rect();
    private float lastX, lastY;
    private boolean started = false;
    private RevealListener revealListener;

    public ScratchView(Context context, Bitmap coverBitmap) {
        super(context);
        init(coverBitmap);
    }

    public ScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    private void init(Bitmap coverBitmap) {
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (coverBitmap != null) {
            cover = coverBitmap.copy(Bitmap.Config.ARGB_8888, true);
            coverCanvas = new Canvas(cover);
        }
    }

    public void setRevealListener(RevealListener revealListener) {
        this.revealListener = revealListener;
    }

    /**
     * Wipes the whole cover away, showing the image under it.
     */
    public void clearScratch() {
        if (cover != null) {
            cover.eraseColor(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cover != null) {
            destRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(cover, null, destRect, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cover == null || getWidth() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        // Touch points are in view pixels; the cover is drawn stretched over the view, so they are
        // scaled into cover pixels.
        float x = event.getX() * cover.getWidth() / getWidth();
        float y = event.getY() * cover.getHeight() / getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (!started) {
                    started = true;
                    if (revealListener != null) {
                        revealListener.onStart(this);
                    }
                }
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                coverCanvas.drawPoint(x, y, erasePaint);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                coverCanvas.drawPath(path, erasePaint);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                coverCanvas.drawPath(path, erasePaint);
                path.reset();
                invalidate();
                if (revealListener != null) {
                    revealListener.onProgress(this, getScratchedShare());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The share of the cover wiped so far, measured on a grid of sample pixels.
     */
    private float getScratchedShare() {
        int total = 0;
        int cleared = 0;
        for (int x = 0; x < cover.getWidth(); x += SAMPLE_STEP) {
            for (int y = 0; y < cover.getHeight(); y += SAMPLE_STEP) {
                total++;
                if ((cover.getPixel(x, y) >>> 24) == 0) {
                    cleared++;
                }
            }
        }
        return total == 0 ? 0f : (float) cleared / total;
    }
}
