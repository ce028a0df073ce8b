/*
 * Animates a few star sprites that drift vertically toward the horizontal centre line of the view,
 * spinning and pulling sideways toward the middle, and respawn at random spots once they cross it.
 * A TimeAnimator is created when the view is attached and torn down when it is detached. Each tick
 * moves the particles by elapsed time and invalidates the view, and onDraw paints the current
 * drawable at every particle. onSizeChanged builds the particles for the current bounds,
 * setDrawables supplies the drawables that a respawn picks from, and
 * pauseAnimation/resumeAnimation keep the play time across a pause.
 */
package com.dallavan.superapplocker.populartools.view;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import applock.cleaner.application.lock.R;

import java.util.List;
import java.util.Random;

public class StarAnimationView extends View {


    private static final int PARTICLE_COUNT = 2;
    private static final float MIN_SCALE = 0.45f;
    /**
     * Scales therefore fall in [0.45, 1.0): MIN_SCALE plus nextFloat() times this range.
     */
    private static final float SCALE_RANGE = 1f - MIN_SCALE;
    private static final float PIVOT_X = 0.5f;
    private static final float PIVOT_Y = 0.5f;
    /**
     * A fixed seed makes the sequence of particle scales repeat every time a view is constructed;
     * positions come from a separate unseeded Random in resetParticle.
     */
    private static final int RANDOM_SEED = 1337;
    private static final int BASE_SPEED_DP = 200;
    /**
     * Entries stay null until the first onSizeChanged fills them.
     */
    private final Particle[] particles = new Particle[PARTICLE_COUNT];
    private final Random random = new Random(RANDOM_SEED);

    private TimeAnimator animator;
    private Drawable starDrawable;
    private List<Drawable> drawables;

    private float speedScale;
    private float starSize;
    private long pausedPlayTime;

    public StarAnimationView(Context context) {
        super(context);
        init();
    }

    public StarAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StarAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        starDrawable = ContextCompat.getDrawable(getContext(), R.drawable.btt);
        // starSize is used as a half-extent, because bounds run from -size to +size. For example,
        // a 24 px icon gives 60, and a particle with scale 0.45 is then drawn 54 px square.
        starSize = Math.max(starDrawable.getIntrinsicWidth(), starDrawable.getIntrinsicHeight()) * 2.5f;
        // Converts the base speed to pixels per second. At density 2 this gives 400 px/s, which
        // resetParticle then multiplies by each particle's scale.
        speedScale = BASE_SPEED_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Particles are rebuilt on every size change, so positions always lie inside the new width
        // and height.
        for (int i = 0; i < particles.length; i++) {
            Particle particle = new Particle();
            resetParticle(particle, w, h);
            particles[i] = particle;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        int h = getHeight();


        for (final Particle particle : particles) {

            float particleSize = particle.scale * starSize;
            // Particles whose whole extent lies above or below the view are not drawn.
            if (particle.y + particleSize < 0) {
                continue;
            }

            if (particle.y - particleSize > h) {
                continue;
            }

            final int count = c.save();
            c.translate(particle.x, particle.y);
            // The rotation follows vertical position, one full turn across the height. For
            // example, with y + size = h/2 the star is turned 180 degrees.
            c.rotate((particle.y + particleSize) / h * 360);
            final int particleSizeInt = Math.round(particleSize);
            // After the translate, these bounds centre the drawable on the particle.
            starDrawable.setBounds(-particleSizeInt, -particleSizeInt, particleSizeInt,
                    particleSizeInt);
            // Maps alpha from the 0–1 range to the 0–255 range that Drawable expects.
            starDrawable.setAlpha(Math.round(particle.alpha * 255f));
            starDrawable.draw(c);
            // Undoes this particle's translate and rotate, so the next particle starts from the
            // untransformed canvas.
            c.restoreToCount(count);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A fresh animator is made on every attach. Its deltaTime makes vertical movement
        // independent of frame rate.
        animator = new TimeAnimator();

        animator.setTimeListener(new TimeAnimator.TimeListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onTimeUpdate(final TimeAnimator animation, final long totalTime,
                                     final long deltaTime) {

                // Skip updates until the view has been laid out
                if (!isLaidOut()) {
                    return;
                }
                updateParticles(deltaTime);

                // Schedules onDraw with the updated positions.
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        animator.cancel();

        // Clearing the listener and nulling the field stops any further updates after detach;
        // pauseAnimation and resumeAnimation check for null because of this.
        animator.setTimeListener(null);
        animator.removeAllListeners();
        animator = null;
    }

    public void setDrawables(List<Drawable> drawables) {
        this.drawables = drawables;
        // The first drawable is shown at once, so the list must not be empty.
        starDrawable = this.drawables.get(0);

    }


    public void pauseAnimation() {
        if (animator != null && animator.isRunning()) {
            // The elapsed play time is kept so that resumeAnimation can restart the animator and
            // seek back to it.
            pausedPlayTime = animator.getCurrentPlayTime();
            animator.pause();
        }
    }

    public void resumeAnimation() {
        if (animator != null && animator.isPaused()) {
            animator.start();
            animator.setCurrentPlayTime(pausedPlayTime);
        }
    }

    private void updateParticles(float deltaMs) {
        float deltaSeconds = deltaMs / 1000f;
        int w = getWidth();
        int h = getHeight();
        // Update each particle's position
        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i];
            // The horizontal pull is 1/50 of the distance to the centre, using integer division,
            // on every tick regardless of deltaTime. For example, with w = 1000 and x = 100 the
            // target is 400, so x moves 8 px.
            int target = (int) (w / 2 - particle.x);
            // Side is read before moving: particles in the lower half move up and those in the
            // upper half move down, so both head toward the centre line.
            boolean inLowerHalf = particle.y > h / 2;
            if (particle.y > h / 2) {
                particle.y = (particle.y - (particle.speed * deltaSeconds));
            } else {
                particle.y = (particle.y + (particle.speed * deltaSeconds));
            }
            if (inLowerHalf)
                particle.x = particle.x + (target / 50);
            else particle.x = particle.x + (target / 50);

            float particleSize = particle.scale * starSize;

            // A particle respawns once its edge y + size crosses the centre line from its starting
            // side.
            if (inLowerHalf) {
                if (particle.y + particleSize < getHeight() / 2) {
                    resetParticle(particle, w, h);
                }
            } else {
                if (particle.y + particleSize > getHeight() / 2) {
                    resetParticle(particle, w, h);
                }
            }
        }
    }

    private void resetParticle(Particle particle, int w, int h) {
        // Scale uses the seeded field; the local Random declared below shadows it for the position
        // and drawable choice.
        particle.scale = MIN_SCALE + random.nextFloat() * SCALE_RANGE;

        Random random = new Random();

        // Random.nextInt needs a positive bound, so this only works once w and h are above zero.
        particle.x = random.nextInt(w);

        if (drawables != null) {
            int randomIndex = drawables.size() == 1 ? 0 : random.nextInt(drawables.size());
            // starDrawable is one field shared by every particle, so each respawn changes what all
            // particles draw.
            starDrawable = drawables.get(randomIndex);

        }


        particle.y = random.nextInt(h);
        particle.alpha = 1;
        // Alpha is always 1 here, so speed is just speedScale times scale.
        particle.speed = speedScale * particle.alpha * particle.scale;
    }

    private static class Particle {

        private float x;
        private float y;
        private float scale;
        private float alpha;
        private float speed;
    }
}
