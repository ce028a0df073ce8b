/*
 * A TextView that sets a thin display font from the app's assets in every constructor.
 */
package com.dallavan.superapplocker.view.customviewlock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class ITextView extends TextView {

    public ITextView(Context context) {
        super(context);
        applyCustomFont();
    }

    public ITextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public ITextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ITextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyCustomFont();
    }

    /**
     * Each instance decodes the font afresh with Typeface.createFromAsset rather than going
     * through TypefaceCache. That call throws a RuntimeException if the asset is missing, so the
     * constructor would fail.
     */
    private void applyCustomFont() {
        Resources resources = getResources();
        AssetManager assetManager = resources.getAssets();
        Typeface typeface = Typeface.createFromAsset(assetManager, "fonts/SF-UI-Display-Thin.otf");

        setTypeface(typeface);
    }
}
