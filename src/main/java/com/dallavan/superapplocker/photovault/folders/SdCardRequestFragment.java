/*
 * Asks the user to grant access to the SD card's root through the system folder picker, and stores
 * the result. Tapping the OK view launches the document tree picker. onActivityResult checks that
 * the chosen tree is the card root, takes persistable read and write access, and saves the URI
 * under "key_root_path", where FileSelectFragment later checks it. In hidden-folder launch mode it
 * then continues the hide flow from the stored hidden-folder mode; otherwise it confirms with a
 * toast and closes itself.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.photovault.PhotoVaultActivity;
import com.dallavan.superapplocker.photovault.PhotoVaultPrefs;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.google.android.gms.ads.AdSize;

public class SdCardRequestFragment extends BaseFragment implements View.OnClickListener {

    public final static int MODE_HIDDEN_FOLDER = 1;

    private static final int REQUEST_CODE_SDCARD = 2;

    /**
     * Static flag set once a card-root tree is granted; nothing here resets it.
     */
    public static boolean sdCardGranted = false;

    /**
     * Request code for the document tree picker started in onClick.
     */
    public static final int REQUEST_OPEN_TREE = 2;

    /**
     * Kept in the arguments and read back in bindViews, so it survives process death.
     */
    private int launchMode;

    private SharedPreferences prefs;

    public static SdCardRequestFragment newInstance(int launchMode) {
        SdCardRequestFragment fragment = new SdCardRequestFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("launch_mode", launchMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inflates the same layout that getLayoutId names, directly rather than through the base
     * class.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_guide_request_sdcard,
                container, false /* attachToRoot */);
    }

    @Override
    protected void initViews(View view) {
        bindViews(view);
    }

    public void bindViews(View view) {
        prefs = PhotoVaultPrefs.getPrefs(getContext());
        // Any value other than MODE_HIDDEN_FOLDER leads to the toast-and-close path after a grant.
        launchMode = getArguments().getInt("launch_mode");


        Toolbar toolbar = view.findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        setupAdView(getView());
        view.findViewById(R.id.viewOk).setOnClickListener(this);
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        toolbar.setTitle(getString(R.string.require));
        super.setupToolbar(toolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewOk:

                //get the SD Card permission
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The picker result comes back to this fragment's onActivityResult because the
                // fragment, not the activity, starts it.
                startActivityForResult(intent, REQUEST_OPEN_TREE);

                break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only RESULT_OK is handled; a cancelled picker leaves the screen open with no message.
        switch (resultCode) {
            case Activity.RESULT_OK:

                Uri uri = result.getData();
                // A null URI, or one that VaultFileUtils.isSdCardRootUri rejects, gets the failure
                // toast, and the screen stays open for another try.
                if (uri != null && VaultFileUtils.isSdCardRootUri(uri)) {
                    sdCardGranted = true;
                    getActivity().grantUriPermission(getActivity().getPackageName(), uri, Intent
                            .FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Taking the persistable grant keeps access across restarts, so the stored URI
                    // stays usable later. Without it the grant would end with the process.
                    getActivity().getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    prefs.edit().putString("key_root_path", uri.toString()).apply();
                    // Mirrors FileSelectFragment's menu handler now that access exists. In none
                    // mode it opens the hidden-folder list; in single mode it hides straight into
                    // the saved folder position.
                    if (launchMode == MODE_HIDDEN_FOLDER) {

                        switch (prefs.getInt("key_hidden_folder_select", PhotoVaultPrefs.SELECT_MODE_NONE)) {
                            case PhotoVaultPrefs.SELECT_MODE_NONE:
                                //Open select hidden folder view
                                AppUtils.addFragment(getActivity().getSupportFragmentManager(), HiddenFolderFragment.newInstance());
                                break;
                            case PhotoVaultPrefs.SELECT_MODE_SINGLE: {
                                int folderPosition = prefs.getInt("key_hidden_folder_position", 0);
                                VaultFileUtils.hideFiles(getContext(), getActivity().getSupportFragmentManager(),
                                        1, folderPosition,((PhotoVaultActivity) getActivity()).getVaultDatabase());
                                break;
                            }
                        }
                    } else {
                        ToastUtil.showSuccessToast(getContext(), getString(R.string.request_success_and_do_again));
                        // Popping the back stack removes this screen and returns to whatever added
                        // it.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                } else {
                    ToastUtil.showWarningToast(getContext(), getString(R.string.request_fail));
                }


        }
    }

    private void setupAdView(View view) {
        FrameLayout adsView = view.findViewById(R.id.ad_view);
        new BannerAdBuilder(view.getContext(),adsView).setAdSize(AdSize.BANNER)
                .setAdUnitId(view.getContext().getString(R.string.admob_banner_id)).build();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_guide_request_sdcard;
    }
}
