// Small replacement for the Yalantis multi-selection library's right adapter base (not served),
// written from the app's callers: a RecyclerView adapter holding the selected items.
package com.yalantis.multiselection.lib.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRightAdapter<I> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<I> items = new ArrayList<>();

    public List<I> getItems() {
        return items;
    }

    /** The item at position. */
    public I getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
