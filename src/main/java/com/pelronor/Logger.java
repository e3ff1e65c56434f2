package com.pelronor;

import android.util.Log;

/**
 * Logcat lines tagged with the caller's tag and class name.
 */
public class Logger {

    public static void debug(String tag, Class<?> clazz, String msg) {
        Log.d(tag, clazz.getSimpleName() + ": " + msg);
    }

    public static void error(String tag, Class<?> clazz, String msg) {
        Log.e(tag, clazz.getSimpleName() + ": " + msg);
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
