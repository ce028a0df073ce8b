/*
 * A layout whose content the user drags to the right; on release it either slides the content a
 * further screen width away and reports an unlock, or springs back. onInterceptTouchEvent records
 * the down position and takes over the gesture once horizontal travel passes the touch slop.
 * onTouchEvent scrolls with the finger, tracks velocity and starts a Scroller animation at
 * ACTION_UP. computeScroll advances that animation and, once it ends with an unlock pending, calls
 * SlidingTipListener.onUnlocked, so the listener must be set before a slide can finish.
 */
package com.dallavan.superapplocker.view.customviewlock;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class SlideUnlockView extends RelativeLayout {

    private Scroller scroller;
    private VelocityTracker velocityTracker;

    private int screenWidth = 0;
    private int lastX = 0;
    private int downX = 0;
    private SlidingTipListener slidingTipListener;
    private static final String TAG = "MySlidingView";
    private static final int SCROLL_DURATION = 600;
    /**
     * Fling speed in dp per second, converted to pixels in init: at density 2 this becomes 800
     * px/s.
     */
    private static final int FLING_THRESHOLD_DP = 400;
    private int flingThreshold;
    private boolean unlockPending = false;
    private Context context;

    public SlideUnlockView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SlideUnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setSlidingTipListener(SlidingTipListener slidingTipListener) {
        this.slidingTipListener = slidingTipListener;
    }

    public SlideUnlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Screen width, not view width, sets both the half-way threshold and the slide-out
        // distance.
        screenWidth = outMetrics.widthPixels;
        scroller = new Scroller(context);

        final float scale = getResources().getDisplayMetrics().density;
        flingThreshold = (int) (scale * FLING_THRESHOLD_DP);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Moves are measured from downX, so a drag in either direction past the slop is
                // taken from the children.
                if (Math.abs(ev.getX() - downX) >= ViewConfiguration.get(this.getContext()).getScaledTouchSlop()) return true;
                break;
            case MotionEvent.ACTION_DOWN:
                // downX and lastX are recorded here so onTouchEvent can measure travel even when a
                // child got the down event.
                downX = (int) ev.getX();
                lastX = downX;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackVelocity(event);
        int curX = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping a running animation lets the new drag start from the current offset.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = curX - lastX;
                int moveDx = curX - downX;
                // Only drags that end right of the down point move the content. scrollBy with a
                // negative delta shifts it right: lastX 100 and curX 110 give scrollBy(-10).
                if (moveDx > 0) {
                    scrollBy(-deltaX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Units of 1000 give the velocity in pixels per second, matching flingThreshold.
                velocityTracker.computeCurrentVelocity(1000);
                int xVelocity = (int) velocityTracker.getXVelocity();
                recycleVelocityTracker();
                int upDx = curX - downX;
                if (upDx > 0) {
                    // On a 1080-pixel screen, releasing 600 px right of the down point unlocks
                    // (600 > 540), as does a fast rightward fling over a shorter distance.
                    if (Math.abs(upDx) > screenWidth / 2 || xVelocity > flingThreshold) {
                        // Slides another full screen width to the right from the current offset.
                        startSlide(getScrollX(), -screenWidth, SCROLL_DURATION);
                        unlockPending = true;
                    } else {
                        // A delta of -getScrollX() returns the scroll to 0.
                        startSlide(getScrollX(), -getScrollX(), SCROLL_DURATION);
                    }
                } else {
                    startSlide(getScrollX(), -getScrollX(), SCROLL_DURATION);
                }
                break;
            default:
                break;
        }
        // lastX is updated after every event, so each move scrolls only by the distance since the
        // previous event.
        lastX = curX;
        // Consumes every event so this view keeps receiving the rest of the gesture.
        return true;
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void startSlide(int fromX, int dX, int slideDuration) {
        scroller.startScroll(fromX, 0, dX, 0, slideDuration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the animation runs; each frame scrolls and
        // schedules the next.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (unlockPending) {
            slidingTipListener.onUnlocked();
            unlockPending = false;
        }
    }

    public interface SlidingTipListener {
        public void onUnlocked();
    }
}
