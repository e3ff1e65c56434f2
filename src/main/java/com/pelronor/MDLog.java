/*
 * Static logging helpers over android.util.Log that do nothing unless enabled is true. Each level
 * has a variant with an explicit tag and a WithCaller variant that prefixes the calling method's
 * name, read from a stack trace. logByLevel maps 0 to 3 onto debug, info, warn and error, and it
 * picks the WithCaller variant when the tag is empty.
 */
package com.pelronor;

import android.util.Log;

import com.pelronor.hybird.md.engine.util.MDTextUtil;

public class MDLog {

    public static final String TAG = "mdLoader";
    /**
     * Copied from LogUtil.debugEnabled once, when the class is initialised. Later changes must be
     * made to this field itself.
     */
    public static boolean enabled = LogUtil.debugEnabled;

    /**
     * Levels outside 0 to 3 are dropped silently. For example, logByLevel(1, "", "x") ends up in
     * logInfoWithCaller.
     */
    public static void logByLevel(int level, String tag, String msg) {
        switch (level) {
            case 0:
                if (MDTextUtil.isEmpty(tag)) {
                    logDebugWithCaller(msg);
                    return;
                } else {
                    logDebug(tag, msg);
                    return;
                }
            case 1:
                if (MDTextUtil.isEmpty(tag)) {
                    logInfoWithCaller(msg);
                    return;
                } else {
                    logInfo(tag, msg);
                    return;
                }
            case 2:
                if (MDTextUtil.isEmpty(tag)) {
                    logWarnWithCaller(msg);
                    return;
                } else {
                    logWarn(tag, msg);
                    return;
                }
            case 3:
                if (MDTextUtil.isEmpty(tag)) {
                    logErrorWithCaller(msg);
                    return;
                } else {
                    logError(tag, msg);
                    return;
                }
            default:
                return;
        }
    }

    public static void logDebug(String tag, String msg) {
        if (!enabled) return;
        Log.d(tag, msg);
    }

    public static void logDebugWithCaller(String msg) {
        if (!enabled) return;
        // Frame 0 of this new exception is this method, so frame 1 is its caller. When the call
        // arrives through logByLevel, the name reported is logByLevel itself.
        Exception exception = new Exception();
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Unlike the other WithCaller variants, debug keeps the fixed TAG and adds only the method
        // name.
        sb.append(exception.getStackTrace()[1].getMethodName());
        sb.append("} ");
        sb.append(msg);
        Log.d(TAG, sb.toString());
    }

    public static void logError(String tag, String msg) {
        if (!enabled) return;
        Log.e(tag, msg);
    }

    public static void logErrorWithCaller(String msg) {
        if (!enabled) return;
        Exception exception = new Exception();
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // The tag becomes the fully qualified caller class in brackets, for example
        // "[com.pelronor.Foo]".
        sb.append(exception.getStackTrace()[1].getClassName());
        sb.append("]");

        StringBuilder sb2 = new StringBuilder();
        sb2.append("{");
        sb2.append(exception.getStackTrace()[1].getMethodName());
        sb2.append("} ");
        sb2.append(msg);
        // Both tag and message are built from the same caller frame, giving for example tag
        // "[com.pelronor.Foo]" and message "{load} failed".
        Log.e(sb.toString(), sb2.toString());
    }

    public static void logInfo(String tag, String msg) {
        if (!enabled) return;
        Log.i(tag, msg);
    }

    public static void logInfoWithCaller(String msg) {
        if (!enabled) return;
        Exception exception = new Exception();
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(exception.getStackTrace()[1].getClassName());
        sb.append("]");

        StringBuilder sb2 = new StringBuilder();
        sb2.append("{");
        sb2.append(exception.getStackTrace()[1].getMethodName());
        sb2.append("} ");
        sb2.append(msg);
        Log.i(sb.toString(), sb2.toString());
    }

    public static void logWarn(String tag, String msg) {
        if (!enabled) return;
        Log.w(tag, msg);
    }

    public static void logWarnWithCaller(String msg) {
        if (!enabled) return;
        Exception exception = new Exception();
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(exception.getStackTrace()[1].getClassName());
        sb.append("]");

        StringBuilder sb2 = new StringBuilder();
        sb2.append("{");
        sb2.append(exception.getStackTrace()[1].getMethodName());
        sb2.append("} ");
        sb2.append(msg);
        Log.w(sb.toString(), sb2.toString());
    }
}
