package com.pelronor.hybird.md.engine.util;

import android.content.Context;

/**
 * Reads a field of the app's BuildConfig (the class "<package>.BuildConfig") by name.
 */
public class MDBuildConfigUtil {

    /**
     * Returns the field's value, or null when the class or the field does not exist.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            return clazz.getField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
