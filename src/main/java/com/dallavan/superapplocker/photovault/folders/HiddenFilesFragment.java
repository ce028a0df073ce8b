/*
 * Shows the files of one hidden vault folder and lets the user open, sort, rename, delete, unhide
 * or add files. The folder is picked by a position stored in preferences, and its file list lives
 * in the shared static VaultFileUtils.hiddenFiles, which this fragment replaces, re-sorts and
 * reloads from PhotoVaultDatabase after each change before notifying the adapter. Taps and long
 * actions come back from HiddenFileAdapter through the selection and option listeners, and an edit
 * mode swaps the main toolbar and floating menu for an edit toolbar and a bottom bar with unhide
 * and delete. Bulk delete and unhide run in AsyncTasks that work through the selected entries,
 * update the folder's file count and reload the list, then leave edit mode. A broadcast receiver
 * registered at setup and unregistered in onDestroy reloads the list when files are deleted or
 * unhidden elsewhere.
 */
package com.dallavan.superapplocker.photovault.folders;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.bumptech.glide.Priority;
import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.adapter2.HiddenFileAdapter;
import com.dallavan.superapplocker.photovault.PhotoVaultActivity;
import com.dallavan.superapplocker.photovault.PhotoVaultDatabase;
import com.dallavan.superapplocker.photovault.PhotoVaultPrefs;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.photovault.picker.UnhideDialog;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.util.DateFormatUtil;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.FileUriUtil;
import com.dallavan.superapplocker.util.MediaScanner;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;

/**
 * Acts as its own click listener for the floating menu buttons and the edit bar, and as the
 * adapter's selection and option listener and the unhide dialog's callback target.
 */
