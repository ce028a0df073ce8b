// Small replacement for the RoundButton library (not served), written from the app's callers:
// startAnimation() morphs the button into a round progress button; the result state set with
// setResultState (a check or a cross) shows once the morph has ended.
package com.marozzi.roundbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RoundButton extends AppCompatButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean morphStarted;
    private boolean morphEnded;
    private ResultState resultState = ResultState.NONE;
    private float spinAngle;

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Starts the morph to progress: the text goes and the width shrinks to the height. */
    public void startAnimation() {
        if (morphStarted) {
            return;
        }
        morphStarted = true;
        setText(null);
        final ViewGroup.LayoutParams params = getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(getWidth(), getHeight());
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            params.width = (int) animation.getAnimatedValue();
            setLayoutParams(params);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                morphEnded = true;
                invalidate();
            }
        });
        animator.start();
    }

    public void setResultState(ResultState state) {
        resultState = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!morphEnded) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) * 0.3f;
        paint.setColor(getCurrentTextColor());
        paint.setStrokeWidth(r / 5f);
        if (resultState == ResultState.SUCCESS) {
            canvas.drawLine(cx - r * 0.5f, cy, cx - r * 0.1f, cy + r * 0.4f, paint);
            canvas.drawLine(cx - r * 0.1f, cy + r * 0.4f, cx + r * 0.5f, cy - r * 0.4f, paint);
        } else if (resultState == ResultState.FAILURE) {
            canvas.drawLine(cx - r * 0.4f, cy - r * 0.4f, cx + r * 0.4f, cy + r * 0.4f, paint);
            canvas.drawLine(cx - r * 0.4f, cy + r * 0.4f, cx + r * 0.4f, cy - r * 0.4f, paint);
        } else {
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, spinAngle, 270f, false, paint);
            spinAngle = (spinAngle + 8f) % 360f;
            postInvalidateOnAnimation();
        }
    }

    /** Result state shown after the morph. */
    public enum ResultState {
        NONE, SUCCESS, FAILURE
    }
}
