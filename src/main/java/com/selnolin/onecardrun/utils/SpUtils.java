/*
 * Reads and writes the app's default SharedPreferences, handling only Boolean and String values.
 * putData and getData choose the type from the value or default passed in, so a key must be read
 * with the same type it was written with. Writes are committed before putData returns.
 */
package com.selnolin.onecardrun.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SpUtils {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String def) {
        return getDefaultSharedPreferences(context).getString(key, def);
    }

    public static void putData(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything that is not a Boolean is cast to String, so other types throw
            // ClassCastException. A null value is passed to putString, which removes the key.
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    public static Object getData(Context context, String key, Object def) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        if (def instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) def);
        }
        return sp.getString(key, (String) def);
    }

    public static void clearData(Context context) {
        // Removes every key in the default preferences, not only those written here, and commits
        // synchronously.
        getDefaultSharedPreferences(context).edit().clear().commit();
    }
}
