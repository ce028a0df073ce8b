/*
 * Lets the user change the passcode on the keypad built by LovePasscodeController, using the same
 * three stages as the other change screens: old passcode, new passcode, repeat. onViewCreated sets
 * up the toolbar, picks the background, creates the controller and routes each completed entry to
 * handleInput. handleInput reads the inherited setupMode, and onStageChanged moves to the next
 * stage by resetting the keypad and retitling the screen. The new passcode sits in the inherited
 * input field between stages 2 and 3, and it is saved only when both entries agree.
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
import com.dallavan.superapplocker.controller.keypad.LovePasscodeController;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;

public class ChangePasscodeLoveFragment extends PasswordFragment {

    private LovePasscodeController controller;
    private TextView titleView;
    private Toolbar toolbar;
    /**
     * Filled in by newInstance; when true, the toolbar gets a back arrow and the change_pass
     * title.
     */
    private boolean showBackButton;
    private int[] backgrounds = {R.drawable.s1, R.drawable.s2,
            R.drawable.s3, R.drawable.s4, R.drawable.s5,
            R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};

    public ChangePasscodeLoveFragment() {
    }

    public static ChangePasscodeLoveFragment newInstance(boolean showBackButton) {
        ChangePasscodeLoveFragment fragment = new ChangePasscodeLoveFragment();
        fragment.showBackButton = showBackButton;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_passcode_love_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar is looked up first, so setupBackButton can configure it before the
        // background and keypad are prepared.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (showBackButton) {
            setupBackButton();
        }
        // Saved background index 1 or more chooses from the backgrounds array, for example 2 gives
        // s3; otherwise the theme drawable is used.
        if (AppLockSettings.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockSettings.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }
        titleView = (TextView) view.findViewById(R.id.title);
        // Built only now because the controller needs getView(); it must exist before
        // onStageChanged can reset it.
        controller = (LovePasscodeController) getController();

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

            // Only completed entries matter on this screen; the per-digit and match callbacks are
            // left empty.
            @Override
            public void onPasscodeCompleted(String passcode) {
                handleInput(passcode);
            }
        });

        // Shows the heading for whichever stage setupMode already holds.
        updateTitle();
    }

    @Override
    protected void onStageChanged(int stage) {
        // Updates the stage before the title so that updateTitle picks the matching heading.
        setupMode = stage;
        controller.reset();
        updateTitle();
    }

    public void setupBackButton() {
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.change_pass));
            toolbar.setNavigationIcon(R.drawable.ic_back);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    protected PasscodeController getController() {
        // Every call returns a new controller on the current view, so it is called once and the
        // result is stored.
        return new LovePasscodeController(getView());
    }

    private void handleInput(String passcode) {
        // Stage 1 verifies, stage 2 records and stage 3 confirms; other setupMode values ignore
        // the entry.
        switch (setupMode) {

            case 1: // old passcode
                String pass = AppLockSettings.getPasscode(getActivity());
                // Leading and trailing spaces in the entry are dropped before comparing with the
                // stored passcode; a wrong entry keeps stage 1.
                if (passcode.trim().equals(pass)) {
                    onStageChanged(2);
                } else {
                    //passcode not match
                    ToastUtil.vibrate(getActivity());
                    ToastUtil.showWarningToastResource(getActivity(), R.string.error_old_passcode);
                    controller.reset();
                }
                break;

            case 2: // new passcode
                // Stored without checks; the confirmation in stage 3 decides whether it is kept.
                input = passcode;
                onStageChanged(3);
                break;

            case 3: // re-enter new passcode
                // For example, with "1357" held in input, a repeat of "1357" saves it, while a
                // different entry sends the user back to stage 2.
                if (passcode.trim().equals(input)) {
                    //save passcode
                    AppLockSettings.savePasscode(passcode, getActivity());
                    // The screen closes before the callback runs and before the success toast is
                    // shown.
                    getFragmentManager().popBackStack();
                    if (callback != null) {
                        callback.onPasswordEntered(passcode);
                        // Cleared after use so the callback cannot be called a second time.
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
}
