/*
 * Binds the caller's list of AppEntry objects to RecyclerView rows that show an app's icon, name,
 * formatted APK size, install date and a padlock drawn from its muted flag. Row 0 and the row
 * whose position equals the index read from AppLockSettings.getIndex use a second layout, and
 * entries marked pinned get a category header inside their row. Taps and long presses go to an
 * OnAppActionListener. The adapter itself changes no entry, so the padlock only flips if the
 * listener updates muted before the row is rebound.
 */
package com.dallavan.superapplocker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.model.AppEntry;
import com.dallavan.superapplocker.util.AppListHelper;
import com.dallavan.superapplocker.util.DateFormatUtil;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.VaultFileUtils;

import java.util.List;

public class AppInfoAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Kept by reference, so changes the caller makes to the list show after a notify call, and row
     * positions index straight into it.
     */
    private List<AppEntry> apps;

    private static final int TYPE_APP = 0;
    private static final int TYPE_SECTION = 1;

    public static int systemSection = 1;
    public static int thirdPartySection = 2;
    public static int advancedSection = 0;

    public static final int ITEM_LIMIT = 10;
    private OnAppActionListener listener;
    /**
     * Holds the last value read in getItemViewType; only that method uses it.
     */
    private int systemSectionSize;

    public AppInfoAdapter(Context context, List<AppEntry> apps, OnAppActionListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AppInfoViewHolder) holder, position);
    }

    @NonNull
    public AppInfoViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every holder starts from the standard row layout, and the section type replaces it
        // below. Both layouts are read through the same AppInfoViewHolder ids, so bindViewHolder
        // needs each of those ids in either layout.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_info, parent,
                false);

        switch (viewType) {
            case TYPE_SECTION:

                view = inflater.inflate(R.layout.item_app_info_tow, parent, false);
                break;
        }
        return new AppInfoViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Read from settings on every call, so the section rows follow the system section's size,
        // which AppLockActivity saves through setIndex, whenever the list is rebound.
        systemSectionSize = AppLockSettings.getIndex(context);
        DebugLog.d("XXXXXXXXXXXindex:" + systemSectionSize);
        // Row 0 and the row at the system section's size use the alternate layout
        if (position == 0 || position == systemSectionSize) {
            return TYPE_SECTION;

        }
        return TYPE_APP;
    }

    public void bindViewHolder(@NonNull AppInfoViewHolder holder, int position) {

        // Uses the bound position: the holder's current position is NO_POSITION (-1) during some
        // layout passes, and get(-1) would throw.
        AppEntry app = apps.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.nameText.setText(app.appName);
        String appSize = VaultFileUtils.formatFileSize(app.apkSize);
        // A null result leaves the size text as it was.
        if (appSize != null) {
            holder.sizeText.setText(appSize);
        }

        String appDate = DateFormatUtil.formatDate(app.installTime, "MMM dd, yyyy");
        holder.dateText.setText(appDate);

        // muted is shown as locked: a theme-coloured closed padlock, otherwise a grey open one.
        if (app.muted) {
            holder.lockIcon.setImageResource(R.drawable.ic_locked_padlock);
            holder.lockIcon.setColorFilter(ContextCompat.getColor(context, ThemeResources.getThemeColor()));
        } else {
            holder.lockIcon.setImageResource(R.drawable.ic_unlocked_padlock);
            holder.lockIcon.setColorFilter(Color.parseColor("#aaaaaa"));
        }
        // Recycled holders may still carry the header of an earlier pinned entry; clearing first
        // leaves at most one header, and none for unpinned entries.
        holder.sectionView.removeAllViews();
        if (app.pinned) {
            bindSectionHeader(holder, app);
        }
        DebugLog.d("APPPINFOOOO " + position);
        // The click handler captures this binding's entry. The long-press handler reads the
        // holder's position when pressed, so it reports where the row is at that moment.
        holder.itemView.setOnClickListener(view -> onItemClick(app, holder, view));

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onPositionSelected(holder.getAdapterPosition());
                return true;
            }
        });
    }

    private void onItemClick(AppEntry app, @NonNull AppInfoViewHolder holder, View view) {
        // The settings app and the Play Store are not unlocked by a tap while locked; the listener
        // is told the app was selected instead. Throws if app.packageName is null.
        if (app.packageName.equals(AppListHelper.getSettingsPackage(context)) || app.packageName.equals("com.android.vending")) {
            if (app.muted) {
                listener.onAppSelected(app);
                return;
            }
        }
        // Asks the listener for the opposite state, then rebinds this row so the padlock shows
        // whatever muted value the listener left.
        listener.onLockToggled(app, !app.muted);
        notifyItemChanged(holder.getAdapterPosition());
    }

    private void bindSectionHeader(AppInfoViewHolder holder, AppEntry app) {
        // Inflated without a parent, so its layout params are set explicitly: full width,
        // wrap_content height.
        View sectionView = LayoutInflater.from(context).inflate(R.layout.item_section_app, null);
        sectionView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView section = (TextView) sectionView.findViewById(R.id.tvSection);
        View viewLine = sectionView.findViewById(R.id.view_background);
        viewLine.setBackgroundColor(ContextCompat.getColor(context, ThemeResources.getThemeColor()));
        section.setTextColor(Color.parseColor("#808080"));
        // The header text is the entry's category, and its background line takes the theme colour.
        section.setText(app.category);

        holder.sectionView.addView(sectionView);
        holder.sectionView.setOnClickListener(view -> {
            onSectionClick(view);
        });
    }

    private static void onSectionClick(View view) {

    }

    @Override
    public int getItemCount() {
        // One row per entry; the section-layout rows are entries too, not extra rows.
        return apps.size();
    }

    /**
     * Looks up its views once, so binding needs no further findViewById calls.
     */
    class AppInfoViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView nameText;
        TextView sizeText;
        TextView dateText;
        ImageView lockIcon;
        FrameLayout adContainer;
        RelativeLayout sectionView;
        View dividerView;

        AppInfoViewHolder(View itemView) {
            super(itemView);
            this.sectionView = itemView.findViewById(R.id.viewSection);
            this.icon = itemView.findViewById(R.id.app_icon);
            this.nameText = itemView.findViewById(R.id.app_name);
            this.sizeText = itemView.findViewById(R.id.app_size);
            this.dateText = itemView.findViewById(R.id.app_date);
            this.lockIcon = itemView.findViewById(R.id.ivLockApp);
            this.adContainer = itemView.findViewById(R.id.viewAds);
            this.dividerView = itemView.findViewById(R.id.view_line);
        }
    }

    /**
     * onPositionSelected receives the adapter position of a long-pressed row. onAppSelected
     * receives a tapped settings or Play Store entry that is locked. onLockToggled receives the
     * tapped entry with the requested new locked state.
     */
    public interface OnAppActionListener {
        void onPositionSelected(int pos);

        void onAppSelected(AppEntry app);

        void onLockToggled(AppEntry app, boolean locked);
    }
}
