/*
 * A LinearLayout that hands Back key events to an optional listener and consumes them. With no
 * listener, it falls back to normal key dispatch.
 */
package com.dallavan.superapplocker.view.customviewlock;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class BackButtonAwareLayout extends LinearLayout {

    public interface OnBackButtonListener {
        void onBackButtonPressed();
    }

    @Nullable
    private OnBackButtonListener backButtonListener;

    public BackButtonAwareLayout(Context context) {
        super(context);
    }

    public BackButtonAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackButtonAwareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null removes the listener and restores default Back handling.
     */
    public void setBackButtonListener(@Nullable OnBackButtonListener listener) {
        this.backButtonListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key action is not checked, so the listener runs for each Back event; one press delivers
        // both ACTION_DOWN and ACTION_UP and calls it twice.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
            backButtonListener.onBackButtonPressed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
