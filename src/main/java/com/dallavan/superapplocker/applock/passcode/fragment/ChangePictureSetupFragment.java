/*
 * Reuses the picture passcode-change flow with an AlphaPasscodeController in place of the parent's
 * keypad. super.onViewCreated runs the parent's full setup, and the parent's call to getController
 * reaches the override here, so the parent's stages drive this keypad. Afterwards this class
 * retitles the toolbar to set_password and, if it was asked to, adds a back arrow and the
 * change_pass title.
 */
package com.dallavan.superapplocker.applock.passcode.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.controller.keypad.AlphaPasscodeController;
import com.dallavan.superapplocker.util.ThemeResources;

public class ChangePictureSetupFragment extends ChangePictureFragment {

    private Toolbar toolbar;
    /**
     * This field is separate from the parent's private flag, so the back arrow for instances made
     * here is set up by this class, not by super.
     */
    private boolean showBackButton;
    private int[] backgrounds = {R.drawable.s1, R.drawable.s2,
            R.drawable.s3, R.drawable.s4, R.drawable.s5,
            R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};

    public static ChangePictureSetupFragment newInstance(boolean showBackButton) {
        ChangePictureSetupFragment fragment = new ChangePictureSetupFragment();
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
        // Overrides any title the parent set; setupBackButton may replace it again.
        toolbar.setTitle(getString(R.string.set_password));
        // The background is chosen again from the same saved index, where 1 or more selects from
        // backgrounds and anything lower uses the theme drawable.
        if (AppLockSettings.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().getDrawable(backgrounds[AppLockSettings.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }
        if (showBackButton) {
            setupBackButton();
        }
    }


    private void setupBackButton() {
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
    protected PasscodeController getController() {
        // Called through the parent's onViewCreated, which casts the result to
        // PasscodeKeyPadController.
        return new AlphaPasscodeController(getView());
    }
}
