package com.dallavan.superapplocker;

import applock.cleaner.application.lock.R;

/**
 * The attribute arrays the app's custom views read, in the index order of their readers.
 */
public final class AppResources {

    public static final class ButtonStyles {
        public static final int[] FButton = R.styleable.FButton;
        public static final int[] SunriseViewStyle = R.styleable.SunriseViewStyle;
    }

    public static final class styleable {
        public static final int[] swirl_Swirl = R.styleable.swirl_Swirl;
    }
}
