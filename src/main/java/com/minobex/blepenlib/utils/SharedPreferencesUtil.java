/*
 * Lazily created, process-wide wrapper over one private preferences file holding strings. The
 * first getInstance call fixes the application context, and later contexts are ignored. The method
 * is synchronized, so concurrent first calls still create one instance.
 */
package com.minobex.blepenlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String SP_NAME = "ble_pen_sp";

    private static SharedPreferencesUtil mInstance;

    private final SharedPreferences mSharedPreferences;

    private SharedPreferencesUtil(Context context) {
        mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPreferencesUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    public void putSP(String key, String value) {
        // apply updates memory at once and writes to disk asynchronously.
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public String getSP(String key) {
        // Null when the key was never stored.
        return mSharedPreferences.getString(key, null);
    }
}
