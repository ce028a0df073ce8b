/*
 * Lets the user pick photos or videos from one scanned media bucket and starts hiding them.
 * bindViews reads the bucket index from the arguments, then configureSelector fills a two-pane
 * multi-select widget from MediaScanner's static bucket data. Adapter clicks come back through
 * onIndexPair to select or deselect items. The toolbar's select action copies the selection into
 * VaultFileUtils.pendingFiles. Depending on the hidden-folder mode stored in preferences, it then
 * asks for SD card access, opens HiddenFolderFragment to choose a target, or hides straight into
 * the saved folder.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.adapter2.PhotoGalleryAdapter;
import com.dallavan.superapplocker.adapter2.SelectableGalleryAdapter;
import com.dallavan.superapplocker.listener.DualIndexListener;
import com.dallavan.superapplocker.photovault.PhotoVaultActivity;
import com.dallavan.superapplocker.photovault.PhotoVaultPrefs;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.MediaScanner;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.google.android.gms.ads.AdSize;
import com.yalantis.multiselection.lib.MultiSelectBuilder;

import java.util.List;

public class FileSelectFragment extends BaseFragment implements DualIndexListener {
    /**
     * Mode values onIndexPair receives from the adapters: 0 selects the item at the index, and any
     * other value deselects it.
     */
    public  static  int  SELECTED_MODE = 0;
    public  static  int  DEFAULT_MODE = 1;

    private com.yalantis.multiselection.lib.MultiSelect<VaultFileInfo> selector ;

    private Toolbar toolbar;

    private SharedPreferences prefs;

    private PhotoGalleryAdapter photoAdapter;

    private SelectableGalleryAdapter selectedAdapter;

    /**
     * Index into MediaScanner.mediaBucketNames, set from the "gallery_folder_pos" argument that
     * FolderSelectFragment passes. It stays 0 when there are no arguments.
     */
    private int folderPosition;

    public static FileSelectFragment newInstance() {
        return new FileSelectFragment();
    }

    @Override
    protected void initViews(View view) {
        bindViews(view);
    }

    public void bindViews(View view) {
        prefs = PhotoVaultPrefs.getPrefs(getContext());
        initToolbar(view);
        // Must run before configureSelector, which uses folderPosition to pick the bucket.
        if (getArguments() != null) {
            folderPosition = getArguments().getInt("gallery_folder_pos");
        }
        MultiSelectBuilder<VaultFileInfo> builder = new MultiSelectBuilder<>(VaultFileInfo.class);
        builder.withContext(getActivity())
                .mountOn((ViewGroup) view.findViewById(R.id.viewDetailsSelectFolder))
                .withSidebarWidth(62f);

        configureSelector(builder);
        selector = builder.build();
        setupAdView(getView());
    }

    private void setupAdView(View view) {
        FrameLayout adsView = view.findViewById(R.id.ad_view);
        new BannerAdBuilder(view.getContext(),adsView).setAdSize(AdSize.BANNER)
                .setAdUnitId(view.getContext().getString(R.string.admob_banner_id)).build();
    }

    private void initToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.select_file));
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        toolbar.inflateMenu(R.menu.menu_details_gallery_folder);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_select_file:
                        // The mode and tree URI are read on every tap, because
                        // SdCardRequestFragment may have stored a new "key_root_path" since the
                        // last one.
                        int hiddenFolderMode = prefs.getInt("key_hidden_folder_select", PhotoVaultPrefs.SELECT_MODE_NONE);
                        String rootPathAsString = prefs.getString("key_root_path", null);

                        // A stored URI counts only if the tree it names still exists. A stored URI
                        // whose tree no longer exists gives false, so the request screen is shown
                        // again.
                        boolean rootPathValid = false;
                        if (rootPathAsString != null) {
                            DocumentFile file = DocumentFile.fromTreeUri(getActivity(), Uri.parse(rootPathAsString));
                            rootPathValid = file.exists();
                        }
                        switch (hiddenFolderMode) {
                            case PhotoVaultPrefs.SELECT_MODE_NONE:
                                DebugLog.d("CHECKROOTTT " + rootPathValid);
                                // hasSelectedItems also fills pendingFiles. When nothing is
                                // selected it shows a warning and this branch does nothing.
                                if (hasSelectedItems()) {
                                    // Only the first pending file decides whether SD card access
                                    // is needed. On Lollipop or later, a file outside primary
                                    // storage with no valid root URI sends the user to
                                    // SdCardRequestFragment in hidden-folder mode, which resumes
                                    // this flow once access is granted.
                                    VaultFileInfo info = VaultFileUtils.pendingFiles.get(0);

                                    if (VaultFileUtils.isOutsideStorage(info.getOriginPath())
                                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                            (rootPathAsString == null || !rootPathValid)) {
                                        //Request sdcard permission
                                        AppUtils.addFragment(getActivity().getSupportFragmentManager(), SdCardRequestFragment.newInstance(SdCardRequestFragment.MODE_HIDDEN_FOLDER));

                                        // Leaves the mode switch, so the hidden-folder list is not
                                        // opened until access is granted.
                                        break;
                                    }
                                    //  open select hidden folder
                                    AppUtils.addFragment(getActivity().getSupportFragmentManager(), HiddenFolderFragment.newInstance());
                                }

                                break;
                            // Single mode runs the same SD card check, then hides into the folder
                            // position saved in preferences without asking. The braces scope this
                            // local folderPosition apart from the field.
                            case PhotoVaultPrefs.SELECT_MODE_SINGLE: {
                                int folderPosition = prefs.getInt("key_hidden_folder_position", 0);
                                if (hasSelectedItems()) {

                                    VaultFileInfo info = VaultFileUtils.pendingFiles.get(0);

                                    if (VaultFileUtils.isOutsideStorage(info.getOriginPath())
                                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                            (rootPathAsString == null || !rootPathValid)) {
                                        //Request sdcard permission
                                        AppUtils.addFragment(getActivity().getSupportFragmentManager(), SdCardRequestFragment.newInstance(SdCardRequestFragment.MODE_HIDDEN_FOLDER));

                                        break;
                                    }

                                    VaultFileUtils.hideFiles(getContext(), getActivity().getSupportFragmentManager(),
                                            1, folderPosition,((PhotoVaultActivity) getActivity()).getVaultDatabase());
                                }
                                break;
                            }
                        }

                        break;
                }
                return false;
            }
        });
    }

    private String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private String getSecondaryStoragePath() {
        return System.getenv("SECONDARY_STORAGE");
    }

    /**
     * Copies the widget's current selection into the shared static VaultFileUtils.pendingFiles,
     * which the first-file check above reads, and switches the widget's page. An empty list shows
     * the not-selected page plus a warning toast and returns false. A non-empty list shows the
     * selected page and returns true. A null list returns false with no page change.
     */
    public boolean hasSelectedItems() {
        VaultFileUtils.pendingFiles = selector.getSelectedItems();

        DebugLog.d("FILEEEFILEEE " + VaultFileUtils.pendingFiles);

        if (VaultFileUtils.pendingFiles != null) {
            if (VaultFileUtils.pendingFiles.size() == 0) {
                selector.showNotSelectedPage();
                ToastUtil.showWarningToast(getContext(), getContext().getString(R.string
                        .nothing_selected));
                return false;
            } else {
                selector.showSelectedPage();
                return true;
            }
        }

        return false;
    }

    /**
     * Both adapters report clicks back to onIndexPair. If MediaScanner has not loaded its bucket
     * data, this returns before attaching either adapter to the builder. A bucket with no item
     * list leaves the left adapter empty.
     */
    private void configureSelector(MultiSelectBuilder<VaultFileInfo> builder){

        photoAdapter = new PhotoGalleryAdapter(getContext());
        photoAdapter.setListener(this);

        selectedAdapter = new SelectableGalleryAdapter(getContext());
        selectedAdapter.setListener(this);

        if(MediaScanner.mediaBucketNames == null || MediaScanner.mediaItemsByBucket == null) return;
        // Bucket names map a position to a name, and the name keys the item lists. For example,
        // folderPosition 2 picks the third name and then that name's list.
        String bucketName = MediaScanner.mediaBucketNames.get(folderPosition);
        List<VaultFileInfo> fileData = MediaScanner.mediaItemsByBucket.get(bucketName);

        if(fileData!=null){
            photoAdapter.setItems(fileData);
        }
        builder.withLeftAdapter(photoAdapter)
                .withRightAdapter(selectedAdapter);
    }

    @Override
    public void onIndexPair(int index, int mode) {
        if(mode == SELECTED_MODE){
            selector.select(index);
        }else{
            selector.deselect(index);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_details_select_folder;
    }
}
