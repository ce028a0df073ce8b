/*
 * Shows a two-column grid of lock styles for the style type passed to newInstance, with a titled
 * toolbar and a banner ad above it. initViews hands the inflated layout to setupViews, which wires
 * the toolbar, the ad, the adapter and the grid, and registers a back-stack listener. That
 * listener makes the adapter rebind whenever a LockStyleFragment is again the fragment in the
 * drawer_layout container, and onDestroy unregisters it.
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
import com.dallavan.superapplocker.adapter2.StyleAdapter;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.photovault.view.GridSpacingDecoration;
import com.google.android.gms.ads.AdSize;

public class LockStyleFragment extends BaseFragment {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private StyleAdapter styleAdapter;
    private int styleType;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * styleType goes straight into a field rather than into an arguments Bundle, so the value is
     * held only by this fragment object.
     */
    public static LockStyleFragment newInstance(int styleType) {
        LockStyleFragment fragment = new LockStyleFragment();
        fragment.styleType = styleType;
        return fragment;
    }

    @Override
    protected void initViews(View view) {
        setupViews(view);
    }

    public void setupViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        // setupAds looks up ad_view through getView() rather than the view parameter, so this call
        // relies on the fragment's root view already being set.
        setupAds(getView());
        styleAdapter = new StyleAdapter(getContext(), styleType);
        GridSpacingDecoration gridSpacingDecoration = new GridSpacingDecoration(context, R.dimen._2sdp);
        recyclerView = (RecyclerView) view.findViewById(R.id.listStyleLock);
        // A span count of 2 puts two style items in each row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(gridSpacingDecoration);
        recyclerView.setAdapter(styleAdapter);
        // Registers a listener when the views are set up; onDestroy removes it.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment currentFragment = getCurrentFragment();
                // The check passes for any LockStyleFragment instance in the container, not only
                // this one.
                if (currentFragment != null && currentFragment instanceof LockStyleFragment) {
                    // Refresh the style list when this fragment is shown again
                    if (styleAdapter != null) {
                        styleAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Returns whatever fragment the activity's support manager holds in the drawer_layout
     * container, or null once the fragment is no longer attached to an activity.
     */
    public Fragment getCurrentFragment() {
        if (getActivity() != null) {
            return getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        }
        return null;
    }

    private void setupAds(View view) {
        FrameLayout adViewLayout = view.findViewById(R.id.ad_view);
        BannerAdBuilder bannerAdBuilder = new BannerAdBuilder(getContext(), adViewLayout);
        bannerAdBuilder.setAdSize(AdSize.BANNER).setAdUnitId(getString(R.string.admob_banner_id)).load();
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        super.setupToolbar(toolbar);
        toolbar.setTitle(R.string.option_lock_style);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_option_lock_style;
    }

    @Override
    public void onDestroy() {
        // requireActivity throws IllegalStateException if the fragment has already been detached
        // from its activity when onDestroy runs.
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }
}
