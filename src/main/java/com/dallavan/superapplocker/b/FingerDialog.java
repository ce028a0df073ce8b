/*
 * A dialog with no title bar that asks whether to enable fingerprint unlocking. OK writes the
 * enabled setting through AppLockSettings and dismisses. Cancel only dismisses. Any touch on
 * either choice turns its text white before the click is handled.
 */
package com.dallavan.superapplocker.b;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.model.AppEntry;

import java.util.ArrayList;

public class FingerDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Stored by either setCallback or setFingerCallback. Both write this same field, so the later
     * call wins.
     */
    private FingerCallback callback;
    private TextView cancelText;
    private TextView okText;

    public FingerDialog() {
        // Required empty public constructor
    }

    public static FingerDialog newInstance(ArrayList<AppEntry> apps) {
        return new FingerDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_use_finger, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupViews(view);
    }

    private void setupViews(View view) {
        bindViews(view);
        initExtras(view);

    }

    private void bindViews(View view) {
        view.findViewById(R.id.cancel_finger).setOnClickListener(this);
        view.findViewById(R.id.ok_finger).setOnClickListener(this);
        // Each choice has both listeners. onTouch returns false, so the touch still reaches the
        // click handling.
        view.findViewById(R.id.ok_finger).setOnTouchListener(this);
        view.findViewById(R.id.cancel_finger).setOnTouchListener(this);
        // These are the same views that got the listeners. onTouch recolours them through these
        // fields.
        cancelText = view.findViewById(R.id.cancel_finger);
        okText = view.findViewById(R.id.ok_finger);
    }

    private void initExtras(View view) {

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_finger:
                dismiss();
                break;
            case R.id.ok_finger:
                // The setting is written before the dialog closes, and the dialog closes either
                // way.
                AppLockSettings.setFingerprintEnabled(getContext(), true);
                dismiss();
                break;
        }
    }

    public void setCallback(FingerCallback callback) {
        this.callback = callback;
    }

    public interface FingerCallback {
        void onFingerOk();

        void onFingerCancel();
    }

    public void setFingerCallback(FingerCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.cancel_finger:
                cancelText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                break;
            case R.id.ok_finger:
                okText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                break;
            default:
                break;
        }
        return false;
    }
}
