package com.dallavan.superapplocker.base.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.dallavan.superapplocker.applock.AppLockSettings;

/**
 * A passcode entered in stages: 1 the old passcode, 2 the new one, 3 the new one again. Without a
 * stored passcode it starts at stage 2.
 */
public abstract class PasswordFragment extends ControllerFragment {
    protected int setupMode;
    protected String input;
    protected PasswordCallback callback;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupMode = AppLockSettings.getPasscode(getContext()) == null ? 2 : 1;
    }

    public void setCallback(PasswordCallback callback) {
        this.callback = callback;
    }

    protected abstract void onStageChanged(int stage);

    public interface PasswordCallback {
        void onPasswordEntered(String password);
    }
}
