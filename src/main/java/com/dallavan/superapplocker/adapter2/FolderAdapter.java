/*
 * Shows the folders in the static MediaScanner.mediaFolders list as RecyclerView rows, each with a
 * name, a file count and a cover loaded by Glide. The RecyclerView callbacks forward to
 * createHolder and bindFolder, and getItemCount reads the same shared list, so whoever changes
 * that list must notify this adapter. Taps go to a FolderClickListener as the row position.
 */
package com.dallavan.superapplocker.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.dallavan.superapplocker.photovault.model.VaultImage;
import com.dallavan.superapplocker.util.MediaScanner;

import java.io.File;

public class FolderAdapter extends RecyclerView.Adapter {
    /**
     * Optional; while null, row taps do nothing.
     */
    private FolderClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface FolderClickListener {
        void onItemClick(int position);
    }

    public void setListener(FolderClickListener listener) {
        this.listener = listener;
    }

    public FolderViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the row gets the parent's layout params while RecyclerView does
        // the attaching.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_folder, parent, false);
        return new FolderViewHolder(view);
    }

    public void bindFolder(FolderViewHolder holder, int position) {
        // A null or empty list skips the row content but still installs the click listener below.
        if (MediaScanner.mediaFolders != null && MediaScanner.mediaFolders.size() > 0) {
            VaultImage folderInfo = MediaScanner.mediaFolders.get(position);
            // Appending an empty string turns the count into text; a bare int would be read as a
            // resource id.
            holder.countView.setText(folderInfo.getFileCount() + "");
            holder.nameView.setText(folderInfo.getName());
            String path = folderInfo.getCoverPath();
            if (path != null) {
                // The default avatar is both the loading placeholder and the fallback when the
                // file cannot be loaded.
                RequestOptions requestOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.default_image_folder_avatar)
                        .error(R.drawable.default_image_folder_avatar)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH);
                Glide.with(holder.itemView.getContext())
                        .load(new File(path))
                        .apply(requestOptions)
                        .into(holder.coverView);
            } else {
                // Setting the default here stops a recycled row from keeping another folder's
                // cover.
                holder.coverView.setImageResource(R.drawable.default_image_folder_avatar);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the position captured when this row was bound.
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list means zero rows.
        if (MediaScanner.mediaFolders != null) {
            return MediaScanner.mediaFolders.size();
        } else {
            return 0;
        }
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView coverView;
        TextView countView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvNameFolder);
            coverView = itemView.findViewById(R.id.ivFolder);
            countView = itemView.findViewById(R.id.tvSumFileInFolder);
        }
    }

}
