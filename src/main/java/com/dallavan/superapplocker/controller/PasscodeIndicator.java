/*
 * Shows passcode progress as a row of hollow white dots built inside the given view, which must be
 * a ViewGroup. count is the number of dots filled from the left; addDigit and removeDigit move it
 * by one, and it stays between zero and the dot count.
 */
package com.dallavan.superapplocker.controller;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import applock.cleaner.application.lock.R;

/**
 * Row of dots over a keypad, one filled dot for each digit entered, up to the passcode length.
 */
public class PasscodeIndicator {
    private final ViewGroup container;
    private int count;

    public PasscodeIndicator(View view) {
        this.container = (ViewGroup) view;
        int max = view.getResources().getInteger(R.integer.max_passcode_length);
        int size = view.getResources().getDimensionPixelSize(R.dimen._10sdp);
        // Clearing the container first keeps a second indicator built on the same view from
        // appending a second row.
        container.removeAllViews();
        for (int i = 0; i < max; i++) {
            View dot = new View(view.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Margins of half a dot on each side leave one dot width between neighbours: a 20 px
            // dot gets 10 px per side, so the gap is 20 px.
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(params);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(2, Color.WHITE);
            dot.setBackground(shape);
            container.addView(dot);
        }
    }

    public void addDigit() {
        // Once every dot is filled, a further call does nothing.
        if (count < container.getChildCount()) {
            setFilled(count, true);
            count++;
        }
    }

    public void removeDigit() {
        if (count > 0) {
            count--;
            setFilled(count, false);
        }
    }

    public void reset() {
        while (count > 0) {
            removeDigit();
        }
    }

    private void setFilled(int index, boolean filled) {
        // Each dot got its own GradientDrawable, so recolouring it changes only that dot.
        GradientDrawable shape = (GradientDrawable) container.getChildAt(index).getBackground();
        shape.setColor(filled ? Color.WHITE : Color.TRANSPARENT);
    }
}
