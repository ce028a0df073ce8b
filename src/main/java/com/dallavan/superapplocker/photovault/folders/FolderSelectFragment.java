/*
 * Lists media folders of one type, images or videos, for the vault. newInstance stores the type in
 * the arguments, and bindViews reads it back and sets up the toolbar and list. loadFolders then
 * scans media off the main thread into MediaScanner's static data before telling the adapter to
 * refresh. Tapping a folder opens FileSelectFragment for that folder's position on the vault
 * container, with a back-stack entry so back returns to this list.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.adapter2.FolderAdapter;
import com.dallavan.superapplocker.util.MediaScanner;
import com.google.android.gms.ads.AdSize;

public class FolderSelectFragment extends BaseFragment implements FolderAdapter.FolderClickListener {

    private int folderType;

    private Toolbar toolbar;

    private RecyclerView folderList;

    private FolderAdapter folderAdapter;

    private ProgressBar progressBar;

    public static FolderSelectFragment newInstance(int folderType) {
        FolderSelectFragment fragment = new FolderSelectFragment();
        // Kept in the arguments, so a fragment the system recreates lists the same type.
        Bundle bundle = new Bundle();
        bundle.putInt("folder_type", folderType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews(View view) {
        bindViews(view);
    }

    public void bindViews(View view) {
        // Reads the type without a null check, so the fragment must be created through
        // newInstance.
        folderType = getArguments().getInt("folder_type");
        // The field must be set before setupToolbar, because the override titles this.toolbar
        // rather than its parameter.
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        progressBar = view.findViewById(R.id.progessBarLoadFolder);

        folderList = view.findViewById(R.id.listFolder);
        folderAdapter = new FolderAdapter();
        folderAdapter.setListener(this);
        folderList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        folderList.setAdapter(folderAdapter);

        loadFolders();
        setupAdView(getView());
    }

    private void setupAdView(View view) {
        FrameLayout adsView = view.findViewById(R.id.ad_view);
        new BannerAdBuilder(view.getContext(),adsView).setAdSize(AdSize.BANNER)
                .setAdUnitId(view.getContext().getString(R.string.admob_banner_id)).build();
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        this.toolbar.setTitle(getString(R.string.select_folder));
        super.setupToolbar(toolbar);
    }

    /**
     * onPreExecute shows the progress bar on the main thread, doInBackground fills MediaScanner's
     * static lists, and onPostExecute refreshes the adapter and hides the bar. A type other than 0
     * or 1 skips scanning but still refreshes.
     */
    private void loadFolders(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // 0 loads images, 1 loads videos
                if (folderType == 0) {
                    MediaScanner.loadImages(getContext());
                } else {
                    if (folderType == 1)
                    MediaScanner.loadVideos(getContext());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                folderAdapter.notifyDataSetChanged();

                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    @Override
    public void onItemClick(int folderPosition) {
        // The position is the adapter's index, which FileSelectFragment uses to look up a bucket
        // name in MediaScanner.mediaBucketNames.
        FileSelectFragment fragment = FileSelectFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("gallery_folder_pos", folderPosition);
        fragment.setArguments(bundle);

        // Uses add, not replace, so this list stays underneath and shows again when the back stack
        // pops.
        getFragmentManager().beginTransaction()
                .add(R.id.vault_content_view, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_files_select_folder;
    }

}
