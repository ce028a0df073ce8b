/*
 * Lists the vault folders from the static VaultFileUtils.folders in a grid or list layout, chosen
 * once by the mode passed to the constructor. Each bound row shows a name, a file count and a
 * cover loaded by Glide, whose path getFolderCoverPath resolves from the folder id. Taps on the
 * card and on the option icon reach a ToggleListener as onEnabled and onDisabled with the row
 * position. addFolder and removeFolder change the shared list and send the matching notifications;
 * any other edit to that list needs its own.
 */
package com.dallavan.superapplocker.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.dallavan.superapplocker.listener.ToggleListener;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.util.VaultFileUtils;

import java.io.File;

public class GridFolderAdapter extends RecyclerView.Adapter {
    /**
     * MODE_GRID is 1 and MODE_LIST keeps the default 0; any mode other than MODE_GRID inflates the
     * list layout.
     */
    public static int MODE_GRID = 1;
    public static int MODE_LIST;
    private static int SPAN_COUNT = 3;
    private Context context;
    private ToggleListener listener;
    /**
     * Fixed at construction, so switching layouts needs a new adapter.
     */
    private final int mode;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((GridFolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public GridFolderAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public GridFolderViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        if (mode == MODE_GRID) {
            view = LayoutInflater.from(context).inflate(R.layout.item_gird_hidden_folder, null, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_list_hidden_folder, null, false);
        }
        return new GridFolderViewHolder(view);
    }

    public void bindFolder(GridFolderViewHolder holder, int position) {
        // While the shared list is null or empty, nothing is bound and no handlers are set.
        if (VaultFileUtils.folders != null && VaultFileUtils.folders.size() > 0) {
            VaultVideo folder = VaultFileUtils.folders.get(position);
            holder.nameView.setText(folder.getName());
            holder.countView.setText(folder.getFileCount() + "");

            if (mode == MODE_LIST) {
                int column = position % SPAN_COUNT;
            }

            // The cover path is looked up by folder id on every bind; a null result shows the
            // default avatar instead.
            String path = VaultFileUtils.getFolderCoverPath(context, folder.getFolderId());
            if (path != null) {
                // The default avatar serves as both the loading placeholder and the fallback for a
                // file that fails to load.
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
                holder.coverView.setImageResource(R.drawable.default_image_folder_avatar);
            }

            // Both handlers capture the bind-time position; the range notification in removeFolder
            // rebinds the rows that shift.
            holder.folderView.setOnClickListener(v -> onCoverClicked(position, v));
            holder.optionView.setOnClickListener(v -> onOptionClicked(position, v));
        }
    }

    /**
     * Card taps map to the listener's onEnabled.
     */
    private void onCoverClicked(int position, View view) {
        if (listener != null) {
            listener.onEnabled(position);
        }
    }

    /**
     * Option-icon taps map to onDisabled for the same position.
     */
    private void onOptionClicked(int position, View view) {
        if (listener != null) {
            listener.onDisabled(position);
        }
    }

    @Override
    public int getItemCount() {
        if (VaultFileUtils.folders != null) {
            return VaultFileUtils.folders.size();
        } else {
            return 0;
        }
    }

    public void setListener(ToggleListener listener) {
        this.listener = listener;
    }

    /**
     * Appends to the shared list, which must already exist, so the new row's index is the size
     * minus one; 4 folders become 5 and row 4 is announced.
     */
    public void addFolder(VaultVideo folder) {
        VaultFileUtils.folders.add(folder);
        notifyItemInserted(VaultFileUtils.folders.size() - 1);
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Later folders shift down one index, so rows from position onward are rebound and capture
     * their new indices; removing row 1 of 4 leaves 3, and old row 2 is rebound as row 1.
     */
    public void removeFolder(int position) {
        VaultFileUtils.folders.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, VaultFileUtils.folders.size());
    }

    /**
     * Looks up each row view once per inflated row.
     */
    public class GridFolderViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView nameView;
        ImageView optionView;
        TextView countView;
        View folderView;
        View effectView;
        FrameLayout adsContainer;


        public GridFolderViewHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.ivFolder);
            nameView = view.findViewById(R.id.tvNameFolder);
            optionView = view.findViewById(R.id.ivOptionFolder);
            countView = view.findViewById(R.id.tvSumFileInFolder);
            folderView = view.findViewById(R.id.viewFolder);
            effectView = view.findViewById(R.id.viewEffect);
            adsContainer = view.findViewById(R.id.viewAds);
        }
    }

}
