/*
 * Shows a list of apps, each row with the app's icon, title and a check image taken from the
 * item's selected flag, and reports row taps to an optional listener by adapter position.
 * RecyclerView's onCreateViewHolder and onBindViewHolder only forward to createItemViewHolder and
 * bindItem. The adapter only reads the selected flag and never changes it, so code that flips an
 * item's flag in the listener must also notify the adapter before the check image changes.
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

public class AppCleanAdapter extends RecyclerView.Adapter<AppCleanAdapter.SelectableAppViewHolder> {

    /**
     * Kept by reference, so getItemCount and bindItem read the caller's list directly, and its
     * size must match what RecyclerView was last notified of.
     */
    private List<AppNameItem> items;
    /**
     * May stay null, and then row taps are ignored.
     */
    private AppItemClickListener itemClickListener;

    public class SelectableAppViewHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView icon;
        TextView name;
        ImageView selectButton;

        public SelectableAppViewHolder(View itemView) {
            super(itemView);
            // The click listener goes on this view found by id, not on itemView itself.
            root = itemView.findViewById(R.id.app_item);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
            selectButton = itemView.findViewById(R.id.btn_select);
        }
    }

    public AppCleanAdapter(List<AppNameItem> items) {
        this.items = items;
    }

    public void setItemClickListener(AppItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public SelectableAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectableAppViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    public SelectableAppViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_clean, parent, false);
        return new SelectableAppViewHolder(view);
    }

    /**
     * Both branches set the check image on every bind, because a recycled holder would otherwise
     * keep the image from the row it showed before.
     */
    public void bindItem(@NonNull final SelectableAppViewHolder holder, int position) {
        AppNameItem appItem = items.get(position);

        holder.icon.setImageDrawable(appItem.getIcon());
        holder.name.setText(appItem.getTitle());
        if (appItem.isSelected()) {
            holder.selectButton.setImageResource(R.drawable.ic_check_security);
        } else {
            holder.selectButton.setImageResource(R.drawable.ic_uncheck);
        }

        // A new listener is set on each bind. It reads the holder's position at tap time instead
        // of capturing position, so a row that moved since binding reports its current index.
        holder.root.setOnClickListener(v -> onItemClicked(holder, v));
    }

    private void onItemClicked(@NonNull final SelectableAppViewHolder holder, View v) {
        if (itemClickListener != null) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout update is
            // pending, and that value is passed on unchanged.
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    public interface AppItemClickListener {
        void onItemClick(int position);
    }

}
