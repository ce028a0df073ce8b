/*
 * Shows toasts with a custom layout whose message view takes a background drawable for success,
 * warning or danger. Every convenience method ends in showToast(Context, String, int, int) with a
 * short duration, and the two-argument showToast uses the success style. A separate helper
 * vibrates the device for 200 ms.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;
import android.os.Vibrator;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import applock.cleaner.application.lock.R;

public class ToastUtil {
    /**
     * These constants are drawable ids passed as the background argument of showToast.
     */
    public static final int SUCCESS_BACKGROUND = R.drawable.bg_toast_success;

    public static final int WARNING_BACKGROUND = R.drawable.bg_toast_warning;

    public static final int DANGER_BACKGROUND = R.drawable.bg_toast_danger;

    public static void showToast(Context context, String message, int length,
                                 @DrawableRes int background) {
        Toast toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
        TextView textMessage = view.findViewById(R.id.text_message);
        textMessage.setText(message);
        // The background goes on the text view itself, so it wraps only the message.
        textMessage.setBackgroundResource(background);
        toast.setView(view);
        // length is expected to be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        toast.setDuration(length);
        toast.show();
    }

    public static void showToastResource(Context context, int stringRes,
                                         int length,
                                         @DrawableRes int background) {
        // Resolves the string resource first, then follows the same path as a plain message.
        showToast(context, context.getString(stringRes), length, background);
    }

    public static void showToast(Context context, String message) {
        // The default toast uses the success style.
        showSuccessToast(context, message);
    }

    public static void showSuccessToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT, SUCCESS_BACKGROUND);
    }

    public static void showSuccessToastResource(Context context, int stringRes) {
        showToastResource(context, stringRes, Toast.LENGTH_SHORT, SUCCESS_BACKGROUND);
    }

    public static void showWarningToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT, WARNING_BACKGROUND);
    }

    public static void showWarningToastResource(Context context, int stringRes) {
        showToastResource(context, stringRes, Toast.LENGTH_SHORT, WARNING_BACKGROUND);
    }

    public static void showDangerToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT, DANGER_BACKGROUND);
    }

    public static void showDangerToastResource(Context context, int stringRes) {
        showToastResource(context, stringRes, Toast.LENGTH_SHORT, DANGER_BACKGROUND);
    }

    public static void vibrate(Context context){
        //vibrator
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 200 ms; the app needs the VIBRATE permission for this call.
        vibrator.vibrate(200);
    }
}
