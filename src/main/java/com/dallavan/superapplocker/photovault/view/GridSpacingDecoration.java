/*
 * Resolves a dimension resource to whole pixels and hands that size, with TYPE_GRID, to
 * SpacingItemDecoration's constructor.
 */
package com.dallavan.superapplocker.photovault.view;

import android.content.Context;
import android.support.annotation.DimenRes;

/**
 * Grid spacing given as a dimension resource.
 */
public class GridSpacingDecoration extends SpacingItemDecoration {

    public GridSpacingDecoration(Context context, @DimenRes int spacingRes) {
        super(context.getResources().getDimensionPixelSize(spacingRes), TYPE_GRID);
    }
}
