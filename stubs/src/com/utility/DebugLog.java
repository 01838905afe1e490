package com.utility;

import android.util.Log;

/**
 * Stand-in for the maker's unpublished logging library {@code com.utility.DebugLog}: writes the
 * app's debug and error messages to logcat under one tag.
 */
public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void loge(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
