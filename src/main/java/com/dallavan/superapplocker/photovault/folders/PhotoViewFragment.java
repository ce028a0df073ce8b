/*
 * Shows the hidden photos of VaultFileUtils.rootFiles in a swipeable pager and acts on the photo
 * on screen: delete, unhide or share. setupViews opens the pager on the file whose id was passed
 * in and sets currentIndex and currentFile, and the page listener keeps them in step as the user
 * swipes. Every action reads currentFile and currentFolder. Unhide goes through UnhideDialog,
 * which calls back onUnhide with the chosen destination key. Unhide and delete both update the
 * vault database and the folder count, broadcast an action, then leave the screen. Share renames
 * the hidden file while it is out, and onResume renames it back.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.applock.ImageDecoder;
import com.dallavan.superapplocker.photovault.PhotoVaultActivity;
import com.dallavan.superapplocker.photovault.PhotoVaultDatabase;
import com.dallavan.superapplocker.photovault.PhotoVaultPrefs;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.photovault.picker.UnhideDialog;
import com.dallavan.superapplocker.photovault.view.HackyViewPager;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.FileUriUtil;
import com.dallavan.superapplocker.util.MediaScanner;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewFragment extends BaseFragment implements View.OnClickListener, UnhideDialog.OnUnhideListener {

    /**
     * Folder taken from VaultFileUtils.folders at folderPosition; unhide and delete lower its file
     * count and write it back through vault.
     */
    private VaultVideo currentFolder;
    private int folderPosition;
    private AlertDialog deleteDialog;
    private String destPath;
    /**
     * File on the visible page. onPageSelected reassigns it, and delete, unhide and share all act
     * on it.
     */
    private VaultFileInfo currentFile;
    private int fileId;
    private PhotoVaultDatabase vault;
    private View rootView;
    private HackyViewPager viewPager;
    private Toolbar toolbar;
    private SharedPreferences prefs;
    /**
     * Page index of currentFile; deleteFile removes the entry at this index from rootFiles.
     */
    private int currentIndex;
    /**
     * Non-null once share has renamed the hidden file; onResume uses it to rename the file back.
     */
    private String sharedPath;
    private UnhideDialog unhideDialog;
    /**
     * Whether the top and bottom bars are hidden; each click on the pager flips it.
     */
    private boolean controlsHidden = false;
    private LinearLayout topBar, bottomBar;


    /**
     * Both values go into fields, not arguments, so they are lost if the system recreates the
     * fragment; fileId is matched against file ids, folderPosition indexes
     * VaultFileUtils.folders.
     */
    public static PhotoViewFragment newInstance(int fileId, int folderPosition) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        fragment.fileId = fileId;
        fragment.folderPosition = folderPosition;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    protected void initViews(View v) {
        setupViews(v);

    }


    public void setupViews(View view) {
        setupToolbar((Toolbar) view.findViewById(R.id.toolbar));
        // rootFiles must be refreshed before findPosition and the adapter read it, or the index
        // could point into an outdated list.
        VaultFileUtils.refreshRootFiles();
        prefs = PhotoVaultPrefs.getPrefs(getContext());
        currentIndex = findPosition(fileId);
        final PhotoPagerAdapter adapter;

        view.findViewById(R.id.viewUnhide).setOnClickListener(this);
        view.findViewById(R.id.viewDel).setOnClickListener(this);
        view.findViewById(R.id.viewShare).setOnClickListener(this);
        viewPager = view.findViewById(R.id.view_pager);
        setHasOptionsMenu(true);
        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        // The adapter is set first so the pager has items to move to.
        viewPager.setCurrentItem(currentIndex);
        // The page listener is only added below, so the starting file and folder are read here
        // directly rather than through onPageSelected.
        currentFile = VaultFileUtils.rootFiles.get(currentIndex);
        currentFolder = VaultFileUtils.folders.get(folderPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                currentFile = VaultFileUtils.rootFiles.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The host activity must be a PhotoVaultActivity, or this cast throws; the database is
        // needed by unhide and delete.
        vault = ((PhotoVaultActivity) getActivity()).getVaultDatabase();
    }

    private void loadBannerAd(View v) {
        FrameLayout frameLayout = v.findViewById(R.id.ad_view);
        new BannerAdBuilder(v.getContext(), frameLayout).setAdSize(com.google.android.gms.ads.AdSize.BANNER).setAdUnitId(v.getContext().getString(R.string.admob_banner_id)).load();
    }

    /**
     * Returns the index of the first file whose id equals fileId. If nothing matches, the
     * pager opens on index 0.
     */
    private int findPosition(int fileId) {
        for (int i = 0; i < VaultFileUtils.rootFiles.size(); i++) {
            if (VaultFileUtils.rootFiles.get(i).getId() == fileId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onUnhide(final String key, int mode) {
        unhideFile(key);
    }

    /**
     * Moves the file off the main thread behind a progress dialog. After the file is moved and
     * inserted into the media store, its row is deleted and the folder count drops by one. A failed
     * copy back to the SD card changes nothing and is reported.
     */
    private void unhideFile(final String key) {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            boolean failed;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The "origin_path" key puts the file back at its original path; any other key
                // uses destPath, which onClick set before showing the dialog.
                if (key == "origin_path") {
                    // A file from the SD card goes back through its granted tree, as in the other
                    // unhide flows.
                    if (currentFile.getRootPath() != null) {
                        failed = !VaultFileUtils.copyThenDelete(getContext(), currentFile.getRootPath(), currentFile.getHiddenPath(), currentFile.getOriginPath());
                        if (failed)
                            return null;
                    } else
                        VaultFileUtils.unhideFile(currentFolder.getName(), currentFile.getHiddenPath(), currentFile.getOriginPath());
                    MediaScanner.insertIntoMediaStore(getContext(), currentFile.getOriginPath(), currentFile.getMediaType());
                } else {
                    VaultFileUtils.unhideFile(currentFolder.getName(), currentFile.getHiddenPath(), destPath);
                    MediaScanner.insertIntoMediaStore(getContext(), destPath, currentFile.getMediaType());
                }
                // The row is removed only after the move; on the SD card path a failed copy
                // returns early and keeps the row.
                vault.deleteFile(currentFile);
                // The folder's file count must drop by one with each file removed, or the count
                // goes stale.
                currentFolder.setFileSum(currentFolder.getFileSum() - 1);
                vault.updateFolder(currentFolder);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                if (failed) {
                    ToastUtil.showWarningToastResource(getContext(), R.string.file_error);
                    return;
                }
                ToastUtil.showSuccessToast(getContext(), getString(R.string.unhide_successfully));
                sendAction("action_hidden_file_unhide");
                // Leaving the viewer means the pager is not shown again with the file that was
                // just moved out.
                getActivity().onBackPressed();
            }
        }.execute();
    }

    @Nullable
    @Override
    public View getView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public void onClick(View v) {
        Animation animUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        Animation animUpUp = AnimationUtils.loadAnimation(context, R.anim.slide_up_up);
        Animation animDown = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        Animation animDownDown = AnimationUtils.loadAnimation(context, R.anim.slide_down_down);
        int id = v.getId();
        // The pager id toggles the bars; any other id goes to the switch, where an unknown id does
        // nothing.
        if (id != R.id.view_pager) {
            switch (id) {
                case R.id.viewDel:
                    deleteFile();
                    break;
                case R.id.viewUnhide:
                    // TYPE_DEFAULT keeps both path texts visible in the dialog.
                    unhideDialog = UnhideDialog.newInstance(UnhideDialog.TYPE_DEFAULT);
                    unhideDialog.setListener(this);
                    Bundle bundle = new Bundle();
                    // This is the "other" destination, built as unhideDir/folder name/origin name.
                    // It is kept in a field because unhideFile reads it later.
                    destPath = VaultFileUtils.unhideDir + "/" + currentFolder.getName() + "/" + currentFile.getOriginName();
                    bundle.putString("other_path", destPath);
                    // The dialog shows both paths and hands back only the key of the chosen one,
                    // so this fragment resolves the path itself.
                    bundle.putString("origin_path", currentFile.getOriginPath());
                    unhideDialog.setArguments(bundle);
                    unhideDialog.show(getActivity().getSupportFragmentManager(), UnhideDialog.class.getSimpleName());
                    break;
                case R.id.viewShare:
                    String extension = VaultFileUtils.getFileExtension(currentFile.getOriginPath());
                    // Share renames the hidden file to a path with the real extension so
                    // receiving apps can read it. onResume moves it back afterwards.
                    sharedPath = currentFile.getHiddenPath() + "." + extension;
                    DebugLog.d("xxxxx: ", sharedPath);
                    // The file is renamed in place rather than copied; with extension jpg, a
                    // hidden path h becomes h.jpg.
                    VaultFileUtils.moveFile(currentFile.getHiddenPath(), sharedPath);
                    shareFile(getContext(), sharedPath);
                    break;
                default:
                    break;
            }
        } else {
            // toggle the top and bottom bars
            if (!controlsHidden) {
                controlsHidden = true;
                topBar.setVisibility(View.INVISIBLE);
                topBar.setAnimation(animUpUp);
                bottomBar.setVisibility(View.INVISIBLE);
                bottomBar.setAnimation(animDown);
            } else {
                controlsHidden = false;
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                topBar.setAnimation(animDownDown);
                bottomBar.setAnimation(animUp);
            }
        }
    }

    /**
     * A null path does nothing. Otherwise the file is wrapped in a URI from FileUriUtil and
     * offered through the system chooser.
     */
    public static void shareFile(Context context, String file) {
        if (file != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, FileUriUtil.getFileUri(context, new File(file)));
            context.startActivity(Intent.createChooser(share, "Share Audio File"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (deleteDialog != null) deleteDialog.dismiss();
        if (unhideDialog != null) unhideDialog.dismiss();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the return from the share chooser.
        super.onResume();
        // move the shared copy back to the hidden file path
        if (sharedPath != null)
            VaultFileUtils.moveFile(sharedPath, currentFile.getHiddenPath());
    }

    /**
     * Each page is a PhotoView for one entry of rootFiles, so the page count follows that list, or
     * is 0 when it is null.
     */
    class PhotoPagerAdapter extends PagerAdapter {


        public PhotoPagerAdapter() {
        }

        @Override
        public int getCount() {
            if (VaultFileUtils.rootFiles != null)
                return VaultFileUtils.rootFiles.size();
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        /**
         * Decodes the hidden file scaled to the screen width in pixels; a null bitmap leaves the
         * page blank.
         */
        public View createPage(ViewGroup parentView, final int pos) {
            final PhotoView imageView = new PhotoView(parentView.getContext());
            imageView.setAdjustViewBounds(true);
            if (VaultFileUtils.rootFiles != null) {
                VaultFileInfo fileInfo = VaultFileUtils.rootFiles.get(pos);
                // An entry with no hidden path shows the default image and is logged.
                if (fileInfo.getHiddenPath() != null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    Bitmap bitmap = new ImageDecoder(getActivity()).loadScaled(fileInfo.getHiddenPath(), displayMetrics.widthPixels);
                    DebugLog.d("mBitmapPickGallery ", " " + bitmap);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    imageView.setImageResource(R.drawable.default_image_folder_avatar);
                    DebugLog.d("GALLERYYYYY ERROR " + fileInfo.getOriginName());
                }
                // The page is added to the container only when rootFiles exists; the returned view
                // doubles as the page key.
                parentView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView in createPage.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a page matches only its own view.
            return view == object;
        }
    }

    /**
     * Asks for confirmation first. On OK, nothing changes unless the hidden file still exists on
     * disk; in that case the file, its database row and its rootFiles entry are removed and the
     * folder count drops by one.
     */
    private void deleteFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.message_delete_file))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File file = new File(currentFile.getHiddenPath());
                        if (file.exists()) {
                            file.delete();
                            vault.deleteFile(currentFile);
                            currentFolder.setFileSum(currentFolder.getFileSum() - 1);
                            vault.updateFolder(currentFolder);
                            // rootFiles is a static list on VaultFileUtils, so the entry is
                            // removed from it directly.
                            VaultFileUtils.rootFiles.remove(currentIndex);
                            ToastUtil.showSuccessToast(getContext(), getString(R.string.delete_succes));
                            sendAction("action_hidden_file_del");
                            getActivity().onBackPressed();
                        }
                    }
                }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        deleteDialog = builder.create();
        deleteDialog.show();

    }

    private void sendAction(String action) {
        // The broadcast carries only the action name, with no extras.
        Intent intent = new Intent(action);
        getActivity().sendBroadcast(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_photo_view;
    }
}
