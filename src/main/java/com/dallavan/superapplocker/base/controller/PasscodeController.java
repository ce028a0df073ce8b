package com.dallavan.superapplocker.base.controller;

import android.view.View;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;

import locker.android.lockpattern.util.SoundPlayer;

/**
 * Base of the passcode keypads: holds the inflated lock view, the expected passcode and the
 * listener, and builds the keypad through the setup hooks as soon as it is constructed.
 * A null passcode means entries are handed to the listener without being checked.
 */
public abstract class PasscodeController {
    protected View rootView;
    protected ImageView wallpaperView;
    protected PasscodeListener listener;
    protected SoundPlayer soundPlayer;
    protected boolean displayEnabled;
    private String passcode;

    public PasscodeController(View rootView) {
        this(rootView, false);
    }

    public PasscodeController(View rootView, boolean keyboardMode) {
        this.rootView = rootView;
        // The lock layouts have no wallpaper view of their own; an unattached one keeps the
        // keypads' wallpaper calls harmless.
        this.wallpaperView = new ImageView(rootView.getContext());
        this.soundPlayer = SoundPlayer.create(rootView.getContext(), R.raw.tone);
        setupViews();
        setupPasscode();
        setupButtons();
        setupListeners();
    }

    protected abstract void setupViews();

    protected abstract void setupPasscode();

    protected abstract void setupListeners();

    public abstract void setupButtons();

    public abstract void reset();

    protected boolean isSoundEnabled() {
        return AppLockSettings.isSoundEnabled(rootView.getContext());
    }

    protected boolean isTactileEnabled() {
        return AppLockSettings.isVibrateEnabled(rootView.getContext());
    }

    /**
     * A match goes to onPasscodeMatched; a mismatch to onPasscodeMismatched, and the entry is
     * cleared so the user can try again.
     */
    protected void verifyPasscode(String input) {
        if (passcode == null || listener == null) {
            return;
        }
        if (passcode.equals(input)) {
            listener.onPasscodeMatched(input);
        } else {
            listener.onPasscodeMismatched(input);
            reset();
        }
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setListener(PasscodeListener listener) {
        this.listener = listener;
    }

    public void setPasscodeListener(PasscodeListener listener) {
        setListener(listener);
    }

    public ImageView getAppLockView() {
        return (ImageView) rootView.findViewById(R.id.ivAppLock);
    }

    public void setDisplayEnabled(boolean displayEnabled) {
        this.displayEnabled = displayEnabled;
    }

    public void release() {
        soundPlayer = null;
    }

    public interface PasscodeListener {
        void onDigitEntered(int key);

        void onPasscodeMatched(String passcode);

        void onPasscodeMismatched(String passcode);

        void onPasscodeCompleted(String passcode);
    }
}
