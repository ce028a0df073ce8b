/*
 * Builds a shareable URI for a file: a content URI through FileProvider on Android 7.0 and later,
 * and a plain file URI on older versions.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriUtil {

    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "applock.cleaner.application.lock.provider", file);
        }

        return Uri.fromFile(file);
    }
}
