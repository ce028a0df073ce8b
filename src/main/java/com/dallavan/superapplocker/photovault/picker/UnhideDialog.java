/*
 * Dialog that lets the user pick where an unhidden file goes, either its original path or another
 * path. Both paths arrive in the arguments under the keys origin_path and other_path. Tapping a
 * row marks it with a filled circle and records its key. The Unhide button hands that key and the
 * mode to the listener, which resolves the real path itself. The mode set in newInstance only
 * decides whether the two path texts are shown.
 */
package com.dallavan.superapplocker.photovault.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.fragment.BaseDialogFragment;

public class UnhideDialog extends BaseDialogFragment {
    /**
     * Left without a value, so it is 0. These are plain static ints, not constants, and can be
     * changed at runtime.
     */
    public static int TYPE_DEFAULT;
    public static int TYPE_IMAGE = 1;
    public static int TYPE_VIDEO = 2;
    public static int TYPE_AUDIO = 3;
    private TextView otherPathText;
    private TextView originPathText;
    /**
     * Kept in a field rather than the arguments, so a dialog recreated by the system has mode 0,
     * which is TYPE_DEFAULT.
     */
    private int mode;
    private AppCompatImageView originCircle;
    private AppCompatImageView otherCircle;
    private OnUnhideListener listener;
    /**
     * Either "origin_path" or "other_path"; this key, not a path, is what the listener receives.
     */
    private String selectedKey;
    private String originPath, otherPath;

    public static UnhideDialog newInstance(int mode) {
        UnhideDialog dialog = new UnhideDialog();
        dialog.mode = mode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments both paths stay null and the two path texts show nothing.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            originPath = bundle.getString("origin_path");
            otherPath = bundle.getString("other_path");
        }
        return buildDialog();
    }

    private Dialog buildDialog() {
        // The selection goes back to the original path each time the dialog is built.
        selectedKey = "origin_path";
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_unhide, null);
        this.otherPathText = rootView.findViewById(R.id.tvOtherPath);
        this.originPathText = rootView.findViewById(R.id.tvOriginPath);
        this.originCircle = rootView.findViewById(R.id.ivCircle1);
        this.otherCircle = rootView.findViewById(R.id.ivCircle2);
        // The dialog fragment itself handles both row clicks in onClick.
        rootView.findViewById(R.id.viewOriginPath).setOnClickListener(this);
        rootView.findViewById(R.id.viewOtherPath).setOnClickListener(this);
        otherPathText.setText(otherPath);
        originPathText.setText(originPath);

        // Types 1 to 3 hide both path texts; TYPE_DEFAULT (0) matches none of them and shows both.
        if (mode == TYPE_VIDEO || mode == TYPE_IMAGE || mode == TYPE_AUDIO) {
            this.otherPathText.setVisibility(View.GONE);
            this.originPathText.setVisibility(View.GONE);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.unhide_to))
                .setView(rootView)
                .setPositiveButton(getString(R.string.unhide), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener the Unhide button only closes the dialog.
                        if (listener != null)
                            listener.onUnhide(selectedKey, mode);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create();
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first; then the row id updates the circles and the
        // selected key, and any other id changes nothing.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.viewOtherPath:
                otherCircle.setImageResource(R.drawable.ic_rec_circular_button);
                originCircle.setImageResource(R.drawable.ic_circle_outline);
                selectedKey = "other_path";
                break;
            case R.id.viewOriginPath:
                otherCircle.setImageResource(R.drawable.ic_circle_outline);
                originCircle.setImageResource(R.drawable.ic_rec_circular_button);
                selectedKey = "origin_path";
                break;
        }
    }

    public void setListener(OnUnhideListener listener) {
        this.listener = listener;
    }

    /**
     * pathKey is one of the two argument keys; mode is the value passed to newInstance.
     */
    public interface OnUnhideListener {
        void onUnhide(String pathKey, int mode);
    }
}
