/*
 * Drives the view's own image matrix: scale to cover the padded area, then shift by the offsets.
 * It is rebuilt whenever the drawable, frame or offsets change.
 */
package ui.objects;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills itself with its image (scaled to cover, aspect kept) and crops what is
 * left over. The crop offsets pick which part stays: 0 keeps the left / top edge, 0.5 the centre,
 * 1 the right / bottom edge.
 */
public class CropImageView extends ImageView {

    private float offsetX = 0.5f;
    private float offsetY = 0.5f;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropOffset(float offsetX, float offsetY) {
        // Clamping to 0..1 keeps the shift within the leftover space, so no gap opens at an edge.
        this.offsetX = Math.max(0f, Math.min(1f, offsetX));
        this.offsetY = Math.max(0f, Math.min(1f, offsetY));
        updateCropMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateCropMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The frame is set first so updateCropMatrix reads the new width and height.
        boolean changed = super.setFrame(l, t, r, b);
        updateCropMatrix();
        return changed;
    }

    private void updateCropMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout or without an image there is nothing to fit, and the last matrix stays.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as plain colours, report -1 and cannot be scaled.
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        float scale = Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        // For example, a 200x100 view and a 100x100 image: scale is max(2, 1) = 2, so the image is
        // 200x200; dx = 0 and dy = (100 - 200) * 0.5 = -50.
        float dx = (viewWidth - drawableWidth * scale) * offsetX;
        float dy = (viewHeight - drawableHeight * scale) * offsetY;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
