/*
 * Drives the passcode change for the picture keypad, in three stages: confirm the stored passcode,
 * pick a new one, repeat it. onViewCreated sets the background, optionally adds a back arrow,
 * obtains the keypad through getController and sends each finished entry to handleInput.
 * handleInput reads the inherited setupMode and advances through onStageChanged, which resets the
 * keypad and changes the heading. Subclasses reuse this flow by overriding getController, whose
 * result is cast to PasscodeKeyPadController, so any override must return an object of that type.
 */
package com.dallavan.superapplocker.applock.passcode.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.fragment.PasswordFragment;
import com.dallavan.superapplocker.controller.keypad.PasscodeKeyPadController;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;

public class ChangePictureFragment extends PasswordFragment {

    private static final long ANIMATION_DURATION_MS = 200;

    private PasscodeKeyPadController controller;
    private TextView titleView;
    private StringBuilder typedInput = new StringBuilder();
    private Toolbar toolbar;
    /**
     * Private to this class and set only by this class's newInstance; subclasses keep their own
     * separate flag.
     */
    private boolean showBackButton;
    private int[] backgrounds = {R.drawable.s1, R.drawable.s2,
            R.drawable.s3, R.drawable.s4, R.drawable.s5,
            R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};

    public static ChangePictureFragment newInstance(boolean showBackButton) {
        ChangePictureFragment fragment = new ChangePictureFragment();
        fragment.showBackButton = showBackButton;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_passcode_picture, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Saved index 1 or more selects from backgrounds, so 4 selects s5; smaller values fall
        // back to the theme drawable.
        if (AppLockSettings.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockSettings.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }

        DebugLog.d("CHANGEEEEEEEEEEE Picture " + showBackButton);

        if (showBackButton) {
            setupBackButton();
        }
        titleView = (TextView) view.findViewById(R.id.title);
        // getController may be overridden by a subclass; the cast fails at runtime unless the
        // returned controller is a PasscodeKeyPadController.
        controller = (PasscodeKeyPadController) getController();

        controller.setListener(new PasscodeController.PasscodeListener() {
            @Override
            public void onDigitEntered(int digit) {

            }


            @Override
            public void onPasscodeMatched(String passcode) {

            }

            @Override
            public void onPasscodeMismatched(String passcode) {

            }

            // Each finished entry comes through onPasscodeCompleted and is routed by stage in
            // handleInput.
            @Override
            public void onPasscodeCompleted(String passcode) {
                handleInput(passcode);
            }
        });

        // Matches the heading to the stage setupMode already holds, before the first entry.
        updateTitle();

    }

    private void setupBackButton() {
        DebugLog.d("TOOOLLBARR " + toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.change_pass));
            toolbar.setNavigationIcon(R.drawable.ic_back);

            toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
        }
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }

    @Override
    protected void onStageChanged(int stage) {
        // The stage is stored before updateTitle so that the new heading is shown; the reset
        // empties the keypad.
        setupMode = stage;
        controller.reset();
        updateTitle();
    }

    private void handleInput(String passcode) {

        // The buffer is replaced on every completed entry, whatever the stage.
        typedInput = new StringBuilder();

        // Stages 1, 2 and 3 are handled; any other value makes the entry do nothing.
        switch (setupMode) {
            case 1: // old passcode
                String pass = AppLockSettings.getPasscode(getActivity());
                // The entry is trimmed before comparing; on a mismatch the user stays at stage 1
                // with a cleared keypad.
                if (passcode.trim().equals(pass)) {
                    onStageChanged(2);
                } else {
                    ToastUtil.vibrate(getActivity());
                    ToastUtil.showWarningToastResource(getActivity(), R.string.error_old_passcode);
                    controller.reset();
                }
                break;

            case 2: // new passcode
                // Held in input until stage 3 compares the repeat against it.
                input = passcode;
                onStageChanged(3);
                break;

            case 3: // re-enter new passcode
                // Example: input "9090" and repeat "9090" saves and closes the screen; a repeat of
                // "9091" warns and returns to stage 2.
                if (passcode.trim().equals(input)) {

                    AppLockSettings.savePasscode(passcode, getActivity());
                    // Popping happens before the callback and the toast, so the caller is notified
                    // after this screen has been removed.
                    getFragmentManager().popBackStack();
                    if (callback != null) {
                        // The callback runs once and is then cleared.
                        callback.onPasswordEntered(passcode);
                        //After passcode get set this callback should be null
                        callback = null;
                    }
                    ToastUtil.showSuccessToastResource(getActivity(), R.string.msg_change_passcode_successfully);
                } else {
                    ToastUtil.vibrate(getActivity());
                    ToastUtil.showWarningToastResource(getActivity(), R.string.error_new_passcode_not_match);
                    onStageChanged(2);
                }
                break;
        }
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
        }
    }

    @Override
    protected PasscodeController getController() {
        // Creates a new keypad controller on the current view each time it is called; subclasses
        // replace it to change the keypad.
        return new PasscodeKeyPadController(getView());
    }
}
