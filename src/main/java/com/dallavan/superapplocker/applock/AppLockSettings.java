/*
 * Stores the app lock's settings through static getters and setters over SharedPreferences, mostly
 * in the private "pass_code" file that getPrefs opens on each call. Each setter writes one key,
 * using apply except setStyle, which uses commit. Each getter supplies its own default for an
 * unset key, so defaults live in the getters and not in stored data. The reload flag uses a
 * separate file and loadKeyShapes reads the default preferences, so those values cannot be seen
 * through getPrefs. The generic helpers accept any key and share one namespace with the named
 * keys.
 */
package com.dallavan.superapplocker.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.view.customviewlock.KeyPadThemes;

public class AppLockSettings {

	private static final String RECENT_LOCKED_KEY = "recent_locked_key";

	private static final String RELOCK_MODE_KEY = "relock_mode_key";

	private static final String RECENT_LOCKED_TIME_OUT_KEY = "recent_locked_key_time_out";

	private static final String RECENT_PHONE_STATE_KEY = "recent_phone_state_key";

	private static final String SOUND_STATE_KEY = "sound_state_key";

	private static final String MASK_TYPE_KEY = "mask_type_key";

	private static final String CLEANUP_KEY = "cleanup_key";

	private static final String SLIDE_UNLOCK_KEY = "slide_unlock_key";

	private static final String VIBRATE_TOUCH_KEY = "vibrate_touch";

	private static final String DISPLAY_PATTERN_KEY = "display_pattern";

	private static final String SOUND_TOUCH_KEY = "sound_touch";

	/**
	 * Written by setLockScreenShowing and read by isLockScreenActive, despite the differing names.
	 */
	private static final String SCREEN_DONE_LOCKED_KEY = "is_screen_done_locked";

	/**
	 * Written by setTimeDelay and read by getRelockInterval, which falls back to
	 * DEFAULT_TIME_DELAY.
	 */
	private static final String TIME_DELAY_KEY = "TIME_DELAY";

	private static final String POSITION_TIME_DELAY_KEY = "POSITION_TIME_DELAY";

	private static final String DONE_OPEN_APP_KEY = "key_done_open_app";

	private static final String FIRST_APP_ADVANCE_KEY = "enable_first_app_advance";

	private static final String ICON_IN_STATUS_BAR_KEY = "icon_in_status_bar";

	private static final String RELOAD_KEY = "reload";

	/**
	 * Long value for setCountTime and getCountTime; the getter returns 30 when it is unset.
	 */
	private static final String COUNT_TIME_KEY = "EXTRA_COUNT_TIME";

	private static final String OPEN_PACKAGE_KEY = "open_package";

	private static final String APP_LOCK_KEY = "is_app_lock";

	private static final String MASK_KEY = "mask";

	private static final String SELECTED_KEY_KEY = "selected_key";

	private static final String SHAPE_CUSTOMIZED_KEY = "shape_customized";

	private static final String ACTIVITY_VISIBLE_KEY = "activity_visible";

	/**
	 * Kept by PictureChangeFragment as JSON under this key in the default preferences.
	 */
	private static final String KEY_SHAPES_KEY = "index_test";

	private static final String RELOAD_STATE_PREF = "reload state";

	private static final String ENABLE_FINGER_KEY = "enable finger";

	/**
	 * The trailing space is part of the stored key; setLockedAppsSaved writes it, and
	 * isAppLockReady and isLockConfigured read it.
	 */
	private static final String FIRST_INSTALL_KEY = "first install ";

	private static final String STYLE_KEY = "style_key";

	private static final String STYLE_THEME_KEY = "style_theme";

	public static final String TIME_LAST_KEY = "time_last";

	private static final String FIRST_CLICK_KEY = "first_click";

	private static final String ENABLE_DIALOG_KEY = "enable_dialog";

	public static final String SETTING_PASS_FIRST_KEY = "key_setting_pass_first";

	public static final String USE_LAST_TIME_KEY = "key_use_last_time";

	public static final String START_FIRST_APP_KEY = "start_first_app";

	/**
	 * Not final, so reassigning it moves setBlurWallpaper and getBlurWallpaper to a different
	 * entry without carrying the old value over.
	 */
	public static String blurWallpaperKey = "blur_wallpaper_key";

	public static final int[] DIGITS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

	/**
	 * The picture each key of the picture keypad shows, by key number.
	 */
	public static int[] keyShapes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

	public static final int PASS_CODE_LENGTH = 5;

	private static final String PREFS_NAME = "pass_code";

