/*
 * Shows a themed alert with a title, a message and a single OK button.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import applock.cleaner.application.lock.R;

public class DialogUtil {

    public static void showAlertDialog(Context context, String title,
                                       String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create();

        alertDialog.show();
    }
}
