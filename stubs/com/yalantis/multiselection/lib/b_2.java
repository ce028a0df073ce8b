// Small replacement for the Yalantis multi-selection library (not served; obfuscated name b_2 =
// its builder), written from the app's callers: mounts the two lists on a ViewGroup.
package com.yalantis.multiselection.lib;

import android.content.Context;
import android.view.ViewGroup;

public class b_2<I> {
    private Context context;
    private ViewGroup parent;
    private float sidebarWidthDp;
    private com.yalantis.multiselection.lib.a.b_2<I> leftAdapter;
    private com.yalantis.multiselection.lib.a.c_2<I> rightAdapter;

    public b_2(Class<I> itemClass) {
    }

    public b_2<I> a(Context context) {
        this.context = context;
        return this;
    }

    /** The view group the selector is mounted on. */
    public b_2<I> a(ViewGroup parent) {
        this.parent = parent;
        return this;
    }

    /** Width of the selected-items sidebar, in dp. */
    public b_2<I> a(float sidebarWidthDp) {
        this.sidebarWidthDp = sidebarWidthDp;
        return this;
    }

    public b_2<I> a(com.yalantis.multiselection.lib.a.b_2<I> leftAdapter) {
        this.leftAdapter = leftAdapter;
        return this;
    }

    public b_2<I> a(com.yalantis.multiselection.lib.a.c_2<I> rightAdapter) {
        this.rightAdapter = rightAdapter;
        return this;
    }

    public a_2<I> a() {
        int sidebarWidth = (int) (sidebarWidthDp * context.getResources().getDisplayMetrics().density);
        return new a_2<>(context, parent, sidebarWidth, leftAdapter, rightAdapter);
    }
}
