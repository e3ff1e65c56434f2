/*
 * Compile-time build constants: a disabled debug flag, the package name, a release build type and
 * a splash tag.
 */
package com.pelronor;

public final class AppConfig {
    public static final boolean IS_DEBUG = false;
    public static final String PACKAGE_NAME = "com.pelronor.mdmodule";
    public static final String BUILD_TYPE = "release";
    public static final String SPLASH_TAG = "splash";
}
