package com.dallavan.superapplocker.view.customviewlock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import applock.cleaner.application.lock.R;


/**
 * Fingerprint icon that switches between off, on and error drawables, animating when asked.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class SwirlView extends AppCompatImageView {

    public enum SwirlState {
        OFF, ON, ERROR
    }

    private SwirlState state = SwirlState.OFF;

    public SwirlView(Context context) {
        this(context, null);
    }

    public SwirlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vector animations need API 21, so older platforms fail at construction.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            throw new AssertionError("API 21 required.");
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.swirl_Swirl);
        // The attribute holds a SwirlState ordinal. -1 means unset, and values past ERROR fall
        // outside values().
        int state = ta.getInteger(0, -1);
        if (state != -1) {
            // The initial state is applied without animation.
            transitionTo(SwirlState.values()[state], false);
        }
        ta.recycle();
    }

    public void setState(SwirlState state) {
        transitionTo(state, true);
    }

    public void transitionTo(SwirlState newState, boolean animated) {
        // Setting the current state again does nothing, so a running animation is not restarted.
        if (newState == state) return;
        // Resolved from the state still held in the field, which is why state is only updated at
        // the end.
        @DrawableRes final int imageRes = resolveDrawable(state, newState, animated);
        Drawable drawable = null;
        if (imageRes == 0) {
            // Resource 0 means an empty image, which is used for OFF.
            setImageDrawable(null);
        } else {
            if (animated) {
                drawable = AnimatedVectorDrawableCompat.create(getContext(), imageRes);
            }
            // Falls back to a static vector when no animated drawable was created.
            if (drawable == null) {
                drawable = VectorDrawableCompat.create(getResources(), imageRes,
                        getContext().getTheme());
            }
            setImageDrawable(drawable);
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        }
        state = newState;
    }

    /**
     * Animated transitions have a drawable for each pair of states. Without animation, ON and
     * ERROR use static icons and OFF uses none.
     */
    @DrawableRes
    private static int resolveDrawable(SwirlState old, SwirlState newState, boolean animated)
            throws IllegalArgumentException {
        switch (newState) {
            case OFF:
                if (animated) {
                    if (old == SwirlState.ON) return R.drawable.swirl_fingerprint_draw_off_animation;
                    if (old == SwirlState.ERROR) return R.drawable.swirl_error_draw_off_animation;
                }
                return 0;
            case ON:
                if (animated) {
                    if (old == SwirlState.OFF) return R.drawable.swirl_fingerprint_draw_on_animation;
                    if (old == SwirlState.ERROR)
                        return R.drawable.swirl_fingerprint_error_state_to_fp_animation;
                }
                return R.drawable.swirl_fingerprint;
            case ERROR:
                if (animated) {
                    if (old == SwirlState.ON)
                        return R.drawable.swirl_fingerprint_fp_to_error_state_animation;
                    if (old == SwirlState.OFF) return R.drawable.swirl_error_draw_on_animation;
                }
                return R.drawable.swirl_error;
            default:
                throw new IllegalArgumentException("Unknown state: " + newState);
        }
    }
}
