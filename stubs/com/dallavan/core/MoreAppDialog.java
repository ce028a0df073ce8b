// Stand-in for the maker's "more apps" ad dialog: it loads no app list and only says so.
package com.dallavan.core;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class MoreAppDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage("No more apps to show.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
