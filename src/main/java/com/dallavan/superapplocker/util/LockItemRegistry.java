/*
 * Holds the static lists of lock-screen style choices, one for passcode and one for pattern. Each
 * LockConfig pairs a type code, a style code and a preview drawable. initItems rebuilds both
 * lists, clearing any existing contents so repeated calls do not duplicate entries, and clearItems
 * empties them. Both lists stay null until initItems first runs.
 */
package com.dallavan.superapplocker.util;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.LockConfig;

import java.util.ArrayList;
import java.util.List;

public class LockItemRegistry {
    /**
     * List order is display order and differs from the style codes, e.g. index 1 holds
     * STYLE_IPHONE (3) and index 2 holds STYLE_MODERN (2).
     */
    public static List<LockConfig> passcodeItems;
    public static List<LockConfig> patternItems;

    public static int passcodeGridSize = 6;
    public static int patternGridSize = 2;

    /**
     * Type codes 10 and 20 lie outside the style-code ranges, so a type and a style cannot be
     * confused.
     */
    public static final int TYPE_PASSCODE = 10;
    public static final int TYPE_PATTERN = 20;

    public static final int STYLE_CLASSIC = 1;
    public static final int STYLE_MODERN = 2;
    public static final int STYLE_IPHONE = 3;
    public static final int STYLE_PREVIEW = 4;
    public static final int STYLE_CIRCLE = 5;
    public static final int STYLE_LOVE = 6;

    /**
     * Pattern style codes reuse the values 1 and 2 of the passcode styles, so a style code means
     * something only together with its type.
     */
    public static final int PATTERN_STYLE_CLASSIC = 1;
    public static final int PATTERN_STYLE_MODERN = 2;

    public static void initItems() {
        if (passcodeItems == null) {
            passcodeItems = new ArrayList<>();
        } else {
            // Clearing keeps the same list object, so any holder of the reference sees the rebuilt
            // contents.
            passcodeItems.clear();
        }

        if (patternItems == null) {
            patternItems = new ArrayList<>();
        } else {
            patternItems.clear();
        }

        passcodeItems.add(new LockConfig(TYPE_PASSCODE, STYLE_CLASSIC,
                R.drawable.passcode_classic_0));
        passcodeItems.add(new LockConfig(TYPE_PASSCODE, STYLE_IPHONE,
                R.drawable.passcode_iphone_1));
        passcodeItems.add(new LockConfig(TYPE_PASSCODE, STYLE_MODERN,
                R.drawable.passcode_modern_2));
        passcodeItems.add(new LockConfig(TYPE_PASSCODE, STYLE_PREVIEW,
                R.drawable.preview_passcode));
        passcodeItems.add(new LockConfig(TYPE_PASSCODE, STYLE_CIRCLE,
                R.drawable.prev_circle));
        passcodeItems.add(new LockConfig(TYPE_PASSCODE, STYLE_LOVE,
                R.drawable.prev_love));

        patternItems.add(new LockConfig(TYPE_PATTERN, PATTERN_STYLE_CLASSIC,
                R.drawable.pattern_classic_0));
        patternItems.add(new LockConfig(TYPE_PATTERN, PATTERN_STYLE_MODERN,
                R.drawable.pattern_modern_1));
    }

    public static void clearItems() {
        if (patternItems != null) patternItems.clear();
        if (passcodeItems != null) passcodeItems.clear();
    }
}
