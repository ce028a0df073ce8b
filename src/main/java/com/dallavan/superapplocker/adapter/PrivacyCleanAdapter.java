/*
 * Shows a list of privacy and cleaning features, colouring and labelling each row's button from
 * saved timestamps, saved flags or a system setting, with one row given over to a native ad.
 * getItemViewType marks position 2 as the ad slot, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder either fills a feature row from its LockRecord or starts an ad load
 * into the row. Button taps reach the listener set through setListener as a bare position, so the
 * host maps positions to features. The items list is read by index, so it needs an entry at every
 * shown position, including index 2, whose record the ad branch never reads.
 */
package com.dallavan.superapplocker.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.model.LockRecord;
import com.dallavan.superapplocker.util.PrefKeys;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.TimeConstants;

import java.util.List;

public class PrivacyCleanAdapter extends RecyclerView.Adapter<PrivacyCleanAdapter.PrivacyViewHolder> {
    /**
     * Row data read directly by adapter position; its size is the row count, ad slot included.
     */
    private List<LockRecord> items;
    private Context context;
    /**
     * Receiver of button taps; it stays null until setListener is called, and taps are ignored
     * until then.
     */
    private OnItemClickListener listener;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD = 1;
    private LayoutInflater inflater;
    private Dialog dialog;
    private Activity activity;

    /**
     * Secure settings key whose value holds the enabled notification listener components as
     * flattened names joined by colons.
     */
    private static final String NOTIFICATION_LISTENERS_KEY =
            "enabled_notification_listeners";

