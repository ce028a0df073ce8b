/*
 * An ImageView that acts as one key of a lock keypad, showing the digit held in its tag. In
 * TYPE_IMAGE mode, onDraw fills a vector-path mask from KeyPadThemes with a bitmap shader and
 * outlines it in white. loadPadBitmap builds that shader from a per-digit image, taken from app
 * files or from bundled assets. setShowNumber draws the digit and posts the view itself, as a
 * Runnable, to hide it again after DISPLAY_DURATION. While touch handling is enabled, the key dims
 * while pressed; detaching recycles the bitmap and clears the theme path.
 */
package com.dallavan.superapplocker.view.customviewlock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.util.AppUtils;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("AppCompatCustomView")
public class KeyPadView extends ImageView implements Runnable {
    /**
     * When false, the digit is never drawn and touches get default handling without dimming.
     */
    private boolean functionEnabled = true;
    private boolean showNumber;
    private Paint textPaint;
    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_IMAGE = 1;
    /**
     * Changing this through setKeyPadType does not reload or redraw; loadPadBitmap or the next
     * draw picks it up.
     */
    private int keyPadType = TYPE_PLAIN;
    private Bitmap padBitmap;
    private RectF bounds;
    private Paint fillPaint;
    private BitmapShader shader;
    private KeyPadThemes.KeyPadTheme padConfig = null;
    /**
     * Stays -1 until onDraw first runs in image mode, which is what triggers the lazy first load.
     */
    private int currentPad = -1;
    private Paint strokePaint;
    private static final int STROKE_WIDTH = 4;
    private static final long DISPLAY_DURATION = 5000;
    private static final String LOG_TAG = KeyPadView.class.getSimpleName();

    public KeyPadView(Context context) {
        super(context);
        initPaints();
    }

