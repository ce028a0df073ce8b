package com.dallavan.superapplocker.base.fragment;

import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Dialog fragment that listens to its own views' clicks; subclasses override onClick.
 */
public class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View view) {
    }
}
