/*
 * Central set of string key constants, gathered so that every reader and writer of a setting uses
 * the same literal. Most values put a package-style prefix and a dot in front of the constant's
 * own name, a few are bare lowercase words, and one joins its prefix with an underscore. Only the
 * string values matter where they serve as storage keys: renaming a constant is harmless, but
 * changing a value leaves anything saved under the old string unreachable.
 */
package com.dallavan.superapplocker.util;

public class PrefKeys {
  public static final String KEY_STATES_SWITCH_BATTERY_DRAIN = "com.dallavan.KEY_STATES_SWITCH_BATTERY_DRAIN";
  public static final String KEY_STATES_SWITCH_BATTERY_LOW = "com.dallavan.KEY_STATES_SWITCH_BATTERY_LOW";
  public static final String KEY_STATES_SWITCH_HIGH_MEMORY = "com.dallavan.KEY_STATES_SWITCH_HIGH_MEMORY";

  public static final String KEY_STATES_SWITCH_NEED_LEAN_UP = "com.dallavan.KEY_STATES_SWITCH_NEED_LEAN_UP";

  public static final String KEY_STATES_SWITCH_SECURITY_REMINDER = "com.dallavan.KEY_STATES_SWITCH_SECURITY_REMINDER";
  public static final String KEY_STATES_SWITCH_REMOVE_GARBAGE = "com.dallavan.KEY_STATES_SWITCH_REMOVE_GARBAGE";
  public static final String KEY_STATES_SWITCH_SOUND_NOTIFY = "com.dallavan.KEY_STATES_SWITCH_SOUND_NOTIFY";

  /**
   * Holds exactly the same string as KEY_STATES_SWITCH_HIGH_MEMORY, so wherever both are used as
   * keys they address one entry, and a value written through one is read through the other.
   */
  public static final String KEY_STATES_SWITCH_HIGH_MEMORY_COPY = "com.dallavan.KEY_STATES_SWITCH_HIGH_MEMORY";

  public static final String KEY_BATTERY_SEEKBAR = "com.dallavan.KEY_BATTERY_SEEKBAR";

  public static final String KEY_VIEW_GUILE = "com.dallavan.KEY_VIEW_GUILE";
  public static final String KEY_CHECK_INSTALL_APP = "com.dallavan.KEY_CHECK_INSTALL_APP";
  public static final String KEY_WEB_VIEW = "com.dallavan.KEY_WEB_VIEW";

  /**
   * Unprefixed, unlike the keys above; it stays distinct only because its spelling differs from
   * every other value here.
   */
  public static final String COUNT_LOCK = "count_lock";
  public static final String KEY_SHOW_DIALOG_CLEAN_NOTIFY = "com.dallavan.KEY_SHOW_DIALOG_CLEAN_NOTIFY";
  public static final String KEY_SHOW_DIALOG_ADD_SHORTCUT= "com.dallavan.KEY_SHOW_DIALOG_ADD_SHORTCUT";
  public static final String KEY_SHOW_DIALOG_SCAN_PRIVACY_RISKS= "com.dallavan.KEY_SHOW_DIALOG_SCAN_PRIVACY_RISKS";

  public static final String CLICK_FIRST_LOCK_SCREEN_NAVI= "com.dallavan.CLICK_FIRST_LOCK_SCREEN_NAVI";
  public static final String CLICK_FIRST_THEME_NAVI= "com.dallavan.CLICK_FIRST_THEME_NAVI";
  public static final String CLICK_FIRST_PHOTO_VAULT= "com.dallavan.CLICK_FIRST_PHOTO_VAULT";
  public static final String CLICK_FIRST_GAME_BOOSTER_TOOL= "com.dallavan.CLICK_FIRST_GAME_BOOSTER_TOOL";
  public static final String CLICK_FIRST_SCAN_FILE_TOOL= "com.dallavan.CLICK_FIRST_SCAN_FILE_TOOL";
  public static final String CLICK_FIRST_CPU_COOLER_TOOL= "com.dallavan.CLICK_FIRST_CPU_COOLER_TOOL";

  public static final String KEY_BATTERY_LOW_SHOW_NOTIFY = "com.dallavan.KEY_BATTERY_LOW_SHOW_NOTIFY";
  public static final String KEY_REQ_PRMISSION_CLEAN_MASTER = "com.dallavan.KEY_REQ_PRMISSION_CLEAN_MASTER";
  public static final String KEY_BATTERY_NOTIFY_OLD = "com.dallavan.KEY_BATTERY_NOTIFY_OLD";

  /**
   * This run of bare lowercase keys carries no prefix, so any other bare key with the same
   * spelling elsewhere would share its stored entry.
   */
  public static final String LAUNCH_APP_COUNT = "launch_app_count";
  public static final String ENABLE_LOCK_SCREEN = "enable_lock_screen";
  public static final String OPTIMIZE_JUNK_FILES = "optimize_junk_files";
  public static final String OPTIMIZE_PHONE_BOOST = "optimize_phone_boost";
  public static final String OPTIMIZE_CPU_COOLER = "optimize_cpu_cooler";
  public static final String OPTIMIZE_BATTERY_SAVER = "optimize_battery_saver";
  public static final String TEMP_UNIT = "temp_unit";
  public static final String THEME = "theme";
  public static final String PROTECTION_CHARGING = "protection_charging";
  public static final String START_CHARGED = "start_charged";
  public static final String FULL_CHARGING = "full_charging";
  /**
   * Joins the prefix with an underscore rather than the dot used elsewhere, so the string must be
   * copied exactly, not rebuilt from the common prefix.
   */
  public static final String KEY_STATES_NOTIFIER_ORGANIZER = "com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER";
  public static final String KEY_SHOW_NOTIFY_FIRST = "com.dallavan.KEY_SHOW_NOTIFY_FIRST";
  public static final String KEY_PUT_LIST_PACKAGE = "com.dallavan.KEY_PUT_LIST_PACKAGE";
  public static final String KEY_PUT_LIST_GAME_BOOSTER = "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER";
  public static final String KEY_NUMBER_NOTIFY_CLEAR = "com.dallavan.KEY_NUMBER_NOTIFY_CLEAR";
  public static final String KEY_GAME_BOOSTER_FIRST = "com.dallavan.KEY_GAME_BOOSTER_FIRST";
  public static final String KEY_LIST_BOOSTER_GAME = "com.dallavan.KEY_LIST_BOOSTER_GAME";
  public static final String KEY_TIME_SECURITY = "com.dallavan.KEY_TIME_SECURITY";
  public static final String KEY_TIME_SCAN_FILE = "com.dallavan.KEY_TIME_SCAN_FILE";
  public static final String KEY_TIME_BOOSTER_GAME = "com.dallavan.KEY_TIME_BOOSTER_GAME";
  public static final String KEY_LIST_GAME_BOOSTED = "com.dallavan.KEY_LIST_GAME_BOOSTED";
  public static final String KEY_NOTIFY_TOOL = "com.dallavan.KEY_NOTIFY_TOOL";
  public static final String KEY_ACTION = "com.dallavan.KEY_ACTION";
}
