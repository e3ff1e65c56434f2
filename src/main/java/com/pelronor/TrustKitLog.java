/*
 * Writes info messages to the Android log under the tag TrustKit and discards verbose messages.
 */
package com.pelronor;

import android.util.Log;

/**
 * 证书验证日志管理类
 */
public final class TrustKitLog {

    public TrustKitLog() {
    }

    public static void logInfo(String message) {
        Log.i("TrustKit", message);
    }

    public static void logVerbose(String message) {
    }
}
