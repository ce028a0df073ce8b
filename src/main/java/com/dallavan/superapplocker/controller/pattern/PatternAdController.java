/*
 * Extends PatternController only to show a banner ad in the ad_view container when setupListeners
 * runs. View setup is left empty, and reset does nothing beyond the base class.
 */
package com.dallavan.superapplocker.controller.pattern;

import android.view.View;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.base.controller.PatternController;
import com.google.android.gms.ads.AdSize;

public class PatternAdController extends PatternController {

    public PatternAdController(View rootView, boolean tattooVisible) {
        super(rootView, tattooVisible);
    }

    public PatternAdController(View rootView) {
        super(rootView);
    }

    public PatternAdController(View rootView, boolean tattooVisible, boolean inStealthMode) {
        super(rootView, tattooVisible);
        // Clears the wallpaper bitmap after the base constructor has run, so this form shows no
        // wallpaper image.
        wallpaperView.setImageBitmap(null);
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void setupListeners() {
        FrameLayout container = (FrameLayout) rootView.findViewById(R.id.ad_view);
        // A new banner is built into the ad_view FrameLayout on every call, with the ad unit id
        // read from the admob_banner_id string resource; no reference to it is kept.
        new BannerAdBuilder(rootView.getContext(), container)
                .setAdSize(AdSize.BANNER)
                .setAdUnitId(rootView.getContext().getString(R.string.admob_banner_id))
                .build();
    }

    @Override
    public void reset() {
        super.reset();
    }
}