    /**
     * The context resolves colours and ad strings, while the activity supplies the package name
     * and content resolver for the notification listener check.
     */
    public PrivacyCleanAdapter(Context context, List<LockRecord> items, Activity activity) {
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public PrivacyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The feature layout is inflated first and serves the item type and any unknown type; the
        // ad type inflates its own layout instead.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_privacy_clean, parent, false);
        switch (viewType) {
            case TYPE_ITEM:
                return new PrivacyViewHolder(itemView);
            case TYPE_AD:
                View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ads_list_privace_clean, parent, false);
                return new PrivacyViewHolder(adView);
            default:
                return new PrivacyViewHolder(itemView);
        }
    }

    /**
     * Holds the four views of a feature row; ad rows only use itemView, and these fields are read
     * only in the TYPE_ITEM branch.
     */
    public class PrivacyViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView content;
        private TextView button;

        public PrivacyViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.ic_item);
            title = (TextView) itemView.findViewById(R.id.title_item);
            content = (TextView) itemView.findViewById(R.id.txt_content);
            button = (TextView) itemView.findViewById(R.id.txt_button_confirm);
        }
    }

    @Override
    public void onBindViewHolder(final PrivacyViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_ITEM:
                final LockRecord record = items.get(position);
                holder.icon.setImageResource(record.getIconRes());
                holder.title.setText(record.getTitle());
                holder.content.setText(record.getDescription());

                // Each fixed position maps to one feature, and its state check picks either the
                // theme colour with a done label or fbutton_color_zed with a call to action.
                // Position 2 is the ad and has no case, and a row past position 5 keeps whatever
                // button state its recycled view last had.
                switch (position){
                    case 0:
                        // A missing timestamp defaults to 0, so the gap to the current time is
                        // huge and the row shows protect_now.
                        long securityTime = PrefsManager.getInstance().getLong(PrefKeys.KEY_TIME_SECURITY, 0L);
                        // protection stays active for 60 hours
                        if(System.currentTimeMillis() - securityTime < TimeConstants.sixtyHoursMillis){
                            tintDrawable(holder.button.getBackground(), ThemeResources.getThemeColor());
                            holder.button.setText(R.string.activated);
                        }else{
                            tintDrawable(holder.button.getBackground(), R.color.fbutton_color_zed);
                            holder.button.setText(R.string.protect_now);
                        }
                        break;
                    case 1:
                        // The 12-hour check is keyed by a preference name, so each feature keeps
                        // its own window.
                        if(!PrefsManager.getInstance().isWithin12Hours("optimize_phone_boost")) {
                            tintDrawable(holder.button.getBackground(), R.color.fbutton_color_zed);
                            holder.button.setText(R.string.start);
                        } else {
                            tintDrawable(holder.button.getBackground(), ThemeResources.getThemeColor());
                            holder.button.setText(R.string.optimized);
                        }
                        break;
                    case 3:
                        if(!PrefsManager.getInstance().isWithin12Hours("optimize_junk_files")){
                            tintDrawable(holder.button.getBackground(), R.color.fbutton_color_zed);
                            holder.button.setText(R.string.clean);
                        }else{
                            tintDrawable(holder.button.getBackground(), ThemeResources.getThemeColor());
                            holder.button.setText(R.string.optimized);
                        }
                        break;
                    case 4:
                        // The row shows activated only when the system listener permission and the
                        // saved organizer flag are both on; if either is off, it shows
                        // protect_now.
                        if(!isNotificationListenerEnabled()) {
                            tintDrawable(holder.button.getBackground(), R.color.fbutton_color_zed);
                            holder.button.setText(R.string.protect_now);
                        } else {
                            boolean organizerOn = PrefsManager.getInstance().getBoolean(PrefKeys.KEY_STATES_NOTIFIER_ORGANIZER, false);
                            if(!organizerOn) {
                                tintDrawable(holder.button.getBackground(), R.color.fbutton_color_zed);
                                holder.button.setText(R.string.protect_now);
                            } else {
                                tintDrawable(holder.button.getBackground(), ThemeResources.getThemeColor());
                                holder.button.setText(R.string.activated);
                            }
                        }

                        break;
                    case 5:
                        // Battery saver uses a 48-hour window, where the boost and junk rows use
                        // 12 hours.
                        if(!PrefsManager.getInstance().isWithin48Hours("optimize_battery_saver")) {
                            holder.button.setText(R.string.start);
                            tintDrawable(holder.button.getBackground(), R.color.fbutton_color_zed);
                        } else {
                            tintDrawable(holder.button.getBackground(), ThemeResources.getThemeColor());
                            holder.button.setText(R.string.optimized);
                        }
                        break;
                }

                // A new click listener is set on every bind, so a recycled button reports the
                // position it is bound to now rather than an earlier one.
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }
                });
                break;
            case TYPE_AD:
                // Each bind of the ad row builds a fresh loader that draws into the holder's root
                // view, so the ad layout's root has to be a FrameLayout for this cast.
                AdLoader adLoader = new AdLoader.AdLoaderBuilder(context)
                        .setContainer((FrameLayout) holder.itemView)
                        .setAdUnitId(context.getString(R.string.admob_native_id))
                        .setLayout(R.layout.item_ads_list_privace_clean).build();
                adLoader.loadAd();
                // The result listener is attached only after loadAd has been called.
                adLoader.setAdListener(new AdLoader.AdLoadListener() {
                    @Override
                    public void onAdFailed(int errorCode) {
                        // On failure the row is hidden and shrunk to zero width and height, so the
                        // list shows no gap where the ad would have been.
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
                        holder.itemView.setVisibility(View.GONE);
                        params.height = 0;
                        params.width = 0;
                        holder.itemView.setLayoutParams(params);
                    }

                    @Override
                    public void onAdLoaded() {

                    }
                });
                break;
        }
    }

    /**
     * Returns true when any enabled notification listener belongs to this app's package. For
     * example, with pkgName "b", the value "a/.X:b/.Y" splits into two names, the second parses to
     * package "b", and the method returns true.
     */
    protected boolean isNotificationListenerEnabled() {
        String pkgName = activity.getPackageName();
        final String flat = Settings.Secure.getString(activity.getContentResolver(),
                NOTIFICATION_LISTENERS_KEY);
        // A null or empty setting means no listeners are enabled, so the method falls through to
        // false.
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                // Entries that do not parse as component names are skipped instead of failing the
                // whole check.
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recolours the drawable in place by its concrete type, and leaves any other drawable type
     * unchanged. The colour argument is a colour resource id resolved through ContextCompat, so
     * the value from ThemeResources.getThemeColor() is used as a resource id as well.
     */
    private void tintDrawable(Drawable drawable, int color){
        if(drawable instanceof ShapeDrawable){
            ((ShapeDrawable)drawable).getPaint().setColor(ContextCompat.getColor(context, color));
        }else if(drawable instanceof GradientDrawable){
            ((GradientDrawable)drawable).setColor(ContextCompat.getColor(context, color));
        }else if(drawable instanceof ColorDrawable){
            ((ColorDrawable)drawable).setColor(ContextCompat.getColor(context, color));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Position 2 is the only ad slot, so the ad appears only when the list holds at least three
     * entries.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 2 ? TYPE_AD : TYPE_ITEM;
    }
}
