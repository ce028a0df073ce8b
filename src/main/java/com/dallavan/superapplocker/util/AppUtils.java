/*
 * Static helpers used across the app's screens: permission checks, window flags chosen by Android
 * version, sharing a file through a chooser, image-loader display options, writing a bitmap as
 * JPEG off the main thread, fragment transactions into the vault_content_view container, screen
 * size and forced haptic feedback. The methods hold no state and do not call one another, so each
 * can be used alone. The fragment helpers expect the caller's layout to contain that container.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

import applock.cleaner.application.lock.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppUtils {
    /**
     * Returns true only if every listed permission is granted, and true when none are passed.
     * Because of the short-circuit &&, once one permission is denied the rest are not checked.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        boolean allPermissionGranted = true;
        for (String permission : permissions) {
            allPermissionGranted = allPermissionGranted
                    && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return allPermissionGranted;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static int getWindowFlags(Context context) {

        // API 21 and up get FLAG_LAYOUT_IN_SCREEN alone, below API 14 only FLAG_FULLSCREEN, and
        // API 14 through 20 get FLAG_HARDWARE_ACCELERATED combined with FLAG_FULLSCREEN.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                : Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? WindowManager.LayoutParams.FLAG_FULLSCREEN
                : WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    public static void shareFile(Context context, String path) {
        // A null path does nothing; otherwise FileUriUtil turns the file into a URI, which is
        // offered to a chooser.
        if (path != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtil.getFileUri(context, new File(path)));
            context.startActivity(Intent.createChooser(shareIntent, "Share Audio File"));
        }
    }
    
    public static com.nostra13.universalimageloader.core.DisplayImageOptions getImageOptions() {
        // With disk and memory caching off, each display loads the image again. Views are cleared
        // before loading, EXIF orientation is applied, and images fade in over 400 ms, decoded as
        // RGB_565 and scaled exactly to the target.
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheOnDisk(false)
                .cacheInMemory(false)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400))
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
    }

    public static void saveBitmap(Bitmap bitmap, int qualityJpeg, String path, Runnable callback) {

        // Compression and the write run on the thread-pool executor, so several saves can run at
        // once.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, qualityJpeg, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread, and it runs even if writing failed; a
                // null callback is allowed.
                if (callback != null) {
                    callback.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public static void addFragment(FragmentManager fragmentManager, Fragment fragment) {
        // The fragment is added over the current one instead of replacing it, and it goes on the
        // back stack under its simple class name, so Back removes it again.
        fragmentManager.beginTransaction()
                .add(R.id.vault_content_view, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * commitType 0 uses a plain commit. 1 allows state loss, so it can run after
     * onSaveInstanceState without throwing. Any other value commits nothing. clearBackStack first
     * pops every back-stack entry, unless the state is already saved.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int commitType, boolean clearBackStack) {
        if (clearBackStack) {
            // Popping after state is saved would throw, so the clear is skipped then and older
            // entries stay on the stack.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (commitType == 0) {
                fragmentManager.beginTransaction()
                        .replace(R.id.vault_content_view, fragment)
                        .commit();
            } else if (commitType == 1) {
                fragmentManager.beginTransaction()
                        .replace(R.id.vault_content_view, fragment)
                        .commitAllowingStateLoss();
            }

        } else {
            // Neither branch adds to the back stack, so Back cannot return to the replaced
            // fragment.
            if (commitType == 0) {
                fragmentManager.beginTransaction()
                        .replace(R.id.vault_content_view, fragment)
                        .commit();
            } else if (commitType == 1) {
                fragmentManager.beginTransaction()
                        .replace(R.id.vault_content_view, fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    public static int[] getScreenSize(Context context) {
        // Index 0 holds the width and index 1 the height.
        int[] screenSize = new int[2];
        // Get the width and height of the screen in pixels.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenSize[0] = dm.widthPixels;
        screenSize[1] = dm.heightPixels;
        return screenSize;
    }

    /**
     * Simulates a press on a View using API-compatible HapticFeedback resources.
     */
    public static void performHapticFeedback(View view) {
        // The two flags make the feedback play even when the view or the system setting has
        // haptics turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            view.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }
}
