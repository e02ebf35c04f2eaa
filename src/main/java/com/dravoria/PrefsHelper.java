/*
 * Stores a single float_on flag in a private preferences file, and it reads as false until set.
 */
package com.dravoria;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {

    private static final String NAME = "dravoria_prefs";
    private static final String KEY_FLOAT_ON = "float_on";

    PrefsHelper() { }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isFloatOn(Context c) {
        return sp(c).getBoolean(KEY_FLOAT_ON, false);
    }

    /**
     * commit writes synchronously, so the value is saved when this returns.
     */
    public static void setFloatOn(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_FLOAT_ON, on).commit();
    }
}
