/*
 * A TextClock that takes its typeface from a font asset, loaded through the shared TypefaceCache,
 * when built with one, two or three arguments.
 */
package com.dallavan.superapplocker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextClock;

public class TextClockCusttom  extends TextClock {

    public TextClockCusttom(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public TextClockCusttom(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public TextClockCusttom (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    /**
     * This constructor does not call applyCustomFont, so views built with it keep their default or
     * attribute-set typeface.
     */
    @SuppressLint("NewApi")
    public TextClockCusttom (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The asset is decoded once per process by the cache; if loading fails, null is passed on to
     * setTypeface.
     */
    private void applyCustomFont(Context context) {
        Typeface customFont = TypefaceCache.loadTypeface("fonts/colabthi.otf", context);
        setTypeface(customFont);
    }
}
