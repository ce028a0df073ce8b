/*
 * Shows the same per-app rows as AppInfoAdapter below one extra preview row. getItemCount adds one
 * to the list size, and getItemViewType gives position 0 the preview type and every other position
 * the app type, so an app row reads the entry at its position minus one. Tapping an app row asks
 * the shared OnAppActionListener for the opposite muted state and rebinds the row. A long press
 * reports the row's adapter position, which still includes the preview offset.
 */
package com.dallavan.superapplocker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.AppEntry;
import com.dallavan.superapplocker.util.DateFormatUtil;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.VaultFileUtils;

import java.util.List;

public class AppLockAdapter extends RecyclerView.Adapter{
    public static int systemSection = 1;
    public static int thirdPartySection = 2;
    public static int advancedSection = 0;

    private static final int TYPE_PREVIEW = 0;
    private static final int TYPE_APP = 1;
    private static final int TYPE_AD = 2;

    /**
     * Held by reference; each app row's position is its index in this list plus one.
     */
    private List<AppEntry> apps;
    private boolean showPreview = true;
    private AppInfoAdapter.OnAppActionListener listener;
    private Context context;
    public static final int ITEM_LIMIT = 10;

    public AppLockAdapter(Context context,List<AppEntry> apps,AppInfoAdapter.OnAppActionListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AppLockAdapter.PreviewViewHolder) holder, position);
    }

    @NonNull
    public AppLockAdapter.PreviewViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The standard row layout is the default, and only the preview type swaps it for
        // item_preview_lock; the holder looks up the same ids in either one.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_info, parent, false);

        switch (viewType) {
            case TYPE_PREVIEW:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.item_preview_lock, parent, false);
                break;
        }
        return new PreviewViewHolder(view);
    }

    public void bindViewHolder(@NonNull AppLockAdapter.PreviewViewHolder holder, int position) {
        // The type is recomputed from the position instead of read from the holder; both agree
        // because getItemViewType depends on the position alone.
        int type = getItemViewType(position);
        switch (type) {
            // The preview branch touches no holder field, so its layout needs none of the app-row
            // ids.
            case TYPE_PREVIEW:
                break;
            case TYPE_APP:
                // Position 0 holds the lock preview, so app rows are shifted by one
                int index = position - 1;
                // For example, position 3 binds apps.get(2); position 0 never reaches here, so the
                // index is never -1.
                final AppEntry app = apps.get(index);
                holder.icon.setImageDrawable(app.icon);
                holder.nameText.setText(app.appName);

                String appSize = VaultFileUtils.formatFileSize(app.apkSize);
                if (appSize != null) {
                    holder.sizeText.setText(appSize);
                }

                String appDate = DateFormatUtil.formatDate(app.installTime, "MMM dd, yyyy");
                holder.dateText.setText(appDate);
                updateLabel(app.packageName, holder.getAdapterPosition());

                if (app.muted) {
                    holder.lockIcon.setImageResource(R.drawable.ic_locked_padlock);
                    holder.lockIcon.setColorFilter(ContextCompat.getColor(context, ThemeResources.getThemeColor()));
                } else {
                    holder.lockIcon.setImageResource(R.drawable.ic_unlocked_padlock);
                    holder.lockIcon.setColorFilter(Color.parseColor("#aaaaaa"));
                }

                // Clears any section views a recycled holder still carries; this adapter adds none
                // back.
                holder.sectionView.removeAllViews();

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter does not change app.muted itself; the rebind shows whatever
                        // value the listener set.
                        listener.onLockToggled(app, !app.muted);
                        notifyItemChanged(holder.getAdapterPosition());
                    }

                });
                holder.itemView.setOnLongClickListener(view -> onItemLongClick(holder, view));
                break;
            case TYPE_AD:
                break;
        }
    }

    private boolean onItemLongClick(@NonNull PreviewViewHolder holder, View view) {
        // The reported position counts the preview row, so the first app reports 1 and the entry's
        // list index is this value minus one.
        listener.onPositionSelected(holder.getAdapterPosition());
        return true;
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the preview row, so an empty list still shows the
        // preview.
        return apps.size() + 1;
    }

    private void updateLabel(String packageName, int position) {

    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the preview; every other position is an app row.
        if (position == 0) {
            return TYPE_PREVIEW;
        } else {
            return TYPE_APP;

        }
    }

    class PreviewViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView nameText;
        TextView sizeText;
        TextView dateText;
        AppCompatImageView lockIcon;
        FrameLayout adContainer;
        RelativeLayout sectionView;

        PreviewViewHolder(View itemView) {
            super(itemView);

            this.sectionView = itemView.findViewById(R.id.viewSection);
            this.icon = itemView.findViewById(R.id.app_icon);
            this.nameText = itemView.findViewById(R.id.app_name);
            this.sizeText = itemView.findViewById(R.id.app_size);
            this.dateText = itemView.findViewById(R.id.app_date);
            this.lockIcon = itemView.findViewById(R.id.ivLockApp);
            this.adContainer = itemView.findViewById(R.id.viewAds);
        }
    }
    public interface OnPreviewActionListener {
        void onPositionSelected(int pos);

        void onAppSelected(AppEntry app);

        void onLockToggled(AppEntry app, boolean locked);
    }
}
