/*
 * Draws an animated, gradient-filled pie wedge that sweeps around a circle over the image, with
 * optional bitmaps at its sides. No wedge is drawn until start() sets targetAngle. After that,
 * each onDraw draws the wedge between sweepStart and sweepEnd, then advance() moves both edges and
 * calls invalidate(), so each frame schedules the next. When the wedge closes it restarts from 270
 * degrees unless animation has been disabled.
 */
package com.dallavan.superapplocker.security.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import applock.cleaner.application.lock.R;

public class ScanView extends AppCompatImageView {
    private Paint dashPaint;
    private Paint gradientPaint;
    private Paint bitmapPaint;
    private Paint overlayPaint;
    /**
     * Degrees added to the leading edge per frame. The attribute or setSpeed value is divided by
     * 1000, so the default 1000 gives 1 degree per frame.
     */
    private float speedScale = 1;

    private PointF center = null;
    private float radius = 0;
    private float sweepEnd = -1;
    /**
     * -1 means start() has not been called, and onDraw then draws only the image.
     */
    private float targetAngle = -1;
    private Bitmap topBitmap = null;
    private Bitmap leftBitmap = null;
    private Bitmap rightBitmap = null;
    private String label = "";
    private String hint = "";
    private Rect bounds = null;
    private float gap = 0;
    private boolean animationDisabled = false;
    private int trackColor = Color.BLACK;
    private int strokeColor = Color.BLACK;
    private int gradientStartColor = Color.BLACK;
    private int gradientEndColor = Color.WHITE;
    private boolean hideSweep = false;
    /**
     * Angles are degrees measured clockwise on screen from the positive x axis, because y grows
     * downward; 270 is the top of the circle.
     */
    private float sweepStart = 270;
    private boolean running = false;

    public ScanView(Context context) {
        super(context);
        init();
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before init(), because initPaints copies strokeColor into the
        // paints.
        readAttributes(context, attrs);
        init();
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init();
    }


