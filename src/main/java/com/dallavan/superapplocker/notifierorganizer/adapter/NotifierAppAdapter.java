/*
 * RecyclerView adapter that lists apps, each with a checkbox. The stored string list under
 * "com.dallavan.KEY_PUT_LIST_PACKAGE" is the state shared by all rows and is read through
 * PrefsManager on every bind and every click. Binding clears the locked flag of any app whose
 * label is in that list; the organizer fills an AppInfo's label with the package name. A tap
 * updates the AppInfo, rebinds the row, adds the label to the stored list or removes it, and then
 * tells an optional OnToggleListener.
 */
package com.dallavan.superapplocker.notifierorganizer.adapter;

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

public class NotifierAppAdapter extends RecyclerView.Adapter<NotifierAppAdapter.AppViewHolder> {

    private Context context;
    private List<AppInfo> apps;
    private LayoutInflater inflater;
    private Dialog dialog;

    /**
     * Optional; while it is null, a tap only updates the model and the stored list.
     */
    private OnToggleListener listener;

    public NotifierAppAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ignore_list, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, final int position) {
        // Only row 0 gets the distinct first-item background.
        if (position == 0) {
            holder.background.setBackgroundResource(R.drawable.bg_item_first);
        } else {
            holder.background.setBackgroundResource(0);
        }
        final AppInfo app = apps.get(position);
        // Entries found in the stored list are shown unchecked
        List<String> excludedPackages = PrefsManager.getStringList(context, "com.dallavan.KEY_PUT_LIST_PACKAGE");
        if (excludedPackages != null) {
            for (String excludedPackage : excludedPackages) {
                // Matches on the label, which holds the package, while the row text shows
                // getPackageName, which holds the app name. With a stored list of
                // ["com.example.chat"], that app is set unlocked and other apps keep their flag.
                if (app.getLabel().equals(excludedPackage)) {
                    app.setLocked(false);
                }
            }
        }
        PrefsManager.putStringList(context, "com.dallavan.KEY_PUT_LIST_PACKAGE", excludedPackages);
        holder.icon.setImageDrawable(app.getIcon());
        holder.nameView.setText(app.getPackageName());
        // The checkbox and hiddenView both follow isLocked: a checked row shows the hidden tag and
        // an unchecked row removes it from the layout.
        holder.checkBox.setChecked(app.isLocked());
        if (app.isLocked()) {
            holder.hiddenView.setVisibility(View.VISIBLE);
        } else {
            holder.hiddenView.setVisibility(View.GONE);
        }

        // The handler keeps the app and position captured at bind time and uses them to update and
        // refresh this row.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClick runs after the box has toggled, so isChecked is already the new state,
                // and it is copied into the model before the row is rebound.
                app.setLocked(holder.checkBox.isChecked());
                notifyItemChanged(position);
                List<String> excluded = PrefsManager.getStringList(context, "com.dallavan.KEY_PUT_LIST_PACKAGE");
                // The stored list ends up holding the labels, that is the packages, of unchecked
                // apps: unchecking Chat turns [] into ["com.example.chat"], and checking it again
                // removes the matching entries.
                if (!holder.checkBox.isChecked()) {
                    excluded.add(app.getLabel());
                } else {
                    for (int i = 0; i < excluded.size(); i++) {
                        if (app.getLabel().equals(excluded.get(i))) {
                            excluded.remove(i--);
                        }
                    }
                }
                // Saved before the listener runs, so a listener that reads the stored list sees
                // the new state.
                PrefsManager.putStringList(context, "com.dallavan.KEY_PUT_LIST_PACKAGE", excluded);
                if (listener != null) {
                    // Passes the new checked state and the AppInfo that changed.
                    listener.onToggle(holder.checkBox.isChecked(), app);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void setListener(OnToggleListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the row's views once so that binding can reuse them.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView hiddenView;
        RelativeLayout background;
        CheckBox checkBox;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.thumb_App);
            nameView = itemView.findViewById(R.id.txt_name_app);
            hiddenView = itemView.findViewById(R.id.txt_hidden);
            background = itemView.findViewById(R.id.bg_item);
            checkBox = itemView.findViewById(R.id.checkbox_item);
        }
    }

    /**
     * Called after each checkbox tap, once the model and the stored list are updated.
     */
    public interface OnToggleListener {
        void onToggle(boolean isChecked, AppInfo appInfo);
    }
}
