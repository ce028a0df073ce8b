package com.dallavan.superapplocker.base.fragment;

import android.support.v4.app.Fragment;

import com.dallavan.superapplocker.base.controller.PasscodeController;

/**
 * A screen built around a passcode keypad; the subclass makes the keypad on its view.
 */
public abstract class ControllerFragment extends Fragment {

    protected abstract PasscodeController getController();
}
