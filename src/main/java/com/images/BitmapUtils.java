package com.images;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for drawn backgrounds.
 */
public class BitmapUtils {

    /**
     * A new mutable bitmap of at least 1 x 1 pixel, ready to be drawn on with a Canvas.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), config);
    }
}