public class HiddenFilesFragment extends BaseFragment
        implements View.OnClickListener, HiddenFileAdapter.SelectionListener,
        HiddenFileAdapter.OnOptionClickListener, UnhideDialog.OnUnhideListener {
    /**
     * Serves twice: as the fallback folder position when none is stored, and as the index of the
     * file whose image fills the collapsing header.
     */
    private static final int DEFAULT_INDEX = 0;

    private RecyclerView recyclerView;
    private HiddenFileAdapter adapter;
    private FloatingActionMenu fabMenu;
    private PhotoVaultDatabase database;
    private TextView fileCountText;
    private TextView emptyText;
    private View overlayEditBottom;
    /**
     * Taken from VaultFileUtils.folders at folderPosition; its file sum is lowered in memory by
     * the delete and unhide paths and then written back with database.updateFolder.
     */
    private VaultVideo folder;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private Toolbar toolbarEdit;
    private Menu toolbarMenu;
    /**
     * Also passed to PhotoViewFragment so the viewer can find the same folder.
     */
    private int folderPosition;

    private AppCompatImageView expandedImage;
    private AppBarLayout appBarLayout;
    private TextView tvTitleEdit;
    private View viewOverlay;
    private UnhideDialog unhideDialog;
    /**
     * Holds only the most recently built AlertDialog; each dialog method overwrites it, and onStop
     * dismisses whatever it points to.
     */
    private AlertDialog dialog;
    /**
     * Set when the unhide dialog is opened and set again for each selected file inside the unhide
     * background loop.
     */
    private String targetPath;
    /**
     * Index of the chosen sort field in the sort dialog's order: 0 added, 1 name, 2 file size.
     */
    private int sortBy;
    /**
     * Index of the chosen direction in the direction dialog's order: 0 descending, 1 ascending;
     * the stored default is 1.
     */
    private int sortDirection;

    private ImageView placeholderImage;
    private MenuItem selectAllItem;
    private SharedPreferences preferences;
    /**
     * Position of the view-mode item in the main toolbar menu, read once at the end of setupViews
     * to set its icon.
     */
    private int menuItemIndex = 2;
    /**
     * Reloads the folder's files from the database whenever a delete or unhide broadcast arrives,
     * so the screen follows changes made outside this fragment; the move action is registered but
     * does nothing here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case "action_hidden_file_del":
                    case "action_hidden_file_unhide":
                        // The list is rebuilt from the database instead of edited in place, so any
                        // entry removed elsewhere drops out.
                        VaultFileUtils.hiddenFiles = database.getFilesByFolderId(folder.getId());
                        VaultFileUtils.sortFiles(VaultFileUtils.hiddenFiles, sortBy, sortDirection);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                        // The count here comes from the reloaded list's size, not from the
                        // folder's stored sum.
                        fileCountText.setText(VaultFileUtils.hiddenFiles.size() + " " + getString(R.string.file));
                        fabMenu.showMenuButton(true);
                        break;
                    case "action_hidden_file_move":
                        break;
                }
            }
        }
    };

    public static HiddenFilesFragment newInstance() {
        return new HiddenFilesFragment();
    }

    @Override
    protected void initViews(View view) {
        setupViews(view);

    }

    /**
     * Order matters: the database and preferences are read before the folder is chosen, the
     * adapter exists before updateLayoutManager attaches it, and setupToolbars runs before the
     * view-mode icon is read from toolbarMenu at the end.
     */
    public void setupViews(View view) {
        collapsingToolbar = view.findViewById(R.id.collapse);
        database = ((PhotoVaultActivity) getActivity()).getVaultDatabase();
        preferences = PhotoVaultPrefs.getPrefs(getContext());
        // Without stored values the list sorts by field 0 (added) in direction 1 (ascending) and
        // opens the first folder.
        sortBy = preferences.getInt("key_sort_by", 0);
        sortDirection = preferences.getInt("key_sort_by_direction", 1);
        folderPosition = preferences.getInt("key_hidden_folder_position", DEFAULT_INDEX);
        // folder is assigned only inside this branch and is dereferenced just below, so both
        // static caches must be filled before this fragment is set up.
        if (VaultFileUtils.filesByFolder != null && VaultFileUtils.folders != null) {
            folder = VaultFileUtils.folders.get(folderPosition);
            DebugLog.d("FOLDERFOLDER GALLERYY " + VaultFileUtils.filesByFolder.size() + " " + folder.getName() + " " + VaultFileUtils.filesByFolder.get(folder.getId()));
            // A folder with no entry in filesByFolder is treated as empty: the shared list is
            // cleared instead of replaced.
            if (VaultFileUtils.filesByFolder.get(folder.getId()) != null)
                VaultFileUtils.hiddenFiles = VaultFileUtils.filesByFolder.get(folder.getId());
            else VaultFileUtils.hiddenFiles.clear();
        }
        fileCountText = view.findViewById(R.id.tvSumFile);
        // The first count shown comes from the folder's stored sum; later refreshes use the list
        // size or the sum, depending on the path.
        fileCountText.setText(folder.getFileSum() + " " + getString(R.string.file));
        appBarLayout = view.findViewById(R.id.app_bar);
        expandedImage = view.findViewById(R.id.expandedImage);
        overlayEditBottom = view.findViewById(R.id.viewOverlayEditBottom);
        view.findViewById(R.id.viewUnhideEdit).setOnClickListener(this);
        view.findViewById(R.id.viewDelEdit).setOnClickListener(this);
        recyclerView = view.findViewById(R.id.listFiles);
        adapter = new HiddenFileAdapter(getContext());
        adapter.setSelectionListener(this);
        adapter.setOptionListener(this);
        // The fragment opens in browse mode; taps open files until edit mode is entered.
        adapter.selectionMode = false;
        // updateLayoutManager also calls setAdapter, so the adapter must already exist here.
        updateLayoutManager();
        fabMenu = view.findViewById(R.id.fabMenu);
        fabMenu.setClosedOnTouchOutside(true);
        view.findViewById(R.id.fabPictures).setOnClickListener(this);
        view.findViewById(R.id.fabVideo).setOnClickListener(this);
        emptyText = view.findViewById(R.id.tvNoFile);
        setupAppBarListener();
        setupToolbars(view);
        registerHiddenFileReceiver();
        loadBannerAd(this.getView());
        addScrollListener();
        // Sorting after loading makes the first display follow the saved field and direction.
        VaultFileUtils.sortFiles(VaultFileUtils.hiddenFiles, sortBy, sortDirection);
        adapter.notifyDataSetChanged();
        updateEmptyState();
        // toolbarMenu is filled by setupToolbars above; with menuItemIndex 2 this reads the third
        // item of the main menu.
        updateViewModeIcon(toolbarMenu.getItem(menuItemIndex));
    }

    @SuppressLint("NewApi")
    private void addScrollListener() {
        // Hides the floating menu button while the list scrolls down and shows it again on scroll
        // up, so it does not cover items being read.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of 0, such as a horizontal-only change, leaves the button as it is.
                if (dy > 0) fabMenu.hideMenuButton(true);
                else if (dy < 0) fabMenu.showMenuButton(true);
            }
        });
    }

    /**
     * A stored style of 2 gives the grid icon and title; any other value gives the list icon and
     * title.
     */
    private void updateViewModeIcon(MenuItem item) {
        if (PhotoVaultPrefs.getStyleAdapter(context) == 2) {
            item.setIcon(R.drawable.ic_grid);
            item.setTitle(getString(R.string.grid));
        } else {
            item.setIcon(R.drawable.ic_list);
            item.setTitle(getString(R.string.list));
        }
    }

    /**
     * Builds a standard banner into the ad_view frame using the banner unit id from resources.
     */
    private void loadBannerAd(View view) {
        FrameLayout bannerPanel = view.findViewById(R.id.ad_view);
        BannerAdBuilder bannerBuilder = new BannerAdBuilder(view.getContext(), bannerPanel);
        bannerBuilder.setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(view.getContext().getString(R.string.admob_banner_id))
                .build();
    }

    /**
     * Sets up two toolbars: the main one with back, sort, edit and view-mode actions, and the edit
     * toolbar, which stays hidden until enterEditMode shows it.
     */
    private void setupToolbars(View view) {
        toolbar = view.findViewById(R.id.toolbarHideFiles);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // getMenu returns the toolbar's own menu object, which inflateMenu below fills, so this
        // reference already holds the inflated items when setupViews reads it.
        toolbarMenu = toolbar.getMenu();
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        collapsingToolbar.setTitle(folder.getName());
        toolbar.inflateMenu(R.menu.menu_hidden_files);
        toolbar.setOnMenuItemClickListener(menuItem -> onMenuItemClick(menuItem));
        toolbarEdit = view.findViewById(R.id.toolbarHideFilesEdit);
        toolbarEdit.setNavigationIcon(R.drawable.ic_multiply);
        toolbarEdit.setNavigationOnClickListener(v -> onEditCloseClick(v));
        toolbarEdit.inflateMenu(R.menu.menu_hidden_files_edit);
        tvTitleEdit = toolbarEdit.findViewById(R.id.tvTitleFileEdit);
        // The edit counter uses the format selected/total, for example 0/12 for a folder of twelve
        // files.
        tvTitleEdit.setText("0/" + VaultFileUtils.hiddenFiles.size());
        toolbarEdit.setVisibility(View.GONE);
        toolbarEdit.setOnMenuItemClickListener(menuItem -> onSelectAllClick(menuItem));
    }

    private void onNavigationClick(View view) {
        getActivity().onBackPressed();
    }

    /**
     * Handles the main toolbar's actions; sort and edit are refused with a warning toast when the
     * folder has no files.
     */
    private boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_sort:
                if (VaultFileUtils.hiddenFiles.size() > 0) showSortByDialog();
                else ToastUtil.showWarningToast(context, getString(R.string.no_item));
                break;
            case R.id.action_edit:
                DebugLog.d("onOptionsItemSelected HIDDDDDDENN ");
                if (VaultFileUtils.hiddenFiles.size() > 0) {
                    // selectionMode is switched on before enterEditMode runs, since enterEditMode
                    // itself does not set it.
                    adapter.selectionMode = true;
                    adapter.notifyDataSetChanged();
                    enterEditMode();
                } else ToastUtil.showWarningToast(context, getString(R.string.no_item));
                break;
            case R.id.action_list:
                // Toggle between list (1) and grid (2)
                if (PhotoVaultPrefs.getStyleAdapter(context) == 1)
                    PhotoVaultPrefs.setStyleAdapter(2, context);
                else PhotoVaultPrefs.setStyleAdapter(1, context);
                // Rebuilding the layout manager and re-attaching the adapter applies the new style
                // at once, one column for list or two for grid.
                updateLayoutManager();
                updateViewModeIcon(menuItem);
                break;
            case android.R.id.home:
                DebugLog.d("onOptionsItemSelected hommeee ");
                getActivity().onBackPressed();
                break;
        }

        // Every branch ends here and returns false.
        return false;
    }

    private void onEditCloseClick(View view) {
        exitEditMode();
    }

    /**
     * Toggles between all selected and none selected; with 3 files and 1 selected, a click selects
     * all and shows 3/3, and the next click clears them and shows 0/3.
     */
    private boolean onSelectAllClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_select_all) {
            // Kept so enterEditMode can reset this item's icon the next time edit mode opens; it
            // stays null until select-all is clicked once.
            selectAllItem = menuItem;
            int total = VaultFileUtils.hiddenFiles.size();
            if (adapter.countSelected() < total) {
                adapter.selectAll(true);
                menuItem.setIcon(R.drawable.ic_check_square_button_outline);
                tvTitleEdit.setText(total + "/" + total);
            } else if (adapter.countSelected() == total) {
                adapter.selectAll(false);
                menuItem.setIcon(R.drawable.ic_square_button_outline);
                tvTitleEdit.setText("0/" + total);
            }
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    /**
     * Style 1 gives a single-column list; any other value gives a two-column grid.
     */
    public void updateLayoutManager() {
        if (PhotoVaultPrefs.getStyleAdapter(context) == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sorting takes two dialogs in a row: this one picks the field, and the direction dialog then
     * applies and saves both.
     */
    private void showSortByDialog() {
        String[] options = new String[]{getString(R.string.added), getString(R.string.name), getString(R.string.file_size)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.sort_by));
        builder.setItems(options, (dialogInterface, which) -> onSortFieldSelected(dialogInterface, which));
        dialog = builder.create();
        dialog.show();
    }

    private void onSortFieldSelected(DialogInterface dialogInterface, int which) {
        // sortBy changes as soon as a field is picked; if the direction dialog is then closed
        // without a choice, the new field is neither saved nor applied until the next sort of the
        // list, such as in exitEditMode or on a broadcast.
        sortBy = which;
        dialogInterface.dismiss();
        showSortDirectionDialog();
    }

    private void showSortDirectionDialog() {
        String[] options = new String[]{getString(R.string.descending), getString(R.string.ascending)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.sort_by));
        builder.setItems(options, (dialogInterface, which) -> onSortDirectionSelected(dialogInterface, which));
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies the sort, refreshes the list and header, and saves both values so the next setup
     * uses them.
     */
    private void onSortDirectionSelected(DialogInterface dialogInterface, int which) {
        sortDirection = which;
        VaultFileUtils.sortFiles(VaultFileUtils.hiddenFiles, sortBy, sortDirection);
        adapter.notifyDataSetChanged();
        updateEmptyState();
        preferences.edit().putInt("key_sort_by", sortBy).apply();
        preferences.edit().putInt("key_sort_by_direction", sortDirection).apply();
        dialogInterface.dismiss();
    }


    @SuppressLint("NewApi")
    private void setupFabAnimation() {
        fabMenu.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fabMenu.setVisibility(View.VISIBLE);
                fabMenu.setMenuButtonShowAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_bottom));
                fabMenu.setMenuButtonHideAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hide_to_bottom));
            }
        }, 300);

        recyclerView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> onRecyclerScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY));

    }

    private static void onRecyclerScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    }

    /**
     * Refreshes the collapsing header: an empty or null list shows the default folder avatar and
     * the empty text, otherwise the first file's image is loaded into the header.
     */
    private void updateEmptyState() {
        if (VaultFileUtils.hiddenFiles == null || VaultFileUtils.hiddenFiles.size() == 0) {
            expandedImage.setImageResource(R.drawable.default_image_folder_avatar);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            VaultFileInfo file = VaultFileUtils.hiddenFiles.get(DEFAULT_INDEX);
            // The folder avatar is both placeholder and error image, so the header never stays
            // blank while loading or when the file cannot be decoded.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.default_image_folder_avatar)
                    .error(R.drawable.default_image_folder_avatar)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);
            // Loads straight from the hidden copy on disk, since that is where the vault keeps the
            // file.
            com.bumptech.glide.Glide.with(context).load(new File(file.getHiddenPath())).apply(options).into(expandedImage);
            emptyText.setVisibility(View.GONE);
        }
    }

    public void setupAppBarListener() {
        // verticalOffset runs from 0 when fully expanded down to minus the total scroll range, so
        // a sum of zero means fully collapsed; the range is read once on the first callback and
        // cached.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isCollapsed = false;
            int scrollRange = -1;


            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    isCollapsed = true;
                } else if (isCollapsed) {
                    isCollapsed = false;
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hidden_files;
    }

    /**
     * The floating buttons open the folder picker for pictures (0) or videos (1); the edit bar
     * buttons act on the current selection.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabPictures:
                openFolderList(0);
                break;
            case R.id.fabVideo:
                openFolderList(1);
                break;
            case R.id.viewDelEdit:
                confirmDeleteSelected();
                break;
            case R.id.viewUnhideEdit:
                unhideSelectedFiles();
                break;
        }
    }

    /**
     * With at least one file selected, opens the unhide dialog, giving it a default target of the
     * unhide directory plus this folder's name and a label for the original location; the choice
     * returns through onUnhide.
     */
    private void unhideSelectedFiles() {
        if (adapter.countSelected() > 0) {
            unhideDialog = UnhideDialog.newInstance(UnhideDialog.TYPE_IMAGE);
            unhideDialog.setListener(this);
            Bundle bundle = new Bundle();
            targetPath = VaultFileUtils.unhideDir + "/" + folder.getName();
            bundle.putString("other_path", targetPath);
            bundle.putString("origin_path", getString(R.string.original_path));
            unhideDialog.setArguments(bundle);
            unhideDialog.show(getActivity().getSupportFragmentManager(), UnhideDialog.class.getSimpleName());
        } else {
            ToastUtil.showWarningToast(context, getString(R.string.no_item_selected));
        }
    }

    /**
     * Asks for confirmation before a bulk delete; with nothing selected only a warning toast is
     * shown.
     */
    private void confirmDeleteSelected() {
        if (adapter.countSelected() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.message_delete_file))
                    .setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> onDeleteConfirmed(dialogInterface, which))
                    .setNegativeButton(getString(android.R.string.cancel), (dialogInterface, which) -> dismissDeleteSelectedDialog(dialogInterface, which));
            dialog = builder.create();
            dialog.show();
        } else {
            ToastUtil.showWarningToast(context, getString(R.string.no_item_selected));
        }
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int which) {
        // The dialog is closed before the background delete starts, so the progress dialog is the
        // only one on screen.
        dialogInterface.dismiss();
        deleteSelectedFiles();
    }

    private static void dismissDeleteSelectedDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Deletes every selected file on a background thread behind a progress dialog, then refreshes
     * the screen on the main thread.
     */
    private void deleteSelectedFiles() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = new ProgressDialog(getContext());

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Walks the shared list; for each selected entry the stored file is removed if
                // present, then its database row.
                for (VaultFileInfo file : VaultFileUtils.hiddenFiles) {
                    if (file.isSelected()) {
                        File storedFile = new File(file.getHiddenPath());
                        if (storedFile.exists())
                            storedFile.delete();
                        database.deleteFile(file);
                        // The folder's count is lowered and written back after each file rather
                        // than once after the loop.
                        folder.setFileSum(folder.getFileSum() - 1);
                        database.updateFolder(folder);
                    }
                }
                // Reloading from the database replaces the list, so deleted entries disappear from
                // what the adapter is shown.
                VaultFileUtils.hiddenFiles = database.getFilesByFolderId(folder.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                // The count comes from the reloaded list's size.
                fileCountText.setText(VaultFileUtils.hiddenFiles.size() + " " + getString(R.string.file));
                // exitEditMode also re-sorts and refreshes the adapter, so no separate notify is
                // needed here.
                exitEditMode();
                updateEmptyState();
                ToastUtil.showWarningToast(context, getString(R.string.delete_succes));
            }
        }.execute();
    }

    // Delete single hidden file
    private void confirmDeleteFile(int position) {
        // The position is captured when this dialog is built and looked up in the shared list only
        // when OK is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.message_delete_file))
                .setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> onDeleteFileConfirmed(position, dialogInterface, which))
                .setNegativeButton(getString(android.R.string.cancel), (dialogInterface, which) -> dismissDeleteFileDialog(dialogInterface, which));
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Does the single-file delete on the main thread with the same steps as the bulk delete, but
     * removes the row through adapter.removeFile instead of reloading the list.
     */
    private void onDeleteFileConfirmed(int position, DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Shows the floating menu button again, since scrolling may have hidden it.
        fabMenu.showMenuButton(true);
        VaultFileInfo file = VaultFileUtils.hiddenFiles.get(position);
        File storedFile = new File(file.getHiddenPath());
        if (storedFile.exists())
            storedFile.delete();
        database.deleteFile(file);
        folder.setFileSum(folder.getFileSum() - 1);
        database.updateFolder(folder);
        adapter.removeFile(position);
        // The count is read from the shared list after adapter.removeFile has run.
        fileCountText.setText(VaultFileUtils.hiddenFiles.size() + " " + getString(R.string.file));
        updateEmptyState();
        ToastUtil.showWarningToast(context, getString(R.string.delete_succes));
    }

    private static void dismissDeleteFileDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Fills the details layout with the file's original name, hidden path, original path, size and
     * date added.
     */
    private void showFileDetails(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.details));
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_details_file, null);
        TextView txtNameFileOriginal = view.findViewById(R.id.tvNameFileOrigin);
        TextView txtHidePath = view.findViewById(R.id.tvHidePath);
        TextView txtOriginPath = view.findViewById(R.id.tvOriginPath);
        TextView txtFileSize = view.findViewById(R.id.tvFileSize);
        TextView txtAddedTime = view.findViewById(R.id.tvAddedTime);
        String sizeOfFile;
        VaultFileInfo file = VaultFileUtils.hiddenFiles.get(position);
        // The origin name is the display name (name.ext), and the origin path is the full
        // original path.
        txtNameFileOriginal.setText(file.getOriginName());
        txtHidePath.setText(file.getHiddenPath());
        txtOriginPath.setText(file.getOriginPath());
        sizeOfFile = VaultFileUtils.formatFileSize(file.getFileSize());

        // When formatFileSize returns null, the size field keeps whatever the layout set.
        if (sizeOfFile != null) {
            txtFileSize.setText(sizeOfFile);
        }
        // The date is shown as a short month name, a two-digit day and a four-digit year.
        txtAddedTime.setText(DateFormatUtil.formatDate(file.getDateAdded(), "MMM dd, yyyy"));
        builder.setView(view)
                .setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> dismissDetailsDialog(dialogInterface, which));
        dialog = builder.create();
        dialog.show();
    }

    private static void dismissDetailsDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    // Rename single hidden file
    private void showRenameDialog(int position) {
        // The rename dialog reuses the new-folder layout and its name field.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_folder, null);
        builder.setView(view);
        EditText edtFolderName = view.findViewById(R.id.edtFolerName);
        edtFolderName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Only warns: the toast fires on every change while the text is 30 or more
                // characters long, and the text is not cut.
                if (edtFolderName.getText().length() >= 30) {
                    ToastUtil.showWarningToast(context, getString(R.string.name_is_too_long));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        builder.setTitle(getString(R.string.rename))
                .setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> renameFile(edtFolderName, position, dialogInterface, which))
                .setNegativeButton(getString(android.R.string.cancel), (dialogInterface, which) -> dismissRenameDialog(dialogInterface, which));
        dialog = builder.create();
        // The keyboard is requested once the dialog is showing, when the field can take focus.
        dialog.setOnShowListener(dialogInterface -> showSoftKeyboard(edtFolderName, dialogInterface));
        dialog.show();
    }

    /**
     * Renames a file's original name and original path; the hidden copy's path is not changed.
     */
    private void renameFile(EditText edtFolderName, int position, DialogInterface dialogInterface, int which) {
        String name = edtFolderName.getText().toString();
        String trimmedName = name.trim();
        // Once the trimmed text is non-empty the length check also holds, so a name made only of
        // spaces is rejected as empty.
        if (!trimmedName.equals("") && name.length() >= 1) {
            // Uniqueness is checked on the trimmed text, but the new name below is built from the
            // text as typed, so leading or trailing spaces stay in the file name.
            if (!VaultFileUtils.isNewHiddenPath(trimmedName) || VaultFileUtils.folders == null) {
                ToastUtil.showWarningToast(context, getString(R.string.file_name_exist));
            } else {
                VaultFileInfo file = VaultFileUtils.hiddenFiles.get(position);
                String oldPath = file.getOriginPath();
                String extension = VaultFileUtils.getFileExtension(oldPath);
                // With origin path /a/Pics/cat.jpg, the name dog and an extension of jpg from
                // getFileExtension, the prefix is /a/Pics/ and the new path is /a/Pics/dog.jpg.
                int slashIndex = oldPath.lastIndexOf("/");
                // A path with no slash, or only one at index 0, fails this test and the entry is
                // left unchanged with no message.
                if (slashIndex > 0) {
                    String prefix = oldPath.substring(0, slashIndex + 1);
                    String originPath = prefix + name + "." + extension;
                    // moveFile is given the original path, not the hidden path.
                    VaultFileUtils.moveFile(oldPath, originPath);
                    file.setOriginPath(originPath);
                    file.setOriginName(name + "." + extension);
                    database.updateFile(file);
                    // Only this row is redrawn, since the list order is not changed.
                    adapter.notifyItemChanged(position);
                }
            }
        } else {
            ToastUtil.showWarningToast(context, getString(R.string.file_name_empty));
        }
        // The dialog is closed in every branch, including rejected names.
        dialogInterface.dismiss();
    }

    private static void dismissRenameDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard as an implicit request, which the system may decline.
     */
    private void showSoftKeyboard(EditText editText, DialogInterface dialogInterface) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Closes the floating menu without animation, adds the folder picker for the given type, and
     * stores single-select mode for it under key_hidden_folder_select.
     */
    private void openFolderList(int fileType) {
        if (fabMenu.isOpened())
            fabMenu.close(false);
        FolderSelectFragment fragment = FolderSelectFragment.newInstance(fileType);
        AppUtils.addFragment(getActivity().getSupportFragmentManager(), fragment);

        preferences.edit().putInt("key_hidden_folder_select", PhotoVaultPrefs.SELECT_MODE_SINGLE).apply();

    }

    /**
     * In edit mode a tap changes the selection, so only the counter and the select-all item are
     * updated; otherwise the tapped file is opened.
     */
    @Override
    public void onItemSelected(int position) {
        DebugLog.d("SELECTCCCCCCCCC " + adapter.selectionMode);
        if (adapter.selectionMode) {
            // Item 0 of the edit menu is the select-all item that onSelectAllClick handles.
            MenuItem menuItem = toolbarEdit.getMenu().getItem(0);
            int selectedSize = adapter.countSelected();
            tvTitleEdit.setText(selectedSize + "/" + VaultFileUtils.hiddenFiles.size());
            // When every file is selected the item shows the checked icon and offers unselect;
            // otherwise it offers select all.
            if (selectedSize == VaultFileUtils.hiddenFiles.size()) {
                menuItem.setIcon(R.drawable.ic_check_square_button_outline);
                menuItem.setTitle(getString(R.string.unselect));
            } else {
                menuItem.setIcon(R.drawable.ic_square_button_outline);
                menuItem.setTitle(getString(R.string.select_all));
            }
        } else {
            VaultFileInfo file = VaultFileUtils.hiddenFiles.get(position);
            // Media type 1 is a video, opened in an external player
            if (file.getMediaType() == 1) {
                // setDataAndType on the next line replaces this data, so the intent carries the
                // URI from FileUriUtil with type video/mp4.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getHiddenPath()));
                intent.setDataAndType(FileUriUtil.getFileUri(getContext(), new File(file.getHiddenPath())), "video/mp4");
                // The read grant lets the external player open the file through that URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } else {
                // Other media types open in the vault's own viewer, looked up by file id and
                // folder position.
                PhotoViewFragment fragment = PhotoViewFragment.newInstance(file.getId(), folderPosition);
                AppUtils.addFragment(getActivity().getSupportFragmentManager(), fragment);
            }
        }

    }

    @Override
    public void onSelectionStarted() {
        // Called by the adapter when it starts a selection; unlike the edit menu action, this path
        // does not set selectionMode here.
        enterEditMode();

    }

    /**
     * Leaves edit mode: shows the floating menu, restores the folder title, hides the edit toolbar
     * and bottom bar, and re-sorts the list with the current field and direction.
     */
    public void exitEditMode() {

        fabMenu.showMenuButton(true);
        adapter.selectionMode = false;
        collapsingToolbar.setTitle(folder.getName());
        fabMenu.setVisibility(View.VISIBLE);
        toolbarEdit.setVisibility(View.GONE);
        overlayEditBottom.setVisibility(View.GONE);
        VaultFileUtils.sortFiles(VaultFileUtils.hiddenFiles, sortBy, sortDirection);
        adapter.notifyDataSetChanged();
        updateEmptyState();
        DebugLog.d("SORTTT defaut " + sortBy + " " + sortDirection);
    }

    public void enterEditMode() {
        // Hides the floating menu and shows the edit toolbar and bottom bar; the collapsing title
        // is cleared so it does not sit behind the edit toolbar's counter.
        fabMenu.setVisibility(View.GONE);
        overlayEditBottom.setVisibility(View.VISIBLE);
        toolbarEdit.setVisibility(View.VISIBLE);
        collapsingToolbar.setTitle("");
        // Resets the select-all icon to unchecked so it matches the cleared selection below.
        if (selectAllItem != null) {
            selectAllItem.setIcon(R.drawable.ic_square_button_outline);
        }
        DebugLog.d("TITLEEE " + toolbar.getTitle());
        tvTitleEdit.setText("0/" + VaultFileUtils.hiddenFiles.size());
        // Every edit session starts with nothing selected, matching the 0/total counter.
        adapter.selectAll(false);
        DebugLog.d("TILLLLLLLLLLLL edit " + toolbar.getTitle());
    }

    public FloatingActionMenu getFabMenu() {
        return fabMenu;
    }

    /**
     * Replaces the reference that the scroll listener, edit mode and receiver use to show and hide
     * the menu.
     */
    public void setFabMenu(FloatingActionMenu fabMenu) {
        this.fabMenu = fabMenu;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d("onDestroyyyyy onResumeonResume ");
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d("onDestroyyyyy onStop ");
        // Open dialogs and the unhide dialog are closed when the fragment stops, so they do not
        // outlive it.
        if (dialog != null)
            dialog.dismiss();
        // The unhide dialog is a separate fragment, so it is dismissed on its own here.
        if (unhideDialog != null)
            unhideDialog.dismiss();

    }

    @Override
    public void onDestroy() {
        DebugLog.d("onDestroyyyyy " + getActivity() + " " + receiver + " " + dialog);
        if (getActivity() != null && receiver != null) {
            DebugLog.d("LISTTTTTTTTTTTTTT onDestroy ");
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Listens for delete, move and unhide broadcasts; registration is skipped when the fragment
     * has no activity or the receiver has been cleared.
     */
    private void registerHiddenFileReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_hidden_file_del");
        filter.addAction("action_hidden_file_move");
        filter.addAction("action_hidden_file_unhide");
        DebugLog.d("LISTTTTTTTTTTTTTT register ");
        if (getActivity() != null && receiver != null)
            getActivity().registerReceiver(receiver, filter);

    }

    /**
     * Called by the unhide dialog with the chosen path key; when a tree URI is stored but no
     * longer writable, the SD card request screen is opened and nothing is unhidden.
     */
    @Override
    public void onUnhide(String pathKey, int fileType) {
        String path = preferences.getString("key_root_path", null);
        if (path != null) {
            DocumentFile sdCard = DocumentFile.fromTreeUri(getActivity(), Uri.parse(path));
            if (!sdCard.canWrite()) {
                SdCardRequestFragment requestFragment = SdCardRequestFragment.newInstance(2);
                AppUtils.addFragment(getActivity().getSupportFragmentManager(), requestFragment);
                return;
            }
        }
        // Only TYPE_IMAGE goes on to the unhide work; other types return without any action.
        if (fileType == UnhideDialog.TYPE_IMAGE) {
            moveOrUnhideFiles(pathKey);
        }
    }

    /**
     * Number of files skipped in the current unhide run; reset at its start and read when the run
     * finishes.
     */
    int errorCount;

    /**
     * Unhides the selected files on a background thread, either back to each file's original path
     * when the key is origin_path or into the unhide directory under this folder's name.
     */
    private void moveOrUnhideFiles(String pathKey) {
        errorCount = 0;
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = new ProgressDialog(getContext());

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (VaultFileUtils.hiddenFiles != null) {
                    for (VaultFileInfo file : VaultFileUtils.hiddenFiles) {
                        if (file.isSelected()) {
                            // The target for the other-path case is the unhide directory, then the
                            // folder name, then the file's original name.
                            targetPath = VaultFileUtils.unhideDir + "/" + folder.getName() + "/" + file.getOriginName();
                            if (pathKey.equals("origin_path")) {
                                // To original folder
                                boolean isOutside = VaultFileUtils.isOutsideStorage(file.getOriginPath());
                                String rootPath = preferences.getString("key_root_path", null);
                                // Files outside primary storage need a tree URI that still exists
                                // and a copy back that succeeds. If either fails, the file is
                                // counted as an error and skipped, and its database row and folder
                                // count stay unchanged.
                                if (isOutside && rootPath != null) {
                                    // Checks the tree URI saved with this file, not the one in
                                    // preferences, to see whether it still exists.
                                    DocumentFile documentFileExt = DocumentFile.fromTreeUri(getActivity(), Uri.parse(file.getRootPath()));
                                    boolean hasPermission = documentFileExt.exists();
                                    DebugLog.d("xxxxx Details " + hasPermission + " " + file.getRootPath());
                                    if (hasPermission && VaultFileUtils.copyThenDelete(context, file.getRootPath(), file.getHiddenPath(), file.getOriginPath())) {
                                        // The database row and the count change once the file is
                                        // copied back, and the new path is then added to the media
                                        // store so galleries can see it.
                                        database.deleteFile(file);
                                        folder.setFileSum(folder.getFileSum() - 1);
                                        MediaScanner.insertIntoMediaStore(getActivity(), file.getOriginPath(), file.getMediaType());
                                    } else {
                                        errorCount++;
                                        continue;
                                    }
                                } else {
                                    database.deleteFile(file);
                                    folder.setFileSum(folder.getFileSum() - 1);
                                    VaultFileUtils.unhideFile(folder.getName(), file.getHiddenPath(), file.getOriginPath());
                                    MediaScanner.insertIntoMediaStore(getActivity(), file.getOriginPath(), file.getMediaType());
                                }
                            } else {
                                // Unhiding to the other path follows the same order as above, with
                                // targetPath in place of the original path for both the move and
                                // the media store entry.
                                database.deleteFile(file);
                                DebugLog.d("SIZELIST MOVE " + folder.getName() + " " + file.getHiddenPath());
                                folder.setFileSum(folder.getFileSum() - 1);
                                VaultFileUtils.unhideFile(folder.getName(), file.getHiddenPath(), targetPath);
                                MediaScanner.insertIntoMediaStore(getActivity(), targetPath, file.getMediaType());
                            }
                        }
                    }
                    // Unlike the delete loop, the folder row is written once after all files are
                    // handled.
                    database.updateFolder(folder);
                    // The reload drops every unhidden entry; files skipped as errors keep their
                    // rows and come back in the new list.
                    VaultFileUtils.hiddenFiles = database.getFilesByFolderId(folder.getId());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                // The count here comes from the folder's stored sum rather than the list size.
                fileCountText.setText(folder.getFileSum() + " " + getString(R.string.file));
                exitEditMode();
                updateEmptyState();
                // With 2 skipped files the toast reads the done text, a period, 2 and the file
                // error text; with none it shows the success message.
                if (errorCount > 0)
                    ToastUtil.showWarningToast(getActivity(), getString(R.string.done) + ". " + errorCount + " " + getString(R.string.file_error));
                else
                    ToastUtil.showWarningToast(getActivity(), getString(R.string.unhide_successfully));
            }
        }.execute();
    }

    /**
     * Offers rename, delete and details for one file, by index 0, 1 and 2.
     */
    private void showItemActions(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(new String[]{context.getString(R.string.rename), context.getString(R.string.delete), context.getString(R.string.details)}, (dialogInterface, which) -> onItemActionSelected(position, dialogInterface, which));
        dialog = builder.create();
        dialog.show();
    }

    private void onItemActionSelected(int position, DialogInterface dialogInterface, int which) {
        switch (which) {
            case 0:
                showRenameDialog(position);
                break;
            case 1:
                confirmDeleteFile(position);
                break;
            case 2:
                showFileDetails(position);
        }
        // By this point the dialog field already points at the dialog just opened, so this closes
        // the action list through its own interface.
        dialogInterface.dismiss();
    }

    @Override
    public void onOptionClick(int position) {
        // Rename / Delete / Details
        showItemActions(position);
    }
}
