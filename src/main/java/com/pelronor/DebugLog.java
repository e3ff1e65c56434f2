/*
 * Static wrappers around android.util.Log that write only while the shared enabled flag is true.
 * log() routes a numeric level to the matching helper and uses a caller-derived tag when the tag
 * is empty. The WithCaller helpers build their tag and message from the calling class and method,
 * read from a fresh exception's stack trace.
 */
package com.pelronor;

import android.util.Log;

import com.pelronor.hybird.md.engine.util.MDTextUtil;

public class DebugLog {

    public static final String TAG = "MDLIFE_Debuger";
    /**
     * Copied once from LogUtil.debugEnabled when the class initializes. Later changes there are
     * not seen unless this field is reassigned.
     */
    public static boolean enabled = LogUtil.debugEnabled;

    // level: 0 debug, 1 info, 2 warn, 3 error
    public static void log(int level, String tag, String msg) {
        // Levels outside 0–3 are silently ignored. Level 0 without a tag uses the fixed TAG, not
        // the caller's class.
        switch (level) {
            case 1:
                if (MDTextUtil.isEmpty(tag)) {
                    infoWithCaller(msg);
                } else {
                    info(tag, msg);
                }
                break;
            case 0:
                if (MDTextUtil.isEmpty(tag)) {
                    debug(msg);
                } else {
                    debugWithTag(tag, msg);
                }
                break;
            case 2:
                if (MDTextUtil.isEmpty(tag)) {
                    warnWithCaller(msg);
                } else {
                    warn(tag, msg);
                }
                break;
            case 3:
                if (MDTextUtil.isEmpty(tag)) {
                    errorWithCaller(msg);
                } else {
                    error(tag, msg);
                }
                break;
            default:
                break;
        }

    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    /**
     * Stack element 1 is whoever called this helper, so a call routed through log() is tagged with
     * DebugLog and "log" rather than the original caller. The same applies to infoWithCaller and
     * warnWithCaller.
     */
    public static void errorWithCaller(String msg) {
        if (enabled) {
            Log.e("[" + new Exception().getStackTrace()[1].getClassName() + "]", "{" + new Exception().getStackTrace()[1].getMethodName() + "} " + msg);
        }
    }

    public static void infoWithCaller(String msg) {
        if (enabled) {
            Log.i("[" + new Exception().getStackTrace()[1].getClassName() + "]", "{" + new Exception().getStackTrace()[1].getMethodName() + "} " + msg);
        }
    }

    public static void warnWithCaller(String msg) {
        if (enabled) {
            Log.w("[" + new Exception().getStackTrace()[1].getClassName() + "]", "{" + new Exception().getStackTrace()[1].getMethodName() + "} " + msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void debugWithTag(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

}
