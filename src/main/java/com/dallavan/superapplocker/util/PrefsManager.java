/*
 * Wraps the private "sal_pref" SharedPreferences file. A lazily created singleton offers typed get
 * and put calls, each written with apply. It also has timestamp checks that compare a saved time
 * with now over 12 or 48 hour windows, and maps the saved theme index to a style. Static helpers
 * take a Context, open the same file and store string lists as Gson JSON.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrefsManager {
    private SharedPreferences prefs;

    private static PrefsManager instance;

    private static final String PREF_NAME = "sal_pref";

    /**
     * The constructor is public, so extra instances can exist; they all read and write the same
     * file.
     */
    public PrefsManager() {
        this.prefs = MyApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls still create one shared instance.
     */
    public static synchronized PrefsManager getInstance() {
        if (instance == null) {
            instance = new PrefsManager();
        }

        return instance;
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background; a read right after already sees the new value in
        // memory.
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean isWithin12Hours(String key) {
        // A missing key reads as 0, so the difference is the whole epoch time and the check is
        // false. A time saved 5 hours ago gives 5 h < 12 h, which is true.
        long saved = prefs.getLong(key, 0);
        return System.currentTimeMillis() - saved < 12 * DateUtils.HOUR_IN_MILLIS;
    }

    public boolean isWithin48Hours(String key) {
        // A time saved 30 hours ago passes here but fails the 12-hour check.
        long saved = prefs.getLong(key, 0);
        return System.currentTimeMillis() - saved < 48 * DateUtils.HOUR_IN_MILLIS;
    }

    public boolean isRecentlyOptimized(String key) {
        return isWithin12Hours(key);
    }

    public boolean isDoneRecently(String key) {
        return isWithin12Hours(key);
    }

    public boolean isOptimized(String key) {
        return isWithin48Hours(key);
    }

    /**
     * A lasting flag: once set it stays set.
     */
    public boolean isFlagSet(String key) {
        return getBoolean(key, false);
    }

    public void setFlag(String key) {
        putBoolean(key, true);
    }

    /**
     * Stores the current time in milliseconds for the isWithin checks to compare against.
     */
    public void saveTimestamp(String key) {
        putLong(key, System.currentTimeMillis());
    }

    public int getThemeStyle() {
        // The index picks a style in list order, e.g. 2 gives PinkTheme; a stored value outside 0
        // to 5 throws ArrayIndexOutOfBoundsException.
        int theme = getInt(PrefKeys.THEME, 0);
        int[] styles = {
                R.style.GreenTheme,
                R.style.PurpleTheme,
                R.style.PinkTheme,
                R.style.VioletTheme,
                R.style.BlueTheme,
                R.style.IndigoTheme,
        };
        return styles[theme];
    }

    public int getThemeIndex() {
        return getInt(PrefKeys.THEME, 0);
    }

    public void setThemeIndex(int index) {
        putInt(PrefKeys.THEME, index);
    }

    /**
     * Opens the same file name as the singleton, so the static and instance methods share their
     * data.
     */
    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putStringList(Context context, String key, List<String> item) {
        Gson gson = new Gson();
        // Gson writes the list as a JSON array string, e.g. ["a","b"].
        String jsonItem = gson.toJson(item);
        putStringPref(context, key, jsonItem);
    }
    public static void putStringPref(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }
    public static List<String> getStringList(Context context, String key) {
        Gson gson = new Gson();
        List<String> storedList = new ArrayList<>();
        String str = getPrefs(context).getString(key, null);
        Type type = new TypeToken<List<String>>() {}.getType();
        // A missing key gives a null string, and Gson returns null for it, so the caller gets an
        // empty list instead of null.
        if (gson.fromJson(str, type) != null) storedList = gson.fromJson(str, type);
        return storedList;
    }
}
