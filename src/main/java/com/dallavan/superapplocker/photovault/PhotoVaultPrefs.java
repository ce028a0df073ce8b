/*
 * Reads and writes app settings as static helpers over two SharedPreferences files: PREFS_NAME
 * holds the mask, check flag and pass protection, while PASS_CODE_PREFS holds lock type, styles,
 * pattern, fingerprint and first-run flags. Each setter and its getter use the same file and key,
 * and every setter saves with apply(), which updates the in-memory values at once and writes to
 * disk in the background. The class keeps no state of its own; each getter returns a fixed default
 * when its key was never written. Several public key constants have no accessor here, and getPrefs
 * returns the PREFS_NAME file.
 */
package com.dallavan.superapplocker.photovault;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallavan.superapplocker.view.customviewlock.KeyPadThemes;

public class PhotoVaultPrefs {
    public static final String KEY_HIDDEN_FOLDER_SELECT = "key_hidden_folder_select";
    public static final int SELECT_MODE_NONE = 0;
    public static final int SELECT_MODE_SINGLE = 1;
    public static final String KEY_HIDDEN_FOLDER_POSITION = "key_hidden_folder_position";
    public static final String KEY_TYPE_LIST = "key_type_list";
    public static final String KEY_PASS_PROTECTION = "key_pass_protection";
    public static final String KEY_TURN_ON_PASS = "key_turn_on_pass";
    public static final String KEY_SORT_BY = "key_sort_by";
    public static final String KEY_SORT_BY_DIRECTION = "key_sort_by_direction";
    public static final String KEY_SETTING_PASS_FIRST = "key_setting_pass_first";
    public static final int STYLE_INDEX_0 = 0;
    public static final int STYLE_INDEX_1 = 1;
    public static final int STYLE_INDEX_2 = 2;
    public static final int STYLE_INDEX_3 = 3;
    public static final int STYLE_INDEX_4 = 4;
    public static final int STYLE_INDEX_5 = 5;
    public static final String KEY_LOCK_STYLE = "key_lock_style";
    public static final String KEY_ROOT_PATH = "key_root_path";
    public static final String KEY_USE_LAST_TIME = "key_use_last_time";
    /**
     * Read and written in the PREFS_NAME file by getCheck and setCheck.
     */
    public static final String KEY_CHECK = "check" ;
    private static final String PREFS_NAME = "my_share_perference";
    private static final String KEY_PASSCODE="passcode_key";
    /**
     * KEY_MASK_TYPE lives in PASS_CODE_PREFS while KEY_MASK lives in PREFS_NAME, so getMaskType
     * and getMask read different files and keys.
     */
    private static final String KEY_MASK_TYPE = "mask_type_key";
    private static final String KEY_TYPE = "type_key";
    private static final String KEY_STYLE_PATTERN ="style_pattern_key";
    private static final String KEY_PATTERN ="pattern_key";
    private static final String KEY_STYLE_PASSCODE="style_passcode_key";
    private static final String KEY_DISPLAY_PATTERN = "display_pattern";
    /**
     * The key string ends in a space, and any other reader of this flag must use it exactly as
     * written.
     */
    private static final String KEY_FIRST_INSTALL = "first install ";
    private static final String KEY_MASK ="mask" ;
    private static final String KEY_DONE_OPEN_APP = "key_done_open_app";
    private static final String KEY_STYLE = "style_key";
    private static final String PASS_CODE_PREFS ="pass_code";
    private static  final String KEY_STYLE_ADAPTER ="style_adapter";
    private static final String KEY_ENABLE_FINGER = "enable_finger";
    /**
     * Each index holds its own digit, so DIGIT_VALUES[7] is 7.
     */
    public static final int[] DIGIT_VALUES =
            new int[] {0, 1, 2, 3, 4,
                    5, 6, 7, 8, 9};

