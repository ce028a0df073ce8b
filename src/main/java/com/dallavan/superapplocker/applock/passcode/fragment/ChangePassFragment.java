/*
 * Walks the user through changing the app-lock passcode on an image keypad, in three stages:
 * confirm the stored passcode, type a new one, then type it again. onViewCreated picks the
 * background, optionally adds a back arrow, builds the keypad controller and sends every completed
 * entry to handleInput. handleInput reads the inherited setupMode to decide what an entry means,
 * and moves between stages through onStageChanged, which clears the keypad and retitles the
 * screen. The first new entry is held in the inherited input field and is saved only when the
 * repeat agrees with it.
 */
package com.dallavan.superapplocker.applock.passcode.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.fragment.PasswordFragment;
import com.dallavan.superapplocker.controller.keypad.KeyPadImageController;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;

public class ChangePassFragment extends PasswordFragment {

    private static final long ANIMATION_DURATION_MS = 200;

    private KeyPadImageController controller;
    private TextView titleView;
    private StringBuilder typedInput = new StringBuilder();
    private Toolbar toolbar;
    /**
     * Set only through newInstance; when true, onViewCreated adds a back arrow to the toolbar.
     */
    private boolean showBackButton;
    /**
     * Backgrounds selected by the saved background index; an index of 3, for example, selects s4.
     */
    private int[] backgrounds = {R.drawable.s1, R.drawable.s2,
            R.drawable.s3, R.drawable.s4, R.drawable.s5,
            R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};

    public static ChangePassFragment newInstance(boolean showBackButton) {
        ChangePassFragment fragment = new ChangePassFragment();
        fragment.showBackButton = showBackButton;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_pass_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.title);
        // getController needs getView(), which is available here because onCreateView has
        // returned; the controller must exist before the listener is attached and before
        // onStageChanged can reset it.
        controller = (KeyPadImageController) getController();
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // A saved index of 1 or more picks from the backgrounds array, while 0 or below falls back
        // to the current theme drawable.
        if (AppLockSettings.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockSettings.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }
        if (showBackButton) {
            setupBackButton();
        }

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

            // Every completed entry reaches this screen through onPasscodeCompleted; the other
            // callbacks stay empty and handleInput decides by stage.
            @Override
            public void onPasscodeCompleted(String passcode) {
                handleInput(passcode);
            }
        });

        // titleView is assigned above, so the heading can now match whatever stage setupMode
        // already holds.
        updateTitle();

    }

    private void setupBackButton() {
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.change_pass));
            toolbar.setNavigationIcon(R.drawable.ic_back);

            // The arrow acts like the system back key and leaves the screen without saving
            // anything.
            toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
        }
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }

    @Override
    protected void onStageChanged(int stage) {
        // The stage is stored first so that updateTitle reads the new value; the reset clears the
        // keypad for the next entry.
        setupMode = stage;
        controller.reset();
        updateTitle();
    }

    private void handleInput(String passcode) {

        typedInput = new StringBuilder();

        // Stage 1 checks the old passcode, stage 2 records the new one and stage 3 confirms it;
        // any other setupMode leaves the entry ignored.
        switch (setupMode) {
            case 1: // old passcode
                String pass = AppLockSettings.getPasscode(getActivity());
                // Only the entry is trimmed, so a stored "1234" matches an entry of "1234 "; on
                // failure the screen stays at stage 1 with the keypad cleared.
                if (passcode.trim().equals(pass)) {
                    onStageChanged(2);
                } else {
                    ToastUtil.vibrate(getActivity());
                    ToastUtil.showWarningToastResource(getActivity(), R.string.error_old_passcode);
                    controller.reset();
                }
                break;

            case 2: // new passcode
                // No check happens here; the value waits in input until the stage 3 entry is
                // compared against it.
                input = passcode;
                onStageChanged(3);
                break;

            case 3: // re-enter new passcode
                // Example: with input holding "5678", entering "5678" saves it, while "5679" warns
                // and returns to stage 2, so both new entries must be typed again.
                if (passcode.trim().equals(input)) {

                    // The current lock mode is read and written back unchanged, so changing the
                    // passcode keeps the existing lock mode.
                    int old = AppLockSettings.getLockMode(getContext());
                    AppLockSettings.setLockMode(old, getContext());
                    AppLockSettings.savePasscode(passcode, getActivity());
                    // The screen is popped before the caller is notified and before the success
                    // toast appears.
                    getFragmentManager().popBackStack();
                    AppLockSettings.setLockMode(old, getActivity());
                    if (callback != null) {
                        // The callback fires at most once, because it is cleared straight
                        // afterwards.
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
        Log.e("base", "corepicture");
        // Each call builds a new controller bound to the current view, which is why onViewCreated
        // keeps the one it gets in controller.
        return new KeyPadImageController(getView());
    }
}
