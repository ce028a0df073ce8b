package com.dallavan.superapplocker.base.controller;

import android.view.View;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;

import java.util.List;

import locker.android.lockpattern.widget.LockPatternView;
import locker.android.lockpattern.widget.PatternUtils;

/**
 * Base of the pattern locks: finds the pattern view in the lock layout and compares each drawn
 * pattern with the expected one. The path is hidden unless "display pattern" is on.
 */
public abstract class PatternController implements LockPatternView.OnPatternListener {
    protected View rootView;
    protected ImageView wallpaperView;
    protected LockPatternView patternView;
    private String pattern;
    private PatternCallback callback;

    public PatternController(View rootView) {
        this(rootView, false);
    }

    public PatternController(View rootView, boolean tattooVisible) {
        this.rootView = rootView;
        initialize();
    }

    public void initialize() {
        // As for the keypads, an unattached view stands in for the wallpaper.
        wallpaperView = new ImageView(rootView.getContext());
        patternView = (LockPatternView) rootView.findViewById(R.id.pattern_view);
        patternView.setOnPatternListener(this);
        patternView.setInStealthMode(!AppLockSettings.isPatternDisplayed(rootView.getContext()));
        setupViews();
        setupListeners();
    }

    protected abstract void setupViews();

    protected abstract void setupListeners();

    public void reset() {
        patternView.clearPattern();
    }

    /**
     * A drawing equal to the expected pattern is correct; with no expected pattern every drawing
     * is wrong. The callback may still read the drawing from the view; it is cleared afterwards.
     */
    @Override
    public void onPatternDetected(List<LockPatternView.Cell> cells) {
        if (callback != null) {
            if (PatternUtils.patternToString(cells).equals(pattern)) {
                callback.onCorrectPattern(patternView);
            } else {
                callback.onWrongPattern(patternView);
            }
        }
        patternView.clearPattern();
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setListener(PatternCallback callback) {
        this.callback = callback;
    }

    public void setPatternCallback(PatternCallback callback) {
        setListener(callback);
    }

    public ImageView getAppLockView() {
        return (ImageView) rootView.findViewById(R.id.ivAppLock);
    }

    public ImageView getPhotoView() {
        return getAppLockView();
    }

    public void release() {
        patternView.setOnPatternListener(null);
        callback = null;
    }

    public interface PatternCallback {
        void onCorrectPattern(LockPatternView view);

        void onWrongPattern(LockPatternView view);
    }
}
