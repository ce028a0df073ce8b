/*
 * A text view that always uses one condensed font, fetched through TypefaceCache by its path each
 * time a view is built.
 */
package com.dallavan.superapplocker.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyTextView extends AppCompatTextView {
    public MyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public MyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, @Nullable AttributeSet attrs) {
        Typeface customFont = TypefaceCache.loadTypeface("fonts/DINCOND-MEDIUM.OTF", context);
        // It is set after the superclass constructor, so it replaces any typeface chosen by XML
        // attributes.
        setTypeface(customFont);
    }

}
