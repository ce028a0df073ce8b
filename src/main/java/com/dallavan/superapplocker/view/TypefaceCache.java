/*
 * Memoises Typeface objects by asset path for the whole process, so repeated views share one
 * decoded font.
 */
package com.dallavan.superapplocker.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {
    private static HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface loadTypeface(String fontName, Context context) {
        Typeface typeface;
        // Failed loads are not stored, so every later request for that path tries the asset again
        // and returns null again.
        if ((typeface = cache.get(fontName)) == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                cache.put(fontName, typeface);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }
}
