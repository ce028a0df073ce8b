/*
 * Hosts the security scan flow by inflating a container layout and adding ScanFragment to it on
 * first creation. Pressing back finishes the activity directly instead of popping fragments.
 */
package com.dallavan.superapplocker.security;

import android.os.Bundle;
import android.support.annotation.Nullable;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.security.scan.ScanFragment;

public class SecurityActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_securiy);
        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container_view, new ScanFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        // Ends the whole screen even when ScanResultFragment sits on the back stack.
        finish();
    }
}
