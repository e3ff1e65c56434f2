package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * Looks resources up by name in the app's package, so that code and modules need no R class.
 * Each lookup answers 0 when there is no resource of that name and kind.
 */
public class MDResourcesUtil {

    private static int getIdentifier(String name, String type) {
        Context context = MDApplication.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResAnimID(String name) {
        return getIdentifier(name, "anim");
    }

    public static int getResDrawableID(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getResIdID(String name) {
        return getIdentifier(name, "id");
    }

    public static int getResLayoutID(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getResRawID(String name) {
        return getIdentifier(name, "raw");
    }

    public static int getResStringID(String name) {
        return getIdentifier(name, "string");
    }

    public static int getResStyleID(String name) {
        return getIdentifier(name, "style");
    }

    /**
     * The app's versionName.
     */
    public static String getPackageVersion() {
        return MDNativeUtils.getAppVersionName(MDApplication.getContext());
    }

    public static int dipToPixels(int dip) {
        return DensityUtil.dip2px(MDApplication.getContext(), dip);
    }
}
