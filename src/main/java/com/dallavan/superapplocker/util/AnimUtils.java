/*
 * Runs an endless sliding translation on a view, using the default display's pixel size from the
 * window service to set how far it travels.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimUtils {

    public static void startSlideAnimation(View v, Context context) {
        // Shown first so a hidden view can display the animation.
        v.setVisibility(View.VISIBLE);
        // slides horizontally by the screen height, repeating forever
        TranslateAnimation anim = new TranslateAnimation(0,
                getScreenSize(context)[1], 0, 0);
        anim.setFillAfter(true);
        // Each pass lasts 1200 ms; with infinite repeats and the default restart mode, it jumps
        // back to the start after each pass.
        anim.setDuration(1200);
        anim.setRepeatCount(Animation.INFINITE);
        v.startAnimation(anim);
    }

    private static int[] getScreenSize(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Index 0 is the width and index 1 the height, both in pixels.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
