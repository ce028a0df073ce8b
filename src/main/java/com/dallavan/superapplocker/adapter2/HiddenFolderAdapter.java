/*
 * Shows the vault folders from the static VaultFileUtils.folders as list rows with a name and a
 * file count, and uses the first file held for each folder in filesByFolder as its cover. Glide
 * loads that file's hidden path; the default avatar stays whenever there is no such file or path.
 * Only the folder body reports taps, as the bind-time position, to a FolderClickListener, and the
 * option icon is hidden on each bind. The adapter only reads the shared collections, so their
 * owner must notify it of changes.
 */
package com.dallavan.superapplocker.adapter2;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.util.VaultFileUtils;

import java.io.File;
import java.util.List;

/**
 * Rows come from the static VaultFileUtils.folders; covers are looked up in filesByFolder, keyed
 * by folder id.
 */
public class HiddenFolderAdapter extends RecyclerView.Adapter {
    /**
     * Held from construction; binding takes its inflater and Glide context from the row instead.
     */
    private Context context;
    /**
     * While null, folder taps do nothing.
     */
    private FolderClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((HiddenFolderViewHolder) holder, position);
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

    public HiddenFolderAdapter(Context context) {
        this.context = context;
    }

    public HiddenFolderViewHolder createHolder(ViewGroup parent, int viewType) {
        // Always inflates the list layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_hidden_folder, parent, false);
        return new HiddenFolderViewHolder(view);
    }

    public void bindFolder(HiddenFolderViewHolder holder, int position) {
        // While the folder list is null or empty, nothing is bound and no handler is set.
        if (VaultFileUtils.folders != null && VaultFileUtils.folders.size() > 0) {
            VaultVideo folderInfo = VaultFileUtils.folders.get(position);
            holder.nameView.setText(folderInfo.getName());
            // Concatenating with an empty string turns the count into text rather than a resource
            // id.
            holder.countView.setText(folderInfo.getFileCount() + "");

            // A recycled row starts from the default cover, so it never keeps another folder's
            // image.
            Glide.with(holder.itemView.getContext()).clear(holder.coverView);
            holder.coverView.setImageResource(R.drawable.default_image_folder_avatar);
            // A null map skips the lookup, so the row keeps the default cover.
            if (VaultFileUtils.filesByFolder != null) {
                // Lists are keyed by folder id; a missing entry or an empty list keeps the default
                // cover set above.
                List<VaultFileInfo> files = VaultFileUtils.filesByFolder.get(folderInfo.getFolderId());
                if (files != null && files.size() > 0) {
                    String path = files.get(0).getHiddenPath();
                    // A null hidden path on that first file keeps the default.
                    if (path != null) {
                        // The default avatar doubles as the loading placeholder and the fallback
                        // if the file fails to load.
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
                    }
                } else {
                    holder.coverView.setImageResource(R.drawable.default_image_folder_avatar);
                }
            }

            // Reports the position captured at bind time.
            holder.folderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
            // Hidden on every bind, and this adapter gives it no handler.
            holder.optionView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list means zero rows.
        if (VaultFileUtils.folders != null) {
            return VaultFileUtils.folders.size();
        } else {
            return 0;
        }
    }

    /**
     * Looks up the five row views once per inflated row.
     */
    public class HiddenFolderViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView coverView;
        TextView nameView;
        AppCompatImageView optionView;
        TextView countView;
        View folderView;

        public HiddenFolderViewHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.ivFolder);
            optionView = view.findViewById(R.id.ivOptionFolder);
            nameView = view.findViewById(R.id.tvNameFolder);
            countView = view.findViewById(R.id.tvSumFileInFolder);
            folderView = view.findViewById(R.id.viewFolder);
        }
    }
}
