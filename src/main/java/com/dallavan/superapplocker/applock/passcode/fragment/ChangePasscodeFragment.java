/*
 * Runs the passcode-change flow on the classic keypad: the user confirms the current passcode,
 * enters a new one and repeats it. onViewCreated prepares a tone player, picks the background,
 * wires a ClassicPasscodeController whose completed entries go to handleInput, and configures the
 * toolbar. handleInput switches on the inherited setupMode and advances through onStageChanged,
 * which clears the keypad and updates the heading. The first new entry waits in the inherited
 * input field, and it is written to AppLockSettings only when the repeat matches it.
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
import com.dallavan.superapplocker.controller.keypad.ClassicPasscodeController;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;

import locker.android.lockpattern.util.SoundPlayer;

public class ChangePasscodeFragment extends PasswordFragment {

    private ClassicPasscodeController controller;
    private TextView titleView;
    private Toolbar toolbar;
    /**
     * Assigned by newInstance; decides whether setupBackButton runs at the end of onViewCreated.
     */
    private boolean showBackButton;

    /**
     * Created in onViewCreated from the tone resource; protected, so subclasses can reach it.
     */
    protected SoundPlayer tonePlayer = null;
    private int[] backgrounds = {R.drawable.s1, R.drawable.s2,
            R.drawable.s3, R.drawable.s4, R.drawable.s5,
            R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};

    public ChangePasscodeFragment() {
    }

    public static ChangePasscodeFragment newInstance(boolean showBackButton) {
        ChangePasscodeFragment changePasscodeFragment = new ChangePasscodeFragment();
        changePasscodeFragment.showBackButton = showBackButton;
        return changePasscodeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_passcode, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tonePlayer = SoundPlayer.create(getContext(), R.raw.tone);

        // A saved background index of 1 or more selects from the backgrounds array; for example, 5
        // gives s6. Any lower value uses the theme drawable.
        if (AppLockSettings.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockSettings.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }
        titleView = (TextView) view.findViewById(R.id.title);
        // getController binds a new controller to getView(), so it is called only after the view
        // exists, and the result is kept for later resets.
        controller = (ClassicPasscodeController) getController();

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

            // Only onPasscodeCompleted drives the stages; each finished entry is passed to
            // handleInput.
            @Override
            public void onPasscodeCompleted(String passcode) {
                handleInput(passcode);
            }
        });

        // Sets the heading for the stage already held in the inherited setupMode before any entry
        // arrives.
        updateTitle();
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The title defaults to set_password; setupBackButton below replaces it with change_pass
        // when a back arrow is requested.
        toolbar.setTitle(getString(R.string.set_password));

        if (showBackButton) {
            setupBackButton();
        }

    }

    public void setupBackButton() {
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.change_pass));
            toolbar.setNavigationIcon(R.drawable.ic_back);

            // Pressing the arrow defers to the activity's back handling, so leaving this way saves
            // nothing.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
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

    private void handleInput(String passcode) {
        // Any setupMode other than 1, 2 or 3 makes an entry do nothing.
        switch (setupMode) {

            case 1: // old passcode
                String pass = AppLockSettings.getPasscode(getActivity());
                // The trimmed entry is compared with the stored passcode; a mismatch keeps stage 1
                // and clears the keypad for another try.
                if (passcode.trim().equals(pass)) {
                    onStageChanged(2);
                } else {
                    //passcode not match
                    ToastUtil.vibrate(getActivity());
                    ToastUtil.showWarningToast(getActivity(), getString(R.string.error_old_passcode));
                    controller.reset();
                }
                break;

            case 2: // new passcode
                // The new passcode is only stored in input here; it is checked against the next
                // entry in stage 3.
                input = passcode;
                onStageChanged(3);
                break;

            case 3: // re-enter new passcode
                // Example: after "2468" in stage 2, entering "2468" saves it and closes the
                // screen, while any other entry warns and restarts at stage 2.
                if (passcode.trim().equals(input)) {
                    //save passcode
                    AppLockSettings.savePasscode(passcode, getActivity());
                    // In this variant the success toast is shown before the screen is popped.
                    ToastUtil.showSuccessToast(getActivity(),getString(R.string.msg_change_passcode_successfully));
                    getFragmentManager().popBackStack();
                    if (callback != null) {
                        callback.onPasswordEntered(passcode);
                        // Clearing the callback ensures the caller hears about the new passcode
                        // only once.
                        callback = null;
                    }
                } else {
                    ToastUtil.vibrate(getActivity());
                    ToastUtil.showWarningToast(getActivity(), getString(R.string.error_new_passcode_not_match));
                    onStageChanged(2);
                }
                break;
        }
    }

    @Override
    protected void onStageChanged(int stage) {
        // setupMode must be updated before updateTitle runs, or the heading would show the
        // previous stage.
        setupMode = stage;
        controller.reset();
        updateTitle();
    }

    @Override
    protected PasscodeController getController() {
        // Returns a fresh ClassicPasscodeController for the current view on every call;
        // onViewCreated casts it and keeps that single instance.
        return new ClassicPasscodeController(getView());
    }
}
