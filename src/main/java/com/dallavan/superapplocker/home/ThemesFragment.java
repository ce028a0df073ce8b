/*
 * Shows a two-column grid of theme previews and switches the app theme when a different one is
 * tapped. ThemeAdapter binds one drawable per position and marks the position equal to the stored
 * theme index with a check icon. A tap passes the holder's position to changeTheme through
 * OnThemeSelectedListener. changeTheme ignores the current theme; otherwise it notifies the
 * optional OnThemeChangedListener, stores the new index and recreates the activity, which rebuilds
 * the grid with the new mark. initViews also builds a banner ad.
 */
package com.dallavan.superapplocker.home;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.photovault.view.GridSpacingDecoration;
import com.dallavan.superapplocker.util.PrefsManager;

public class ThemesFragment extends BaseFragment {

    /**
     * Optional callback, set through setListener, that fires before the new theme index is stored.
     */
    interface OnThemeChangedListener {

        void onThemeChanged();
    }

    interface OnThemeSelectedListener {

        void onThemeSelected(int position);
    }

    class ThemeViewHolder extends RecyclerView.ViewHolder {

        ImageView themeImage;

        ImageView checkIcon;

        ThemeViewHolder(View itemView) {
            super(itemView);

            themeImage = itemView.findViewById(R.id.image_theme);
            checkIcon = itemView.findViewById(R.id.ic_close);
        }
    }

    private class ThemeAdapter extends RecyclerView.Adapter {

        private Context context;

        private OnThemeSelectedListener listener;

        /**
         * The position in this array is the theme index stored in PrefsManager, so reordering it
         * changes which theme each stored index means. Six entries give indices 0 to 5.
         */
        private int[] themeDrawables = {
                R.drawable.themes_green,
                R.drawable.themes_purple,
                R.drawable.themes_pink,
                R.drawable.themes_violet,
                R.drawable.themes_blue,
                R.drawable.themes_black};

        ThemeAdapter(@NonNull Context context, @NonNull OnThemeSelectedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_theme, parent, false);

            return new ThemeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;

            com.bumptech.glide.Glide.with(context).load(themeDrawables[position]).into(themeViewHolder.themeImage);

            if (PrefsManager.getInstance().getThemeIndex() == position) {
                themeViewHolder.checkIcon.setImageResource(R.drawable.ic_check_triggger);
            } else {
                // Clears the mark on recycled holders that showed it for another position earlier.
                themeViewHolder.checkIcon.setImageBitmap(null);
            }

            themeViewHolder.themeImage.setOnClickListener(view -> {
                // Reads the position at tap time instead of capturing position, so the value stays
                // right if the holder has moved.
                listener.onThemeSelected(themeViewHolder.getAdapterPosition());
            });
        }

        @Override
        public int getItemCount() {
            return themeDrawables.length;
        }
    }

    /**
     * Index of the theme in effect when initViews ran; changeTheme compares each tap against it.
     */
    private int selectedTheme;

    private OnThemeChangedListener themeChangedListener;

    @Override
    protected void initViews(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);

        setupToolbar(toolbar);

        setupAds(v);

        selectedTheme = PrefsManager.getInstance().getThemeIndex();

        ThemeAdapter adapter = new ThemeAdapter(requireActivity(), this::changeTheme);

        GridSpacingDecoration decoration = new GridSpacingDecoration(context,
                R.dimen._2sdp);

        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 2));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
    }

    private void changeTheme(int position) {
        // Tapping the current theme does nothing. Going from 0 to 3, for example, fires the
        // listener, stores 3 and then recreates the activity, so the new index is already stored
        // when the screen rebuilds.
        if (position != selectedTheme) {

            if (themeChangedListener != null) {
                themeChangedListener.onThemeChanged();
            }

            selectedTheme = position;

            PrefsManager.getInstance().setThemeIndex(position);

            requireActivity().recreate();
        }
    }

    private void setupAds(View v) {
        BannerAdBuilder builder = new BannerAdBuilder(context,
                (FrameLayout) v.findViewById(R.id.container_ads))
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(getString(R.string.admob_banner_id));
        builder.build();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity instead of popping this fragment.
        requireActivity().finish();
    }

    public void setListener(OnThemeChangedListener listener) {
        // Passing null turns the callback off, because changeTheme checks for null.
        themeChangedListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_themes;
    }

}
