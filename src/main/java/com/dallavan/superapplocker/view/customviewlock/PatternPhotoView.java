/*
 * Draws each of the nine lock-pattern cells as a bitmap clipped to the keypad shape chosen in
 * settings. refreshTheme reads the stored mask type and, when it changes or a refresh is forced,
 * clears the cached tile drawables and loads the shape through KeyPadThemes.load. drawCircle
 * lazily builds one PathBitmapDrawable per tile from that tile's bitmap, or a gray placeholder,
 * and caches it until refreshTheme or setTileBitmap clears it. PathBitmapDrawable reuses
 * CircleBitmapDrawable's shader, paints and bounds handling, but fills the scaled shape instead of
 * a circle.
 */
package com.dallavan.superapplocker.view.customviewlock;

import android.content.Context;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import java.io.IOException;

import com.dallavan.superapplocker.applock.AppLockSettings;

import locker.android.lockpattern.widget.LockPatternView;

import org.xmlpull.v1.XmlPullParserException;

public class PatternPhotoView extends LockPatternView {
    /**
     * The three arrays below hold nine entries each, indexed by the tile index that drawCircle
     * receives.
     */
    private Drawable[] tileDrawables;
    private Bitmap[] tileBitmaps;
    private Rect[] tileBounds;

    /**
     * Starts at -1, so the first refresh loads a shape for any non-negative stored type.
     */
    private int maskType = -1;
    private KeyPadThemes.KeyPadTheme pathInfo = null;
    /**
     * Tile half-size as a multiple of the cell size: a size of 10 gives r = 34 and a 68 by 68
     * tile.
     */
    private static final float TILE_RADIUS_SCALE = 3.4f;

    public PatternPhotoView(Context context) {
        super(context);
        initTiles();
    }

