/*
 * Plain holder of app-wide settings, reached through ConfigInfo.appSetting, with no logic of its
 * own; the only reader shown here is NavigationBar, which takes statusBarColor as its default
 * background.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonArray;

public class AppSetting {
    public String splashServer;
    public boolean debugMode;
    public String frameBackground;
    public String appBackground;
    public String windowBackground;
    public boolean showProgress;
    public String urlScheme;
    public String querySchemes;
    public boolean statusBarAppearance = true;
    /**
     * Empty by default; NavigationBar uses this only when it is non-empty and otherwise keeps its
     * own "#03a9f4".
     */
    public String statusBarColor = "";

    public boolean navigationBarAppearance = true;
    public boolean navigationBarTransparent = false;
    public float navigationBarAlpha = 0.0f;
    public boolean navigationBarHide = false;
    public boolean autoLaunch = true;//自动启动首页

    public boolean fullScreen = false;
    public boolean autoCheckPermiss = true; // 自动检测权限

    public boolean splashMDControl = false; // splash页面由框架控制

    public boolean shareCookie = false;
    public boolean cacheCookie = false;
    public boolean privacyForce = true;

    public boolean allowEdit = true;

    public boolean debugCheckUpdate = true;
    public JsonArray whitelist;

    public String appOrientation;
}
