/*
 * Reads and writes single string and int values in the default SharedPreferences. A missing key
 * reads as "" or 0, so isExists is the only way to tell a missing key from a stored empty string
 * or zero.
 */
package com.ixtelix.finlandweather.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's cache of the last weather and place, kept in the default SharedPreferences.
 */
public class PrefUtils {

    public static void setString(String key, String value, Context context) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void setInt(String key, int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(String key, Context context) {
        // An int that was never stored reads as 0, the same as a stored 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public static boolean isExists(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }
}
