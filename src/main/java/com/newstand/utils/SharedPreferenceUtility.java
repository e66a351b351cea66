/*
 * Reads and writes the app's private preferences file. Each getInstance call wraps a new object
 * around the same file.
 */
package com.newstand.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, such as show_offer_popup and latest_issue_thumb.
 */
public class SharedPreferenceUtility {

    private static final String PREFS_NAME = "newstand_prefs";

    private final SharedPreferences preferences;

    private SharedPreferenceUtility(Context context) {
        // The application context keeps the wrapper from holding on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferenceUtility getInstance(Context context) {
        return new SharedPreferenceUtility(context);
    }

    public void setBoolean(String key, boolean value) {
        // apply changes the in-memory value at once and writes it to disk in the background.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
