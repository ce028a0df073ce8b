/*
 * Styles each keypad key with a StateListDrawable built from drawables found by name at run time:
 * a per-digit background normally and one shared "num_selected" drawable while pressed.
 * setupButtons is left empty.
 */
package com.dallavan.superapplocker.controller.keypad;

import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.dallavan.superapplocker.view.customviewlock.KeyPadView;

public class KeyPadDrawableController extends AlphaPasscodeController {

    public KeyPadDrawableController(View rootView) {
        super(rootView);
    }

    public KeyPadDrawableController(View rootView, boolean keyboardMode) {
        super(rootView, keyboardMode);
    }

    @Override
    protected void styleKey(KeyPadView keyView, int index) {
        keyView.setClickable(true);
        keyView.setEnableFunction(false);
        // The name is built from the index, so key 3 uses "num3_bg"; getIdentifier returns 0 when
        // no drawable has that name.
        int bgId = rootView.getContext().getResources().getIdentifier("num" + index + "_bg", "drawable", rootView.getContext().getPackageName());
        int bgSelectId = rootView.getContext().getResources().getIdentifier("num_selected", "drawable", rootView.getContext().getPackageName());
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The pressed state must be added first, because a StateListDrawable uses the first entry
        // that matches and the empty state set added next matches every state.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},rootView.getResources().getDrawable(bgSelectId));
        stateListDrawable.addState(new int[]{},rootView.getResources().getDrawable(bgId));
        keyView.setImageDrawable(stateListDrawable);
        keyView.setOnClickListener(this);
    }

    @Override
    public void setupButtons() {
    }
}
