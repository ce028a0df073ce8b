/*
 * Shows the photo vault's folders as a list or a two-column grid and lets the user add, rename,
 * delete, export and unhide them. On setup it reads the saved layout mode and loads folder data on
 * a background task through VaultFileUtils.loadFolders. It then builds a GridFolderAdapter whose
 * toggle callbacks come back here: onEnabled opens the folder's files, and onDisabled opens an
 * action menu for that folder. The static VaultFileUtils.folders list (indexed by
 * selectedPosition) and filesByFolder (keyed by folder id) are shared state that the actions read
 * next to the PhotoVaultDatabase taken from the host activity. Unhiding goes through UnhideDialog,
 * whose onUnhide callback checks the saved SD card tree permission before unhideFolder moves the
 * files out.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.adapter2.GridFolderAdapter;
import com.dallavan.superapplocker.listener.ToggleListener;
import com.dallavan.superapplocker.photovault.PhotoVaultActivity;
import com.dallavan.superapplocker.photovault.PhotoVaultDatabase;
import com.dallavan.superapplocker.photovault.PhotoVaultPrefs;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.photovault.picker.UnhideDialog;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.util.MediaScanner;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.util.List;

/**
 * Receives folder taps from the adapter through ToggleListener and the chosen unhide destination
 * through UnhideDialog.OnUnhideListener. Several dialog callbacks run long after the tap, so the
 * folder they act on is carried between them in selectedPosition.
 */
public class FolderListFragment extends BaseFragment implements View.OnClickListener, ToggleListener, UnhideDialog.OnUnhideListener {

    /**
     * These are indexes into the item array built in onDisabled, so their order must match it:
     * rename first, delete second, and unhide third only when the folder holds files.
     */
    private static final int ACTION_RENAME = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_UNHIDE = 2;
    private static final int ACTION_EXPORT = 3;
    /**
     * Not a menu index: it is passed to showNewFolderDialog so that onNewFolderConfirmed can tell
     * creating a folder apart from renaming one.
     */
    private static final int ACTION_ADD = 4;

    /**
     * Starting file count given to a folder created from the new-folder dialog.
     */
    private static final int NO_FILES = 0;

    private RecyclerView folderList;
    private GridFolderAdapter folderAdapter;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabPictures;
    private FloatingActionButton fabFolderAdd;
    private FloatingActionButton fabVideo;
    private ProgressBar progressBar;
    private PhotoVaultDatabase vaultRepository;
    private SharedPreferences prefs;
    /**
     * Position in VaultFileUtils.folders of the folder whose action menu was opened last. Rename,
     * delete, export and unhide all read it later from dialog callbacks, so onDisabled must set it
     * before any of those run.
     */
    private int selectedPosition;
    /**
     * Holds GridFolderAdapter.MODE_LIST or MODE_GRID and is saved under key_type_list whenever the
     * recycler layout is rebuilt.
     */
    private int viewType;
    /**
     * Destination of the unhide in progress. showPathDialog sets it to the folder-level path, and
     * unhideFolder overwrites it for each file on the background thread.
     */
    private String targetPath;
    private Menu toolbarMenu;
    private AlertDialog currentDialog;
    private UnhideDialog unhideDialog;
    private InterstitialAd adManager;
    /**
     * Number of files that could not be copied back during the last unhideFolder run. It is reset
     * to zero at the start and reported in the closing toast.
     */
    private int errorCount;

    public static FolderListFragment newInstance() {
        return new FolderListFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_photo_vault;
    }

    @Override
    protected void initViews(View view) {
        setupViews(view);
    }


