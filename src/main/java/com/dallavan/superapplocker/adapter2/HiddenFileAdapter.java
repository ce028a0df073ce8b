/*
 * Shows the files in the static VaultFileUtils.hiddenFiles list with name, formatted size, date
 * added and a Glide thumbnail of the hidden copy, in one of two row layouts picked by a saved
 * preference. A long press turns on the static selectionMode, which swaps each row's option icon
 * for a checkbox. In that mode a tap flips the file's own selected flag, and taps go to a
 * SelectionListener in either mode. selectAll and countSelected work on those flags across the
 * whole list, and addFile and removeFile edit the shared list and notify RecyclerView in step.
 */
package com.dallavan.superapplocker.adapter2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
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
import com.dallavan.superapplocker.photovault.PhotoVaultPrefs;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.util.DateFormatUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;

import java.io.File;

public class HiddenFileAdapter extends RecyclerView.Adapter {
    /**
     * Static, so every instance shares it and it outlives any one list; a long press sets it and
     * nothing in this class clears it.
     */
    public static boolean selectionMode;
    private Context context;
    /**
     * While null, taps neither toggle selection nor report anything.
     */
    private SelectionListener selectionListener;
    private OnOptionClickListener optionListener;

    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_SELECTABLE = 1;
    public static final int VIEW_TYPE_AD = 2;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindFile((HiddenFileViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface SelectionListener {
        void onSelectionStarted();

        void onItemSelected(int position);
    }

    public HiddenFileAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    public HiddenFileViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v;
        // A stored style of 1 selects item_hidden_file and any other value the grid layout; the
        // preference is read only when holders are created.
        if (PhotoVaultPrefs.getStyleAdapter(context) == 1) {
            v = inflater.inflate(R.layout.item_hidden_file, parent, false);
        } else {
            v = inflater.inflate(R.layout.item_hidden_file_grid, parent, false);
        }
        return new HiddenFileViewHolder(v);
    }

    public void bindFile(@NonNull HiddenFileViewHolder holder, int position) {

        if (VaultFileUtils.hiddenFiles != null && VaultFileUtils.hiddenFiles.size() > 0) {
            VaultFileInfo curFile = VaultFileUtils.hiddenFiles.get(position);
            // Media type 0 hides the overlay and any other type shows it.
            if (curFile.getMediaType() == 0) {
                holder.overlayView.setVisibility(View.INVISIBLE);
            } else {
                holder.overlayView.setVisibility(View.VISIBLE);
            }
            // Exactly one of the checkbox and the option icon is shown, following the shared flag.
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.optionView.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.optionView.setVisibility(View.VISIBLE);
            }
            // Set in both branches because a recycled holder may still carry the previous file's
            // check.
            if (curFile.isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.nameView.setText(curFile.getOriginName());

            // A null result leaves the view's existing text in place.
            String sizeText = VaultFileUtils.formatFileSize(curFile.getFileSize());
            if (sizeText != null) {
                holder.sizeView.setText(sizeText);
            }

            // The pattern gives an abbreviated month, a two-digit day and a four-digit year.
            String dateText = DateFormatUtil.formatDate(curFile.getDateAdded(), "MMM dd, yyyy");
            holder.dateView.setText(dateText);

            String path = curFile.getHiddenPath();
            if (path != null) {
                RequestOptions requestOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.default_image_folder_avatar)
                        .error(R.drawable.default_image_folder_avatar)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH);
                Glide.with(context)
                        .load(new File(path))
                        .apply(requestOptions)
                        .into(holder.avatarView);
            } else {
                holder.avatarView.setImageResource(R.drawable.default_image_folder_avatar);
            }

            // Captures this file, holder and position; passing the holder lets the checkbox update
            // without a rebind.
            holder.contentView.setOnClickListener(view -> {
                onItemClicked(curFile, holder, position, view);
            });
            holder.contentView.setOnLongClickListener(view -> onItemLongClicked(view));
            holder.optionView.setOnClickListener(view -> {
                onOptionClicked(position, view);
            });
        }
    }

    /**
     * With a listener set, a tap in selection mode flips the file's flag and mirrors it on the
     * checkbox before reporting; outside selection mode it only reports the position. Without a
     * listener nothing happens.
     */
    private void onItemClicked(VaultFileInfo file, @NonNull HiddenFileViewHolder holder, int position, View view) {
        if (selectionListener != null) {
            if (selectionMode) {
                file.setSelected(!file.isSelected());
                holder.checkBox.setChecked(file.isSelected());
            }
            selectionListener.onItemSelected(position);
        }
    }

    /**
     * Selection mode turns on even without a listener, but onSelectionStarted and the full rebind
     * that shows the checkboxes need one. Returning false leaves the long press unconsumed.
     */
    private boolean onItemLongClicked(View view) {
        selectionMode = true;
        if (selectionListener != null) {
            selectionListener.onSelectionStarted();
            notifyDataSetChanged();
        }
        return false;
    }

    private void onOptionClicked(int position, View view) {
        if (optionListener != null) {
            optionListener.onOptionClick(position);
        }
    }

    @Override
    public int getItemCount() {
        if (VaultFileUtils.hiddenFiles != null) {
            return VaultFileUtils.hiddenFiles.size();
        } else {
            return 0;
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Only sets the flags and makes no notify call, so rows show the change after the caller
     * refreshes the adapter.
     */
    public void selectAll(boolean isSelected) {
        if (VaultFileUtils.hiddenFiles != null) {
            for (VaultFileInfo file : VaultFileUtils.hiddenFiles) {
                file.setSelected(isSelected);
            }
        }
    }

    /**
     * Counts over the whole shared list, including rows not on screen; a null list gives 0.
     */
    public int countSelected() {
        int count = 0;
        if (VaultFileUtils.hiddenFiles != null) {
            for (VaultFileInfo file : VaultFileUtils.hiddenFiles) {
                if (file.isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void setOptionListener(OnOptionClickListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Appends to the shared list, which must already exist, and announces the last index as
     * inserted.
     */
    public void addFile(VaultFileInfo file) {
        VaultFileUtils.hiddenFiles.add(file);
        notifyItemInserted(VaultFileUtils.hiddenFiles.size() - 1);
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Later files shift down, so rows from position onward are rebound to capture their new
     * positions; removing row 0 of 3 leaves 2, and old row 1 is rebound as row 0.
     */
    public void removeFile(int position) {
        VaultFileUtils.hiddenFiles.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, VaultFileUtils.hiddenFiles.size());
    }

    class HiddenFileViewHolder extends RecyclerView.ViewHolder {

        View contentView;
        TextView nameView;
        TextView sizeView;
        TextView dateView;
        ImageView avatarView;
        View overlayView;
        AppCompatCheckBox checkBox;
        AppCompatImageView optionView;
        FrameLayout adsContainer;

        HiddenFileViewHolder(View view) {
            super(view);
            contentView = view.findViewById(R.id.viewItem);
            adsContainer = view.findViewById(R.id.viewAds);
            nameView = view.findViewById(R.id.name);
            sizeView = view.findViewById(R.id.size);
            dateView = view.findViewById(R.id.dateCreate);
            avatarView = view.findViewById(R.id.avatar);
            overlayView = view.findViewById(R.id.viewOverlay);
            checkBox = view.findViewById(R.id.cbEditHiddenFile);
            optionView = view.findViewById(R.id.ivOption);
        }
    }

    /**
     * Receives taps on a row's option icon, which is shown only outside selection mode.
     */
    public interface OnOptionClickListener {
        void onOptionClick(int position);
    }
}
