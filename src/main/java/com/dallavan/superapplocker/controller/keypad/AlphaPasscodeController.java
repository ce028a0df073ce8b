package com.dallavan.superapplocker.controller.keypad;

import android.view.View;

import com.dallavan.superapplocker.view.customviewlock.KeyPadView;

/**
 * Plain digit keypad (the default style): each key shows its digit image all the time, so the
 * key's own timed number display is switched off.
 */
public class AlphaPasscodeController extends PasscodeKeyPadController {

    public AlphaPasscodeController(View rootView) {
        super(rootView);
    }

    public AlphaPasscodeController(View rootView, boolean keyboardMode) {
        super(rootView, keyboardMode);
    }

    public AlphaPasscodeController(View rootView, boolean keyboardMode, boolean hasButtons) {
        super(rootView, keyboardMode, hasButtons);
    }

    @Override
    protected void styleKey(KeyPadView keyView, int index) {
        keyView.setEnableFunction(false);
        int digitId = rootView.getContext().getResources().getIdentifier("num" + index + "_bg", "drawable", rootView.getContext().getPackageName());
        keyView.setImageResource(digitId);
    }
}
