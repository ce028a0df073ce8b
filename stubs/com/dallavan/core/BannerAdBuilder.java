// Stand-in for the maker's banner ad builder: it loads no ad and leaves the container as it is.
package com.dallavan.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class BannerAdBuilder {
    public BannerAdBuilder(Context context, FrameLayout container) {
    }

    public BannerAdBuilder setAdSize(AdSize adSize) {
        return this;
    }

    public BannerAdBuilder setAdUnitId(String adUnitId) {
        return this;
    }

    public void build() {
    }

    public void load() {
    }
}
