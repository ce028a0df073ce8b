/*
 * RecyclerView adapter that shows notifications as rows with an icon, a title, optional text and
 * an enabled checkbox. A row tap reports its position through onItemClicked. A checkbox tap writes
 * the new state into NLService.notifications at the same position and then calls onSettingChanged.
 * Because of that write, this adapter's list and NLService.notifications must hold matching items
 * in the same order.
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

import com.dallavan.superapplocker.model.notify.NotifyInfo;
import com.dallavan.superapplocker.notifierorganizer.service.NLService;

import java.util.List;

public class NotifierNotifyAdapter extends RecyclerView.Adapter<NotifierNotifyAdapter.NotifyViewHolder> {

    private Context context;
    private List<NotifyInfo> notifications;
    private LayoutInflater inflater;
    private Dialog dialog;
    /**
     * Null until setListener is called; both callbacks are skipped while it is null.
     */
    private OnNotifyClickListener listener = null;

    public NotifierNotifyAdapter(Context context,
                                 List<NotifyInfo> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    public void setListener(OnNotifyClickListener listener) {
        this.listener = listener;
    }

    @Override
    public NotifyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_notify, parent, false);
        return new NotifyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final NotifyViewHolder holder, final int position) {
        final NotifyInfo notify = notifications.get(position);
        holder.icon.setImageDrawable(notify.getIcon());
        // Text that is null, empty or the literal string "null" hides contentView.
        holder.contentView.setVisibility(View.VISIBLE);
        if (notify.getText() != null) {
            if (notify.getText().equals("") || notify.getText().equals("null")) {
                holder.contentView.setVisibility(View.GONE);
            }
        } else {
            holder.contentView.setVisibility(View.GONE);
        }
        holder.titleView.setText(notify.getTitle());
        // The text is set even when hidden; for a null value the view just stays gone.
        holder.contentView.setText(notify.getText());
        // Reports the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClicked(position);
                }
            }
        });

        holder.checkBox.setChecked(notify.isEnabled());
        // A checked box draws at full opacity and an unchecked one at 40%, so disabled
        // notifications look dimmed.
        holder.checkBox.setAlpha(holder.checkBox.isChecked() ? 1.0f : 0.4f);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClick runs after the toggle, so isChecked is the new state and the alpha
                // follows it.
                holder.checkBox.setAlpha(holder.checkBox.isChecked() ? 1.0f : 0.4f);
                // Updates the entry at this position in NLService.notifications rather than the
                // local notify reference, so the service's shared list carries the change.
                NLService.notifications.get(position).setEnabled(holder.checkBox.isChecked());
                if (listener != null) {
                    listener.onSettingChanged();
                }
            }
        });

        // Only row 0 gets the distinct first-item background.
        if (position == 0) {
            holder.background.setBackgroundResource(R.drawable.bg_item_first);
        } else {
            holder.background.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public class NotifyViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView titleView;
        TextView contentView;
        CheckBox checkBox;
        RelativeLayout background;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.thumb_notify);
            titleView = itemView.findViewById(R.id.txt_name_notify);
            contentView = itemView.findViewById(R.id.txt_content_notify);
            checkBox = itemView.findViewById(R.id.checkbox_item);
            background = itemView.findViewById(R.id.bg_item);
        }
    }

    /**
     * onItemClicked receives the tapped row's position. onSettingChanged carries no arguments, so
     * a listener must reread the list to learn which flag changed.
     */
    public interface OnNotifyClickListener {
        void onItemClicked(int position);
        void onSettingChanged();
    }
}
