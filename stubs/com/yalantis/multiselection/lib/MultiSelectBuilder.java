// Small replacement for the Yalantis multi-selection library's builder (not served), written from
// the app's callers: mounts the two lists on a ViewGroup.
package com.yalantis.multiselection.lib;

import android.content.Context;
import android.view.ViewGroup;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

public class MultiSelectBuilder<I> {
    private Context context;
    private ViewGroup parent;
    private float sidebarWidthDp;
    private BaseLeftAdapter<I> leftAdapter;
    private BaseRightAdapter<I> rightAdapter;

    public MultiSelectBuilder(Class<I> itemClass) {
    }

    public MultiSelectBuilder<I> withContext(Context context) {
        this.context = context;
        return this;
    }

    /** The view group the selector is mounted on. */
    public MultiSelectBuilder<I> mountOn(ViewGroup parent) {
        this.parent = parent;
        return this;
    }

    /** Width of the selected-items sidebar, in dp. */
    public MultiSelectBuilder<I> withSidebarWidth(float sidebarWidthDp) {
        this.sidebarWidthDp = sidebarWidthDp;
        return this;
    }

    public MultiSelectBuilder<I> withLeftAdapter(BaseLeftAdapter<I> leftAdapter) {
        this.leftAdapter = leftAdapter;
        return this;
    }

    public MultiSelectBuilder<I> withRightAdapter(BaseRightAdapter<I> rightAdapter) {
        this.rightAdapter = rightAdapter;
        return this;
    }

    public MultiSelect<I> build() {
        int sidebarWidth = (int) (sidebarWidthDp * context.getResources().getDisplayMetrics().density);
        return new MultiSelect<>(context, parent, sidebarWidth, leftAdapter, rightAdapter);
    }
}
