/*
 * Shows apps with icon and title in the same row layout as the selectable app list, but hides the
 * select image so the list is read-only. RecyclerView's create and bind calls forward to
 * createItemViewHolder and bindItem, and no click handling is set up.
 */
package com.dallavan.superapplocker.populartools.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.AppNameItem;

import java.util.List;

public class AppCleanPlainAdapter extends RecyclerView.Adapter<AppCleanPlainAdapter.PlainAppViewHolder> {

    /**
     * Kept by reference, and its size is the row count.
     */
    private List<AppNameItem> items;

    class PlainAppViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;
        ImageView selectButton;

        /**
         * Unlike the selectable list's holder, this one does not look up the app_item row view,
         * because nothing here is clickable.
         */
        PlainAppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
            selectButton = itemView.findViewById(R.id.btn_select);
        }
    }

    public AppCleanPlainAdapter(List<AppNameItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public PlainAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull PlainAppViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    public PlainAppViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_clean, parent, false);
        return new PlainAppViewHolder(view);
    }

    public void bindItem(@NonNull final PlainAppViewHolder holder, int position) {
        AppNameItem appItem = items.get(position);

        holder.icon.setImageDrawable(appItem.getIcon());
        holder.name.setText(appItem.getTitle());
        // INVISIBLE rather than GONE keeps the button's space, so the text lines up the same way
        // as in the selectable list that uses this layout.
        holder.selectButton.setVisibility(View.INVISIBLE);
    }

}