	private static final String STYLE_PASSCODE_KEY = "style_passcode_key";

	private static final String STYLE_PATTERN_KEY = "style_pattern_key";

	private static final String TYPE_KEY = "type_key";

	private static final String PASSCODE_KEY = "passcode_key";

	/**
	 * The trailing space is included; saveRecoveryPasscode writes here and getPassword reads it
	 * back, separately from PASSCODE_KEY.
	 */
	private static final String FIRST_PASS_CODE_KEY = "key_fist_pass_code ";

	private static final String INDEX_KEY = "index";

	private static final String PATTERN_KEY = "pattern_key";

	/**
	 * Holds a string set; clearStartAppList treats each member as a flag key in this same file.
	 */
	public static final String START_APP_LIST_KEY = "key_list_state_start_app";

	/**
	 * The value getStyle returns when no style has been saved.
	 */
	public static final int TYPE_NONE = 0;

	public static final int STYLE_ONE = 1;

	public static final int STYLE_TWO = 2;

	public static final int STYLE_THREE = 3;

	public static final int STYLE_FOUR = 4;

	private static final String ENABLE_KEY = "enable_key";

	private static final String WALLPAPER_KEY = "wallpaper_key";

	/**
	 * The platform caches one SharedPreferences object per file name, so opening it on every
	 * access does not reread the file each time.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static final int MODE_ONE = 1;

	public static final int MODE_TWO = 2;

	public static final int MODE_THREE = 3;

	public static void setStyle(int style, Context context) {
		// commit writes synchronously and returns only once the value is stored, unlike the apply
		// used by every other setter here, which returns before the write finishes.
		getPrefs(context).edit().putInt(STYLE_KEY, style).commit();
	}

	public static int getStyle(Context context) {
		return getPrefs(context).getInt(STYLE_KEY, TYPE_NONE);
	}

	/**
	 * Written to the separate "reload state" file, not the one getPrefs opens; isReload reads it
	 * there.
	 */
	public static void setReload(Context context, boolean state) {
		context.getSharedPreferences(RELOAD_STATE_PREF, Context.MODE_PRIVATE)
				.edit().putBoolean(RELOAD_KEY, state).apply();
	}

	public static int getMask(Context context) {
		// The default is KeyPadThemes.selectedIndex as it stands at the time of the call, so an
		// unset mask follows that field's current value; getMaskType does the same.
		return getPrefs(context).getInt(MASK_KEY, KeyPadThemes.selectedIndex);
	}

	public static boolean isReload(Context context) {
		return context.getSharedPreferences(RELOAD_STATE_PREF, Context.MODE_PRIVATE)
				.getBoolean(RELOAD_KEY, false);
	}

	public static void setMask(int mask, Context context) {
		getPrefs(context).edit().putInt(MASK_KEY, mask).apply();
	}

	public static void setCountTime(long time, Context context) {
		getPrefs(context).edit().putLong(COUNT_TIME_KEY, time).apply();
	}

