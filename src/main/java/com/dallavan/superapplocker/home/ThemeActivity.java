/*
 * Shows ThemesFragment in the shared container and registers itself as the listener, so the
 * fragment can report a theme choice back to this activity.
 */
package com.dallavan.superapplocker.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.BaseActivity;

public class ThemeActivity extends BaseActivity implements ThemesFragment.OnThemeChangedListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        ThemesFragment themesFragment = new ThemesFragment();
        themesFragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_view, themesFragment)
                .commit();
    }

    @Override
    public void onThemeChanged() {
        // The empty Intent carries no data; the caller only learns that a theme was picked before
        // the activity closes.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
