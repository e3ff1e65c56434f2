package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Device and app facts for the engine and its pages. Sizes for pages are CSS pixels (dp): a
 * page's CSS pixel is one density-independent pixel of the screen.
 */
public class MDNativeUtils {

    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                return getMobileGeneration(info.getSubtype());
            default:
                return "unknown";
        }
    }

    private static String getMobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "unknown";
            default:
                return "3g";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        return MDApplication.getAppName(context);
    }

    public static int getAppIconId(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.icon;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMoblileType() {
        return Build.MODEL;
    }

    public static String getBrandModel() {
        return Build.BRAND;
    }

    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /** Screen width in CSS pixels. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return getRelativeWH(dm.widthPixels, context);
    }

    /** Screen height in CSS pixels. */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return getRelativeWH(dm.heightPixels, context);
    }

    /** Status bar height in CSS pixels (0 when the system has no such dimension). */
    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /** Navigation bar height in CSS pixels (0 when the system has no such dimension). */
    public static int getNavBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        if (id <= 0) {
            return 0;
        }
        return getRelativeWH(context.getResources().getDimensionPixelSize(id), context);
    }

    /** CSS pixels to screen pixels. */
    public static int parseCssPx(int cssPx, Context context) {
        return dp2px(context, cssPx);
    }

    /** Screen pixels to CSS pixels. */
    public static int getRelativeWH(int px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    public static int dp2px(Context context, int dp) {
        return DensityUtil.dip2px(context, dp);
    }

    /**
     * A string unique to this app on this device, stable across starts; key selects one of
     * several such strings.
     */
    public static String getAppUique(Context context, int key) {
        return getUUIDString(context) + "-" + key;
    }

    /** The device's UUID for this app, derived from the Android id and the package name. */
    public static String getUUIDString(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = (androidId == null ? "" : androidId) + context.getPackageName();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