    /**
     * setupToolbar must run first because updateViewTypeIcon reads toolbarMenu, which it fills.
     * The repository must also be set before loadFolders, because the background load is skipped
     * when it is null.
     */
    public void setupViews(View view) {
        setupToolbar(view);

        this.prefs = PhotoVaultPrefs.getPrefs(getContext());
        // Casts the host activity, so this fragment only works inside PhotoVaultActivity; any
        // other host throws ClassCastException here.
        this.vaultRepository = ((PhotoVaultActivity) getActivity()).getVaultDatabase();

        progressBar = view.findViewById(R.id.progessBarLoadFolder);
        //fabMenu
        fabMenu = view.findViewById(R.id.fabMenu);
        fabMenu.setClosedOnTouchOutside(true);
        fabPictures = view.findViewById(R.id.fabPictures);
        fabVideo = view.findViewById(R.id.fabVideo);
        fabFolderAdd = view.findViewById(R.id.fabFolderAdd);
        fabPictures.setOnClickListener(this);
        fabVideo.setOnClickListener(this);
        fabFolderAdd.setOnClickListener(this);
        //recycleView
        this.viewType = prefs.getInt("key_type_list", GridFolderAdapter.MODE_LIST);
        folderList = view.findViewById(R.id.listFolder);
        // The first toolbar menu item is used as the layout toggle. Its icon is set to show the
        // mode the user can switch to.
        updateViewTypeIcon(toolbarMenu.getItem(0));
        //show folders
        loadFolders();

        setupAds(getView());
        setupScrollListener();
        LockItemRegistry.initItems();
    }

