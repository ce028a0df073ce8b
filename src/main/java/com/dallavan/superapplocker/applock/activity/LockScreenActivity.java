/*
 * An empty activity that adds nothing to the platform Activity.
 */
package com.dallavan.superapplocker.applock.activity;

import android.app.Activity;

public class LockScreenActivity extends Activity {
}
