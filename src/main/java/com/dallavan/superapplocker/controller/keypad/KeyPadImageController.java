/*
 * Runs a ten-key numeric passcode pad whose keys show images loaded synchronously from assets,
 * picked per key through AppLockSettings.keyShapes so that the picture and the digit can be
 * remapped apart. setupPasscode wires keys 0 to 9 and the delete button (tag -1) to onClick, which
 * reports every tap to the listener and then, unless a check is pending, hands it to handleKey.
 * handleKey keeps enteredDigits and the indicator in step. At max_passcode_length digits it blocks
 * input and posts run() 300 ms later, which reports the digits, calls verifyPasscode and unblocks.
 * Two nested drawables paint a bitmap inside a circle or a scaled path.
 */
package com.dallavan.superapplocker.controller.keypad;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.controller.PasscodeIndicator;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.view.customviewlock.KeyPadThemes;
import com.dallavan.superapplocker.view.customviewlock.KeyPadView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class KeyPadImageController extends PasscodeController implements View.OnClickListener, Runnable {
    /**
     * Time in milliseconds between the passcode reaching full length and run() performing the
     * check.
     */
    private static final long CHECK_DELAY_MS = 300L;
    /**
     * Entered digits as decimal characters, one per accepted key; reset() swaps in a new, empty
     * builder.
     */
    protected StringBuilder enteredDigits = new StringBuilder();
    /**
     * True from scheduleCheck until the end of run(); while set, onClick still notifies the
     * listener but drops the key.
     */
    private boolean inputBlocked = false;
    private PasscodeIndicator indicator;
    private Handler handler;
    /**
     * Key views indexed by the digit they enter, filled by setupPasscode and initKeyRow; the reset
     * methods and showAllNumbers walk it.
     */
    private KeyPadView[] keyPads;
    private View delButton;
    KeyPadThemes.KeyPadTheme theme = null;

    public KeyPadImageController(View rootView) {
        super(rootView);
    }

    public KeyPadImageController(View rootView, boolean keyboardMode) {
        super(rootView, keyboardMode);
    }

    public KeyPadImageController(View rootView, boolean keyboardMode, boolean hasButtons) {
        super(rootView, keyboardMode);
        // Clears the wallpaper image right after the superclass constructor has run.
        this.wallpaperView.setImageBitmap(null);
    }

    @Override
    protected void setupViews() {
        // The indicator is only created here, and handleKey uses it without a null check, so
        // setupViews has to run before any key is handled.
        this.indicator = new PasscodeIndicator(rootView.findViewById(R.id.idicator));
    }

    @Override
    protected void setupPasscode() {
        // Must run before any loadKeyImage call, since loadKeyImage reads
        // AppLockSettings.keyShapes for each key.
        AppLockSettings.loadKeyShapes(rootView.getContext());
        keyPads = new KeyPadView[10];
        // Key 0 sits outside the three rows, so it is wired on its own here.
        KeyPadView keyPadView = (KeyPadView) rootView.findViewById(R.id.keypad0);
        loadKeyImage(keyPadView, 0);
        keyPadView.setTag(0);
        keyPadView.setOnClickListener(this);
        keyPads[0] = keyPadView;
        for (int i = 0; i < 3; i++) {
            initKeyRow(i);
        }
        delButton = rootView.findViewById(R.id.del_btn);
        // The delete button starts hidden until a digit is entered; a GONE button is left GONE,
        // here and in the show and hide helpers, so layouts without it stay unchanged.
        if (delButton.getVisibility() != View.GONE) {
            delButton.setVisibility(View.INVISIBLE);
        }
        // The tag -1 sends delete taps down handleKey's negative branch.
        this.delButton.setTag(-1);
        this.delButton.setOnClickListener(this);
    }

    @Override
    protected void setupListeners() {
        // ad
        FrameLayout flAd = (FrameLayout) rootView.findViewById(R.id.ad_view);
        // The banner is built and loaded into the ad_view frame each time listeners are set up.
        new BannerAdBuilder(rootView.getContext(),flAd)
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(rootView.getContext().getString(R.string.admob_banner_id))
                .load();
    }

    protected void initKeyRow(int i) {
        // Rows are found by resource name, "row0" to "row2", in the app's package.
        int id = rootView.getContext().getResources().getIdentifier("row" + i, "id", rootView.getContext().getPackageName());
        ViewGroup row = (ViewGroup) rootView.findViewById(id);
        for (int j = 0; j < row.getChildCount(); j++) {
            View view = row.getChildAt(j);
            // Children that are not KeyPadView are skipped, but j still counts them, so a key's
            // digit comes from its position in the row.
            if (view instanceof KeyPadView) {
                KeyPadView keyView = (KeyPadView) view;
                // Digits run left to right and top to bottom from 1: row 1, child 2 gives 1 * 3 +
                // 2 + 1 = 6.
                int keyIndex = (i * 3) + j + 1;
                loadKeyImage(keyView, keyIndex);
                view.setTag(keyIndex);
                view.setOnClickListener(this);
                keyPads[keyIndex] = keyView;
            }
        }
    }

    /**
     * The image for a key comes from AppLockSettings.keyShapes[key], so the displayed image can
     * differ from the digit the key enters.
     */
    public void loadKeyImage(KeyPadView keyView, int key) {
        Uri imgUri = Uri.parse("assets://pad/a_" + AppLockSettings.keyShapes[key] + ".png");
        // The target size comes from the key's layout parameters, so the image is decoded for the
        // size set in the layout.
        int reqWidth = keyView.getLayoutParams().width;
        int reqHeight = keyView.getLayoutParams().height;
        Bitmap bmSource = ImageLoader.getInstance().loadImageSync(imgUri.toString(), new ImageSize(reqWidth, reqHeight), AppUtils.getImageOptions());
        // If the image loader returns no bitmap, a plain gray bitmap of the key's size stands in
        // so the key still draws.
        if (bmSource == null) {
            bmSource = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
            bmSource.eraseColor(Color.GRAY);
        }
        keyView.setImageBitmap(bmSource);
        keyView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void assignKeyImage(int padKey, int imageIndex) {
        // Records the new mapping in AppLockSettings.keyShapes, then clears and reloads only that
        // key's image.
        AppLockSettings.keyShapes[padKey] = imageIndex;
        this.keyPads[padKey].setImageBitmap(null);
        loadKeyImage(this.keyPads[padKey], padKey);
    }

    public void resetKeyImage(int i) {
        // Restores the identity mapping for one key, so key i shows image i again.
        AppLockSettings.keyShapes[i] = i;
        this.keyPads[i].setImageBitmap(null);
        loadKeyImage(this.keyPads[i], i);
    }

    public void resetAllKeys() {
        // Resets all ten keys, 0 to 9, to show their own digit's image.
        for (int i = 0; i < 10; i++) {
            resetKeyImage(i);
        }
    }

    @Override
    public void reset() {
        // The indicator is only set in setupViews, hence the null check.
        if (this.indicator != null) {
            indicator.reset();
        }
        // Only the digits and the indicator are cleared; the delete button's visibility and
        // inputBlocked are left as they are.
        this.enteredDigits = new StringBuilder();
    }

    @Override
    public void setupButtons() {
    }

    @Override
    public void onClick(View v) {
        // Tags hold the entered digit, 0 to 9, or -1 for delete; the listener is told before the
        // blocked check, so it also sees taps made while a check is pending, and delete arrives as
        // -1.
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
     * A negative key removes the last digit; a non-negative key appends it.
     */
    protected void handleKey(int key) {
        // Feedback and the indicator update run before the builder shrinks; with an empty builder
        // deleteCharAt(-1) throws, the exception is caught and printed, and the delete button is
        // hidden.
        if (key < 0) {
            try {
                if (isSoundEnabled()) {
                    this.soundPlayer.play();
                }
                if (isTactileEnabled()) {
                    AppUtils.performHapticFeedback(rootView);
                }
                this.indicator.removeDigit();
                enteredDigits.deleteCharAt(enteredDigits.length() - 1);
                // With the last digit gone there is nothing to delete, so the button is hidden.
                if (enteredDigits.length() == 0) {
                    hideDeleteButton();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideDeleteButton();
            }
        } else {
            // Digits are accepted while the length is at most the maximum: with a maximum of 4,
            // lengths 0 to 4 still take a digit, so the builder can reach 5.
            if (enteredDigits.length() > rootView.getContext().getResources().getInteger(R.integer.max_passcode_length)) {
                return;
            }
            // Each accepted digit turns on the number display of every key and shows the delete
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
        // Reached from both branches, so a check is scheduled whenever the length lands exactly on
        // the maximum: with a maximum of 4 the fourth digit does it, and so does deleting back
        // from 5 to 4.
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
        // Created lazily on the first scheduled check; new Handler() binds to the calling thread's
        // Looper, which is the UI thread for clicks.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        // Input is blocked before posting so that no tap can change the digits during the delay.
        this.inputBlocked = true;
        this.handler.postDelayed(this, CHECK_DELAY_MS);
    }

    @Override
    public void run() {
        // Uses enteredDigits as it stands when run() fires; the listener is told first, then
        // verifyPasscode runs, and only then is input unblocked.
        if (listener != null) {
            listener.onPasscodeCompleted(enteredDigits.toString());
        }
        verifyPasscode(enteredDigits.toString());
        this.inputBlocked = false;
    }

    /**
     * Fills and outlines a path, given in a viewportWidth by viewportHeight space and scaled to
     * fit the bounds, instead of a circle.
     */
    public static class ImagePathDrawable extends ImageCircleDrawable {
        /**
         * Path actually drawn, rebuilt from sourcePath on each bounds change.
         */
        private Path path;
        /**
         * Unscaled copy of the given path in viewport units; it is never modified, so scaling
         * never compounds.
         */
        private final Path sourcePath;
        /**
         * The path's coordinate space, from 0,0 to viewportWidth by viewportHeight.
         */
        private RectF viewportRect;

        public ImagePathDrawable(Bitmap bitmap, Integer strokeColor, float strokeWidth, Path path, float viewportWidth, float viewportHeight) {
            super(bitmap, strokeColor, strokeWidth);
            // Both fields are new Path copies, so later changes to the caller's Path do not reach
            // this drawable.
            this.path = new Path(path);
            this.sourcePath = new Path(path);
            this.viewportRect = new RectF(0.0f, 0.0f, viewportWidth, viewportHeight);
        }

        @Override
        protected void onBoundsChange(Rect rect) {
            // Must run first, since it sets this.bounds and the shader matrix used below and by
            // draw.
            super.onBoundsChange(rect);
            Matrix matrix = new Matrix();
            // Scales uniformly to fit and centres: a 24 by 24 viewport in 100 by 200 bounds scales
            // by 100 / 24 and shifts down 50 pixels.
            matrix.setRectToRect(this.viewportRect, this.bounds, Matrix.ScaleToFit.CENTER);
            // Transforms the given path into the drawn one, so each bounds change scales it
            // from the original once.
            this.sourcePath.transform(matrix, this.path);
            // Closes the last contour so its outline joins where it started.
            this.path.close();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // fillPaint carries the bitmap shader set up in the parent's onBoundsChange, so the
            // bitmap shows through the path's shape.
            canvas.drawPath(this.path, this.fillPaint);
            if (this.strokePaint != null) {
                canvas.drawPath(this.path, this.strokePaint);
            }
        }
    }

    /**
     * Draws the bitmap cropped to a circle on the smaller side of the bounds, with an optional
     * outline in strokeColor of strokeWidth.
     */
    public static class ImageCircleDrawable extends Drawable {
        /**
         * The bitmap's own rectangle in pixels, used to scale it onto the bounds.
         */
        protected final RectF bitmapRect;
        /**
         * Float copy of the current bounds, set in onBoundsChange.
         */
        protected final RectF bounds = new RectF();
        protected final Paint fillPaint;
        /**
         * Radius of the outline's centre line, half a stroke inside radius.
         */
        protected float innerRadius;
        protected float radius;
        protected final Paint strokePaint;
        protected final float strokeWidth;
        protected final BitmapShader shader;

        public ImageCircleDrawable(Bitmap bitmap, Integer strokeColor, float strokeWidth) {
            // Integer division happens before the result is widened to float, so a 101-pixel side
            // gives 50; onBoundsChange replaces this starting value.
            this.radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
            // CLAMP repeats edge pixels should the shader be sampled outside the bitmap.
            this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.bitmapRect = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
            this.fillPaint = new Paint();
            this.fillPaint.setAntiAlias(true);
            this.fillPaint.setShader(this.shader);
            this.fillPaint.setFilterBitmap(true);
            this.fillPaint.setDither(true);
            // Without a stroke color no outline paint exists and draw skips the outline.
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
            // A stroke is centred on its circle, so pulling in by half its width keeps it inside
            // the fill: radius 50 and width 4 give 48, an outline spanning 46 to 50.
            this.innerRadius = this.radius - (this.strokeWidth / 2.0f);
        }

        @Override
        protected void onBoundsChange(Rect rect) {
            super.onBoundsChange(rect);
            this.bounds.set(rect);
            // Integer division again: bounds of 101 by 80 give a radius of 40.
            this.radius = Math.min(rect.width(), rect.height()) / 2;
            this.innerRadius = this.radius - (this.strokeWidth / 2.0f);
            Matrix matrix = new Matrix();
            // Scales the bitmap to cover the bounds with its aspect kept and centred, cropping the
            // longer side, so the drawn circle lies within it.
            float scale = Math.max(this.bounds.width() / this.bitmapRect.width(), this.bounds.height() / this.bitmapRect.height());
            // Example: a 200 by 100 bitmap in 100 by 100 bounds gets scale max(0.5, 1) = 1 and
            // shifts by 50 - 100 = -50 in x and 50 - 50 = 0 in y, showing its middle 100 columns.
            matrix.setScale(scale, scale);
            matrix.postTranslate(this.bounds.centerX() - this.bitmapRect.centerX() * scale, this.bounds.centerY() - this.bitmapRect.centerY() * scale);
            this.shader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Both circles share the bounds centre, the fill at radius and the outline at
            // innerRadius.
            canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), this.radius, this.fillPaint);
            if (this.strokePaint != null) {
                canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), this.innerRadius, this.strokePaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and the color filter reach only the fill; the outline paint is left unchanged.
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
