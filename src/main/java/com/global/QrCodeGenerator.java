package com.global;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code (zxing) for a text as a square black-on-white bitmap. Set the content, and
 * optionally the error correction level, the quiet-zone margin (in modules) and the size, then call
 * generate().
 */
public class QrCodeGenerator {

    private String content = "";
    private ErrorCorrectionLevel errorLevel = ErrorCorrectionLevel.L;
    private int margin = 4;
    private int size = 512;

    public void setContent(String content) {
        this.content = content;
    }

    public void setErrorLevel(ErrorCorrectionLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * The code as a size x size bitmap, or null when the content is empty or too long to encode.
     */
    public Bitmap generate() {
        if (content == null || content.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
        hints.put(EncodeHintType.MARGIN, margin);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
