/*
 * Reads the app key from stored preferences and the package version name, caching the version in a
 * static field.
 */
package com.pelronor;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppInfo2 {
    public static String appVersion = "";

    public static String getAppKey(Context context)
    {
        return new PreferenceStore(context).getString("app_key", "");
    }

    public static String getAppVersion(Context context) {
        // An empty cache means not loaded yet; if the lookup fails, the error is logged and the
        // still empty value is returned.
        if (!appVersion.equals("")) {
            return appVersion;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            if (info != null) {
                appVersion = info.versionName;
            }
        } catch (Exception e) {
            Logger.error("UMSAgent", AppInfo2.class, e.toString());
        }
        return appVersion;
    }
}
