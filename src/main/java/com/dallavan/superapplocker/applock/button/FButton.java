/*
 * Draws a flat button with a rounded face sitting on a coloured shadow strip, and fakes a press by
 * swapping backgrounds and shifting padding. Each constructor loads default colours and sizes from
 * resources, overlays any XML attributes, and registers the button as its own touch listener.
 * updateDrawables builds the normal and pressed layer drawables from the current fill, shadow
 * colour, radius and height. Every setter calls it again so a change shows at once. onTouch then
 * switches between the two prebuilt drawables while the finger is down or leaves the button.
 */
package com.dallavan.superapplocker.applock.button;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import applock.cleaner.application.lock.R;


public class FButton extends AppCompatButton implements View.OnTouchListener {

    /**
     * Both drawables are built only in updateDrawables. They stay null until then, which
     * applyBackground tolerates by doing nothing.
     */
    private Drawable pressedDrawable;
    private Drawable normalDrawable;

    private int fillColor;
    private int shadowColor;
    /**
     * Measured in pixels. It is used for the layer insets, the extra padding and the drag
     * tolerance in onTouch.
     */
    private int shadowHeight;
    private int cornerRadius;

    /**
     * These are the base paddings, without the shadow. Every setPadding call here adds
     * shadowHeight to them, so padding must be changed through setPaddingValues, not setPadding.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private boolean shadowEnabled = true;


    boolean customShadowColor = false;//to save whether set shadowColor in xml or not.


    public FButton(Context context) {
        super(context);
        initDefaults();
        // The button is its own touch listener, so a caller that sets another touch listener
        // replaces the press effect.
        setOnTouchListener(this);
    }

    public FButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
        readAttributes(context, attrs);
        setOnTouchListener(this);
    }

    public FButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();
        readAttributes(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated buttons get their first drawables here, after readAttributes has run. The
        // one-argument constructor builds none until a setter or setEnabled is called.
        updateDrawables();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // When pressed, the extra shadowHeight is dropped from the bottom padding. The content
            // area grows downward and the text sinks along with the pressed face. For example,
            // with a shadow of 4 the bottom padding goes from base+4 to base.
            case MotionEvent.ACTION_DOWN:
                applyBackground(pressedDrawable);
                setPadding(paddingLeft, paddingTop + shadowHeight, paddingRight, paddingBottom);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                applyBackground(normalDrawable);
                setPadding(paddingLeft, paddingTop + shadowHeight, paddingRight, paddingBottom + shadowHeight);
                break;
            case MotionEvent.ACTION_MOVE:
                Rect viewRect = new Rect();
                v.getLocalVisibleRect(viewRect);
                // The pressed look is kept while the finger stays within three shadow heights
                // above or below the visible rect. With a height of 4 that gives a 12 px vertical
                // margin. There is no horizontal margin.
                if (!viewRect.contains((int) event.getX(), (int) event.getY() + (shadowHeight * 3))
                        && !viewRect.contains((int) event.getX(), (int) event.getY() - (shadowHeight * 3))) {
                    applyBackground(normalDrawable);
                    setPadding(paddingLeft, paddingTop + shadowHeight, paddingRight, paddingBottom + shadowHeight);
                }
                break;
            default:
                break;
        }
        // Returning false lets the event reach the button's own handling, so clicks and the ripple
        // state still work.
        return false;
    }

    private void initDefaults() {
        shadowEnabled = true;
        Resources res = getResources();
        // With no resources, all defaults stay at zero.
        if (res == null) {
            return;
        }


        fillColor = res.getColor(R.color.fbutton_default_color);
        shadowColor = res.getColor(R.color.fbutton_default_shadow_color);


        shadowHeight = res.getDimensionPixelSize(R.dimen.fbutton_default_shadow_height);


        cornerRadius = res.getDimensionPixelSize(R.dimen.fbutton_default_conner_radius);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FButton);
        if (array == null) {
            return;
        }


        for (int i = 0; i < array.getIndexCount(); i++) {
            int attr = array.getIndex(i);
            // These indices are positions in the R.styleable.FButton array: 0 is the
            // corner radius, 1 the fill, 2 the shadow colour, 3 the shadow toggle and 4 the shadow
            // height.
            if (attr == 3) {
                shadowEnabled = array.getBoolean(attr, true);
            } else if (attr == 1) {
                fillColor = array.getColor(attr,
                        getResources().getColor(R.color.fbutton_default_color));
            } else if (attr == 2) {
                shadowColor = array.getColor(attr,
                        getResources().getColor(R.color.fbutton_default_shadow_color));
                // The flag stops updateDrawables from replacing this colour with the darkened
                // fill.
                customShadowColor = true;
            } else if (attr == 4) {
                shadowHeight = array.getDimensionPixelSize(attr,
                        (int) getResources().getDimension(R.dimen.fbutton_default_shadow_height));
            } else if (attr == 0) {
                cornerRadius = array.getDimensionPixelSize(attr,
                        (int) getResources().getDimension(R.dimen.fbutton_default_conner_radius));
            }
        }
        array.recycle();
        // Absent padding attributes default to 0. An early return on a null array leaves the
        // remaining paddings at their current values.
        TypedArray array2 = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.paddingLeft, android.R.attr.paddingRight});
        if (array2 == null) {
            return;
        }
        paddingLeft = array2.getDimensionPixelSize(0, 0);
        paddingRight = array2.getDimensionPixelSize(1, 0);
        array2.recycle();
        array2 = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.paddingTop, android.R.attr.paddingBottom});
        if (array2 == null) {
            return;
        }
        paddingTop = array2.getDimensionPixelSize(0, 0);
        paddingBottom = array2.getDimensionPixelSize(1, 0);
        array2.recycle();
    }

    public void updateDrawables() {
        // default shadow colour: fill colour with its HSV value reduced to 80%
        int alpha = Color.alpha(fillColor);
        float[] hsv = new float[3];
        Color.colorToHSV(fillColor, hsv);
        // With a value of 1.0 this gives 0.8. The alpha is kept separately so that a translucent
        // fill gets an equally translucent shadow.
        hsv[2] *= 0.8f;
        if (!customShadowColor) {
            shadowColor = Color.HSVToColor(alpha, hsv);
        }
        if (isEnabled()) {
            if (shadowEnabled) {
                // When the shadow is on, the pressed state passes a transparent top and the fill
                // as its bottom. createButtonDrawable then pushes that bottom layer down by
                // shadowHeight, so the face looks lowered onto where the shadow was.
                pressedDrawable = createButtonDrawable(cornerRadius, 0, fillColor);
                normalDrawable = createButtonDrawable(cornerRadius, fillColor, shadowColor);
            } else {
                // Zeroing the height removes both the insets and the extra padding, so the pressed
                // state is shown only by the colour change.
                shadowHeight = 0;
                //if shadowEnabled is false, making pressedDrawable as ShadowColor to display
                pressedDrawable = createButtonDrawable(cornerRadius, shadowColor, 0);
                normalDrawable = createButtonDrawable(cornerRadius, fillColor, 0);
            }
        } else {
            //decrease Saturation to 25% when disabled
            Color.colorToHSV(fillColor, hsv);
            hsv[1] *= 0.25f;
            int disabledColor = Color.HSVToColor(alpha, hsv);

            // This overwrites shadowColor unless it is custom; a later enabled pass recomputes
            // the default one, so a custom colour comes back on re-enabling.
            if (!customShadowColor) {
                shadowColor = disabledColor;
            }

            pressedDrawable = createButtonDrawable(cornerRadius, disabledColor, 0);
            normalDrawable = createButtonDrawable(cornerRadius, disabledColor, 0);
        }
        applyBackground(normalDrawable);

        // Both edges get the extra shadowHeight, which matches the released state set in onTouch.
        setPadding(paddingLeft, paddingTop + shadowHeight, paddingRight, paddingBottom
                + shadowHeight);
    }

    private void applyBackground(Drawable background) {
        if (background == null) {
            return;
        }
        // setBackground exists only from API 16. Older levels use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }

    /**
     * Stacks two rounded rects with the same radii: layer 0 is bottomColor and layer 1 is topColor
     * drawn over it. The top layer is always inset by shadowHeight at the bottom.
     */
    private LayerDrawable createButtonDrawable(int cornerRadius, int topColor, int bottomColor) {

        //outside Radius of each corner, array's length must be 8
        float[] outerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        RoundRectShape topRoundRect = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable topShape = new ShapeDrawable(topRoundRect);
        // Paint.setStyle(Paint.Style.FILL) by default
        topShape.getPaint().setColor(topColor);

        RoundRectShape bottomRoundRect = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable bottomShape = new ShapeDrawable(bottomRoundRect);
        bottomShape.getPaint().setColor(bottomColor);


        Drawable[] drawArray = new Drawable[]{bottomShape, topShape};

        LayerDrawable layerDrawable = new LayerDrawable(drawArray);

        //set location of bottom layer
        if (shadowEnabled && topColor != 0) {
            layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        } else {
            layerDrawable.setLayerInset(0, 0, this.shadowHeight, 0, 0);
        }

        layerDrawable.setLayerInset(1, 0, 0, 0, this.shadowHeight);

        return layerDrawable;
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
        // Enabling brings back the default height, which a disabled pass has set to 0; disabling
        // sets it to 0. That call already rebuilds once. The drawables are then built a second
        // time with the new flag.
        setShadowHeight(shadowEnabled ? getResources().getDimensionPixelSize(R.dimen.fbutton_default_shadow_height) : 0);
        updateDrawables();
    }

    public void setButtonColor(int color) {
        this.fillColor = color;
        updateDrawables();
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        // Marking the colour as custom keeps it from being replaced by the darkened fill on later
        // rebuilds.
        customShadowColor = true;
        updateDrawables();
    }

    public void setShadowHeight(int height) {
        this.shadowHeight = height;
        updateDrawables();
    }


    public void setCornerRadius(int corners) {
        this.cornerRadius = corners;
        updateDrawables();
    }

    /**
     * Stores the base paddings and reapplies them plus shadowHeight. A plain setPadding would be
     * overwritten on the next touch or rebuild.
     */
    public void setPaddingValues(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingRight = right;
        this.paddingTop = top;
        this.paddingBottom = bottom;
        updateDrawables();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Rebuilding makes the desaturated disabled look, or the normal look, take effect
        // immediately.
        updateDrawables();
    }

    public boolean isShadowEnabled() {
        return shadowEnabled;
    }

    public int getButtonColor() {
        return fillColor;
    }

    @Override
    public int getShadowColor() {
        return shadowColor;
    }

    public int getShadowHeight() {
        return shadowHeight;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }
}
