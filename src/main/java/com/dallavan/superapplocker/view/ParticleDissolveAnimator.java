/*
 * A ValueAnimator that breaks a bitmap into 225 coloured dots, sampled on a 15 by 15 grid, and
 * throws each one along its own parabola out of a small area at the centre of a rect while the dot
 * grows and fades. The constructor samples the colours and builds the particles, and start()
 * invalidates the rect for the first frame. The host view must call draw(canvas) from its own
 * drawing. Each call moves every particle to the current animated value, paints the visible ones
 * and invalidates the view again, so frames continue for as long as the animator is started.
 */
package com.dallavan.superapplocker.view;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

public class ParticleDissolveAnimator extends ValueAnimator {
    private Paint paint;
    private View view;
    private Rect bounds;
    private Particle[] particles;

    /**
     * Not final and read only by the constructor, so a change affects only animators built
     * afterwards.
     */
    static long duration = 1024;
    /**
     * The animated value runs from 0 to this value, and Particle.advance divides by it to get
     * overall progress from 0 to 1.
     */
    private static final float maxProgress = 1.4f;
    private static final Interpolator interpolator = new AccelerateInterpolator(0.6f);
    private static final float largeRadius = DensityUtils.dpToPx(5);
    private static final float spread = DensityUtils.dpToPx(20);
    private static final float smallRadius = DensityUtils.dpToPx(2);
    private static final float minRadius = DensityUtils.dpToPx(1);

    public ParticleDissolveAnimator(View targetView, Bitmap bitmap, Rect rect) {
        this.paint = new Paint();
        this.bounds = new Rect(rect);
        this.particles = new Particle[225];
        Random random = new Random(System.currentTimeMillis());
        // Dividing by 17 and sampling at cells 1 to 15 skips a margin on each edge; for a bitmap
        // 170 px wide, cellWidth is 10 and the samples fall at x = 10, 20, …, 150.
        int cellWidth = bitmap.getWidth() / 17;
        int cellHeight = bitmap.getHeight() / 17;

        for(int row = 0; row < 15; ++row) {
            for(int column = 0; column < 15; ++column) {
                this.particles[row * 15 + column] = this.createParticle(bitmap.getPixel((column + 1) * cellWidth, (row + 1) * cellHeight), random);
            }
        }

        this.view = targetView;
        this.setFloatValues(0.0F, maxProgress);
        this.setInterpolator(interpolator);
        this.setDuration(duration);
    }

    private Particle createParticle(int color, Random random) {
        Particle particle = new Particle();
        particle.color = color;
        particle.radius = smallRadius;
        // About one particle in five gets a maximum radius between smallRadius and largeRadius.
        // The rest end between minRadius and smallRadius, so they shrink as they fly.
        if(random.nextFloat() < 0.2F) {
            particle.maxRadius = smallRadius + (largeRadius - smallRadius) * random.nextFloat();
        } else {
            particle.maxRadius = minRadius + (smallRadius - minRadius) * random.nextFloat();
        }

        // One draw picks the class. Below 0.2, a particle keeps its base peak and full speed. From
        // 0.2 to 0.8, its peak rises by up to 20 % and its speed drops to 0.6. From 0.8 up, its
        // peak rises the same way and its speed drops to 0.3.
        float chance = random.nextFloat();
        particle.peakHeight = this.bounds.height() * (0.2F + 0.18F * random.nextFloat());
        particle.peakHeight = chance < 0.2F ? particle.peakHeight : particle.peakHeight + particle.peakHeight * 0.2F * random.nextFloat();
        // Speed is signed, within ±0.9 of the rect height, and its sign decides whether the
        // particle drifts left or right.
        particle.speed = this.bounds.height() * (random.nextFloat() - 0.5F) * 1.8F;
        particle.speed = chance < 0.2F?particle.speed:(chance < 0.8F?particle.speed * 0.6F:particle.speed * 0.3F);
        // With arc = 4h/s and curvature = -arc/s, the path in advance becomes y = originY -
        // 4h·t(1-t), where t = offset/s. The dot climbs h above its origin at scaled = 0.5, is
        // back at origin height at 1, and sinks below it up to 1.4.
        particle.arc = particle.peakHeight * 4.0F / particle.speed;
        particle.curvature = -particle.arc / particle.speed;
        particle.x = particle.originX = this.bounds.centerX() + spread * (random.nextFloat() - 0.5F);
        particle.y = particle.originY = this.bounds.centerY() + spread * (random.nextFloat() - 0.5F);
        // startPhase delays a particle by up to 14 % of overall progress, and endPhase ends it up
        // to 40 % early.
        particle.startPhase = random.nextFloat() * 0.14F;
        particle.endPhase = random.nextFloat() * 0.4F;
        particle.alpha = 1.0F;
        return particle;
    }

    public boolean draw(Canvas canvas) {
        if(!this.isStarted()) {
            return false;
        } else {
            // Each frame recomputes every particle from the animated value alone, so no motion
            // state builds up between frames.
            for(Particle particle : this.particles) {
                particle.advance((float)this.getAnimatedValue());
                if(particle.alpha > 0.0F) {
                    this.paint.setColor(particle.color);
                    this.paint.setAlpha((int)(Color.alpha(particle.color) * particle.alpha));
                    canvas.drawCircle(particle.x, particle.y, particle.radius, this.paint);
                }
            }

            // Drawing always requests the next frame; once the animator ends, isStarted turns
            // false, draw returns false and the loop stops.
            this.view.invalidate();
            return true;
        }
    }

    @Override
    public void start() {
        super.start();
        this.view.invalidate(this.bounds);
    }

    private class Particle {
        int color;
        float speed;
        float curvature;
        float alpha;
        float radius;
        float maxRadius;
        float originY;
        float x;
        float y;
        float originX;
        float peakHeight;
        float arc;
        float startPhase;
        float endPhase;

        private Particle() {
        }

        public void advance(float animatedValue) {
            float progress = animatedValue / maxProgress;
            if(progress >= this.startPhase && progress <= 1.0F - this.endPhase) {
                // The particle's own window is mapped to 0 to 1; for startPhase 0.1, endPhase 0.2
                // and progress 0.5, local is 0.4/0.7 ≈ 0.57 and scaled ≈ 0.8.
                float local = (progress - this.startPhase) / (1.0F - this.startPhase - this.endPhase);
                float scaled = maxProgress * local;
                // Fully opaque until 70 % of the window, then fades linearly to zero at its end.
                this.alpha = 1.0F - (local >= 0.7F?(local - 0.7F) / 0.3F:0.0F);
                float offset = this.speed * scaled;
                this.x = this.originX + offset;
                this.y = (float)(this.originY - this.curvature * Math.pow(offset, 2.0D)) - offset * this.arc;
                // Radius goes from smallRadius to maxRadius at scaled = 1 and keeps changing at
                // the same rate up to 1.4.
                this.radius = smallRadius + (this.maxRadius - smallRadius) * scaled;
            } else {
                // Outside its window the particle is hidden, and draw skips it; its position is
                // left where it was.
                this.alpha = 0.0F;
            }
        }
    }
}
