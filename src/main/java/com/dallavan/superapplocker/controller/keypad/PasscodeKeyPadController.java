/*
 * Runs a ten-key numeric passcode pad whose keys are styled by KeyPadView itself in image mode,
 * with a key theme loaded from the saved mask type and a wallpaper image from the saved wallpaper
 * path. Taps on keys 0 to 9 and on the delete button (tag -1) reach onClick, which tells the
 * listener first and, unless a check is pending, passes the key to handleKey. handleKey updates
 * enteredDigits, the indicator and the delete button. When the digit count equals
 * max_passcode_length it blocks input and posts run() 300 ms later, which reports the digits,
 * calls verifyPasscode and unblocks. Nested drawables paint a bitmap inside a circle or a scaled
 * path.
 */
package com.dallavan.superapplocker.controller.keypad;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.controller.PasscodeIndicator;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.view.customviewlock.KeyPadThemes;
import com.dallavan.superapplocker.view.customviewlock.KeyPadView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PasscodeKeyPadController extends PasscodeController implements View.OnClickListener, Runnable {
    /**
     * Milliseconds from the full-length passcode to run().
     */
    private static final long CHECK_DELAY_MS = 300L;
    /**
     * One decimal character per accepted key; reset() replaces it with an empty builder.
     */
    protected StringBuilder enteredDigits = new StringBuilder();
    /**
     * Set by scheduleCheck and cleared at the end of run(); while set, onClick notifies the
     * listener but skips handleKey.
     */
    private boolean inputBlocked = false;
    private PasscodeIndicator indicator;
    private Handler handler;
    /**
     * Key views indexed by digit 0 to 9, used by resetKey, resetAllKeys and showAllNumbers.
     */
    private KeyPadView[] keyPads;
    private boolean isLocked = false;
    private View delButton;
    /**
     * Loaded in setupPasscode and loadTheme; it keeps its earlier value, null at first, when
     * loading throws.
     */
    KeyPadThemes.KeyPadTheme theme = null;

    public PasscodeKeyPadController(View rootView) {
        super(rootView);
    }

    public PasscodeKeyPadController(View rootView, boolean keyboardMode) {
        super(rootView, keyboardMode);
    }

    public PasscodeKeyPadController(View rootView, boolean keyboardMode, boolean hasButtons) {
        super(rootView, keyboardMode);
        // Drops the wallpaper image right after the superclass constructor; setupButtons can set
        // it again.
        this.wallpaperView.setImageBitmap(null);
    }

    @Override
    protected void setupViews() {
        // The indicator exists only after this runs, and handleKey uses it unguarded.
        this.indicator = new PasscodeIndicator(rootView.findViewById(R.id.idicator));
    }

    @Override
    protected void setupPasscode() {
        // The mask type indexes KeyPadThemes.ICON_RES_IDS inside the try, so an out-of-range type
        // is caught and printed like any load failure.
        int maskType = AppLockSettings.getMaskType(rootView.getContext());

        try {
            this.theme = KeyPadThemes.load(rootView.getResources(), KeyPadThemes.ICON_RES_IDS[maskType]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        keyPads = new KeyPadView[10];
        // Key 0 is outside the three rows and is wired separately.
        KeyPadView keyPadView = (KeyPadView) rootView.findViewById(R.id.keypad0);
        styleKey(keyPadView, 0);
        keyPadView.setTag(0);
        keyPadView.setOnClickListener(this);
        keyPads[0] = keyPadView;
        for (int i = 0; i < 3; i++) {
            initKeyRow(i);
        }
        delButton = rootView.findViewById(R.id.del_btn);
        // Starts hidden until a digit arrives; a GONE delete button is never made visible by this
        // class.
        if (delButton.getVisibility() != View.GONE) {
            delButton.setVisibility(View.INVISIBLE);
        }
        // Tag -1 routes delete taps into handleKey's removal branch.
        this.delButton.setTag(-1);
        this.delButton.setOnClickListener(this);
    }

    @Override
    protected void setupListeners() {
        // ad
        FrameLayout flAd = (FrameLayout) rootView.findViewById(R.id.ad_view);
        new BannerAdBuilder(rootView.getContext(),flAd)
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(rootView.getContext().getString(R.string.admob_banner_id))
                .load();
    }

    protected void initKeyRow(int i) {
        // Rows are looked up by name, "row0" through "row2".
        int id = rootView.getContext().getResources().getIdentifier("row" + i, "id", rootView.getContext().getPackageName());
        ViewGroup row = (ViewGroup) rootView.findViewById(id);
        for (int j = 0; j < row.getChildCount(); j++) {
            View view = row.getChildAt(j);
            // Only KeyPadView children become keys, yet j counts every child, so the digit follows
            // the child's position in the row.
            if (view instanceof KeyPadView) {
                KeyPadView keyView = (KeyPadView) view;
                // Digits go left to right and top to bottom starting at 1: row 2, child 0 gives 2
                // * 3 + 0 + 1 = 7.
                int keyIndex = (i * 3) + j + 1;
                styleKey(keyView, keyIndex);
                view.setTag(keyIndex);
                view.setOnClickListener(this);
                keyPads[keyIndex] = keyView;
            }
        }
    }

    /**
     * Overridable hook shared by setupPasscode, initKeyRow and resetKey; the key type is set
     * before the pad bitmap is loaded.
     */
    protected void styleKey(KeyPadView keyView, int index) {
        keyView.setKeyPadType(KeyPadView.TYPE_IMAGE);
        keyView.loadPadBitmap();
    }

    public void resetKey(int i) {
        // The old bitmap is cleared before the key is styled again.
        keyPads[i].setImageBitmap(null);
        styleKey(keyPads[i], i);
    }

    public void resetAllKeys() {
        // The theme is reloaded from the current mask type before all ten keys are restyled, so a
        // changed mask setting is picked up.
        loadTheme();
        for (int i = 0; i < 10; i++) {
            resetKey(i);
        }
    }

    private void loadTheme() {
        int maskType = AppLockSettings.getMaskType(rootView.getContext());
        try {
            this.theme = KeyPadThemes.load(rootView.getResources(), KeyPadThemes.ICON_RES_IDS[maskType]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void reset() {
        if (this.indicator != null) {
            indicator.reset();
        }
        this.enteredDigits = new StringBuilder();
    }

    @Override
    public void setupButtons() {
        // The wallpaper path comes from settings and is decoded synchronously on the calling
        // thread; when the loader yields no bitmap, the view is left with none.
        String path = AppLockSettings.getWallpaperPath(rootView.getContext());
        Bitmap bmMask = ImageLoader.getInstance().loadImageSync(path, AppUtils.getImageOptions());
        this.wallpaperView.setImageBitmap(bmMask);
    }

    @Override
    public void onClick(View v) {
        // The tag is the digit 0 to 9, or -1 for delete; the listener hears every tap, including
        // those made during a pending check.
        int key = (Integer) v.getTag();
        if (listener != null) {
            listener.onDigitEntered(key);
        }
        if (this.inputBlocked) {
            return;
        }
        handleKey(key);
    }

    private void hideDeleteButton() {
        if (this.delButton.getVisibility() != View.GONE) {
            this.delButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showDeleteButton() {
        if (this.delButton.getVisibility() != View.GONE) {
            this.delButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative key removes the last digit; a non-negative key appends it as a decimal digit.
     */
    protected void handleKey(int key) {
        if (key < 0) {
            // With no digits left, deleteCharAt(-1) throws after the indicator call; the catch
            // prints it and hides the delete button.
            try {
                if (isSoundEnabled()) {
                    this.soundPlayer.play();
                }
                if (isTactileEnabled()) {
                    AppUtils.performHapticFeedback(rootView);
                }
                this.indicator.removeDigit();
                enteredDigits.deleteCharAt(enteredDigits.length() - 1);
                // Nothing is left to delete, so the delete button is hidden.
                if (enteredDigits.length() == 0) {
                    hideDeleteButton();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideDeleteButton();
            }
        } else {
            // The check uses '>' rather than '>=', so one digit past the maximum is still
            // accepted. At a maximum of 4, a fifth digit is blocked while the check is pending,
            // but can be appended once it completes without a reset.
            if (enteredDigits.length() > rootView.getContext().getResources().getInteger(R.integer.max_passcode_length)) {
                return;
            }
            // Every accepted digit switches on the numbers of all keys and reveals the delete
            // button.
            showAllNumbers();
            showDeleteButton();
            if (isSoundEnabled()) {
                this.soundPlayer.play();
            }
            if (isTactileEnabled()) {
                AppUtils.performHapticFeedback(rootView);
            }
            this.indicator.addDigit();
            enteredDigits.append(key);
        }
        // Both branches end here, so landing exactly on the maximum schedules a check, whether by
        // adding the last digit or by deleting back down from one over it.
        if (this.enteredDigits.length() == rootView.getContext().getResources().getInteger(R.integer.max_passcode_length)) {
            scheduleCheck(this.enteredDigits.toString());
        }
    }

    private void showAllNumbers() {
        for (KeyPadView keyPadView : keyPads) {
            keyPadView.setShowNumber(true);
        }
    }

    private void scheduleCheck(String passcode) {
        // Created on first use; new Handler() attaches to the calling thread's Looper, which is
        // the UI thread for click events.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        // Input is blocked before the post, so no key changes the digits during the 300 ms wait.
        this.inputBlocked = true;
        this.handler.postDelayed(this, CHECK_DELAY_MS);
    }

    @Override
    public void run() {
        // Reads enteredDigits at the moment run() fires; the listener goes first, then
        // verifyPasscode, then input is unblocked.
        if (listener != null) {
            listener.onPasscodeCompleted(enteredDigits.toString());
        }
        verifyPasscode(enteredDigits.toString());
        this.inputBlocked = false;
    }

    /**
     * Circle drawable variant that fills and outlines an arbitrary path instead of a circle. The
     * path is given in a viewportWidth by viewportHeight space and scaled to fit the bounds.
     */
    public static class PasscodePathDrawable extends PasscodeCircleDrawable {
        /**
         * Path that is drawn, rebuilt on each bounds change.
         */
        private Path path;
        /**
         * The caller's path in viewport units, left unchanged so that scaling never builds up.
         */
        private final Path sourcePath;
        private RectF viewportRect;

        public PasscodePathDrawable(Bitmap bitmap, Integer strokeColor, float strokeWidth, Path path, float viewportWidth, float viewportHeight) {
            super(bitmap, strokeColor, strokeWidth);
            this.path = new Path(path);
            this.sourcePath = new Path(path);
            // The path's own coordinate space, from 0,0 to viewportWidth by viewportHeight.
            this.viewportRect = new RectF(0.0f, 0.0f, viewportWidth, viewportHeight);
        }

        @Override
        protected void onBoundsChange(Rect rect) {
            // Must run first: it sets this.bounds and the shader matrix used below and by draw.
            super.onBoundsChange(rect);
            Matrix matrix = new Matrix();
            // Uniform fit, centred: a 10 by 20 viewport in 200 by 200 bounds scales by 10 and
            // shifts right 50 pixels.
            matrix.setRectToRect(this.viewportRect, this.bounds, Matrix.ScaleToFit.CENTER);
            // The given path is transformed into the drawn one, so every bounds change scales
            // the original path, not the already-scaled one.
            this.sourcePath.transform(matrix, this.path);
            // Closes the final contour so the outline meets its start.
            this.path.close();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // fillPaint carries the bitmap shader, so the bitmap appears in the path's shape.
            canvas.drawPath(this.path, this.fillPaint);
            if (this.strokePaint != null) {
                canvas.drawPath(this.path, this.strokePaint);
            }
        }
    }

    /**
     * Draws the bitmap cropped to a circle filling the smaller side of the bounds, with an
     * optional outline in strokeColor of strokeWidth.
     */
    public static class PasscodeCircleDrawable extends Drawable {
        /**
         * Bitmap rectangle in its own pixels, the source for scaling onto the bounds.
         */
        protected final RectF bitmapRect;
        protected final RectF bounds = new RectF();
        protected final Paint fillPaint;
        /**
         * Radius of the outline's centre line.
         */
        protected float innerRadius;
        protected float radius;
        protected final Paint strokePaint;
        protected final float strokeWidth;
        protected final BitmapShader shader;

        public PasscodeCircleDrawable(Bitmap bitmap, Integer strokeColor, float strokeWidth) {
            // Integer division before widening, so a 99-pixel side gives 49; onBoundsChange
            // replaces this value.
            this.radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
            // CLAMP extends the edge pixels if the shader is sampled beyond the bitmap.
            this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.bitmapRect = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
            this.fillPaint = new Paint();
            this.fillPaint.setAntiAlias(true);
            this.fillPaint.setShader(this.shader);
            this.fillPaint.setFilterBitmap(true);
            this.fillPaint.setDither(true);
            // A null stroke color means no outline paint, and draw then skips the outline.
            if (strokeColor == null) {
                this.strokePaint = null;
            } else {
                this.strokePaint = new Paint();
                this.strokePaint.setStyle(Paint.Style.STROKE);
                this.strokePaint.setColor(strokeColor);
                this.strokePaint.setStrokeWidth(strokeWidth);
                this.strokePaint.setAntiAlias(true);
            }
            this.strokeWidth = strokeWidth;
            // The stroke straddles its circle, so pulling in by half the width keeps it inside:
            // radius 40 and width 6 give 37, an outline covering 34 to 40.
            this.innerRadius = this.radius - (this.strokeWidth / 2.0f);
        }

        @Override
        protected void onBoundsChange(Rect rect) {
            super.onBoundsChange(rect);
            this.bounds.set(rect);
            // Integer division again: bounds of 120 by 75 give 37.
            this.radius = Math.min(rect.width(), rect.height()) / 2;
            this.innerRadius = this.radius - (this.strokeWidth / 2.0f);
            Matrix matrix = new Matrix();
            // Scales the bitmap to cover the bounds, keeping its aspect ratio, centring it and
            // cropping the longer side, so the circle drawn there lies within the bitmap.
            float scale = Math.max(this.bounds.width() / this.bitmapRect.width(), this.bounds.height() / this.bitmapRect.height());
            // Example: a 100 by 300 bitmap in 150 by 150 bounds gets scale max(1.5, 0.5) = 1.5 and
            // shifts by 75 - 75 = 0 in x and 75 - 225 = -150 in y, keeping its middle rows.
            matrix.setScale(scale, scale);
            matrix.postTranslate(this.bounds.centerX() - this.bitmapRect.centerX() * scale, this.bounds.centerY() - this.bitmapRect.centerY() * scale);
            this.shader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // The fill at radius and the outline at innerRadius share the bounds centre.
            canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), this.radius, this.fillPaint);
            if (this.strokePaint != null) {
                canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), this.innerRadius, this.strokePaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and the color filter reach only the fill; the outline paint is untouched.
            this.fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            this.fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The corners outside the circle are transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
