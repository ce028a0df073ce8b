package com.dallavan.superapplocker.notifierorganizer.fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RemoteViews;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.model.AppEntry;
import com.dallavan.superapplocker.model.notify.AppInfo;
import com.dallavan.superapplocker.model.notify.NotifyInfo;
import com.dallavan.superapplocker.notifierorganizer.adapter.NotifierAppAdapter;
import com.dallavan.superapplocker.notifierorganizer.adapter.NotifierNotifyAdapter;
import com.dallavan.superapplocker.notifierorganizer.service.NLService;
import com.dallavan.superapplocker.util.AppListHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The organizer: lists the notifications NLService has hidden, opens one on tap, cleans the ticked
 * ones, and lists the apps whose notifications are organized (an unticked app goes to the
 * exclusion list that NLService reads).
 */
public class NotifyOrganizerFragment extends BaseFragment implements NotifierNotifyAdapter.OnNotifyClickListener {

    /**
     * At most this many of the newest notifications show their app icon in the summary.
     */
    private static final int MAX_ICONS = 5;

    private NotifierNotifyAdapter notifyAdapter;
    private View cleanButton;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Fills the summary notification's icon row from the newest hidden notifications and its
     * count.
     */
    public static void fillRemoteViews(RemoteViews views) {
        views.removeAllViews(R.id.list_icon);
        for (int i = 0; i < NLService.notifications.size() && i < MAX_ICONS; i++) {
            Drawable icon = NLService.notifications.get(i).getIcon();
            if (icon == null) {
                continue;
            }
            RemoteViews item = new RemoteViews(views.getPackage(), R.layout.item_icon_notify);
            item.setImageViewBitmap(R.id.icon_notify, toBitmap(icon));
            views.addView(R.id.list_icon, item);
        }
        views.setTextViewText(R.id.txt_count_notify, String.valueOf(NLService.notifications.size()));
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notify_organizer;
    }

    @Override
    protected void initViews(View view) {
        setupToolbar((Toolbar) view.findViewById(R.id.toolbar));

        // The adapter gets the service's own list, because its tick writes back by position.
        notifyAdapter = new NotifierNotifyAdapter(context, NLService.notifications);
        notifyAdapter.setListener(this);
        RecyclerView notifyList = view.findViewById(R.id.recycler_notify);
        notifyList.setLayoutManager(new LinearLayoutManager(context));
        notifyList.setAdapter(notifyAdapter);

        // AppInfo gets the app name as its packageName and the package as its label, and
        // NotifierAppAdapter shows getPackageName and stores getLabel, so the stored exclusions
        // are package names.
        List<AppInfo> apps = new ArrayList<>();
        for (AppEntry entry : AppListHelper.getInstalledApps()) {
            apps.add(new AppInfo(entry.appName, entry.packageName, entry.icon, true));
        }
        RecyclerView appList = view.findViewById(R.id.recycler_app);
        appList.setLayoutManager(new LinearLayoutManager(context));
        appList.setAdapter(new NotifierAppAdapter(context, apps));

        cleanButton = view.findViewById(R.id.btn_clean_notify);
        cleanButton.setOnClickListener(v -> cleanNotifications());
        onSettingChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        context.registerReceiver(receiver, new IntentFilter("com.dallavan.superapplocker.NOTIFICATION_LISTENER"));
        refresh();
    }

    @Override
    public void onPause() {
        context.unregisterReceiver(receiver);
        super.onPause();
    }

    private void refresh() {
        notifyAdapter.notifyDataSetChanged();
        onSettingChanged();
    }

    @Override
    public void onItemClicked(int position) {
        NotifyInfo notify = NLService.notifications.remove(position);
        try {
            notify.getIntent().send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        if (NLService.notifications.isEmpty()) {
            cancelSummary();
        }
        refresh();
    }

    /**
     * The clean button shows while at least one notification is ticked.
     */
    @Override
    public void onSettingChanged() {
        boolean hasEnabled = false;
        for (NotifyInfo notify : NLService.notifications) {
            if (notify.isEnabled()) {
                hasEnabled = true;
                break;
            }
        }
        cleanButton.setVisibility(hasEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Drops the ticked notifications, removes the summary once nothing is left, and shows the
     * result with the number cleaned.
     */
    private void cleanNotifications() {
        int count = 0;
        for (Iterator<NotifyInfo> it = NLService.notifications.iterator(); it.hasNext(); ) {
            if (it.next().isEnabled()) {
                it.remove();
                count++;
            }
        }
        if (NLService.notifications.isEmpty()) {
            cancelSummary();
        }
        notifyAdapter.notifyDataSetChanged();

        ClearedNotifyFragment fragment = new ClearedNotifyFragment();
        Bundle args = new Bundle();
        args.putInt("com.dallavan.KEY_NUMBER_NOTIFY_CLEAR", count);
        fragment.setArguments(args);
        replaceFragment(R.id.container_view, fragment);
    }

    private void cancelSummary() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(102);
    }

    @Override
    public void onBackPressed() {
        requireActivity().finish();
    }
}
