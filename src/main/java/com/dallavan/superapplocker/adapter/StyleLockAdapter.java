/*
 * Shows a grid of lock-screen style previews for passcode or pattern mode and lets the user pick
 * one. Each bind reads the current settings through AppLockSettings to decide whether a preview
 * shows the checkmark. A tap writes the chosen mode and style back, then rebinds the whole grid so
 * the mark moves. Entries come from the static lists and grid sizes in LockItemRegistry, so each
 * grid size must not exceed its list's length.
 */
package com.dallavan.superapplocker.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.model.LockConfig;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.util.ToastUtil;

/**
 * Grid of lock styles. A `lockMode` of 10 means passcode; any other value is treated as pattern,
 * and 20 selects the pattern list when binding.
 */
public class StyleLockAdapter extends RecyclerView.Adapter<StyleLockAdapter.StyleViewHolder> {
    private final Context context;
    /**
     * Chooses which registry list and grid size are used; it is reassigned only to the mode of a
     * tapped item.
     */
    private int lockMode;
    /**
     * Starts from the saved style for the constructor's mode and changes on each accepted tap.
     */
    private int selectedStyle;
    /**
     * Shared by all instances and overwritten with the display width each time a view holder is
     * created.
     */
    public static float screenWidth = 1.0f;
    public static float GOLDEN_RATIO = 1.618034f;

    public StyleLockAdapter(Context context, int lockMode) {
        this.context = context;
        this.lockMode = lockMode;
        if (this.lockMode == LockItemRegistry.TYPE_PASSCODE) {
            selectedStyle = AppLockSettings.getPasscodeStyle(this.context);
        }else {
            selectedStyle = AppLockSettings.getPatternStyle(this.context);
        }
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_style_lock, parent, false);
        return new StyleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StyleViewHolder holder, int position) {
        // The selected flag is written onto the shared registry entries on every bind. The
        // checkmark is therefore recomputed from current settings, not kept per adapter.
        LockConfig lockItem;
        switch (lockMode) {
            case LockItemRegistry.TYPE_PASSCODE:
                lockItem = LockItemRegistry.passcodeItems.get(position);
                // A preview is checked only when both its style and its mode match the saved
                // values, so no pattern preview is checked while passcode mode is saved.
                if (lockItem.getStyle() == AppLockSettings.getPasscodeStyle(context) && lockItem.getMode() == AppLockSettings.getLockMode(context)) {
                    lockItem.setSelected(true);
                } else {
                    lockItem.setSelected(false);
                }
                break;
            case LockItemRegistry.TYPE_PATTERN:
                lockItem = LockItemRegistry.patternItems.get(position);
                if (lockItem.getStyle() == AppLockSettings.getPatternStyle(context) && lockItem.getMode() == AppLockSettings.getLockMode(context)) {
                    lockItem.setSelected(true);
                } else {
                    lockItem.setSelected(false);
                }
                break;
            default:
                // A lock mode other than 10 or 20 leaves this null, and `bindStyleItem` then
                // dereferences it.
                lockItem = null;
                break;
        }
        bindStyleItem(holder, lockItem);
    }

    /**
     * Expects a non-null item.
     */
    private void bindStyleItem(StyleViewHolder holder, LockConfig lockItem) {
        holder.styleImage.setImageResource(lockItem.getPreviewRes());
        if (lockItem.isSelected()) {
            holder.checkImage.setVisibility(View.VISIBLE);
        } else {
            holder.checkImage.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap counts only when the item's mode equals the saved lock mode, so tapping a
                // preview of the other mode changes nothing.
                if (lockItem.getMode() == AppLockSettings.getLockMode(context)) {
                    selectedStyle = lockItem.getStyle();
                    lockMode = lockItem.getMode();
                    AppLockSettings.setLockMode(lockMode, context);
                    if (lockMode == LockItemRegistry.TYPE_PASSCODE) {
                        AppLockSettings.setPasscodeStyle(selectedStyle, context);
                    } else {
                        AppLockSettings.setPatternStyle(selectedStyle, context);
                    }
                    ToastUtil.showToast(context, context.getString(R.string.change_style_success));
                    // Rebinding every row recomputes all checkmarks from the values just saved.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Any mode other than passcode uses the pattern grid size.
        if(lockMode == LockItemRegistry.TYPE_PASSCODE) {
            return LockItemRegistry.passcodeGridSize;
        } else {
            return LockItemRegistry.patternGridSize;
        }
    }

    public class StyleViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView styleImage;
        private AppCompatImageView checkImage;

        public StyleViewHolder(View itemView) {
            super(itemView);
            styleImage = (AppCompatImageView) itemView.findViewById(R.id.ivStyleLock);
            checkImage = (AppCompatImageView) itemView.findViewById(R.id.ivCheckLock);
            // Each preview is half the screen wide and as tall as that width times the golden
            // ratio. For example, 1080 px gives 540 wide and 873 high after truncation.
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int width = (int) (screenWidth / 2.0f);
            int height = (int) (width * GOLDEN_RATIO);
            styleImage.getLayoutParams().width = width;
            styleImage.getLayoutParams().height = height;
        }
    }
}
