/*
 * Converts dp to pixels with the system display density, and renders a view's current drawing into
 * a new bitmap.
 */
package com.dallavan.superapplocker.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Pixel sizes from dp, and a view drawn into a bitmap.
 */
public class DensityUtils {

    public static int dpToPx(int dp) {
        // Uses the system resources, so no Context is needed; e.g. 16 dp at density 2.75 gives 44
        // px after rounding.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Bitmap createBitmapFromView(View view) {
        // A view not yet laid out has zero size, which createBitmap rejects, so each side is at
        // least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
