/*
 * Draws a white ring and a three-point check mark with a round-capped stroke. animateCheck shows
 * the view and runs a value from 0 to 1 over 600 ms, and each update stores it in progress and
 * invalidates. onDraw then traces that fraction of the check path, while the ring is always drawn
 * whole.
 */
package com.dallavan.superapplocker.view.customviewlock;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check mark in a circle, drawn stroke by stroke by {@link #animateCheck()}.
 */
public class CheckView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path drawn = new Path();
    /**
     * Fraction of the check path's length that is drawn; it stays 0 until animateCheck runs, so a
     * plain draw shows only the ring.
     */
    private float progress;

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    public void animateCheck() {
        setVisibility(VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float size = Math.min(w, h);
        // Stroke and ring scale with the shorter side. At size 140 the stroke is 10 and the radius
        // 60, so the ring's outer edge sits at 65, inside the view.
        paint.setStrokeWidth(size / 14f);
        canvas.drawCircle(w / 2, h / 2, size / 2 - paint.getStrokeWidth(), paint);
        Path check = new Path();
        check.moveTo(w / 2 - size * 0.22f, h / 2);
        check.lineTo(w / 2 - size * 0.05f, h / 2 + size * 0.17f);
        check.lineTo(w / 2 + size * 0.24f, h / 2 - size * 0.15f);
        PathMeasure measure = new PathMeasure(check, false);
        drawn.reset();
        // At size 100 the two strokes are about 24 and 43 long. At progress 0.5 about 34 is drawn:
        // the first stroke whole and about 10 of the second.
        measure.getSegment(0, measure.getLength() * progress, drawn, true);
        canvas.drawPath(drawn, paint);
    }
}
