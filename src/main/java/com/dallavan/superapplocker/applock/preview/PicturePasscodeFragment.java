/*
 * Lets the user attach a picture to each key of a passcode-keypad preview and choose the key
 * shape. The keypad is shown without its indicator, delete button or lock view, and a digit press,
 * routed through onDigitEntered, starts picking an image for that key. The picked image is cropped
 * square with uCrop, decoded at a capped size and saved as p<key>.jpg in the files directory. Once
 * the save finishes, that key is redrawn. pendingSlot holds the key awaiting a picture, or -1 when
 * idle. The menu either deletes all ten pictures and redraws the keys, or opens a shape sheet
 * whose taps store a mask type and redraw every key.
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
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.fragment.ControllerFragment;
import com.dallavan.superapplocker.controller.keypad.PasscodeKeyPadController;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.util.VaultFileUtils;
import com.dallavan.superapplocker.view.customviewlock.KeyPadThemes;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class PicturePasscodeFragment extends ControllerFragment implements View.OnClickListener, PasscodeController.PasscodeListener {
    private static final String TAG = "d";

    private static final int REQUEST_CODE_GALLERY = 111;
    private PasscodeKeyPadController controller;
    /**
     * The key waiting for a picture, or -1 when none is; it blocks new picks while set.
     */
    private int pendingSlot = -1;
    private PicturePasscodeShapeDialog shapeDialog = null;

    /**
     * Twelve backgrounds chosen by the stored background index, so index 5 gives s6.
     */
    private int[] backgrounds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3,
            R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};
    boolean edited = false;

    public static PicturePasscodeFragment newInstance() {
        return new PicturePasscodeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_pic_layout_passcode, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        setupToolbar();
        setHasOptionsMenu(true);
        // An index of 1 or more picks from the array, and anything lower falls back to the theme
        // drawable. A stored index above 11 would fall outside the array.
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
     * Only usable once the view exists, since it goes through getView.
     */
    private View findView(@IdRes int id) {
        return getView().findViewById(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_reset:
                // The reset runs only after the user confirms in this dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.dialog_reset)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearCachedImages();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case R.id.action_shape:
                // The sheet is built lazily once and kept. This fragment is its listener, so taps
                // land in onClick.
                if (shapeDialog == null) {
                    shapeDialog = new PicturePasscodeShapeDialog();
                    shapeDialog.setItemClickListener(this);
                }
                shapeDialog.show(getFragmentManager(), null);
                break;
        }
        // The superclass result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    private void clearCachedImages() {
        // Deletes p0.jpg to p9.jpg, one file per keypad digit 0 to 9, without checking whether
        // each delete worked.
        for (int i = 0; i <= 9; i++) {
            File file = new File(getContext().getFilesDir(), "p" + i + ".jpg");
            if (file.exists() && file.isFile()) {
                // TODO: check success or not
                file.delete();
            }
        }
        // The keys are redrawn so none keeps showing a picture whose file is gone.
        clearSlots();
    }

    private void clearSlots() {
        // Resets keys 0 to 9, the same ten slots whose files were just deleted.
        for (int slot = 0; slot < 10; slot++) {
            controller.resetKey(slot);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.touch_on_btn);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The back arrow acts like the system back button.
        toolbar.setNavigationOnClickListener(view -> goBack(view));
    }

    private void goBack(View view) {
        getActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the indicator and delete button, since the keypad here only selects which key gets a
     * picture.
     */
    private void initViews() {
        findView(R.id.idicator).setVisibility(View.GONE);
        findView(R.id.del_btn).setVisibility(View.GONE);
        // setup keypad
        controller = (PasscodeKeyPadController) getController();
        controller.setDisplayEnabled(true);

        if (controller.getAppLockView() != null)
            controller.getAppLockView().setVisibility(View.GONE);
        // With no passcode set, digit presses only report keys and are not checked against a
        // stored value.
        controller.setPasscode(null);
        controller.setListener(this);
    }

    private void pickImage(int key) {
        // Recording the key first lets the crop result know which file and key to update.
        pendingSlot = key;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.local_image)), REQUEST_CODE_GALLERY);
    }

    /**
     * Sets PNG output, free-style cropping with a 1:1 starting ratio and visible bottom controls.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery pick leads to a crop, and the crop result leads to the save, each with its own
        // request code.
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "done gallery " + data);
                    // The crop writes to a per-key cache file, for example cached7.jpg for key 7.
                    File tempFile = new File(getActivity().getCacheDir(), "cached" + pendingSlot + ".jpg");
                    UCrop uCrop = UCrop.of(data.getData(), Uri.fromFile(tempFile));
                    // Passing this fragment routes the crop result back here rather than only to
                    // the activity.
                    buildCropOptions(uCrop).start(getActivity(), this);
                } else {
                    Log.d(TAG, "cancel picking image");
                    pendingSlot = -1;
                }
                break;
            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "done cropping");
                    handleCropResult(data);
                } else {
                    Log.d(TAG, "cancel cropping image");
                    pendingSlot = -1;
                    // A warning is shown only for a crop error; a user cancel just frees the key.
                    if (resultCode == UCrop.RESULT_ERROR) {
                        ToastUtil.showWarningToastResource(getActivity(), R.string.error_image);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleCropResult(Intent data) {
        // Nothing is pending, so the result is ignored.
        if (pendingSlot == -1)
            return;
        // The key is copied into a final local for use in the save callback.
        final int slot = pendingSlot;
        int size = getResources().getDimensionPixelSize(R.dimen._200sdp);
        Uri resultUri = UCrop.getOutput(data);
        Log.d(TAG, "resultURi = " + resultUri.getPath());
        String path = VaultFileUtils.getPathFromUri(getActivity(), resultUri);
        ImageDecoder decoder = new ImageDecoder(getActivity());
        // The decode target is capped at 200: a 240px dimension yields 200, and a 180px one yields
        // 180.
        Bitmap bitmap = decoder.loadScaled(path, Math.min(size, 200));
        if (bitmap != null) {
            // save bitmap to file
            AppUtils.saveBitmap(bitmap, 90, new File(getActivity().getFilesDir(), "p" + slot + ".jpg").getPath(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The key is redrawn with its picture and the slot freed only after
                            // the save completes.
                            controller.resetKey(slot);
                            pendingSlot = -1;
                        }
                    });
        } else {
            // When decoding fails, the key is freed at once and a warning is shown.
            pendingSlot = -1;
            ToastUtil.showWarningToastResource(getActivity(), R.string.error_image);
        }
    }


    @Override
    public void onPasscodeMatched(String passcode) {

    }

    @Override
    public void onPasscodeMismatched(String passcode) {

    }

    /**
     * Completed passcodes are not used here, since no passcode is set on the keypad.
     */
    @Override
    public void onPasscodeCompleted(String passcode) {

    }

    @Override
    public void onDigitEntered(int key) {
        // Ignores presses while an earlier key is still waiting for its picture.
        if (pendingSlot != -1)
            return;
        pickImage(key);
    }

    @Override
    protected PasscodeController getController() {
        // A new controller is made over the current view on each call.
        return new PasscodeKeyPadController(getView());
    }

    /**
     * A bottom sheet listing the KeyPadThemes icons six per row; each tap goes to the listener set
     * before it is shown.
     */
    public static class PicturePasscodeShapeDialog extends BottomSheetDialogFragment {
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
                    // The icon is scaled to three fifths of the item size, so a 90px item holds a
                    // 54px icon.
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
                    // The adapter position is stored as the tag. onClick reads it back as an
                    // Integer and saves it as the key shape.
                    holder.itemView.setTag(position);
                    // One shared listener serves every tile and reads the tile's position from its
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
        // The tapped position is saved as the key shape, which the keys read when redrawn.
        AppLockSettings.setMaskType((Integer) v.getTag(), getActivity());
        refreshLock();
    }

    private void refreshLock() {
        // Redraws every key so the chosen shape shows at once.
        controller.resetAllKeys();
    }

}