    private void init() {
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SunriseViewStyle);
            // A missing color attribute yields -1, which as an ARGB int is opaque white and
            // replaces the black field defaults.
            trackColor = attributes.getColor(R.styleable.SunriseViewStyle_scan_trackColor, -1);
            strokeColor = attributes.getColor(R.styleable.SunriseViewStyle_scan_strokeColor, -1);
            gradientStartColor = attributes.getColor(R.styleable.SunriseViewStyle_scan_gradientFrom, -1);
            gradientEndColor = attributes.getColor(R.styleable.SunriseViewStyle_scan_gradientTo, -1);
            speedScale = attributes.getInteger(R.styleable.SunriseViewStyle_scan_turnSpeed, 1000) / 1000f;
            attributes.recycle();
        }
    }

    private void initPaints() {
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        dashPaint.setColor(strokeColor);
        dashPaint.setStrokeWidth(5);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        gradientPaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bitmapPaint.setColor(strokeColor);
        bitmapPaint.setStrokeWidth(5);
        bitmapPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (targetAngle != -1)
            drawFrame(canvas);
    }

    private void ensureCenter() {
        if (center == null) {
            float width = this.getWidth();
            // Both coordinates come from the width: a width of 300 gives center (150, 150), radius
            // 150 and gap 50. This runs only while center is null, so later size changes keep the
            // first values.
            center = new PointF(width / 2, width / 2);
            radius = width / 2f;
            gap = radius / 3f;

        }
    }

    private void drawFrame(Canvas canvas) {
        ensureCenter();

        canvas.save();
        drawContent(canvas);
        canvas.restore();
        advance();
    }

    /**
     * Each frame the leading edge (sweepEnd) moves by speedScale. The trailing edge (sweepStart)
     * moves at half speed until the leading edge reaches the target, then at full speed. Example
     * with speed 1 and target 630: the leading edge arrives after 360 frames, with the trailing
     * edge at 450. The wedge then closes after 180 more frames.
     */
    private void advance() {
        invalidate();
        Log.d("bbb", "run2");

        sweepEnd += speedScale;


        if (sweepEnd >= targetAngle) {
            sweepStart += speedScale;
            sweepEnd = targetAngle;
        } else {
            sweepStart += speedScale / 2;
        }
        // Once the trailing edge reaches the target the wedge is empty. Unless animation is
        // disabled, both edges return to 270 while targetAngle stays, so the same turn repeats.
        if (sweepStart >= targetAngle) {
            sweepEnd = targetAngle;
            sweepStart = targetAngle;
            invalidate();
            if (!animationDisabled) {
                sweepStart = 270;
                sweepEnd = sweepStart;
            }
        }
    }

    private void drawContent(Canvas canvas) {
        if (!hideSweep) {
            drawSweep(canvas, sweepStart);
        }
        drawBitmaps(canvas);
    }

    private void drawBitmaps(Canvas canvas) {
        // If the left bitmap is absent or recycled, the right one is skipped too.
        if (isBitmapInvalid(leftBitmap)) {
            return;
        }
        float left = center.x - radius - gap - leftBitmap.getWidth();
        // (center.y - radius + center.y) / 2 equals center.y - radius / 2, halfway between the
        // circle's top and its center. With center.y 150, radius 150 and a 40-pixel-high bitmap,
        // top = 75 - 20 = 55.
        float top = (center.y - radius + center.y) / 2 - leftBitmap.getHeight() / 2;
        canvas.drawBitmap(leftBitmap, left, top, bitmapPaint);
        if (isBitmapInvalid(rightBitmap)) {
            return;
        }
        left = center.x + radius + gap;
        top = (center.y - radius + center.y) / 2 - rightBitmap.getHeight() / 2;
        canvas.drawBitmap(rightBitmap, left, top, bitmapPaint);
    }

    private boolean isBitmapInvalid(final Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    private void drawSweep(Canvas canvas, final float from) {
        final float to = sweepEnd;
        // Builds the arc from the trailing edge to the leading edge with 8 cubic segments per full
        // circle. The lineTo and close then turn it into a pie slice meeting at the center.
        Path arc = ArcUtil.arcPathDegrees(center, radius, from, (to - from), 8, false, null);
        arc.lineTo(center.x, center.y);
        arc.close();
        // The gradient runs vertically from the view's top to its height, so a pixel's color
        // depends on its screen position, not on the wedge's angle.
        gradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR));
        canvas.drawPath(arc, gradientPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The requested height is half the measured width. With the center at (w/2, w/2), that
        // fits the upper half of the circle.
        setMeasuredDimension(resolveSize(getMeasuredWidth(), widthMeasureSpec), resolveSize(getMeasuredWidth() / 2, heightMeasureSpec));
    }

    private void startSweep(float angle) {
        // The target is measured from the current sweepStart. At rest that is 270, so start()
        // gives a target of 630, and sweepEnd begins equal to sweepStart, an empty wedge.
        targetAngle = sweepStart + angle;
        sweepEnd = sweepStart;
        invalidate();
    }

    public void start() {
        startSweep(360);
    }


    @Override
    protected void onDetachedFromWindow() {
        releaseResources();
        super.onDetachedFromWindow();
    }

    private void releaseResources() {
        recycleBitmaps(topBitmap, leftBitmap, rightBitmap);
        consumeAll(dashPaint, gradientPaint, bitmapPaint, center, bounds);
    }

    private void recycleBitmaps(final Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            recycleBitmap(bitmap);
        }
    }

    private Bitmap recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bitmap = null;
        }
        return bitmap;
    }

    private void consumeAll(final Object... objects) {
        for (Object object : objects) {

        }
    }

    public void stop() {
        // The running turn still finishes; advance() then leaves both edges at targetAngle instead
        // of restarting.
        animationDisabled = true;
    }

    public void setAnimationEnabled(boolean enabled) {
        animationDisabled = !enabled;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
    public void setSpeed(float speed) {
        // Uses the same scale as the turnSpeed attribute: setSpeed(500) moves the leading edge 0.5
        // degrees per frame and the trailing edge 0.25 until the leading edge arrives.
        speedScale = speed / 1000;
    }
}
