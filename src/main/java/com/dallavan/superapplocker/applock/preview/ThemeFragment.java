/*
 * Shows a two-column grid of lock-screen themes from ThemeAdapter, along with a banner ad. Picking
 * a theme stores its index through AppLockSettings and adds an AppLockPreviewFragment for that
 * index in container_view. On resume the stored background index is read back and saved again.
 * bindViews adds a back-stack listener, and onDestroy removes it.
 */
package com.dallavan.superapplocker.applock.preview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.adapter.ThemeAdapter;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.home.SettingsFragment;
import com.dallavan.superapplocker.photovault.view.GridSpacingDecoration;
import com.google.android.gms.ads.AdView;

public class ThemeFragment extends BaseFragment implements View.OnClickListener, ThemeAdapter.OnThemeSelectListener {
    private int defaultTheme = 6;
    /**
     * The number of columns in the theme grid.
     */
    private int spanCount = 2;
    private InterstitialAd interstitialAd = null;
    RecyclerView themeList;
    private Toolbar toolbar;
    private AdView bannerAd;
    private RecyclerView previewList;
    private int[] themeDrawables = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};
    private ThemeAdapter adapter;
    /**
     * Kept so that onDestroy removes the same listener instance that bindViews added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public static ThemeFragment newInstance() {
        return new ThemeFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_theme;
    }

    @Override
    protected void initViews(View view) {
        bindViews(view);
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        super.setupToolbar(toolbar);
    }

    public void bindViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        setupThemeList(view);
        setupBannerAd(view);
        // Added to the activity's manager and removed in onDestroy; the handler it calls has an
        // empty body.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment currFragment = getCurrentFragment();
                if (currFragment != null && currFragment instanceof SettingsFragment) {
                    onReturnedFromHome();
                }
            }
        });
        onViewsReady();
    }

    /**
     * Returns the fragment in the activity's container_view, or null when this fragment is
     * detached.
     */
    public Fragment getCurrentFragment() {
        if (getActivity() != null) {
            return getActivity().getSupportFragmentManager().findFragmentById(R.id.container_view);
        }
        return null;
    }

    private void onViewsReady() {
    }

    private void setupThemeList(View view) {
        GridSpacingDecoration decoration = new GridSpacingDecoration(appContext, R.dimen._2sdp);
        themeList = view.findViewById(R.id.list_theme);
        adapter = new ThemeAdapter(appContext).setListener(this);
        themeList.setAdapter(adapter);
        // The grid uses spanCount columns, with spacing between cells taken from the _2sdp
        // dimension.
        themeList.setLayoutManager(new GridLayoutManager(appContext, spanCount));
        themeList.addItemDecoration(decoration);
    }

    private void setupBannerAd(View view) {
        // Builds a standard BANNER-size ad inside the ad_view frame.
        new BannerAdBuilder(appContext, (FrameLayout) view.findViewById(R.id.ad_view))
                .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(getString(R.string.admob_banner_id))
                .build();
    }

    private void onReturnedFromHome() {
    }

    private void applyTheme(int themeIndex, boolean isDefault) {
        // Stores the index with saveTheme whether or not isDefault is set.
        AppLockSettings.saveTheme(themeIndex, getActivity());
        if (isDefault) return;
    }

    private void showThemeFragment(int themeIndex) {
        // Uses addFragment with the chosen index, not replaceFragment.
        addFragment(R.id.container_view, AppLockPreviewFragment.newInstance(themeIndex));
    }

    @Override
    public void onResume() {
        // The saved theme is reapplied each time the screen resumes.
        int savedTheme = AppLockSettings.getBackgroundIndex(getActivity());
        applyTheme(savedTheme, true);
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Every view using this listener must carry an Integer tag. A missing tag fails on
        // unboxing, and a tag of any other type fails the cast.
        applyTheme((int) view.getTag(), false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    @Override
    public void onThemeSelected(int themeIndex) {
        // The choice is saved before the preview is added, so the new theme is already stored when
        // the preview opens. notifyDataSetChanged then rebinds every grid cell.
        AppLockSettings.saveTheme(themeIndex, appContext);
        showThemeFragment(themeIndex);
        adapter.notifyDataSetChanged();
    }
}
