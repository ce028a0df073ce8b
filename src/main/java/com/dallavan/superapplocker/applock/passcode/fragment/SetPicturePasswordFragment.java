/*
 * Shows the picture passcode screen with a KeyPadDrawableController, while the three-stage change
 * flow comes from the ChangePictureFragment ancestor. super.onViewCreated runs both ancestors'
 * setup, and the getController override here is the one they use. This class then sets the toolbar
 * title and, if requested, adds a back arrow.
 */
package com.dallavan.superapplocker.applock.passcode.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.controller.keypad.KeyPadDrawableController;

public class SetPicturePasswordFragment extends ChangePictureSetupFragment {

    private KeyPadDrawableController controller;
    private Toolbar toolbar;
    /**
     * Set by this class's newInstance only; the ancestors' flags of the same name are separate
     * fields.
     */
    private boolean showBackButton;


    public static SetPicturePasswordFragment newInstance(boolean showBackButton) {
        SetPicturePasswordFragment fragment = new SetPicturePasswordFragment();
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
        // The ancestors pick the background, build the keypad from the getController override
        // below and start the stage flow.
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Applied after the ancestors' setup, so this title wins unless setupBackButton changes it
        // to change_pass.
        toolbar.setTitle(getString(R.string.set_password));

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
        // Reached from the ancestor's onViewCreated, which casts the result to
        // PasscodeKeyPadController.
        return new KeyPadDrawableController(getView());
    }
}
