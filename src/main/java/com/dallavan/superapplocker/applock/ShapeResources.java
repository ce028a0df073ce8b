package com.dallavan.superapplocker.applock;

import applock.cleaner.application.lock.R;

/**
 * The key-picture drawables the shape picker offers, by shape index.
 */
public class ShapeResources {

	// Drawable resource ids
	public static int[] iconIds = new int[] { R.drawable.key_picture_0, R.drawable.key_picture_1,
			R.drawable.key_picture_2, R.drawable.key_picture_3, R.drawable.key_picture_4, R.drawable.key_picture_5, R.drawable.key_picture_6,
			R.drawable.key_picture_7, R.drawable.key_picture_8, R.drawable.key_picture_9, R.drawable.key_picture_10, R.drawable.key_picture_11,
			R.drawable.key_picture_12, R.drawable.key_picture_13, R.drawable.key_picture_14, R.drawable.key_picture_15, R.drawable.key_picture_16,
			R.drawable.key_picture_17, R.drawable.key_picture_18, R.drawable.key_picture_19, R.drawable.key_picture_20, R.drawable.key_picture_21,
			R.drawable.key_picture_22, R.drawable.key_picture_23, R.drawable.key_picture_24, R.drawable.key_picture_25, R.drawable.key_picture_26,
			R.drawable.key_picture_27, R.drawable.key_picture_28, R.drawable.key_picture_29 };

}
