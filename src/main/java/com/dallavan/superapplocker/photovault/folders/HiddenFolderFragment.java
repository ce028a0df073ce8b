/*
 * Shows the vault's hidden folders so the user can pick where the pending files go. bindViews sets
 * up the back toolbar, the folder list and a banner ad. A tap on a folder calls
 * VaultFileUtils.hideFiles with that folder's position and the activity's vault database.
 * FileSelectFragment or SdCardRequestFragment opens this screen once files are selected and any
 * needed SD card access is in place.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.adapter2.HiddenFolderAdapter;
import com.dallavan.superapplocker.photovault.PhotoVaultActivity;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.google.android.gms.ads.AdSize;

public class HiddenFolderFragment extends BaseFragment implements HiddenFolderAdapter
        .FolderClickListener {


    private Toolbar toolbar;

    private RecyclerView folderList;

    private HiddenFolderAdapter hiddenAdapter;

    public static HiddenFolderFragment newInstance() {
        return new HiddenFolderFragment();
    }

    @Override
    protected void initViews(View view) {
        bindViews(view);
    }

    public void bindViews(View view) {

        toolbar = view.findViewById(R.id.toolbar);
        // The toolbar field is assigned first because the setupToolbar override titles
        // this.toolbar.
        setupToolbar(toolbar);

        folderList = view.findViewById(R.id.listHiddenFolder);
        hiddenAdapter = new HiddenFolderAdapter(getContext());
        hiddenAdapter.setListener(this);
        folderList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        folderList.setAdapter(hiddenAdapter);

        setupAdView(getView());

    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        this.toolbar.setTitle(R.string.select_hidden_folder);
        super.setupToolbar(toolbar);
    }

    private void setupAdView(View view) {
        FrameLayout adsView = view.findViewById(R.id.ad_view);
        new BannerAdBuilder(view.getContext(),adsView).setAdSize(AdSize.BANNER)
                .setAdUnitId(view.getContext().getString(R.string.admob_banner_id)).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(int folderPosition) {
        // The host activity must be a PhotoVaultActivity for the cast. This call passes 0 where
        // the single-folder mode paths pass 1.
        VaultFileUtils.hideFiles(getContext(), getActivity().getSupportFragmentManager(),
                0, folderPosition,((PhotoVaultActivity) getActivity()).getVaultDatabase());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hidden_folder_select;
    }
}
