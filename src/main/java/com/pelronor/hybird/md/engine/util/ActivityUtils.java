/*
 * Picks which activity class the app should start: the package's launcher activity once the
 * "notFirstPermission" preference is true, and SplashActivity otherwise. The name lookup asks the
 * package manager for MAIN/LAUNCHER activities and keeps the one whose package matches. The class
 * lookup then loads that name by reflection, falling back to SplashActivity when the name is null,
 * empty or cannot be loaded.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.PreferenceStore;

import java.util.List;

public class ActivityUtils {

    public static Class<?> getLancherActivityClass() {
        String launcher = getLauncherActivity();
        if (TextUtils.isEmpty(launcher)) {
            return SplashActivity.class;
        }
        try {
            return Class.forName(launcher);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return SplashActivity.class;
    }

    public static String getLauncherActivity() {
        return getLauncherActivity(MDApplication.getContext().getPackageName());
    }

    public static String getLauncherActivity(String pkg) {
        //查看是否第一次启动，如果第一次那么，直接跳转到启动页，获取权限
        boolean notFirstPermission = new PreferenceStore(MDApplication.getContext()).getBoolean("notFirstPermission", Boolean.FALSE);
        // The flag defaults to false, so before it is stored as true this returns null, which
        // getLancherActivityClass turns into SplashActivity.
        if(!notFirstPermission){
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> ris = MDApplication.getContext().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo ri : ris) {
            // The first entry whose package matches wins; if none matches, the loop ends and null
            // is returned.
            if (ri.activityInfo.packageName.equals(pkg)) {
                return ri.activityInfo.name;
            }
        }
        return null;
    }
}
