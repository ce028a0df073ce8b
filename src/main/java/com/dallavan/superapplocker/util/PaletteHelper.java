/*
 * Extracts colours from a bitmap with the support Palette library. getVibrantColor returns the
 * vibrant swatch colour, or the app's primary colour when the bitmap has no vibrant swatch.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;

import applock.cleaner.application.lock.R;

public class PaletteHelper {

    public static Palette generatePalette(Bitmap bitmap) {
        // Generates synchronously on the calling thread.
        return Palette.from(bitmap).generate();
    }

    @SuppressWarnings("unused")
    public static void generatePaletteAsync(Bitmap bitmap) {
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
            }
        });
    }

    public static int getVibrantColor(Bitmap bitmap, Context context) {
        Palette palette = generatePalette(bitmap);
        Palette.Swatch swatch = palette.getVibrantSwatch();
        int defaultValue = ContextCompat.getColor(context, R.color.colorPrimary);
        // Both branches give a resolved ARGB colour value, not a resource id.
        return swatch != null ? swatch.getRgb() : defaultValue;
    }
}
