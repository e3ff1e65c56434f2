/*
 * Groups app configuration and app information as public fields; MDConfigLoad.loadConfigInfo
 * returns one, and NavigationBar reads its appSetting.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * @Description 应用配置和应用信息
 */

public class ConfigInfo {
    public String appParam;
    public AppSetting appSetting;
    public String defaultSrc;
    public String rVersion;
    public JsonArray defaultFrames;
    public AppInfo appInfo;
    public JsonObject microAppConfig;
    public JsonObject thirdPartySDKConfig;
    public Author author;


}
