/*
 * A dialog with no title bar that offers to organise notifications. When its view is created, it
 * starts the slide animation on the scan icon, wires the close and clean-now buttons, and records
 * in PrefsManager that the dialog has been displayed. Clean now dismisses the dialog and opens
 * NotifierOrganizerActivity. Close only dismisses it.
 */
package com.dallavan.superapplocker.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.notifierorganizer.NotifierOrganizerActivity;
import com.dallavan.superapplocker.util.AnimUtils;
import com.dallavan.superapplocker.util.PrefsManager;

public class CleanNotifyDialog extends DialogFragment implements View.OnClickListener {

    private static final int DIALOG_REQUEST_CODE = 145;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_clean_now_notify, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title feature is requested before the dialog's window is shown, so no title bar is
        // drawn above the layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupViews(view);
    }

    private void setupViews(View view) {

        loadScanIcon(view);
        setupButtons(view);
        // The flag is stored as soon as the view is set up, before the user picks either button.
        // It marks the dialog as already shown even if the user closes it.
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_CLEAN_NOTIFY", true);
    }

    private void setupButtons(View view) {
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_clean_now).setOnClickListener(this);
    }

    private void loadScanIcon(View view) {
        // getView() already returns the inflated view here, because the fragment records its view
        // before onViewCreated is called.
        ImageView imageView = getView().findViewById(R.id.ic_scan);
        AnimUtils.startSlideAnimation(imageView, getContext());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_clean_now:
                // The dialog is dismissed first, and then the organizer activity is started from
                // this fragment's context.
                dismiss();
                startActivity(new Intent(getContext(), NotifierOrganizerActivity.class));

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