    public KeyPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public KeyPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        setClickable(true);
        showNumber = false;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen._34ssp));
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(210);
        textPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        if( strokePaint == null){
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(STROKE_WIDTH);
        setPadding(2, 2, 2, 2);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setEnableFunction(boolean enable) {
        functionEnabled = enable;
    }

    /**
     * Changing the flag redraws the key; setting it to true starts, or restarts, the 5 s timer
     * whose run() hides the number again.
     */
    public void setShowNumber(boolean show) {
        boolean wasShown = showNumber;
        showNumber = show;

        if (wasShown != showNumber) {
            Log.d(LOG_TAG, "invalidate keypadView");
            invalidate();
        }

        // Hiding does not cancel a pending timer; when it fires, run() sets false again, which
        // changes nothing.
        if (showNumber) {
            Log.d(LOG_TAG, "post delay this");
            removeCallbacks(this);
            postDelayed(this, DISPLAY_DURATION);
        }
    }

    public void loadPadBitmap() {
        // With no tag, or in plain mode, there is no image to load, so the key is only redrawn.
        if (getTag() == null || keyPadType == TYPE_PLAIN) {
            invalidate();
            return;
        }

        // The tag must hold an Integer digit; any other type throws ClassCastException here.
        currentPad = (int) getTag();
        Bitmap source;
        File cachedImage = new File(getContext().getFilesDir(), "p" + currentPad + ".jpg");
        Uri imageUri;
        if (cachedImage.exists()) {
            imageUri = Uri.fromFile(cachedImage);
        } else {
            imageUri = Uri.parse("assets://pad/a" + currentPad + ".png");
        }


        // Decodes synchronously at the current view size, and since onDraw may call this, the
        // decode can run during drawing.
        source = ImageLoader.getInstance().loadImageSync(imageUri.toString(), new ImageSize(getWidth(), getHeight()), AppUtils.getImageOptions());

        // If decoding fails, a plain grey bitmap of the view's size stands in, so a shader can
        // still be built.
        if (source == null) {
            source = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            source.eraseColor(Color.GRAY);
        }

        // The previous copy is recycled before being replaced. padBitmap is read only by
        // isBitmapUsable; the shader draws from source.
        padBitmap = recycleBitmap(padBitmap);
        padBitmap = source.copy(Bitmap.Config.ARGB_8888, true);

        // Only an image smaller than the view is scaled, and CENTER keeps its aspect ratio. A
        // 50×100 image on a 100×100 key keeps scale 1, and CLAMP then stretches its right edge
        // column across the rest.
        if (source.getWidth() < getWidth() || source.getHeight() < getHeight()) {
            Matrix matrix = new Matrix();
            RectF src = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            RectF dest = new RectF(0, 0, getWidth(), getHeight());
            matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bounds = new RectF();
        invalidate();
    }

    private Bitmap recycleBitmap(Bitmap bmp) {
        if (bmp != null) {
            try {
                bmp.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setKeyPadType(int keyPadType) {
        this.keyPadType = keyPadType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (keyPadType == TYPE_IMAGE) {
            // The first draw in image mode loads the bitmap lazily from the tag.
            if (currentPad == -1) {
                currentPad = (int) getTag();
                loadPadBitmap();
            }
            Path modifiedPath;
            try {
                // The theme is reloaded from the saved mask type on every draw, so a changed
                // setting shows on the next redraw.
                int maskType = AppLockSettings.getMaskType(getContext());
                padConfig = KeyPadThemes.load(getResources(), KeyPadThemes.ICON_RES_IDS[maskType]);
                // Second attempt, in which any exception is caught and logged instead of
                // propagating.
                if (padConfig == null) {
                    loadPadConfig();
                }
                if (isBitmapUsable(padBitmap) && shader != null) {
                    // The theme's viewport sizes are floats, so these divisions keep their
                    // fractions.
                    float sX = canvas.getWidth() / padConfig.viewportWidth;
                    float sY = canvas.getHeight() / padConfig.viewportHeight;
                    // The theme path is mapped from viewport units to canvas pixels; a 24-unit
                    // viewport on a 200 px canvas gives a scale of about 8.33.
                    modifiedPath = scalePath(padConfig.path, sX, sY);
                    fillPaint.setShader(shader);
                    fillPaint.setFilterBitmap(true);
                    fillPaint.setDither(true);
                    canvas.drawPath(modifiedPath, fillPaint);

                    // The outline is shrunk toward the centre so that the stroke, centred on the
                    // path, stays on the canvas. For width 200, scaleX = 1 - 2/104 ≈ 0.981, which
                    // pulls an edge at x = 200 in to about 198.1.
                    float scaleX = 1f - (strokePaint.getStrokeWidth() / 2f / (strokePaint.getStrokeWidth() + (canvas.getWidth() >> 1)));
                    float scaleY = 1f - (strokePaint.getStrokeWidth() / 2f / (strokePaint.getStrokeWidth() + (canvas.getHeight() >> 1)));
                    modifiedPath = scalePathAround(modifiedPath, scaleX, scaleY, canvas.getWidth() >> 1, canvas.getHeight() >> 1);
                    canvas.drawPath(modifiedPath, strokePaint);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A disabled key never shows its digit.
        if (!functionEnabled)
            return;
        if (getTag() != null && showNumber) {
            int digit = (int) getTag();
            int x = canvas.getWidth() / 2;
            // Ascent is negative, so subtracting half of descent + ascent centres the glyphs
            // vertically; ascent -30 and descent 8 put the baseline 11 px below the middle.
            int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
            canvas.drawText(String.valueOf(digit), x, y, textPaint);
        }
    }

    private Path scalePathAround(Path path, float sx, float sy, float px, float py) {
        Matrix matrix = new Matrix();
        // setTranslate(0, 0) resets the matrix to identity before the scale about the pivot (px,
        // py) is applied.
        matrix.setTranslate(0, 0);
        matrix.postScale(sx, sy, px, py);
        Path scaledPath = new Path(path);
        scaledPath.transform(matrix);
        return scaledPath;
    }

    private void loadPadConfig() {
        int maskType = AppLockSettings.getMaskType(getContext());
        try {
            padConfig = KeyPadThemes.load(getResources(), KeyPadThemes.ICON_RES_IDS[maskType]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Path scalePath(Path path, float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        // The copy leaves the theme's path unchanged, so repeated draws never compound the
        // scaling.
        Path scaledPath = new Path(path);
        scaledPath.transform(matrix);
        return scaledPath;
    }

    private boolean isBitmapUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled keys get plain ImageView touch handling, without dimming.
        if (!functionEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                setAlpha(0.6f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Any finger lifting restores full opacity, even while another pointer is still down.
            case MotionEvent.ACTION_POINTER_UP:
                setAlpha(1f);
        }
        super.onTouchEvent(event);
        // Consuming every event keeps the whole gesture coming to this view, while super still
        // handles clicks.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseResources();
        super.onDetachedFromWindow();
    }

    private void releaseResources() {
        discardAll(
                textPaint,
                strokePaint,
                bounds
        );
        // The theme path is emptied and dropped; the next onDraw in image mode loads a fresh
        // theme.
        if (padConfig != null) {
            padConfig.path.reset();
            padConfig.path = null;
        }
        // currentPad keeps its value, so after this onDraw does not reload on its own; until
        // loadPadBitmap runs again, isBitmapUsable fails and the image fill is skipped.
        padBitmap = recycleBitmap(padBitmap);
    }

    // Leaves the given objects untouched.
    private void discardAll(Object... objects) {
        for (Object object : objects) {
        }
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, "runnable " + getTag());
        setShowNumber(false);
    }
}
