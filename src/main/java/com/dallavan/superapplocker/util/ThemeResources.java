/*
 * Maps the theme index saved by PrefsManager to colour and drawable resource ids. Its arrays use
 * the same green, purple, pink, violet, blue, indigo order as PrefsManager's theme styles. The
 * results are resource ids, not resolved colours, and an index outside 0 to 5 throws.
 */
package com.dallavan.superapplocker.util;

import applock.cleaner.application.lock.R;

public class ThemeResources {
    public static int getThemeColor(){
        int themeIndex = PrefsManager.getInstance().getThemeIndex();
        int[] colorList = {
                R.color.green,
                R.color.purple,
                R.color.pink,
                R.color.violet,
                R.color.blue,
                R.color.indigo
        };
        // E.g. index 4 returns R.color.blue.
        return colorList[themeIndex];
    }
    public static int getThemeHighlightColor(){
        int themeIndex = PrefsManager.getInstance().getThemeIndex();
        int[] colorList = {
                R.color.greenHighlight,
                R.color.purpleHighlight,
                R.color.pinkHighlight,
                R.color.violetHighlight,
                R.color.blueHighlight,
                R.color.indigoHighlight
        };
        // Same index order as getThemeColor, e.g. 0 gives R.color.greenHighlight.
        return colorList[themeIndex];
    }
    public static int getThemeDrawable(){
        int themeIndex = PrefsManager.getInstance().getThemeIndex();
        int[] colorList = {
                R.drawable.bg_green,
                R.drawable.bg_purple,
                R.drawable.bg_pink,
                R.drawable.bg_violet,
                R.drawable.bg_blue,
                R.drawable.bg_indigo
        };
        // Returns a background drawable id, e.g. 5 gives R.drawable.bg_indigo.
        return colorList[themeIndex];
    }
}
