package com.dallavan.superapplocker.applock.activity;

import android.os.Bundle;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.preview.ChangePasscodeFragment;
import com.dallavan.superapplocker.base.BaseActivity;

/**
 * First run: asks for the passcode that guards the locked apps. The fragment saves it, opens the
 * main screen and finishes this activity.
 */
public class FistLockApp extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_view, new ChangePasscodeFragment())
                    .commit();
        }
    }
}
