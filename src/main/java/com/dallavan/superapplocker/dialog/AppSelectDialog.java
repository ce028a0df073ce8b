/*
 * A dialog with no title bar that previews the apps it was given as icons and reports to an
 * OnSelectionDoneListener when the user confirms. newInstance hands in the list, and
 * onViewCreated binds six image slots, then fills them in list order. Slots two to five are
 * revealed only while entries remain. The sixth slot becomes an ellipsis when there are six or
 * more entries.
 */
package com.dallavan.superapplocker.dialog;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.AppEntry;

import java.util.ArrayList;

public class AppSelectDialog extends DialogFragment implements View.OnClickListener {
    private static final String ARG_PACKAGES = "packages";
    /**
     * newInstance replaces this with the caller's list itself, so showIcons reads whatever that
     * list holds when the view is created.
     */
    private ArrayList<AppEntry> items = new ArrayList<>();
    private AppCompatImageView iconOne;
    private AppCompatImageView iconTwo;
    private AppCompatImageView iconThree;
    private AppCompatImageView iconFour;
    private AppCompatImageView iconFive;
    private AppCompatImageView iconSix;
    /**
     * May be null. In that case got-it only dismisses the dialog.
     */
    private OnSelectionDoneListener listener;

    @NonNull
    public static AppSelectDialog newInstance(ArrayList<AppEntry> items) {
        AppSelectDialog dialog = new AppSelectDialog();
        dialog.items = items;
        // The package names are kept in the arguments as well, for a recreated dialog.
        ArrayList<String> packages = new ArrayList<>();
        for (AppEntry item : items) {
            packages.add(item.packageName);
        }
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PACKAGES, packages);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, process restart) the list and the listener are gone:
        // the entries and their icons come back from the package names, and the host activity is
        // told of the confirmation again.
        if (savedInstanceState != null) {
            for (String packageName : getArguments().getStringArrayList(ARG_PACKAGES)) {
                AppEntry entry = new AppEntry();
                entry.packageName = packageName;
                try {
                    entry.icon = getActivity().getPackageManager().getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                items.add(entry);
            }
            if (getActivity() instanceof OnSelectionDoneListener) {
                listener = (OnSelectionDoneListener) getActivity();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dailog_success, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupView(view);
    }

    private void setupView(View view) {
        bindViews(view);
        initExtras(view);
    }

    private void initExtras(View view) {

    }

    private void bindViews(View view) {
        view.findViewById(R.id.got_it).setOnClickListener(this);
        iconOne = view.findViewById(R.id.icon_1);
        iconTwo = view.findViewById(R.id.icon_2);
        iconThree = view.findViewById(R.id.icon_3);
        iconFour = view.findViewById(R.id.icon_4);
        iconFive = view.findViewById(R.id.icon_5);
        iconSix = view.findViewById(R.id.icon_6);
        showIcons();
    }

    private void showIcons() {
        // The first slot is filled without a size or null check, so the list must hold at least
        // one entry.
        iconOne.setImageDrawable(items.get(0).icon);
        // Each later slot is made visible only if the list reaches that index and the entry has an
        // icon. A null icon leaves the slot untouched, but the following slots are still checked.
        // Once the list runs out, the method returns. For example, with 3 entries slots 1–3 are
        // set and it returns at the size > 3 test.
        if (items.size() > 1) {
            if (items.get(1).icon != null) {
                iconTwo.setVisibility(View.VISIBLE);
                iconTwo.setImageDrawable(items.get(1).icon);
            }
        } else {
            return;
        }
        if (items.size() > 2) {
            if (items.get(2).icon != null) {
                iconThree.setVisibility(View.VISIBLE);
                iconThree.setImageDrawable(items.get(2).icon);
            }
        } else {
            return;
        }
        if (items.size() > 3) {
            if (items.get(3).icon != null) {
                iconFour.setVisibility(View.VISIBLE);
                iconFour.setImageDrawable(items.get(3).icon);
            }
        } else {
            return;
        }
        if (items.size() > 4) {
            if (items.get(4).icon != null) {
                iconFive.setVisibility(View.VISIBLE);
                iconFive.setImageDrawable(items.get(4).icon);
            }
        } else {
            return;
        }
        // The sixth slot gets the ellipsis drawable, not the sixth app's icon, to show that there
        // are more entries. For example, 10 entries give five icons plus "…".
        if (items.size() > 5) {
            if (items.get(5).icon != null) {
                iconSix.setVisibility(View.VISIBLE);
                iconSix.setImageResource(R.drawable.ic_ellipsis);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.got_it:
                dismiss();
                // The listener runs after dismiss() has been called, so it is told only once the
                // dialog is already on its way out.
                if (listener != null) {
                    listener.onSelectionDone();
                }
        }
    }

    /**
     * The listener must be set before the user taps got-it, because only the value present at
     * click time is called.
     */
    public void setOnSelectionDoneListener(OnSelectionDoneListener listener) {
        this.listener = listener;
    }

    public interface OnSelectionDoneListener {
        void onSelectionDone();
    }
}
