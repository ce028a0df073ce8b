/*
 * Runs a three-stage passcode change on an alphanumeric keypad. Stage 1 checks the entry against
 * the stored passcode, stage 2 records a new one, and stage 3 needs the same value again before it
 * is saved as both the passcode and the recovery passcode. Each completed entry goes to
 * checkInput, which reads setupMode to decide what it means. onStageChanged moves setupMode
 * forward, clears the keypad and retitles the screen.
 */
package com.dallavan.superapplocker.applock.preview;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.fragment.PasswordFragment;
import com.dallavan.superapplocker.controller.keypad.AlphaPasscodeController;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.ToastUtil;

public class ChangePasscodeFragment extends PasswordFragment {
    private TextView titleView;
    private AlphaPasscodeController controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_fist_pass, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.title);
        // The cast holds because getController below builds an AlphaPasscodeController. It is
        // fetched once here and reused by checkInput and onStageChanged.
        controller = (AlphaPasscodeController) getController();
        controller.setListener(new PasscodeController.PasscodeListener() {
            @Override
            public void onPasscodeMatched(String passcode) {
            }

            @Override
            public void onPasscodeMismatched(String passcode) {
            }

            @Override
            public void onPasscodeCompleted(String passcode) {
                // Every entry comes in through the completed-passcode callback, and the current
                // stage decides what it means.
                checkInput(passcode);
            }

            @Override
            public void onDigitEntered(int key) {
            }
        });
        // Titles the screen for the stage setupMode already holds; values other than 1 to 3 keep
        // the layout's own title.
        updateTitle();
    }

    private void updateTitle() {
        switch (setupMode) {
            case 1:
                titleView.setText(R.string.old_pass);
                break;
            case 2:
                titleView.setText(R.string.new_pass);
                break;
            case 3:
                titleView.setText(R.string.re_en_pass);
                break;
            default:
                break;
        }
    }

    private void checkInput(String passcode) {
        switch (setupMode) {
            case 1:
                String pass = AppLockSettings.getPasscode(getActivity());
                // Only the entry is trimmed, so with a stored passcode of 1234 an entry of "1234 "
                // passes. A wrong entry clears the keypad and stays in stage 1.
                if (passcode.trim().equals(pass)) {
                    onStageChanged(2);
                } else {
                    ToastUtil.vibrate(getActivity());
                    ToastUtil.showWarningToastResource(getActivity(), R.string.error_old_passcode);
                    controller.reset();
                }
                break;
            case 2:
                // The new passcode is kept as typed in input until stage 3 compares the
                // confirmation against it.
                input = passcode;
                onStageChanged(3);
                break;
            case 3:
                if (passcode.trim().equals(input)) {
                    AppLockSettings.savePasscode(passcode, getActivity());
                    AppLockSettings.saveRecoveryPasscode(passcode, getActivity());
                    startActivity(new Intent(getContext(), MainActivity.class));
                    // The callback is cleared after one call so it fires at most once for this
                    // change.
                    if (callback != null) {
                        callback.onPasswordEntered(passcode);
                        callback = null;
                    }
                    DebugLog.d("DDDDDDDDDDDDD", "confirm");
                    ToastUtil.showSuccessToastResource(getActivity(), R.string.set_password_success);
                    // The screen is closed after MainActivity is started, so going back does not
                    // return to this flow.
                    requireActivity().finish();
                } else {
                    ToastUtil.vibrate(getActivity());
                    ToastUtil.showWarningToastResource(getActivity(), R.string.error_new_passcode_not_match);
                    // A failed confirmation returns to stage 2, so the new passcode and its
                    // confirmation must both be typed again.
                    onStageChanged(2);
                }
            default:
                break;
        }
    }

    @Override
    protected void onStageChanged(int stage) {
        setupMode = stage;
        controller.reset();
        updateTitle();
    }

    /**
     * Builds a fresh controller over the current view on each call; onViewCreated keeps the one it
     * gets.
     */
    @Override
    protected PasscodeController getController() {
        return new AlphaPasscodeController(getView());
    }
}