    public PatternPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTiles();
    }

    private void initTiles() {
        tileDrawables = new Drawable[9];
        tileBitmaps = new Bitmap[9];
        tileBounds = new Rect[9];

        refresh();
    }

    /**
     * Uses the bounds recorded by the last drawCircle for this tile; they are not set until that
     * tile has been drawn once.
     */
    public void invalidateTile(int index) {
        invalidate(tileBounds[index]);
    }

    public void refresh() {
        refreshTheme(false);
    }

    public void refreshTheme(final boolean force) {
        int oldMaskType = maskType;
        maskType = AppLockSettings.getMaskType(getContext());
        if ((oldMaskType != maskType) || force) {
            // Clearing the cache makes the next drawCircle rebuild every tile with the new shape;
            // the bitmaps are kept.
            for (int i = 0; i < tileDrawables.length; i++) {
                tileDrawables[i] = null;
            }
            try {
                // If loading fails, the stack trace is printed and pathInfo keeps its previous
                // value.
                pathInfo = KeyPadThemes.load(getResources(), KeyPadThemes.ICON_RES_IDS[maskType]);
            } catch (XmlPullParserException pe) {
                pe.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Clears the cached drawable so the next draw wraps the new bitmap; this does not redraw by
     * itself, and invalidateTile can request the redraw.
     */
    public void setTileBitmap(Bitmap bm, int index, boolean createDrawable) {
        tileBitmaps[index] = bm;
        tileDrawables[index] = null;
    }

    public void setTileBitmap(Bitmap bm, int index) {
        this.setTileBitmap(bm, index, false);
    }

    @Override
    protected void drawCircle(Canvas canvas, float centerX, float centerY,
                              float size, boolean hit, float scale, int tileIndex) {
        if (tileDrawables[tileIndex] == null) {
            final float r = TILE_RADIUS_SCALE * size;
            // Bounds are recomputed only on rebuild, so they follow the cell position at the time
            // the drawable was built.
            tileBounds[tileIndex] = new Rect((int) (centerX - r), (int) (centerY - r), (int) (centerX + r), (int) (centerY + r));
            if (tileBitmaps[tileIndex] == null) {
                // Tiles without a bitmap get a gray placeholder that exactly fills the tile
                // bounds.
                tileBitmaps[tileIndex] = Bitmap.createBitmap(tileBounds[tileIndex].width(), tileBounds[tileIndex].height(), Bitmap.Config.ARGB_8888);
                tileBitmaps[tileIndex].eraseColor(Color.GRAY);
            }
            // The stroke width is an eighth of the cell size. The theme's path is copied so that
            // scaling it for this tile leaves the shared theme path unchanged.
            tileDrawables[tileIndex] = new PathBitmapDrawable(tileBitmaps[tileIndex],
                    Color.WHITE, size / 8f, new Path(pathInfo.path), pathInfo.viewportWidth, pathInfo.viewportHeight);
            tileDrawables[tileIndex].setBounds(tileBounds[tileIndex]);
        }
        tileDrawables[tileIndex].draw(canvas);
        // On a hit cell, the base view's own cell drawing is layered on top at scale 0.6.
        if (hit) {
            super.drawCircle(canvas, centerX, centerY, size, hit, 0.6f, tileIndex);
        }
    }

    /**
     * A CircleBitmapDrawable that fills and strokes an arbitrary path, scaled from its viewport
     * into the drawable bounds, instead of a circle.
     */
    public static class PathBitmapDrawable extends CircleBitmapDrawable {

        private Path path;
        private RectF pathBounds;
        private Matrix matrix;

        public PathBitmapDrawable(Bitmap bitmap, @Nullable Integer strokeColor, float strokeWidth,
                                  Path path, float viewportWidth, float viewportHeight) {
            super(bitmap, strokeColor, strokeWidth);

            this.path = new Path(path);
            // The viewport rectangle is the source rectangle when the path is mapped onto the
            // bounds.
            this.pathBounds = new RectF(0, 0, viewportWidth, viewportHeight);
            this.matrix = new Matrix();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            Matrix matrix = new Matrix();
            // START keeps the aspect ratio and aligns to the top-left. For example, a 24 by 24
            // viewport mapped into a 68 by 68 rect at (66,66) scales by about 2.83 and is offset
            // by 66 on each axis.
            matrix.setRectToRect(pathBounds, drawBounds, Matrix.ScaleToFit.START);

            path.transform(matrix);

            path.close();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // fillPaint carries the bitmap shader, which the parent has scaled to the bounds, so
            // the shape shows the tile image.
            canvas.drawPath(path, fillPaint);
            if (strokePaint != null)
                canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * Paints a bitmap as a filled circle through a BitmapShader, with an optional ring stroke when
     * a stroke color is given.
     */
    public static class CircleBitmapDrawable extends Drawable {

        protected final BitmapShader shader;

        protected final Paint fillPaint;
        protected final @Nullable
        Paint strokePaint;
        protected final float strokeWidth;

        protected final RectF drawBounds = new RectF();
        protected final RectF shaderBounds;
        protected float outerRadius;
        protected float innerRadius;

        public CircleBitmapDrawable(Bitmap bitmap,
                                    @Nullable Integer strokeColor, float strokeWidth) {
            // Integer division, so an odd side drops the half pixel; the radius is replaced once
            // bounds are set.
            this.outerRadius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;

            // CLAMP repeats edge pixels wherever the drawn shape extends past the bitmap.
            this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            this.shaderBounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

            this.fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setShader(shader);
            fillPaint.setFilterBitmap(true);
            fillPaint.setDither(true);

            if (strokeColor == null) this.strokePaint = null;
            else {
                this.strokePaint = new Paint();
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setAntiAlias(true);
            }

            this.strokeWidth = strokeWidth;

            // The stroke is centered on innerRadius, so it ends at the outer edge: an outer radius
            // of 34 with stroke 1.25 gives 33.375.
            this.innerRadius = this.outerRadius - strokeWidth / 2f;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            drawBounds.set(bounds);
            // The radii follow the bounds, not the bitmap, from here on.
            outerRadius = Math.min(bounds.width(), bounds.height()) / 2;
            innerRadius = outerRadius - strokeWidth / 2f;

            Matrix matrix = new Matrix();
            // CENTER scales the bitmap uniformly to fit the bounds and centers it; the shader
            // matrix is what makes a bitmap of any size fill the tile.
            matrix.setRectToRect(shaderBounds, drawBounds, Matrix.ScaleToFit.CENTER);
            shader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.drawCircle(getBounds().centerX(),
                    getBounds().centerY(), outerRadius, fillPaint);
            if (strokePaint != null)
                canvas.drawCircle(getBounds().centerX(),
                        getBounds().centerY(), innerRadius, strokePaint);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported translucent because everything outside the circle or shape stays
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