	/**
	 * setFlag/getFlag and setPrefFlag/isPrefFlag do the same thing on the same file: they store
	 * booleans under any key the caller gives and default to false. Passing a key that a named
	 * setting here already uses overwrites that setting.
	 */
	public static void setFlag(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).apply();
	}

	public static boolean getFlag(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void setFirstAppAdvance(boolean state, Context context) {
		getPrefs(context).edit().putBoolean(FIRST_APP_ADVANCE_KEY, state)
				.apply();
	}

	public static boolean isFirstAppAdvance(Context context) {
		return getPrefs(context).getBoolean(FIRST_APP_ADVANCE_KEY, false);
	}

	public static int getRecentLockedTimeOut(Context context) {
		// Returns 3 when the key is unset.
		return getPrefs(context).getInt(RECENT_LOCKED_TIME_OUT_KEY, 3);
	}

	public static long getCountTime(Context context) {
		return getPrefs(context).getLong(COUNT_TIME_KEY, 30);
	}

	public static void setLockScreenShowing(Context context, boolean state) {
		getPrefs(context).edit().putBoolean(SCREEN_DONE_LOCKED_KEY, state)
				.apply();
	}

	public static boolean isLockScreenActive(Context context) {
		return getPrefs(context).getBoolean(SCREEN_DONE_LOCKED_KEY, false);
	}

	public static void putLong(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).apply();
	}

	public static long getLong(Context context, String key) {
		// Unset keys read as 0.
		return getPrefs(context).getLong(key, 0);
	}

	public static void setPrefFlag(Context context, String key, boolean flag) {
		getPrefs(context).edit().putBoolean(key, flag).apply();
	}

	public static boolean isPrefFlag(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void setStartAppList(Context context, Set<String> set) {
		getPrefs(context).edit().putStringSet(START_APP_LIST_KEY, set).apply();
	}

	public static Set<String> getStringSet(Context context, String key) {
		// Returns null when the key is unset; the platform forbids changing the returned set, so
		// callers must copy it before modifying it.
		return getPrefs(context).getStringSet(key, null);
	}

	/**
	 * 10 * 1000 = 10000, the value getRelockInterval returns until setTimeDelay has stored one.
	 */
	public static final long DEFAULT_TIME_DELAY = 10 * 1000;

	public static void setTimeDelay(Context context, long time) {
		getPrefs(context).edit().putLong(TIME_DELAY_KEY, time).apply();
	}

	public static long getRelockInterval(Context context) {
		return getPrefs(context).getLong(TIME_DELAY_KEY, DEFAULT_TIME_DELAY);
	}

	public static void setIndex(Context context, int index) {
		getPrefs(context).edit().putInt(INDEX_KEY, index).apply();
	}

	public static int getIndex(Context context) {
		return getPrefs(context).getInt(INDEX_KEY, 0);
	}

	public static void setPositionTimeDelay(Context context, int position) {
		// Stored separately from the delay value itself; nothing here keeps the two in step.
		getPrefs(context).edit().putInt(POSITION_TIME_DELAY_KEY, position)
				.apply();
	}

	public static int getPositionTimeDelay(Context context) {
		return getPrefs(context).getInt(POSITION_TIME_DELAY_KEY, 0);
	}

	public static void setRelockMode(int mode, Context context) {
		getPrefs(context).edit().putInt(RELOCK_MODE_KEY, mode).apply();
	}

	public static int getRelockMode(Context context) {
		// Defaults to 3, the same value as MODE_THREE.
		return getPrefs(context).getInt(RELOCK_MODE_KEY, 3);
	}

	public static void setSettingPassFirst(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(SETTING_PASS_FIRST_KEY, flag)
				.apply();
	}

	public static boolean isSettingPassFirst(Context context) {
		return getPrefs(context).getBoolean(SETTING_PASS_FIRST_KEY, false);
	}

	public static void setDoneOpenApp(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(DONE_OPEN_APP_KEY, flag).apply();
	}

	public static boolean isDoneOpenApp(Context context) {
		return getPrefs(context).getBoolean(DONE_OPEN_APP_KEY, false);
	}

	public static void setPatternDisplayed(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(DISPLAY_PATTERN_KEY, flag).apply();
	}

	public static boolean isPatternDisplayed(Context context) {
		return getPrefs(context).getBoolean(DISPLAY_PATTERN_KEY, false);
	}

	public static void setVibrateEnabled(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(VIBRATE_TOUCH_KEY, flag).apply();

	}

	public static boolean isVibrateEnabled(Context context) {
		return getPrefs(context).getBoolean(VIBRATE_TOUCH_KEY, false);
	}

	public static void setIconInStatusBar(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(ICON_IN_STATUS_BAR_KEY, flag)
				.apply();

	}

	public static boolean isIconInStatusBar(Context context) {
		// One of four boolean getters that default to true, along with isSoundState, isCleanup and
		// isSlideUnlock; all the other boolean getters here default to false.
		return getPrefs(context).getBoolean(ICON_IN_STATUS_BAR_KEY, true);
	}

	public static void setSoundEnabled(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(SOUND_TOUCH_KEY, flag).apply();
	}

	public static boolean isSoundEnabled(Context context) {
		return getPrefs(context).getBoolean(SOUND_TOUCH_KEY, false);
	}

	public static void setLockMode(int type, Context context) {
		getPrefs(context).edit().putInt(TYPE_KEY, type).apply();
	}

	public static int getLockMode(Context context) {
		// An unset mode reads as LockItemRegistry.TYPE_PASSCODE.
		return getPrefs(context).getInt(TYPE_KEY, LockItemRegistry.TYPE_PASSCODE);
	}

	public static void setPasscodeStyle(int style, Context context) {
		getPrefs(context).edit().putInt(STYLE_PASSCODE_KEY, style).apply();
	}

	/**
	 * STYLE_THREE until a style is saved; getPatternStyle defaults to STYLE_TWO instead.
	 */
	public static int getPasscodeStyle(Context context) {
		return getPrefs(context).getInt(STYLE_PASSCODE_KEY, STYLE_THREE);
	}

	public static void setPatternStyle(int style, Context context) {
		getPrefs(context).edit().putInt(STYLE_PATTERN_KEY, style).apply();
	}

	public static int getPatternStyle(Context context) {
		return getPrefs(context).getInt(STYLE_PATTERN_KEY, STYLE_TWO);
	}

	public static void savePasscode(String passcode, Context context) {
		getPrefs(context).edit().putString(PASSCODE_KEY, passcode).apply();
	}

	/**
	 * Null until a passcode has been saved; getPassword and getPattern behave the same way.
	 */
	public static String getPasscode(Context context) {
		return getPrefs(context).getString(PASSCODE_KEY, null);
	}

	public static void saveRecoveryPasscode(String passcode, Context context) {
		// Writes FIRST_PASS_CODE_KEY, which getPassword reads; getPasscode reads a different key.
		getPrefs(context).edit().putString(FIRST_PASS_CODE_KEY, passcode)
				.apply();
	}

	public static String getPassword(Context context) {
		return getPrefs(context).getString(FIRST_PASS_CODE_KEY, null);
	}

	public static void setPattern(String pattern, Context context) {
		getPrefs(context).edit().putString(PATTERN_KEY, pattern).apply();
	}

	public static String getPattern(Context context) {
		return getPrefs(context).getString(PATTERN_KEY, null);
	}

	public static void enableKey(Context context) {
		// The same write as setEnableKey(context, true).
		getPrefs(context).edit().putBoolean(ENABLE_KEY, true).apply();
	}

	public static boolean isEnableKey(Context context) {
		return getPrefs(context).getBoolean(ENABLE_KEY, false);
	}

	public static boolean isFingerprintEnabled(Context context) {
		return getPrefs(context).getBoolean(ENABLE_FINGER_KEY, false);
	}

	public static void setEnableKey(Context context, boolean open) {
		getPrefs(context).edit().putBoolean(ENABLE_KEY, open).apply();
	}

	public static void setFingerprintEnabled(Context context, boolean open) {
		getPrefs(context).edit().putBoolean(ENABLE_FINGER_KEY, open).apply();
	}

	public static String DEFAULT_WALLPAPER = "assets://wallpaper/s3.jpg";

	public static String getWallpaperPath(Context context) {
		// Falls back to DEFAULT_WALLPAPER when no path has been saved.
		return getPrefs(context).getString(WALLPAPER_KEY, DEFAULT_WALLPAPER);
	}

	public static void setWallpaper(String wallpaper, Context context) {
		SharedPreferences sp = getPrefs(context);
		// Drops any saved blur path first, so getBlurWallpaper returns null until a new blurred
		// path is stored for this wallpaper.
		if (getBlurWallpaper(context) != null) {
			setBlurWallpaper(null, context);
		}
		// Uri.decode turns percent escapes into characters, so "my%20pic.jpg" is stored as "my
		// pic.jpg"; the clear above and this write are two separate applies, not one edit.
		sp.edit().putString(WALLPAPER_KEY, Uri.decode(wallpaper)).apply();
	}

	public static void setBlurWallpaper(String blurWallpaper, Context context) {
		getPrefs(context).edit().putString(blurWallpaperKey, blurWallpaper)
				.apply();

	}

	public static String getBlurWallpaper(Context context) {
		return getPrefs(context).getString(blurWallpaperKey, null);
	}

	public static boolean isRecentLocked(Context context) {
		return getPrefs(context).getBoolean(RECENT_LOCKED_KEY, false);
	}

	public static void setRecentLocked(boolean recentLocked, Context context) {
		getPrefs(context).edit().putBoolean(RECENT_LOCKED_KEY, recentLocked)
				.apply();
	}

	public static int getLastCallState(Context context) {
		// An unset state reads as TelephonyManager.CALL_STATE_IDLE.
		return getPrefs(context).getInt(RECENT_PHONE_STATE_KEY,
				TelephonyManager.CALL_STATE_IDLE);
	}

	public static void setLastCallState(int phoneState, Context context) {
		getPrefs(context).edit().putInt(RECENT_PHONE_STATE_KEY, phoneState)
				.apply();
	}

	public static void setSoundState(boolean state, Context context) {
		getPrefs(context).edit().putBoolean(SOUND_STATE_KEY, state).apply();

	}

	public static boolean isSoundState(Context context) {
		return getPrefs(context).getBoolean(SOUND_STATE_KEY, true);
	}

	public static void setMaskType(int mask, Context context) {
		getPrefs(context).edit().putInt(MASK_TYPE_KEY, mask).apply();
	}

	public static int getMaskType(Context context) {
		return getPrefs(context).getInt(MASK_TYPE_KEY,
				KeyPadThemes.selectedIndex);
	}

	public static boolean isCleanup(Context context) {
		return getPrefs(context).getBoolean(CLEANUP_KEY, true);
	}

	public static void setCleanup(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(CLEANUP_KEY, flag).apply();
	}

	public static void setSlideUnlock(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(SLIDE_UNLOCK_KEY, flag).apply();
	}

	public static boolean isSlideUnlock(Context context) {
		return getPrefs(context).getBoolean(SLIDE_UNLOCK_KEY, true);
	}

	public static void clearStartAppList(Context context) {
		// Only sets each listed key's flag to false, each through its own apply; the list itself
		// stays saved, and nothing happens when no list was stored.
		Set<String> set = getStringSet(context,
				START_APP_LIST_KEY);
		if (set != null) {

			for (String key : set) {
				setPrefFlag(context, key, false);
			}

		}
	}

	public static void setOpenPackage(String pkg, Context context) {
		getPrefs(context).edit().putString(OPEN_PACKAGE_KEY, pkg).apply();
	}

	public static String getOpenPackage(Context context) {
		return getPrefs(context).getString(OPEN_PACKAGE_KEY, null);
	}

	/**
	 * True once the apps to lock have been chosen.
	 */
	public static boolean isAppLockReady(Context context) {
		return getPrefs(context).getBoolean(FIRST_INSTALL_KEY, false);
	}

	public static boolean isLockConfigured(Context context) {
		// Returns the same value as isAppLockReady, since both read FIRST_INSTALL_KEY.
		return isAppLockReady(context);
	}

	public static boolean isFirstClick(Context context) {
		return getPrefs(context).getBoolean(FIRST_CLICK_KEY, false);
	}

	public static void setFirstClick(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(FIRST_CLICK_KEY, flag).apply();
	}

	public static void setLockedAppsSaved(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(FIRST_INSTALL_KEY, flag).apply();
	}

	public static void saveTheme(int themeIndex, Context context) {
		// Read back by getBackgroundIndex, which defaults to 0.
		getPrefs(context).edit().putInt(STYLE_THEME_KEY, themeIndex).apply();
	}

	public static int getBackgroundIndex(Context context) {
		return getPrefs(context).getInt(STYLE_THEME_KEY, 0);
	}

	public static void setLockNewAppEnabled(boolean enabled, Context context) {
		// Writes ENABLE_DIALOG_KEY, which isLockNewAppEnabled reads with a default of false.
		getPrefs(context).edit().putBoolean(ENABLE_DIALOG_KEY, enabled).apply();
	}

	public static boolean isLockNewAppEnabled(Context context) {
		return getPrefs(context).getBoolean(ENABLE_DIALOG_KEY, false);
	}

	public static void setSelectedKey(int key, Context context) {
		getPrefs(context).edit().putInt(SELECTED_KEY_KEY, key).apply();
	}

	public static int getSelectedKey(Context context) {
		return getPrefs(context).getInt(SELECTED_KEY_KEY, 0);
	}

	public static void setShapeCustomized(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(SHAPE_CUSTOMIZED_KEY, flag).apply();
	}

	public static void setActivityVisible(boolean flag, Context context) {
		getPrefs(context).edit().putBoolean(ACTIVITY_VISIBLE_KEY, flag).apply();
	}

	/**
	 * Reads back the key pictures saved by PictureChangeFragment; without a saved list the keys
	 * are left as they are.
	 */
	public static void loadKeyShapes(Context context) {
		// Read from the default preferences file, not the "pass_code" file the other accessors
		// use.
		String json = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SHAPES_KEY, null);
		if (json == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(json);
			// Copies only as many entries as both arrays hold. A saved list of 12 fills all 10
			// keys and ignores the rest. A list of 4 changes keys 0 to 3 and leaves keys 4 to 9 as
			// they were.
			for (int i = 0; i < keyShapes.length && i < array.length(); i++) {
				// getInt throws JSONException for an entry that is not a number, and the keys
				// before it have already been overwritten.
				keyShapes[i] = array.getInt(i);
			}
		} catch (JSONException e) {
			// Parse errors are only logged; keyShapes keeps whatever mix of old and new values it
			// held at that point.
			e.printStackTrace();
		}
	}
}