    @SuppressLint("NewApi")
    private void setupScrollListener() {
        folderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Hides the floating menu button while the content scrolls down and shows it again
                // on any upward scroll. A dy of zero leaves the button as it is.
                if (dy > 0) {
                    // Scroll Down
                    fabMenu.hideMenuButton(true);
                }
                else if (dy < 0) {
                    // Scroll Up
                    fabMenu.showMenuButton(true);
                }
            }
        });
    }

    private void setupAds(View view) {
        FrameLayout adContainer = view.findViewById(R.id.ad_view);
        new BannerAdBuilder(view.getContext(), adContainer).setAdSize(AdSize.BANNER)
                .setAdUnitId(view.getContext().getString(R.string.admob_banner_id))
                .build();
        // The interstitial is built with auto-show turned off and loaded ahead of time.
        adManager = InterstitialAd.create(context)
                .setAutoShow(false)
                .setAdUnitId(getString(R.string.admob_full_id));
        adManager.load();
    }

    /**
     * The icon and title name the other mode: in list mode the item offers grid, and in grid mode
     * it offers list.
     */
    private void updateViewTypeIcon(MenuItem item) {
        if (viewType == GridFolderAdapter.MODE_LIST) {
            item.setIcon(R.drawable.ic_grid);
            item.setTitle(getString(R.string.grid));
        } else {
            item.setIcon(R.drawable.ic_list);
            item.setTitle(getString(R.string.list));
        }
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbarMenu = toolbar.getMenu();
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
    }

    private void onNavigationClick(View v) {
        getActivity().finish();
    }

    private boolean onMenuItemClick(MenuItem item) {
        // Flips between the two modes and rebuilds the adapter and layout manager through
        // setupRecyclerLayout, which also saves the new mode.
        if (item.getItemId() == R.id.action_list) {
            if (viewType == GridFolderAdapter.MODE_LIST) {
                viewType = GridFolderAdapter.MODE_GRID;
            } else {
                viewType = GridFolderAdapter.MODE_LIST;
            }
            updateViewTypeIcon(item);
            setupRecyclerLayout();

            folderList.setAdapter(folderAdapter);
        }
        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saves the current time in milliseconds, as a string, each time the fragment resumes.
        prefs.edit().putString("key_use_last_time", System.currentTimeMillis() + "").apply();
    }

    /**
     * Creates a new adapter on every call, so the previous adapter and its listener are dropped.
     * The grid mode uses two staggered vertical columns. The mode is saved at the end, so
     * setupViews restores it the next time the fragment opens.
     */
    public void setupRecyclerLayout() {
        folderAdapter = new GridFolderAdapter(getActivity(), viewType);
        folderAdapter.setListener(this);
        fabMenu.showMenuButton(true);
        if (viewType == GridFolderAdapter.MODE_LIST) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            folderList.setLayoutManager(layoutManager);
            folderList.setAdapter(folderAdapter);
        } else {
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            // Allows the staggered grid to move items between columns to close gaps left after
            // changes.
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            folderList.setLayoutManager(layoutManager);
            folderList.setAdapter(folderAdapter);
        }
        prefs.edit().putInt("key_type_list", viewType).apply();
    }

    @Override
    public void onEnabled(int position) {
        prefs.edit().putInt("key_hidden_folder_select", PhotoVaultPrefs.SELECT_MODE_SINGLE).apply();
        prefs.edit().putInt("key_hidden_folder_position", position).apply();
        HiddenFilesFragment fragment = HiddenFilesFragment.newInstance();
        AppUtils.addFragment(getActivity().getSupportFragmentManager(), fragment);
    }

    @Override
    public void onDisabled(int position) {
        selectedPosition = position;
        VaultVideo vaultItem = VaultFileUtils.folders.get(this.selectedPosition);
        int sizeFolder = VaultFileUtils.folders.size();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(vaultItem.getName());
        String[] actions;
        // A file count above zero adds the unhide choice, and unhideFolder lowers it by one per
        // file.
        if (vaultItem.getFileSum() > 0) {
            actions = new String[]{getString(R.string.rename), getString(R.string.delete), getString(R.string.unhide)};
        } else {
            actions = new String[]{getString(R.string.rename), getString(R.string.delete)};
        }
        // For example, a folder with 3 files lists three items, and tapping the third passes which
        // = 2, which is ACTION_UNHIDE. An empty folder lists only two items, so it can never reach
        // the unhide case.
        builder.setItems(actions, (dialog, which) -> onItemActionSelected(sizeFolder, vaultItem, dialog, which));
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * sizeFolder stops the last remaining folder from being deleted: with a count of 1, a warning
     * toast is shown instead. A folder that still holds files needs confirmation first, while an
     * empty folder is deleted at once.
     */
    private void onItemActionSelected(int sizeFolder, VaultVideo vaultItem, DialogInterface dialog, int which) {
        switch (which) {
            case ACTION_RENAME:
                showNewFolderDialog(getString(R.string.rename), ACTION_RENAME);
                break;
            case ACTION_DELETE:
                if (sizeFolder != 1) {
                    if (vaultItem.getFileSum() > 0) {
                        showDeleteConfirm(vaultItem);
                    } else {
                        deleteFolder(vaultItem);
                    }
                } else {
                    ToastUtil.showWarningToast(getContext(), getString(R.string.can_not_delete_folder));
                }
                break;
            case ACTION_UNHIDE:
                showPathDialog();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Closes the floating menu if it is open, then opens UnhideDialog. The dialog offers two
     * choices: the folder's path under unhideDir or the files' original paths. The chosen key
     * comes back through onUnhide.
     */
    private void showPathDialog() {
        if (fabMenu.isOpened()) {
            fabMenu.close(true);
        }
        VaultVideo vaultItem = VaultFileUtils.folders.get(this.selectedPosition);
        unhideDialog = UnhideDialog.newInstance(UnhideDialog.TYPE_VIDEO);
        unhideDialog.setListener(this);
        Bundle b = new Bundle();
        // For example, an unhideDir of "/u" and a folder named "Trip" give "/u/Trip".
        targetPath = VaultFileUtils.unhideDir + "/" + vaultItem.getName();
        b.putString("other_path", targetPath);
        b.putString("origin_path", getString(R.string.original_path));
        unhideDialog.setArguments(b);
        unhideDialog.show(getActivity().getSupportFragmentManager(), UnhideDialog.class.getSimpleName());
    }

    /**
     * Asks before exporting the selected folder. Only the positive button goes on to exportFolder.
     */
    private void showExportConfirm() {
        if (fabMenu.isOpened()) {
            fabMenu.close(true);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.attention))
                .setMessage(getString(R.string.export_folder))
                .setPositiveButton(getString(R.string.export), (dialog, which) -> onExportConfirmed(dialog, which))
                .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissExportDialog(dialog, which));
        currentDialog = builder.create();
        currentDialog.show();
    }

    private void onExportConfirmed(DialogInterface dialog, int which) {
        exportFolder();
        dialog.dismiss();
    }

    private static void dismissExportDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Copies each file of the selected folder to exportDir/folderName/originName on a background
     * task. The hidden copies and their database rows are left in place.
     */
    private void exportFolder() {
        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog progressDialog = new ProgressDialog(FolderListFragment.this.getContext());

            @SuppressWarnings("unchecked")
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog.setMessage(FolderListFragment.this.getString(R.string.please_wait));
                progressDialog.show();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Void doInBackground(Void... params) {
                if (VaultFileUtils.folders != null && VaultFileUtils.filesByFolder != null) {
                    VaultVideo vaultItem = VaultFileUtils.folders.get(selectedPosition);
                    // Files are grouped by folder id, which is used as the map key.
                    List<VaultFileInfo> files = VaultFileUtils.filesByFolder.get(vaultItem.getFolderId());
                    if (files != null) {
                        for (VaultFileInfo fileInfo : files) {
                            String outPut = VaultFileUtils.exportDir + "/" + vaultItem.getName() + "/" + fileInfo.getOriginName();
                            // The target folder is created before the first copy. On later files
                            // exists() returns true and mkdirs is skipped.
                            File outPutDir = new File(VaultFileUtils.exportDir + "/" + vaultItem.getName());
                            if (!outPutDir.exists()) {
                                outPutDir.mkdirs();
                            }
                            // Only files whose copy returns true are registered with the media
                            // store under their exported path.
                            if (VaultFileUtils.copyFileContent(fileInfo.getHiddenPath(), outPut)) {
                                MediaScanner.insertIntoMediaStore(getContext(), outPut, fileInfo.getMediaType());
                            }
                        }
                    }
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Void vo) {
                super.onPostExecute(vo);
                progressDialog.dismiss();
                ToastUtil.showSuccessToast(FolderListFragment.this.getContext(), getString(R.string.export_successfully));
            }
        }.execute();
    }

    /**
     * Uses the dialog_delete_folder layout as the dialog body. Only the OK button goes on to
     * deleteFolder.
     */
    private void showDeleteConfirm(VaultVideo item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_delete_folder, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.attention))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> onDeleteConfirmed(item, dialog, which))
                .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissDeleteDialog(dialog, which));
        currentDialog = builder.create();
        currentDialog.show();
    }

    private void onDeleteConfirmed(VaultVideo item, DialogInterface dialog, int which) {
        deleteFolder(item);
        dialog.dismiss();
    }

    private static void dismissDeleteDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Removes the folder at selectedPosition from the adapter and drops its cached file list by
     * folder id. It then deletes the folder's directory under hiddenStorageDir recursively and
     * removes the file rows and then the folder row from the database.
     */
    private void deleteFolder(VaultVideo item) {
        fabMenu.showMenuButton(true);
        folderAdapter.removeFolder(selectedPosition);
        VaultFileUtils.filesByFolder.remove(Integer.valueOf(item.getFolderId()));
        String deletePath = VaultFileUtils.hiddenStorageDir + "/" + item.getName();
        File delFile = new File(deletePath);
        VaultFileUtils.deleteRecursively(delFile);
        vaultRepository.deleteFilesOfFolder(item);
        vaultRepository.deleteFolder(item);
        ToastUtil.showSuccessToast(getContext(), getString(R.string.delete_succes));
    }

    @Override
    public void onClick(View v) {
        // The folder button asks for a new folder name. The video button opens the picker with
        // type 1, and the pictures button opens it with type 0.
        switch (v.getId()) {
            case R.id.fabFolderAdd:
                showNewFolderDialog(getString(R.string.new_folder), ACTION_ADD);
                break;
            case R.id.fabVideo:
                openAddFolderType(1);
                break;
            case R.id.fabPictures:
                openAddFolderType(0);
                break;
        }
    }

    /**
     * Closes the floating menu without animation, adds FolderSelectFragment for the given type,
     * and sets the selection mode to none.
     */
    private void openAddFolderType(int type) {
        if (fabMenu.isOpened()) {
            fabMenu.close(false);
        }
        FolderSelectFragment fragment = FolderSelectFragment.newInstance(type);
        AppUtils.addFragment(getActivity().getSupportFragmentManager(), fragment);
        prefs.edit().putInt("key_hidden_folder_select", PhotoVaultPrefs.SELECT_MODE_NONE).apply();
    }

    /**
     * One dialog serves both creating and renaming a folder, and the action argument decides which
     * path onNewFolderConfirmed takes. The keyboard is requested in the show listener, once the
     * text field is on screen.
     */
    private void showNewFolderDialog(String title, int action) {
        if (fabMenu.isOpened()) {
            fabMenu.close(true);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.dialog_new_folder, null);
        builder.setView(v);
        EditText edtFolder = v.findViewById(R.id.edtFolerName);
        edtFolder.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only shows a warning once the text reaches 30 characters, and it shows again on
                // each further edit at that length. Input is never limited or blocked.
                if (edtFolder.getText().length() < 30) {

                } else {
                    ToastUtil.showWarningToast(getContext(), getString(R.string.name_is_too_long));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.setTitle(title)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> onNewFolderConfirmed(edtFolder, action, dialog, which))
                .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissNewFolderDialog(dialog, which));
        currentDialog = builder.create();
        currentDialog.setOnShowListener(dialog -> showSoftKeyboard(edtFolder, dialog));
        currentDialog.show();
    }

    /**
     * Names that are empty or only whitespace are rejected. Uniqueness is checked against the
     * trimmed name, while the text as typed is what gets stored and used in paths.
     */
    private void onNewFolderConfirmed(EditText edtFolder, int action, DialogInterface dialog, int which) {
        String folderName = edtFolder.getText().toString();
        String trimmedName = folderName.trim();
        if (trimmedName.equals("") || folderName.length() < 1) {
            ToastUtil.showWarningToast(getContext(), getString(R.string.file_name_empty));
        } else {
            if (VaultFileUtils.isNewFolderName(trimmedName) && VaultFileUtils.folders != null) {
                if (action == ACTION_ADD) {
                    // A new folder starts with NO_FILES. After it is inserted,
                    // VaultFileUtils.folders is reloaded from the database instead of being
                    // appended to.
                    VaultVideo newItem = new VaultVideo(folderName, NO_FILES);
                    vaultRepository.insertFolder(newItem);
                    folderAdapter.addFolder(newItem);
                    VaultFileUtils.folders = vaultRepository.getAllFolders();
                    fabMenu.showMenuButton(true);
                } else if (action == ACTION_RENAME) {
                    // Renaming first moves the directory under hiddenStorageDir to the new name.
                    // It then updates the folder row and the adapter item, and finally updates
                    // every stored hidden path of the folder's files.
                    VaultVideo item = VaultFileUtils.folders.get(selectedPosition);
                    String oldName = VaultFileUtils.hiddenStorageDir + "/" + item.getName();
                    String newName = VaultFileUtils.hiddenStorageDir + "/" + folderName;
                    VaultFileUtils.unhideFileTo(oldName, newName);
                    item.setName(folderName);

                    DebugLog.d("UPDATE " + vaultRepository.updateFolder(item) + " " + item.getFolderId());
                    folderAdapter.refreshItem(selectedPosition);
                    // renameFilesInFolder reads the name of the folder at selectedPosition, so it
                    // must run after setName has changed that name.
                    renameFilesInFolder();
                }
            } else {
                ToastUtil.showWarningToast(getContext(), getString(R.string.file_name_exist));
            }
        }
        // The dialog is dismissed in every branch, including the warning cases.
        dialog.dismiss();
    }

    private static void dismissNewFolderDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showSoftKeyboard(View view, DialogInterface dialog) {
        // The dialog argument is not used; only the text field is passed to the input method
        // manager.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Rewrites each file's hidden path from the folder's current name and the file's hidden name,
     * and saves each file to the database. It relies on setName having already run on the folder
     * at selectedPosition.
     */
    private void renameFilesInFolder() {
        if (VaultFileUtils.filesByFolder != null && VaultFileUtils.folders != null) {
            VaultVideo folder = VaultFileUtils.folders.get(selectedPosition);
            List<VaultFileInfo> files = VaultFileUtils.filesByFolder.get(folder.getFolderId());
            if (files != null) {
                for (VaultFileInfo item : files) {
                    DebugLog.d("UPDATERENAME " + item.getHiddenPath());
                    // Example: hiddenStorageDir "/v", folder "Trip", hidden name "a.jpg" gives
                    // "/v/Trip/a.jpg".
                    String newName = VaultFileUtils.hiddenStorageDir + "/" + folder.getName() + "/" + item.getHiddenName();
                    item.setHiddenPath(newName);
                    DebugLog.d("UPDATERENAME " + newName + "  " + vaultRepository.updateFile(item));
                }

            }
        }
    }

    public FloatingActionMenu getFabMenu() {
        return fabMenu;
    }

    /**
     * Shows the progress bar and fills the VaultFileUtils folder data off the main thread. It then
     * builds the adapter and layout in onPostExecute, which runs on the main thread where views
     * may be changed.
     */
    private void loadFolders() {
        new AsyncTask<Void, Void, Void>() {
            @SuppressWarnings("unchecked")
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);

            }

            @SuppressWarnings("unchecked")
            @Override
            protected Void doInBackground(Void... params) {
                if (vaultRepository != null) {
                    VaultFileUtils.loadFolders(FolderListFragment.this.getContext(), vaultRepository);
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Void vo) {
                super.onPostExecute(vo);
                setupRecyclerLayout();
                progressBar.setVisibility(View.GONE);
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        if (unhideDialog != null) {
            unhideDialog.dismiss();
        }
    }

    /**
     * Moves each file of the selected folder out of the vault on a background task. With the key
     * "origin_path", files go back to their original paths. Any other key sends them to
     * unhideDir/folderName/originName.
     */
    private void unhideFolder(final String pathKey) {
        errorCount = 0;
        // The folder is read on the calling thread before the task starts, so a later change to
        // selectedPosition does not affect this run.
        final VaultVideo folder = VaultFileUtils.folders.get(selectedPosition);
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog = new ProgressDialog(FolderListFragment.this.getContext());

            @SuppressWarnings("unchecked")
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(FolderListFragment.this.getString(R.string.please_wait));
                progressDialog.show();

            }

            @SuppressWarnings("unchecked")
            @Override
            protected Void doInBackground(Void... params) {
                if (VaultFileUtils.filesByFolder != null) {
                    List<VaultFileInfo> files = VaultFileUtils.filesByFolder.get(folder.getFolderId());
                    if (files != null) {
                        for (VaultFileInfo fileInfo : files) {
                            // For example, an unhideDir of "/u", a folder named "Trip" and an
                            // origin name of "a.jpg" give "/u/Trip/a.jpg". Only the final else
                            // branch uses this path.
                            targetPath = VaultFileUtils.unhideDir + "/" + folder.getName() + "/" + fileInfo.getOriginName();
                            if (pathKey.equals("origin_path")) {
                                boolean isOutside = VaultFileUtils.isOutsideStorage(fileInfo.getOriginPath());
                                // Here the saved tree URI is only tested for presence; the copy
                                // itself uses the root path stored with each file.
                                String sdCardPath = prefs.getString("key_root_path", null);
                                if (isOutside && sdCardPath != null) {
                                    Uri treeUri = Uri.parse(fileInfo.getRootPath());
                                    DocumentFile rootFile = DocumentFile.fromTreeUri(getActivity(), treeUri);
                                    // If the tree is gone or the copy fails, the file is left
                                    // hidden and counted as an error, and its database row is kept.
                                    if (rootFile.exists() && VaultFileUtils.copyThenDelete(
                                                getContext(),
                                                fileInfo.getRootPath(),
                                                fileInfo.getHiddenPath(),
                                                fileInfo.getOriginPath())) {
                                        // The file count goes down and the row is deleted once
                                        // the file is copied back.
                                        folder.setFileSum(folder.getFileSum() - 1);
                                        vaultRepository.deleteFile(fileInfo);
                                        MediaScanner.insertIntoMediaStore(
                                                getActivity(),
                                                fileInfo.getOriginPath(),
                                                fileInfo.getMediaType());
                                    } else {
                                        errorCount++;
                                    }
                                } else {
                                    // Handles files not on outside storage, and any file when no
                                    // tree URI is saved: each is moved straight back to its
                                    // original path with unhideFile.
                                    folder.setFileSum(folder.getFileSum() - 1);
                                    vaultRepository.deleteFile(fileInfo);
                                    VaultFileUtils.unhideFile(
                                            folder.getName(),
                                            fileInfo.getHiddenPath(),
                                            fileInfo.getOriginPath());
                                    MediaScanner.insertIntoMediaStore(
                                            getActivity(),
                                            fileInfo.getOriginPath(),
                                            fileInfo.getMediaType());
                                }
                            } else {
                                // Any key other than origin_path sends the file into the folder
                                // under unhideDir and registers that new path with the media
                                // store.
                                folder.setFileSum(folder.getFileSum() - 1);
                                vaultRepository.deleteFile(fileInfo);
                                VaultFileUtils.unhideFile(
                                        folder.getName(),
                                        fileInfo.getHiddenPath(),
                                        targetPath);
                                MediaScanner.insertIntoMediaStore(
                                        getActivity(),
                                        targetPath,
                                        fileInfo.getMediaType());
                            }
                        }
                    }
                    // After the loop, the lowered file count is saved. The VaultFileUtils folder
                    // data is then reloaded before onPostExecute refreshes the adapter.
                    vaultRepository.updateFolder(folder);
                    VaultFileUtils.loadFolders(FolderListFragment.this.getContext(), vaultRepository);
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Void vo) {
                super.onPostExecute(vo);
                progressDialog.dismiss();
                // For example, 2 failed files produce a warning toast built from the done text, ".
                // 2 " and the file error text. With no failures, the success toast is shown
                // instead.
                if (errorCount > 0) {
                    ToastUtil.showWarningToast(getActivity(), getString(R.string.done) + ". "
                            + errorCount + " " + getString(R.string.file_error));
                } else {
                    ToastUtil.showSuccessToast(getActivity(), getString(R.string.unhide_successfully));
                }
                folderAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onUnhide(final String pathKey, int dialogType) {
        String sdCardPath = prefs.getString("key_root_path", null);
        if (sdCardPath != null) {
            Uri treeUri = Uri.parse(sdCardPath);
            boolean success = DocumentFile.fromTreeUri(getActivity(), treeUri).canWrite();
            if (!success) {
                AppUtils.addFragment(getActivity().getSupportFragmentManager(),
                        SdCardRequestFragment.newInstance(2));
                return;
            }
        }
        unhideFolder(pathKey);
    }

}
