package devTools;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * The shadow outline of a card or button: shape 3 is an oval, any other a rectangle with
 * rounded corners (8dp). The outline is inset by left, top and right (pixels; a negative value
 * widens it) and drawn at the given alpha.
 */
public class OutlineProvider extends ViewOutlineProvider {

    private static final int SHAPE_OVAL = 3;

    private final int shape;
    private final float alpha;
    private final int left;
    private final int top;
    private final int right;

    public OutlineProvider(int shape, float alpha, int left, int top, int right) {
        this.shape = shape;
        this.alpha = alpha;
        this.left = left;
        this.top = top;
        this.right = right;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (shape == SHAPE_OVAL) {
            outline.setOval(left, top, width - right, height);
        } else {
            float radius = 8 * view.getResources().getDisplayMetrics().density;
            outline.setRoundRect(left, top, width - right, height, radius);
        }
        outline.setAlpha(alpha);
    }
}
