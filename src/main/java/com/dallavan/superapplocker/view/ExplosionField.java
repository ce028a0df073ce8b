/*
 * An overlay view that plays an explode effect over another view. explode() shakes the target,
 * shrinks and fades it, snapshots it to a bitmap, and hands that bitmap and an enlarged rect to a
 * ParticleDissolveAnimator. Running animators live in the particles list: onDraw paints them and
 * each one's end listener removes it. attach() lays a field over an activity's whole content area
 * so the rects line up with what the user sees.
 */
package com.dallavan.superapplocker.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ExplosionField extends android.view.View {
    private List<ParticleDissolveAnimator> particles = new ArrayList<>();
    private int[] expandInset = new int[2];

    public ExplosionField(Context context) {
        super(context);
        initExpandInset();
    }

    public ExplosionField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initExpandInset();
    }

    public ExplosionField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initExpandInset();
    }

    private void initExpandInset() {
        // The default growth is 32dp on both axes until setExpandInset overrides it.
        Arrays.fill(expandInset, DensityUtils.dpToPx(32));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ParticleDissolveAnimator particle : particles) {
            particle.draw(canvas);
        }
    }

    public void setExpandInset(int x, int y) {
        expandInset[0] = x;
        expandInset[1] = y;
    }

    public void addParticle(Bitmap particleBitmap, Rect rect, long startDelay, long duration) {
        final ParticleDissolveAnimator particleAnimator = new ParticleDissolveAnimator(this, particleBitmap, rect);
        particleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener receives the finished animator itself, so exactly that entry is
                // dropped and onDraw stops painting it.
                particles.remove(animation);
            }
        });
        particleAnimator.setStartDelay(startDelay);
        particleAnimator.setDuration(duration);
        // It is listed before start(), so the first frame already draws it.
        particles.add(particleAnimator);
        particleAnimator.start();
    }

    public void explode(final View view) {
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);

        int[] location = new int[2];
        getLocationOnScreen(location);
        // Offsetting by this field's screen position moves the rect into the field's own
        // coordinates for drawing.
        rect.offset(-location[0], -location[1]);

        // A negative inset grows the rect by expandInset on every side, e.g. a 100px wide view
        // with an inset of 64 becomes 228px wide.
        rect.inset(-expandInset[0], -expandInset[1]);

        ValueAnimator shakeAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(150);
        shakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            Random random = new Random();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The jitter is up to 2.5% of the size either way. For example, a 200px wide view
                // moves between -5 and +5px on each update.
                float translationX = (random.nextFloat() - 0.5f) * view.getWidth() * 0.05f;
                float translationY = (random.nextFloat() - 0.5f) * view.getHeight() * 0.05f;
                view.setTranslationX(translationX);
                view.setTranslationY(translationY);
            }

        });
        shakeAnimator.start();

        // The shrink and fade start after 100ms and end at 250ms, overlapping the 150ms shake.
        view.animate().setDuration(150).setStartDelay(100).scaleX(0f).scaleY(0f).alpha(0f).start();

        // The snapshot is taken now, before the delayed shrink, so the particles start from the
        // full-size, opaque view.
        Bitmap bitmap = DensityUtils.createBitmapFromView(view);
        long startDelay = 100;
        long duration = ParticleDissolveAnimator.duration;
        addParticle(bitmap, rect, startDelay, duration);
    }

    public void clear() {
        // Animators are dropped from drawing but not cancelled, and their later end callbacks find
        // nothing to remove.
        particles.clear();
        invalidate();
    }

    public static ExplosionField attach(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        ExplosionField explosionField = new ExplosionField(activity);
        // It is added last with MATCH_PARENT, so it covers the content area and draws above the
        // other children.
        rootView.addView(explosionField, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return explosionField;
    }
}
