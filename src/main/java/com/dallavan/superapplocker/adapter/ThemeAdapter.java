/*
 * Lists the twelve wallpaper drawables in themeResIds as image rows, loading each with Glide into
 * a row whose height is derived from the screen width. The row whose position matches
 * AppLockSettings.getBackgroundIndex shows a check mark. Tapping an image passes its position to
 * the listener given through setListener, if one is set.
 */
package com.dallavan.superapplocker.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.util.AppUtils;

public class ThemeAdapter extends RecyclerView.Adapter {

    private Context context;
    private ThemeAdapter.OnThemeSelectListener listener = null;

    public ThemeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ThemeAdapter.ThemeViewHolder) holder, position);
    }

    @NonNull
    public ThemeViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_theme_wall, parent, false);
        int screenWidth = AppUtils.getScreenSize(context)[0];
        // The height is 0.5 × 1.6 = 0.8 of the first value from AppUtils.getScreenSize, used here
        // as the width; 1080 pixels gives 864.
        int itemHeight = (int) (screenWidth * 0.5 * 1.6);
        view.setLayoutParams(
                new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight));
        return new ThemeViewHolder(view);
    }

    public void bindViewHolder(@NonNull ThemeViewHolder holder, int position) {
        int imgResId = themeResIds[position];
        com.bumptech.glide.Glide.with(context)
                .load(imgResId)
                .into(holder.themeImage);

        holder.itemView.setTag(position);

        // Read on every bind, so after the saved index changes the check only moves on rows that
        // are rebound.
        int idx = AppLockSettings.getBackgroundIndex(context);
        if (idx == position) {
            holder.checkIcon.setImageResource(R.drawable.ic_check_triggger);
        } else {
            // Clearing the image removes a check that a recycled holder carried over from another
            // position.
            holder.checkIcon.setImageBitmap(null);
        }

        holder.themeImage.setOnClickListener(view -> onThemeClick(position, view));
    }

    private void onThemeClick(int position, View view) {
        // The listener is optional and starts null, so taps before setListener do nothing.
        if (listener != null) {
            listener.onThemeSelected(position);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at the array length; nothing here adds or removes items.
        return themeResIds.length;
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {

        ImageView themeImage;
        ImageView checkIcon;

        public ThemeViewHolder(View itemView) {
            super(itemView);

            this.themeImage = itemView.findViewById(R.id.image_content);
            this.checkIcon = itemView.findViewById(R.id.ic_close);
        }
    }

    public interface OnThemeSelectListener {
        void onThemeSelected(int position);
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public ThemeAdapter setListener(ThemeAdapter.OnThemeSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Array order defines the position numbers, which are compared with the saved background
     * index, so reordering changes which image a saved index selects.
     */
    private int[] themeResIds = {
            R.drawable.s1,
            R.drawable.s2,
            R.drawable.s3,
            R.drawable.s4,
            R.drawable.s5,
            R.drawable.s6,
            R.drawable.s7,
            R.drawable.s8,
            R.drawable.s9,
            R.drawable.s10,
            R.drawable.s11,
            R.drawable.s12
    };
}
