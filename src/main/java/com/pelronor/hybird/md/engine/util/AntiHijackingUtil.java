package com.pelronor.hybird.md.engine.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks made when the app goes to the background: whether another app took the foreground (a
 * hijack), whether the user went home, and whether the screen is mirrored to another display.
 */
public class AntiHijackingUtil {

    /**
     * True when the app that now has the foreground is this app, the launcher or a system app;
     * false when some other app covers it.
     */
    public static boolean checkActivity(Context context) {
        String top = getForegroundPackage(context);
        if (top == null || top.equals(context.getPackageName()) || getHomes(context).contains(top)) {
            return true;
        }
        try {
            int flags = context.getPackageManager().getApplicationInfo(top, 0).flags;
            return (flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the launcher has the foreground. */
    public static boolean isHome(Context context) {
        String top = getForegroundPackage(context);
        return top != null && getHomes(context).contains(top);
    }

    /** True when a second display (a cast or mirrored screen) is attached. */
    public static boolean isReflectScreen(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) {
            return false;
        }
        for (Display display : dm.getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return true;
            }
        }
        return false;
    }

    private static String getForegroundPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null && process.pkgList.length > 0) {
                return process.pkgList[0];
            }
        }
        return null;
    }

    private static List<String> getHomes(Context context) {
        List<String> names = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            names.add(info.activityInfo.packageName);
        }
        return names;
    }
}
