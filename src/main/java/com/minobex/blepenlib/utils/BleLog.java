/*
 * Debug logging under one tag, printed only while isPrint is true and the message is non-null.
 */
package com.minobex.blepenlib.utils;

import android.util.Log;

public class BleLog {

    private static final String TAG = "BlePenLib";

    public static boolean isPrint = false;

    public static void d(String msg) {
        if (isPrint && msg != null) {
            Log.d(TAG, msg);
        }
    }
}
