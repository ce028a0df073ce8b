/*
 * A dialog that offers the home-screen shortcut to the app (before Android 8, where the shortcut
 * is not pinned through ShortcutManager).
 */
package com.dallavan.superapplocker.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AlertDialog;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.SplashActivity;

public class AddShortcutDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK pins the shortcut; Cancel has no listener, so the dialog just closes.
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.app_name)
                .setMessage(R.string.add_shortcut_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> addShortcut())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void addShortcut() {
        Intent intent = new Intent(requireContext(), SplashActivity.class);
        // A shortcut's intent must carry an action, so one is set even though the intent only
        // opens SplashActivity.
        intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
        String name = getString(R.string.app_name);
        // The app name is both the shortcut id and its label, so pinning twice asks for the same
        // shortcut.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(requireContext(), name)
                .setShortLabel(name)
                .setIcon(IconCompat.createWithResource(requireContext(), R.mipmap.ic_launcher))
                .setIntent(intent)
                .build();
        // Where the launcher cannot pin, this returns false and nothing is added; with a null
        // callback the dialog is never told whether the pin succeeded.
        ShortcutManagerCompat.requestPinShortcut(requireContext(), shortcut, null);
    }
}
