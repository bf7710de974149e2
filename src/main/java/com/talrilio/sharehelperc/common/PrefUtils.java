/*
 * Reads and writes simple values in one private shared preferences file named sharehelper.
 */
package com.talrilio.sharehelperc.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    private static final String PREF_NAME = "sharehelper";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Missing keys read as an empty string here and as 0 in getInt, so a missing key can't be
        // told apart from a stored "" or 0.
        return getPreferences(context).getString(key, "");
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Integers are stored as ints and every other value is cast to String. A Long or Boolean
        // throws ClassCastException, and null removes the key.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply returns at once and writes to disk in the background. Reads in this process see
        // the new value immediately.
        editor.apply();
    }
}
