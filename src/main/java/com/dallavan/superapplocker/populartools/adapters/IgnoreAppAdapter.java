/*
 * Binds apps to rows with a checkbox whose state comes from each AppInfo's locked flag. A tap on
 * the checkbox or on the row flips that state, rewrites the saved package list through
 * PrefsManager, updates the AppInfo, and then tells the SelectionListener whether every listed app
 * is now checked. The stored list is re-read from preferences on every tap, so preferences, not
 * the savedPackages field, hold the lasting state.
 */
package com.dallavan.superapplocker.populartools.adapters;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.notify.AppInfo;
import com.dallavan.superapplocker.util.PrefsManager;

import java.util.List;

/**
 * Lists apps with one checkbox each. Checking adds the app's package name to the string list stored under
 * the game-booster preference key, and unchecking removes it.
 */
public class IgnoreAppAdapter extends RecyclerView.Adapter<IgnoreAppAdapter.IgnoreViewHolder> {

    private Context context;
    private List<AppInfo> apps;
    private Dialog dialog;
    private SelectionListener selectionListener;
    /**
     * Reloaded from preferences at the start of each tap; its contents are not read between taps.
     */
    private List<String> savedPackages;
    private LayoutInflater inflater;

    public class IgnoreViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView hiddenLabel;
        RelativeLayout background;
        CheckBox checkBox;

        public IgnoreViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.thumb_App);
            name = view.findViewById(R.id.txt_name_app);
            hiddenLabel = view.findViewById(R.id.txt_hidden);
            background = view.findViewById(R.id.bg_item);
            checkBox = view.findViewById(R.id.checkbox_item);
        }
    }

    public IgnoreAppAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public IgnoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(IgnoreViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public IgnoreViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ignore_list, parent, false);
        return new IgnoreViewHolder(view);
    }

    public void bindItem(final IgnoreViewHolder holder, int position) {

        // Only the first row gets the distinct background drawable.
        if (position == 0) {
            holder.background.setBackgroundResource(R.drawable.bg_item_first);
        } else {
            // A recycled holder may still carry the first row's background.
            holder.background.setBackgroundResource(0);
        }

        final AppInfo app = apps.get(position);
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getLabel());
        // The checkbox mirrors the AppInfo's locked flag, and the tap handlers below keep the two
        // in step.
        holder.checkBox.setChecked(app.isLocked());
        // This label is hidden on every row.
        holder.hiddenLabel.setVisibility(View.GONE);

        // CheckBox toggles itself before onClick runs, so isChecked here already gives the new
        // state.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    // The listener is called before preferences and the AppInfo are updated, so
                    // app.isLocked() still holds the old value during this callback.
                    selectionListener.onAppCheckedChanged(holder.checkBox.isChecked(), app);
                }

                savedPackages = PrefsManager.getStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER");
                if (holder.checkBox.isChecked()) {
                    savedPackages.add(app.getPackageName());
                } else {
                    // Scans the whole stored list and removes entries equal to this app's package
                    // name.
                    for (int i = 0; i < savedPackages.size(); i++) {
                        if (app.getPackageName().equals(savedPackages.get(i))) {
                            savedPackages.remove(i);
                        }
                    }
                }
                // The whole list is written back, replacing what was stored under the key.
                PrefsManager.putStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER", savedPackages);

                app.setLocked(holder.checkBox.isChecked());

                // Counts locked apps across the full list after this app's flag was set. For
                // example, with 5 apps of which 4 are locked the result is
                // onAllCheckedChanged(false), and checking the fifth gives true.
                int checkedCount = 0;
                for (AppInfo listed : apps) {
                    if (listed.isLocked()) {
                        checkedCount++;
                    }
                }

                if (selectionListener != null) {
                    if (checkedCount == apps.size()) {
                        selectionListener.onAllCheckedChanged(true);
                    } else {
                        selectionListener.onAllCheckedChanged(false);
                    }
                }
            }
        });

        // setChecked does not fire the checkbox's OnClickListener, so a row tap toggles the box
        // itself and repeats the same steps as the checkbox handler.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                if (selectionListener != null) {
                    selectionListener.onAppCheckedChanged(holder.checkBox.isChecked(), app);
                }
                savedPackages = PrefsManager.getStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER");
                if (holder.checkBox.isChecked()) {
                    savedPackages.add(app.getPackageName());
                } else {
                    for (int i = 0; i < savedPackages.size(); i++) {
                        if (app.getPackageName().equals(savedPackages.get(i))) {
                            savedPackages.remove(i);
                        }
                    }
                }
                PrefsManager.putStringList(context, "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER", savedPackages);

                // This runs after the preference write, so the count below sees the new flag.
                app.setLocked(holder.checkBox.isChecked());

                int checkedCount = 0;
                for (AppInfo listed : apps) {
                    if (listed.isLocked()) {
                        checkedCount++;
                    }
                }

                if (selectionListener != null) {
                    if (checkedCount == apps.size()) {
                        selectionListener.onAllCheckedChanged(true);
                    } else {
                        selectionListener.onAllCheckedChanged(false);
                    }
                }
            }
        });
    }

    /**
     * May be null; preferences and AppInfo flags are still updated on each tap.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface SelectionListener {
        void onAllCheckedChanged(boolean isChecked);

        void onAppCheckedChanged(boolean isChecked, AppInfo appInfo);
    }

}
