package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** Null when the file is missing or is no picture. */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Scales the bitmap down by the given factor; null gives null. */
    public static Bitmap processBitmap(Bitmap bitmap, int factor) {
        if (bitmap == null) {
            return null;
        }
        // Integer division rounds down and max(1, …) keeps each side at least one pixel: 500×3 by
        // factor 4 gives 125×1. The last argument asks for filtered scaling.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / factor),
                Math.max(1, bitmap.getHeight() / factor), true);
    }

    /** The text drawn in the typeface, size (px) and colour on a transparent bitmap of its size. */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface,
                                          int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The width is the advance of the text and the height runs from the ascent (negative) to
        // the descent, both rounded up. Each is at least 1 because createBitmap rejects zero
        // sizes, which matters for empty text.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline sits at -ascent so the tallest glyphs start at the top edge.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
