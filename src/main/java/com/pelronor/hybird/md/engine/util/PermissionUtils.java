package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out which runtime permissions are not granted yet, and requests them.
 */
public class PermissionUtils {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    /** What setPermiss found: nothing to ask, the permissions still to ask, or a failure. */
    public interface PermissCheckCallback {
        void noNeedPermis();

        void onFail();

        void onSuccess(String[] permissArr);
    }

    private static OnPermissionListener mOnPermissionListener;
    private static int mRequestCode = -1;

    public static void setOnPermissionListener(OnPermissionListener listener) {
        mOnPermissionListener = listener;
    }

    /** The permissions of the list that are not granted, in order. */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * Keeps the listener for the answer and hands the callback the permissions still to ask for
     * (the caller asks through PermissionX), or noNeedPermis when all are granted.
     */
    public static void setPermiss(Context context, String[] permissions, OnPermissionListener listener,
                                  PermissCheckCallback callback) {
        mOnPermissionListener = listener;
        String[] denied;
        try {
            denied = getDeniedPermissions(context, permissions);
        } catch (RuntimeException e) {
            callback.onFail();
            return;
        }
        if (denied.length == 0) {
            callback.noNeedPermis();
        } else {
            callback.onSuccess(denied);
        }
    }

    /**
     * Asks for the permissions not yet granted; the answer reaches the listener through
     * onRequestPermissionsResult. callback, when given, hears onFail where no activity can ask.
     */
    public static void requestPermissions(Context context, int requestCode, String[] permissions,
                                          OnPermissionListener listener, PermissCheckCallback callback) {
        String[] denied = getDeniedPermissions(context, permissions);
        if (denied.length == 0) {
            listener.onPermissionGranted();
            return;
        }
        if (!(context instanceof Activity)) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        mOnPermissionListener = listener;
        mRequestCode = requestCode;
        ActivityCompat.requestPermissions((Activity) context, denied, requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        if (requestCode != mRequestCode || mOnPermissionListener == null) {
            return;
        }
        mRequestCode = -1;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            mOnPermissionListener.onPermissionGranted();
        } else {
            mOnPermissionListener.onPermissionDenied(denied.toArray(new String[0]));
        }
    }
}
