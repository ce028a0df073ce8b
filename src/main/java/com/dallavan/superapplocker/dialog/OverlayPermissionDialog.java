/*
 * A dialog that asks for the overlay permission the lock screen needs: its button opens the
 * system's overlay settings for this app.
 */
package com.dallavan.superapplocker.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import applock.cleaner.application.lock.R;

public class OverlayPermissionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.app_name)
                .setMessage(R.string.request_permit_overlay)
                .setPositiveButton(R.string.permit, (dialog, which) -> startActivity(new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + requireContext().getPackageName()))))
                .create();
    }
}
