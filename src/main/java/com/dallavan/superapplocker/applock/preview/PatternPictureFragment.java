/*
 * Lets the user attach a picture to each cell of a pattern-lock preview and pick the cell shape.
 * Tapping a cell records it in selectedSlot and opens the system image chooser. The chosen image
 * goes through a square uCrop crop into a cache file, is decoded at a capped size, and is saved as
 * p<slot>.jpg in the files directory, after which the controller shows that cell's photo.
 * selectedSlot is -1 when idle; it is set on a pick and set back to -1 on cancel, on error or once
 * the save finishes. The menu either deletes all saved pictures or opens a bottom sheet whose taps
 * store a mask type and rebuild the pattern.
 */
package com.dallavan.superapplocker.applock.preview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.ImageDecoder;
import com.dallavan.superapplocker.controller.pattern.PatternPhotoController;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.dallavan.superapplocker.view.customviewlock.KeyPadThemes;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class PatternPictureFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "e";
    private static final int REQUEST_CODE_GALLERY = 111;

    PatternPhotoController controller;
    /**
     * The slot waiting for a picture, or -1 when none is. While it is set, further cell taps are
     * ignored.
     */
    private int selectedSlot = -1;
    private PatternShapeDialog shapeDialog;

    /**
     * Twelve backgrounds indexed by the stored background index; an index of 3, for example, gives
     * s4.
     */
    private int[] backgrounds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3,
            R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};

    public static PatternPictureFragment newInstance() {
        return new PatternPictureFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_pic_layout_pattern, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupController();
        setupToolbar();
        setHasOptionsMenu(true);
        // Indexes of 1 and up pick from the array, while 0 or below uses the theme drawable
        // instead. Any stored index must stay below 12 to fit the array.
        if(AppLockSettings.getBackgroundIndex(getContext()) >=1){
            view.setBackground(getResources().getDrawable(backgrounds[AppLockSettings.getBackgroundIndex(getContext())]));
        }else {
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.change_pic_menu, menu);
    }

    /**
     * Relies on the fragment's view already existing, since getView returns null before
     * onCreateView.
     */
    private View findView(@IdRes int id) {
        return getView().findViewById(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_reset:
                // Asks for confirmation first, because deleting the pictures cannot be undone from
                // this screen.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.dialog_reset)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearPictures();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case R.id.action_shape:
                // The dialog is built once and reused. Its listener is this fragment, so tile taps
                // arrive in onClick below.
                if (shapeDialog == null) {
                    shapeDialog = new PatternShapeDialog();
                    shapeDialog.setItemClickListener(this);
                }
                shapeDialog.show(getFragmentManager(), null);
                break;
        }
        // Both handled items still fall through to the superclass result rather than returning
        // true.
        return super.onOptionsItemSelected(item);
    }

    private void clearPictures() {
        // Slots 0 to 9 inclusive, ten files named p0.jpg to p9.jpg, the same names
        // handleCropResult writes. The result of delete is not checked.
        for (int i = 0; i <= 9; i++) {
            File file = new File(getContext().getFilesDir(), "p" + i + ".jpg");
            if (file.exists() && file.isFile()) {
                // TODO: check success or not
                file.delete();
            }
        }
        // Reloading makes the controller drop the photos whose files were just removed.
        resetController();
    }

    private void resetController() {
        controller.reloadPhotos();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.touch_on_btn);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The controller is released before the fragment finishes being destroyed.
        controller.release();
        super.onDestroy();
    }

    private void setupController() {
        // Built from getView, so this must run after the view exists; onViewCreated calls it first
        // for that reason.
        controller = new PatternPhotoController(getView());
        if (controller.getPhotoView() != null)
            controller.getPhotoView().setVisibility(View.GONE);
        controller.setListener(new PatternPhotoController.PatternListener() {
            @Override
            public void onCellSelected(int cell) {
                // A tap only starts a pick when none is pending, so two image requests cannot
                // overlap.
                if (selectedSlot == -1)
                    pickImage(cell);
            }
        });
    }

    private void pickImage(int slot) {
        selectedSlot = slot;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.local_image)), REQUEST_CODE_GALLERY);
    }

    /**
     * Applies PNG output, visible bottom controls and free-style cropping to the crop, with an
     * initial 1:1 ratio.
     */
    private UCrop buildCropOptions(@NonNull UCrop crop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);

        //Configure crop aspect ratio here
        options.withAspectRatio(1.0f, 1.0f);

        return crop.withOptions(options);
    }

    /**
     * Results arrive in two steps: the gallery pick starts a crop, and the crop result saves the
     * picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "done gallery " + data);
                    // The crop output is named after the slot in the cache directory, so slot 4
                    // writes cached4.jpg.
                    File tempFile = new File(getActivity().getCacheDir(), "cached" + selectedSlot + ".jpg");
                    UCrop uCrop = UCrop.of(data.getData(), Uri.fromFile(tempFile));
                    // Starting the crop through this fragment sends its result back to this
                    // onActivityResult.
                    buildCropOptions(uCrop).start(getActivity(), this);
                } else {
                    Log.d(TAG, "cancel picking image");
                    selectedSlot = -1;
                }
                break;
            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "done cropping");
                    handleCropResult(data);
                } else {
                    Log.d(TAG, "cancel cropping image");
                    selectedSlot = -1;
                    // Only a crop error shows a warning; a plain cancel just clears the pending
                    // slot.
                    if (resultCode == UCrop.RESULT_ERROR) {
                        ToastUtil.showWarningToastResource(getActivity(), R.string.error_image);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns quietly if no slot is pending, so a stray crop result changes nothing.
     */
    private void handleCropResult(Intent data) {
        if (selectedSlot == -1)
            return;
        // The slot is copied so the save callback refers to the cell this picture belongs to.
        final int slot = selectedSlot;

        int size = getResources().getDimensionPixelSize(R.dimen._200sdp);
        Uri resultUri = UCrop.getOutput(data);
        Log.d(TAG, "resultURi = " + resultUri.getPath());
        String path = VaultFileUtils.getPathFromUri(getActivity(), resultUri);
        ImageDecoder decoder = new ImageDecoder(getActivity());
        // The decode size is the smaller of the dimension and 200. A 300px dimension gives 200,
        // and a 150px one gives 150.
        Bitmap bitmap = decoder.loadScaled(path, Math.min(size, 200));
        if (bitmap != null) {
            // save bitmap to file
            AppUtils.saveBitmap(bitmap, 90, new File(getActivity().getFilesDir(), "p" + slot + ".jpg").getPath(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The photo is revealed and the slot freed only once the save has
                            // finished, so taps stay blocked until then.
                            controller.revealPhoto(slot);
                            selectedSlot = -1;
                        }
                    });
        } else {
            // A failed decode frees the slot right away so the user can pick again.
            selectedSlot = -1;
            ToastUtil.showWarningToastResource(getActivity(), R.string.error_image);
        }
    }

    /**
     * A bottom sheet that shows every KeyPadThemes icon in a six-column grid and reports taps to
     * the listener set before it is shown.
     */
    public static class PatternShapeDialog extends BottomSheetDialogFragment {
        View.OnClickListener itemClickListener;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_choose_shape, container, false);
        }

        private void setItemClickListener(View.OnClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 6));
            recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shape, parent, false);
                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    ViewGroup.LayoutParams params = icon.getLayoutParams();
                    // Each icon takes three fifths of the item's width and height, so a 100px item
                    // gets a 60px icon.
                    params.width = view.getLayoutParams().width * 3 / 5;
                    params.height = view.getLayoutParams().height * 3 / 5;
                    icon.setLayoutParams(params);
                    return new RecyclerView.ViewHolder(view) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((ImageView) holder.itemView.findViewById(R.id.icon))
                            .setImageResource(KeyPadThemes.ICON_RES_IDS[position]);
                    // The position tag is read back in onClick as the tile shape.
                    holder.itemView.setTag(position);
                    // Every tile shares one listener, which tells tiles apart by their position
                    // tag.
                    holder.itemView.setOnClickListener(itemClickListener);
                }

                @Override
                public int getItemCount() {
                    return KeyPadThemes.ICON_RES_IDS.length;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The tag set in onBindViewHolder is the adapter position, so tapping the third tile
        // stores mask type 2.
        AppLockSettings.setMaskType((Integer) v.getTag(), getActivity());
        refreshLock();
    }

    private void refreshLock() {
        // Rebuilding the pattern view applies the newly stored mask type.
        controller.setupPatternView();
    }

}
