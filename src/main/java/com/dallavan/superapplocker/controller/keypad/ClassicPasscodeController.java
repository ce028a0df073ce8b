package com.dallavan.superapplocker.controller.keypad;

import android.view.View;

/**
 * Classic digit keypad; it differs from the default style only by its layout.
 */
public class ClassicPasscodeController extends AlphaPasscodeController {

    public ClassicPasscodeController(View rootView) {
        super(rootView);
    }

    public ClassicPasscodeController(View rootView, boolean keyboardMode, boolean hasButtons) {
        super(rootView, keyboardMode, hasButtons);
    }
}
