// Small replacement for the Yalantis multi-selection library's left adapter base (not served),
// written from the app's callers: a RecyclerView adapter holding the not-selected items.
package com.yalantis.multiselection.lib.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseLeftAdapter<I> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<I> items = new ArrayList<>();

    public BaseLeftAdapter(Class<I> itemClass) {
    }

    public void setItems(List<I> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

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