    /**
     * Returns 1 when no value has been stored.
     */
    public static int getStyleAdapter(Context context) {
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_STYLE_ADAPTER, 1);
    }

    public static void setStyleAdapter(int style ,Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_STYLE_ADAPTER, style).apply();
    }

    public static void setMask(int maskType, Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_MASK, maskType).apply();
    }

    public static int getMask(Context context) {
        // Returns 0 until setMask has stored a value.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_MASK, 0);
    }

    public static boolean getCheck(Context context){
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_CHECK, false);
    }

    public static void setCheck(boolean isCheck,Context context){
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CHECK,isCheck).apply();
    }

    /**
     * Gives callers direct access to the PREFS_NAME file; values written through it under
     * KEY_MASK, KEY_CHECK or KEY_PASS_PROTECTION are seen by getMask, getCheck and
     * getPassProtection.
     */
    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null until setPassProtection stores a value, so callers must treat null as not set.
     */
    public static String getPassProtection(Context context){
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PASS_PROTECTION,null);
    }
    public static void setPassProtection(String pass,Context context){
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_PASS_PROTECTION,pass).apply();
    }

    public static void setMaskType(int maskType, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_MASK_TYPE, maskType).apply();
    }

    /**
     * Defaults to KeyPadThemes.selectedIndex, as AppLockSettings does.
     */
    public static int getMaskType(Context context) {
        // The default is read on each call, so an unset value follows whatever
        // KeyPadThemes.selectedIndex holds at that moment.
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_MASK_TYPE, KeyPadThemes.selectedIndex);
    }

    public static void setStyleKey(int type,Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_STYLE,type).apply();
    }

    public static int getStyleKey(Context context) {
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_STYLE, 0);
    }

    public static boolean isEnableFinger(Context context){
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLE_FINGER,false);
    }

    /**
     * Takes the context first, unlike the other setters here.
     */
    public static void setEnableFinger(Context context,boolean enabled){
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLE_FINGER,enabled).apply();
    }
    public static void setType(int type, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_TYPE, type).apply();
    }

    public static int getType(Context context) {
        // Returns 10 when no type has been stored.
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_TYPE, 10);
    }

    public static void setStylePasscode(int type, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_STYLE_PASSCODE, type).apply();
    }

    public static int getStylePasscode(Context context) {
        // Returns 1 when no passcode style has been stored.
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_STYLE_PASSCODE, 1);
    }

    public static void setStylePattern(int type, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_STYLE_PATTERN, type).apply();
    }

    public static int getStylePattern(Context context) {
        // Returns 2 when no pattern style has been stored.
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_STYLE_PATTERN, 2);
    }

    public static void setPattern(String pattern, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PATTERN, pattern).apply();
    }

    public static String getPattern(Context context) {
        // Returns null until setPattern is called, so callers must treat null as no pattern saved.
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PATTERN, null);
    }

    public static void setSettingPassFirst(boolean settingPassFirst, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SETTING_PASS_FIRST, settingPassFirst).apply();
    }

    public static boolean isSettingPassFirst(Context context) {
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SETTING_PASS_FIRST, false);
    }

    public static void setDisplayPattern(boolean displayPattern, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DISPLAY_PATTERN, displayPattern).apply();
    }

    public static boolean isDisplayPattern(Context context) {
        // The only flag in this class that defaults to true when never written.
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_DISPLAY_PATTERN, true);
    }

    /**
     * Returns false until setFirstInstall(true) has been called.
     */
    public static boolean isFirstInstall(Context context) {
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_FIRST_INSTALL, false);
    }

    public static void setFirstInstall(boolean firstInstall, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_FIRST_INSTALL, firstInstall).apply();
    }

    public static void setDoneOpenApp(boolean doneOpenApp, Context context) {
        context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DONE_OPEN_APP, doneOpenApp).apply();
    }

    public static boolean isDoneOpenApp(Context context) {
        return context.getSharedPreferences(PASS_CODE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_DONE_OPEN_APP, false);
    }

}
