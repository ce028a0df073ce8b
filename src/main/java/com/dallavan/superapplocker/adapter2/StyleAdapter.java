/*
 * Shows a grid of lock-screen style previews, with a check mark on the config whose style and mode
 * match those stored in AppLockSettings. Each bind recomputes the config's selected flag from
 * storage. A tap on a config whose mode matches the stored lock mode saves its style, shows a
 * toast and rebinds every row so the mark moves. Holder construction sizes each preview from the
 * screen width.
 */
package com.dallavan.superapplocker.adapter2;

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
 * styleType TYPE_PASSCODE selects passcode styles and any other value pattern styles. Rows come
 * from static LockItemRegistry lists, sized by their grid sizes.
 */
public class StyleAdapter extends RecyclerView.Adapter {
    /**
     * Static and rewritten each time a holder is constructed; it is 1 until the first holder
     * exists.
     */
    public static float screenWidth = 1f;
    public static float GOLDEN_RATIO = 1.618034f;

    private final Context context;
    private int styleType;
    /**
     * Set in the constructor and on taps; binding reads storage instead of this field.
     */
    private int selectedStyle;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStyle((StyleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public StyleAdapter(Context context, int styleType) {
        this.context = context;
        this.styleType = styleType;
        // Any styleType other than TYPE_PASSCODE reads the pattern style.
        if (this.styleType == LockItemRegistry.TYPE_PASSCODE) {
            selectedStyle = AppLockSettings.getPasscodeStyle(this.context);
        } else {
            selectedStyle = AppLockSettings.getPatternStyle(this.context);
        }
    }

    public StyleViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_style_lock, parent, false);
        return new StyleViewHolder(view);
    }

    /**
     * Runs on every bind, so a style stored elsewhere shows after the next rebind.
     */
    public void bindStyle(StyleViewHolder holder, int position) {
        LockConfig config = null;
        // A config is marked active only when its style matches the stored style and its mode
        // matches the stored lock type. A styleType other than TYPE_PASSCODE or TYPE_PATTERN leaves
        // config null and applyStyle throws.
        switch (styleType) {
            case LockItemRegistry.TYPE_PASSCODE:
                config = LockItemRegistry.passcodeItems.get(position);
                if (config.getStyle() == AppLockSettings.getPasscodeStyle(context)
                        && config.getMode() == AppLockSettings.getLockMode(context)) {
                    config.setSelected(true);
                } else {
                    config.setSelected(false);
                }
                break;
            case LockItemRegistry.TYPE_PATTERN:
                config = LockItemRegistry.patternItems.get(position);
                if (config.getStyle() == AppLockSettings.getPatternStyle(context)
                        && config.getMode() == AppLockSettings.getLockMode(context)) {
                    config.setSelected(true);
                } else {
                    config.setSelected(false);
                }
                break;
        }
        applyStyle(holder, config);
    }

    private void applyStyle(StyleViewHolder holder, LockConfig config) {
        // getPreviewRes supplies the preview image resource id.
        holder.styleImage.setImageResource(config.getPreviewRes());
        if (config.isSelected()) {
            holder.checkImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the check mark's layout space.
            holder.checkImage.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on configs of another mode are ignored. This branch needs the config's mode
                // to equal the stored one, so setLockMode writes back the value already stored.
                // styleType becomes that mode, which then selects the list used by getItemCount
                // and bindStyle.
                if (config.getMode() == AppLockSettings.getLockMode(context)) {
                    selectedStyle = config.getStyle();
                    styleType = config.getMode();

                    AppLockSettings.setLockMode(styleType, context);

                    // The style goes to the passcode or the pattern setting according to
                    // styleType.
                    if (styleType == LockItemRegistry.TYPE_PASSCODE) {
                        AppLockSettings.setPasscodeStyle(selectedStyle, context);
                    } else {
                        AppLockSettings.setPatternStyle(selectedStyle, context);
                    }
                    ToastUtil.showSuccessToast(context, context.getString(R.string.change_style_success));
                    // A full rebind clears the old check and sets the new one, because bindStyle
                    // recomputes every flag.
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Counts come from the grid sizes, not the list lengths, so each list needs at least that many
     * configs.
     */
    @Override
    public int getItemCount() {
        if (styleType == LockItemRegistry.TYPE_PASSCODE) {
            return LockItemRegistry.passcodeGridSize;
        } else {
            return LockItemRegistry.patternGridSize;
        }
    }

    public class StyleViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView styleImage;
        private AppCompatImageView checkImage;

        public StyleViewHolder(View view) {
            super(view);
            styleImage = view.findViewById(R.id.ivStyleLock);
            checkImage = view.findViewById(R.id.ivCheckLock);

            // Preview is half the screen wide, golden-ratio tall
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // A 1080-pixel-wide screen gives width 540 and height (int)(540 × 1.618034) = 873;
            // both casts truncate.
            int width = (int) (screenWidth/2);
            int height = (int)(width * GOLDEN_RATIO);
            // Written into the inflated layout params, replacing whatever sizes the XML set.
            styleImage.getLayoutParams().width = width;
            styleImage.getLayoutParams().height = height;
        }
    }
}
