/*
 * Pattern-change screen in the picture style: it inflates the picture layout and drives the base
 * class's steps with a PatternPhotoController built on the fragment's view.
 */
package com.dallavan.superapplocker.applock.changepattern;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.controller.PatternController;
import com.dallavan.superapplocker.controller.pattern.PatternPhotoController;
import com.dallavan.superapplocker.util.ThemeResources;

public class PictureChangePatternFragment extends BaseChangePatternFragment {

    /**
     * The same twelve backgrounds as the base class; only a saved index of 1 to 11 selects one.
     */
    private int[] backgroundResIds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3,
            R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_pattern_picture, container, false);
    }

    /**
     * Applies the same background rule as the base class, after the base class has done so.
     */
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(AppLockSettings.getBackgroundIndex(getContext()) >= 1){
            view.setBackground(getResources().getDrawable(backgroundResIds[AppLockSettings.getBackgroundIndex(getContext())]));
        }
        else{
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }
    }
    /**
     * Runs from the base class's onViewCreated, where getView() is already the picture layout.
     */
    @Override protected PatternController createPresenter() {
        return new PatternPhotoController(getView());
    }
}
