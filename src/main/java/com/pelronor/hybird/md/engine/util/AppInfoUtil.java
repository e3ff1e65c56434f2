package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Facts about the installed app: its target SDK, signing certificate and manifest keys.
 */
public class AppInfoUtil {

    private static final AppInfoUtil INSTANCE = new AppInfoUtil();
    /** the target SDK read once; clearTargetVersion makes the next check read it again */
    private static Integer targetVersion;

    public static AppInfoUtil getInstance() {
        return INSTANCE;
    }

    public void clearTargetVersion(Context context) {
        targetVersion = null;
    }

    /** True when the app targets Android 11 (API 30) or later, so scoped storage applies. */
    public static boolean isTargetOverOrThirty(Context context) {
        if (targetVersion == null) {
            targetVersion = context.getApplicationInfo().targetSdkVersion;
        }
        return targetVersion >= Build.VERSION_CODES.R;
    }

    /** MD5 of the signing certificate as upper-case hex, or "" when it cannot be read. */
    public String getSignMD5(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** A key the build puts in the manifest's application meta-data, or "" when absent. */
    public String getMdKey(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
