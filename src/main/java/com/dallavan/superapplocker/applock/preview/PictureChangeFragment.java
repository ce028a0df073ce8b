/*
 * Screen where the user picks which shape image each of ten keypad keys shows. onViewCreated
 * builds a KeyPadImageController over the fragment's own view, then adds the toolbar, the reset
 * menu and the background. The controller reports a key press to onDigitEntered, which saves the
 * key in AppLockSettings and opens the ShapePickerDialog bottom sheet. Tapping a shape in that
 * sheet calls onClick, which reads back the saved key, updates the key image and
 * AppLockSettings.keyShapes, and stores all ten shape indices as a JSON array under "index_test".
 * The reset menu deletes the custom pictures, resets the ten keys and removes that stored array.
 */
package com.dallavan.superapplocker.applock.preview;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.ShapeResources;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.fragment.ControllerFragment;
import com.dallavan.superapplocker.controller.keypad.KeyPadImageController;
import com.dallavan.superapplocker.util.ThemeResources;

import java.io.File;

import org.json.JSONArray;

public class PictureChangeFragment extends ControllerFragment
        implements View.OnClickListener, PasscodeController.PasscodeListener {
    /**
     * Request code passed to setTargetFragment, so a recreated picker dialog can find this
     * fragment again through getTargetFragment.
     */
    private static final int REQUEST_CODE = 111;
    private static final String TAG = "c";
    /**
     * Number of the last tapped key. The same value is also saved with
     * AppLockSettings.setSelectedKey, and onClick reads the saved copy, not this field.
     */
    private int selectedIndex = -1;
    /**
     * Created on the first key tap and reused after that; a recreated dialog puts itself back here
     * from its own onViewCreated.
     */
    private ShapePickerDialog shapeDialog = null;
    private KeyPadImageController shapeGrid;
    private TextView headerText;
    private TextView footerText;
    /**
     * Background drawables chosen by the stored background index; for example, index 3 selects
     * R.drawable.s4.
     */
    private int[] backgroundIds = new int[]{
            R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5,
            R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10,
            R.drawable.s11, R.drawable.s12};

    public static PictureChangeFragment newInstance() {

        return new PictureChangeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_picture, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupController();

        setupToolbar();

        setHasOptionsMenu(true);
        // A stored index of 1 or more picks from backgroundIds; 0 or a negative value falls back
        // to the theme drawable.
        if (AppLockSettings.getBackgroundIndex(getContext()) >= 1) {
            view.setBackground(getResources().
                    getDrawable(backgroundIds[AppLockSettings.getBackgroundIndex(getContext())]));
        } else {
            view.setBackgroundResource(ThemeResources.getThemeDrawable());
        }
    }

    private void setupAds(View view) {
        FrameLayout layout= ( FrameLayout)view.findViewById(R.id.layout_ads);
        new BannerAdBuilder(getContext(), layout).setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(getString(R.string.admob_banner_id))
                .load();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
    }

    /**
     * Looks up a child of the fragment's view, so it only works once that view exists, as it does
     * when setupController calls it from onViewCreated.
     */
    private View findViewSafe(@IdRes int id) {
        return getView().findViewById(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the reset item is handled. It asks for confirmation first and deletes nothing if
        // the user cancels, and every item, reset included, still goes on to the superclass.
        if (item.getItemId() == R.id.action_reset) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm)
                    .setMessage(R.string.dialog_reset).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            deleteCustomPictures();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }

        return super.onOptionsItemSelected(item);
    }

    private void deleteCustomPictures() {
        // Checks the ten files p0.jpg to p9.jpg in the app's files directory and deletes those
        // that exist as regular files. The key images are reset afterwards whether or not any file
        // was removed.
        for (int i = 0; i <= 9; i++) {
            File file = new File(getContext().getFilesDir(), "p" + i + ".jpg");

            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
        resetPatternIndices();
    }

    /**
     * Puts keys 0 to 9 back to their default images and drops the saved "index_test" array from
     * the default preferences.
     */
    private void resetPatternIndices() {
        for (int i = 0; i < 10; i++) {
            shapeGrid.resetKeyImage(i);
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("index_test").apply();
    }

    private void setupToolbar() {
        // The toolbar becomes the activity's action bar, which is where the reset menu from
        // onCreateOptionsMenu shows up; its back arrow behaves like the system back button.
        final Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.touch_on_btn);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        // shapeGrid is set only by setupController, so it is null if the view was never created.
        if (shapeGrid != null) {
            shapeGrid.release();
        }

        super.onDestroy();
    }

    private void setupController() {
        this.findViewSafe(R.id.idicator).setVisibility(View.GONE);
        this.findViewSafe(R.id.del_btn).setVisibility(View.GONE);

        // getController builds a new KeyPadImageController over this fragment's view, so this must
        // run after the view exists.
        shapeGrid = (KeyPadImageController) getController();
        shapeGrid.setDisplayEnabled(true);

        if (shapeGrid.getAppLockView() != null) {
            shapeGrid.getAppLockView().setVisibility(View.GONE);
        }

        // No passcode is set. With this fragment as listener, entered digits reach onDigitEntered
        // and open the shape picker.
        shapeGrid.setPasscode(null);
        shapeGrid.setListener(PictureChangeFragment.this);
    }

    private void showShapeDialog(final int keyCode) {
        selectedIndex = keyCode;

        if (shapeDialog == null) {
            shapeDialog = new ShapePickerDialog();
            shapeDialog.setItemClickListener(PictureChangeFragment.this);
            shapeDialog.setTargetFragment(PictureChangeFragment.this, REQUEST_CODE);
        }

        // isAdded prevents a second show while the sheet is still on screen, for example after a
        // quick double tap.
        if (shapeDialog != null && !shapeDialog.isAdded()) {
            shapeDialog.show(getFragmentManager(), null);
        }
        // The key is saved here so that onClick uses the same key, including when it is called
        // from a dialog recreated after a configuration change.
        AppLockSettings.setSelectedKey(selectedIndex, getActivity());
    }

    @Override
    public void onDigitEntered(int keyCode) {
        showShapeDialog(keyCode);
    }

    @Override
    protected PasscodeController getController() {
        return new KeyPadImageController(getView());
    }

    @Override
    public void onClick(View view) {
        // The tag is the adapter position set in onBindViewHolder, so shapeIndex indexes
        // ShapeResources.iconIds.
        int shapeIndex = (Integer) view.getTag();
        // Reads the key saved by showShapeDialog. If the user taps key 2 and then picks shape 4,
        // key 2 gets image 4 and keyShapes[2] becomes 4.
        int keyNumber = AppLockSettings.getSelectedKey(getContext());
        shapeGrid.assignKeyImage(keyNumber, shapeIndex);
        AppLockSettings.setShapeCustomized(getContext(), true);
        AppLockSettings.keyShapes[AppLockSettings.getSelectedKey(getContext())] = shapeIndex;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // All ten entries of keyShapes are written in key order, for example [0,4,2,...],
        // replacing any earlier value stored under the same preference key.
        JSONArray array = new JSONArray();
        array.put(AppLockSettings.keyShapes[0]);
        array.put(AppLockSettings.keyShapes[1]);
        array.put(AppLockSettings.keyShapes[2]);
        array.put(AppLockSettings.keyShapes[3]);
        array.put(AppLockSettings.keyShapes[4]);
        array.put(AppLockSettings.keyShapes[5]);
        array.put(AppLockSettings.keyShapes[6]);
        array.put(AppLockSettings.keyShapes[7]);
        array.put(AppLockSettings.keyShapes[8]);
        array.put(AppLockSettings.keyShapes[9]);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("index_test", array.toString());
        System.out.println(array.toString());
        // commit writes the change synchronously before the sheet is closed.
        editor.commit();
        shapeDialog.dismiss();
    }

    private void releaseController() {
        shapeGrid.resetAllKeys();
    }

    /**
     * These callbacks have no work to do on this screen, because no passcode is set.
     */
    @Override
    public void onPasscodeMatched(String passcode) {

    }

    @Override
    public void onPasscodeMismatched(String passcode) {

    }

    @Override
    public void onPasscodeCompleted(String passcode) {

    }

    /**
     * Bottom sheet that shows every shape from ShapeResources.iconIds in a grid. Each cell click
     * goes to itemClickListener, with the cell's position as the view tag.
     */
    public static class ShapePickerDialog extends BottomSheetDialogFragment {
        View.OnClickListener itemClickListener;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_choose_shape, container, false);
        }

        private void setItemClickListener(View.OnClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Recreated by the system (e.g. on rotation) the dialog has lost its listener; the
            // key screen it was shown for is kept as the target fragment and takes the picks.
            if (itemClickListener == null) {
                PictureChangeFragment target = (PictureChangeFragment) getTargetFragment();
                target.shapeDialog = this;
                setItemClickListener(target);
            }

            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
            // Six columns, so 18 shapes, for example, fill three rows.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 6));
            recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shape, parent, false);
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.icon);

                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    // The icon takes three fifths of the cell's layout size using integer
                    // division, so a 100 px cell gives a 60 px icon and a 55 px cell gives a 33 px
                    // icon.
                    layoutParams.width = (itemView.getLayoutParams().width * 3) / 5;
                    layoutParams.height = (itemView.getLayoutParams().height * 3) / 5;
                    imageView.setLayoutParams(layoutParams);
                    return new RecyclerView.ViewHolder(itemView) {

                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((ImageView) holder.itemView.findViewById(R.id.icon))
                            .setImageResource(ShapeResources.iconIds[position]);
                    holder.itemView.setTag(position);
                    holder.itemView.setOnClickListener(itemClickListener);
                }

                @Override
                public int getItemCount() {
                    return ShapeResources.iconIds.length;
                }
            });
        }
    }
}
