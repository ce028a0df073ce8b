/*
 * A dialog with no title bar that prompts the user to scan for privacy risks. When its view is
 * created, it animates the scan icon, wires the scan and close buttons, and records in
 * PrefsManager that the dialog has been displayed. Scan dismisses the dialog and opens
 * SecurityActivity. Close only dismisses it.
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

import com.dallavan.superapplocker.security.SecurityActivity;
import com.dallavan.superapplocker.util.AnimUtils;
import com.dallavan.superapplocker.util.PrefsManager;

public class SecurityScanDialog extends DialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_scan_privacy_risks, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        loadScanIcon(view);
        setupButtons(view);
        // The flag is stored on every view creation, before the user answers, so closing the
        // dialog still counts it as shown.
        PrefsManager.getInstance().putBoolean("com.dallavan.KEY_SHOW_DIALOG_SCAN_PRIVACY_RISKS", true);

    }

    private void setupButtons(View view) {
        view.findViewById(R.id.btn_scan_risks).setOnClickListener(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
    }


    private void loadScanIcon(View view) {
        // getView() is the same view passed to onViewCreated, because the fragment stores its view
        // before that callback.
        ImageView imageView = getView().findViewById(R.id.ic_scan);
        AnimUtils.startSlideAnimation(imageView, getContext());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_scan_risks:
                // The dialog is dismissed first, and then SecurityActivity is started from the
                // fragment's context.
                dismiss();
                startActivity(new Intent(getContext(), SecurityActivity.class));

                break;
        }
    }
}
