/*
 * Fragment that only inflates layout_video; its view setup hook is empty, so it adds no behavior
 * of its own.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.view.View;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.BaseLayoutFragment;

public class VideoFragment extends BaseLayoutFragment {


    @Override
    protected void onInitView(View v) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_video;
    }
}
