package com.pelronor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;

import java.io.File;
import java.util.Map;

/**
 * Opening, installing and restarting apps for pages. openApp keeps the page's callback id and window
 * name; when the other app answers through this app's scheme, MDActivity.setSchemeData reads them back.
 */
public class AppCallbackParams {

    private static String callbackId;
    private static String targetName;

    public static String getCallbackId() {
        return callbackId;
    }

    public static String getTargetName() {
        return targetName;
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the app named by appBundle (or the uri the page gives) and remembers who asked.
     */
    public static void openApp(String params, String windowName, String cbId, Context context, MDModule module) {
        Map<String, String> map = MDGsonUtil.jsonToMap(params);
        String uri = map.get("uri");
        Intent intent;
        if (!TextUtils.isEmpty(uri)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (!TextUtils.isEmpty(map.get("appBundle"))) {
                intent.setPackage(map.get("appBundle"));
            }
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(map.get("appBundle"));
        }
        if (intent == null) {
            return;
        }
        callbackId = cbId;
        targetName = windowName;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void installApk(String path, Context context) {
        new AppUpdater(context).installApk(context, new File(path));
    }

    /**
     * Starts the launcher again in a new task, then finishes every open activity.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // first: finishAllActivities ends the process
        context.startActivity(intent);
        if (MDApplication.getStack() != null) {
            MDApplication.getStack().finishAllActivities();
        }
    }

    /**
     * The root page's WebView is gone: the window stack cannot go on, so the app starts again.
     */
    public static void onRootDestroyed(FragmentActivity activity) {
        restartApp(activity.getApplicationContext());
    }
}
