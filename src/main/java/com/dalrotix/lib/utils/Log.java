package com.dalrotix.lib.utils;

/**
 * The library's logger: one tag for all its lines, written through {@link android.util.Log}.
 */
public final class Log {
    private static final String TAG = "dalrotix";

    private Log() {
    }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
