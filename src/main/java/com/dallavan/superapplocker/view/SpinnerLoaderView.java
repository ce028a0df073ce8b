/*
 * Image view that rotates about its own center, one full turn per second at constant speed,
 * repeating without end.
 */
package com.dallavan.superapplocker.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Scan indicator that spins from the moment it is attached until {@link #stopAnimation()}.
 */
public class SpinnerLoaderView extends AppCompatImageView {

    public SpinnerLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animation starts on every attach, so a view detached and attached again spins
        // again even after stopAnimation.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stopAnimation() {
        // Clearing the animation returns the image to its unrotated position.
        clearAnimation();
    }
}
