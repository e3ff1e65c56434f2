package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.os.Build;

import androidx.core.view.WindowCompat;

/**
 * Light mode is a light status bar with dark icons and text; dark mode gives light ones.
 * StatusBarLightMode(activity) switches light mode on where the system allows it and returns the
 * way it used (1: the window's light-status-bar appearance of Android 6 and later, 0: none); the
 * two-argument forms switch by that way.
 */
public class StatusBarUtils {

    public static int StatusBarLightMode(Activity activity) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0;
        StatusBarLightMode(activity, type);
        return type;
    }

    public static void StatusBarLightMode(Activity activity, int type) {
        if (type == 1) {
            setLightStatusBar(activity, true);
        }
    }

    public static void StatusBarDarkMode(Activity activity, int type) {
        if (type == 1) {
            setLightStatusBar(activity, false);
        }
    }

    /** Through the window's insets controller, which ImmersionBar has taken over from the old flag. */
    private static void setLightStatusBar(Activity activity, boolean light) {
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(light);
    }
}
