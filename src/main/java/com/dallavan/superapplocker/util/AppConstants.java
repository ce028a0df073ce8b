/*
 * Holds shared constants for the app: mode and layout numbers, intent action and extra key
 * strings, request codes and package names. It also holds a few mutable static values, such as the
 * screen width, that other code reads and writes at run time.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;

@SuppressWarnings("all")
public class AppConstants {

    /**
     * Mutable and shared; it starts false and any code can flip it.
     */
    public static boolean useAlternateBack = false;
    public static final int modeNone = 0;
    /**
     * modeOne and modeSingle hold the same value, so code comparing against either matches the
     * same mode.
     */
    public static final int modeOne = 1;
    public static final int modeSingle = 1;
    public static final int modeDouble = 2;
    public static final int modeTriple = 3;
    public static final int modeQuad = 4;
    public static final int modeFive = 5;
    public static final int layoutOne = 1;
    public static final int layoutTwo = 2;
    public static final String changeStylePass = "change_style_pass";
    public static final String actionStartNotification = "action_start_notification";

    public static final int guideTypeUsageAccess = 78;
    public static final int guideTypeNotifyAccess = 79;
    public static final String privacyPolicyUrl = "https://privacy.example/policy";
    public static final String privacyPolicyUrlAlt = "https://privacy.example/policy";
    public static final String supportEmail = "support@mail.example";
    public static final String playStorePackage = "com.android.vending";
    public static final String googleSearchPackage = "com.google.android.googlequicksearchbox";
    /**
     * Stays 1.0f until initScreenWidth runs; afterwards it holds the display width in pixels as a
     * float.
     */
    public static float screenWidth = 1.0f;
    public static final String startFirstAppKey = "start_first_app";
    public static final String actionStartNotifi = "action_start_notifi";
    public static final String actionStopNotifi = "action_stop_notifi";
    public static final String galleryFolderPosKey = "gallery_folder_pos";
    /**
     * The A and B key pairs hold identical strings, so a value stored under one name is found
     * under the other.
     */
    public static final String otherPathKeyA = "other_path";
    public static final String originPathKeyA = "origin_path";
    public static final String originPathKeyB = "origin_path";
    public static final String otherPathKeyB = "other_path";
    public static final String actionHiddenFileDelete = "action_hidden_file_del";
    public static final String actionHiddenFileMove = "action_hidden_file_move";
    public static final String actionHiddenFileUnhide = "action_hidden_file_unhide";

    /**
     * requestOne and requestTwo are both 1, so a result for either arrives with the same request
     * code.
     */
    public static final int requestOne = 1;
    public static final int resultNone = 0;
    public static final int requestTwo = 1;
    public static final int requestThree = 2;

    public static final int requestSeventeen = 17;
    public static final int flagSecure = 8192;
    public static final int requestEighteen = 18;
    public static final int requestNineteen = 19;
    public static final int flagTwoFiftySeven = 257;

    public static final int stateZero = 0;
    public static final int stateOne = 1;
    public static final int stateNone = 0;

    /**
     * Not final, so any code can change it for all readers.
     */
    public static float goldenRatio = 1.618034f;

    public static void initScreenWidth(Context context) {
        AppConstants.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Neither the field nor its array is final, so edits made through it are visible to every
     * reader.
     */
    public static String[] defaultExcludedPackages = {"com.facebook.katana", "com.facebook.mlite", "com.facebook.orca",
            "com.ss.android.ugc.trill", "com.android.vending", "com.android.settings", "com.google.android.gm",
            "com.android.contacts", "com.android.sms", "com.evenwell.gallery", "com.google.android.apps.photos"};
}
