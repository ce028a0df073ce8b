package com.dallavan.superapplocker.controller.keypad;

import android.view.View;

/**
 * Heart keypad; it differs from the default style only by its layout.
 */
public class LovePasscodeController extends AlphaPasscodeController {

    public LovePasscodeController(View rootView) {
        super(rootView);
    }

    public LovePasscodeController(View rootView, boolean keyboardMode) {
        super(rootView, keyboardMode);
    }

    public LovePasscodeController(View rootView, boolean keyboardMode, boolean hasButtons) {
        super(rootView, keyboardMode, hasButtons);
    }
}
