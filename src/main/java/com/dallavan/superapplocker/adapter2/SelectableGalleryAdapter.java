/*
 * Draws the files stored by the multiselection BaseRightAdapter into item_gallery rows through
 * FileViewHolder.bind, and turns taps into DualIndexListener reports. Each tap keeps the row
 * pressed for 200 ms, then sends the row's adapter position as read at that moment.
 */
package com.dallavan.superapplocker.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.listener.DualIndexListener;
import com.dallavan.superapplocker.photovault.folders.FileSelectFragment;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.picker.FileViewHolder;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Same as PhotoGalleryAdapter, but taps report DEFAULT_MODE instead of SELECTED_MODE.
 */
public class SelectableGalleryAdapter extends BaseRightAdapter {
    /**
     * Called from the delayed tap callback without a null check, so it must be set before rows are
     * tapped.
     */
    private DualIndexListener listener;
    private Context context;

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        bindPhoto((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SelectableGalleryAdapter(Context context) {
        // Unlike PhotoGalleryAdapter, no item class is passed to the base constructor.
        this.context = context;
    }

    public FileViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false);

        return new FileViewHolder(view);
    }

    public void bindPhoto(@NotNull final FileViewHolder holder, int position) {
        // Base binding runs first; the cast assumes each stored item is a VaultFileInfo.
        super.onBindViewHolder(holder, position);
        FileViewHolder.bind(context, holder, (VaultFileInfo) getItemAt(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(true);
                // Reading getAdapterPosition after the delay follows moves made during the wait; a
                // removed row gives RecyclerView.NO_POSITION.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setPressed(false);
                        listener.onIndexPair(holder.getAdapterPosition(), FileSelectFragment.DEFAULT_MODE);
                    }
                }, 200);
            }
        });
    }

    public void setListener(DualIndexListener listener) {
        this.listener = listener;
    }
}
