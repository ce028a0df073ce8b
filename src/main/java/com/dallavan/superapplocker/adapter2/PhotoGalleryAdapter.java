/*
 * Draws vault files stored by the multiselection BaseLeftAdapter into item_gallery rows through
 * the shared FileViewHolder.bind helper. A tap shows the row as pressed for 200 ms, then reports
 * its current adapter position with FileSelectFragment.SELECTED_MODE to a DualIndexListener.
 */
package com.dallavan.superapplocker.adapter2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.listener.DualIndexListener;
import com.dallavan.superapplocker.photovault.folders.FileSelectFragment;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.picker.FileViewHolder;
import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;

/**
 * Items are stored in the multiselection base class and read back through getItemAt(position) as
 * VaultFileInfo.
 */
public class PhotoGalleryAdapter extends BaseLeftAdapter {
    /**
     * Called from the delayed tap callback without a null check, so it must be set before rows are
     * tapped.
     */
    private DualIndexListener listener;
    private Context context;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindPhoto((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PhotoGalleryAdapter(Context context) {
        // Tells the base class the item type it stores.
        super(VaultFileInfo.class);
        this.context = context;
    }

    public FileViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false);

        return new FileViewHolder(view);
    }

    public void bindPhoto(@NonNull FileViewHolder holder, int position) {
        // Base binding runs first; the cast then assumes every stored item is a VaultFileInfo.
        super.onBindViewHolder(holder, position);
        FileViewHolder.bind(context, holder, (VaultFileInfo) getItemAt(position));

        holder.itemView.setOnClickListener(v -> onPhotoClicked(holder, v));
    }

    private void onPhotoClicked(@NonNull FileViewHolder holder, View view) {
        view.setPressed(true);
        // The position is read when the delay ends, so a row that moved in the meantime reports
        // its new index; a removed row gives RecyclerView.NO_POSITION.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setPressed(false);
                listener.onIndexPair(holder.getAdapterPosition(), FileSelectFragment.SELECTED_MODE);
            }
        }, 200);
    }

    public void setListener(DualIndexListener listener) {
        this.listener = listener;
    }
}
