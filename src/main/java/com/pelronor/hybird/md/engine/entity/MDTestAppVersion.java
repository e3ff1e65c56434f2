/*
 * Holds the offered version, its message, whether the update is forced, and where to download it.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * The loader's update.json (UpdateManager.checkUpdate).
 */
public class MDTestAppVersion {
    public String version;
    public String msg;
    public boolean forceUpdate;
    public String downUrl;
    public String md5;
}
