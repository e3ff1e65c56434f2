package com.pelronor.hybird.md.engine.entity;

/**
 * The appInfo block of a widget's config.json.
 */
public class AppInfo {
    public String id;
    public String appName;
    public String appuid;
    public String useruid;
    public String version;
    /** MD5 of the signing certificate a release build must carry */
    public String signInfo;
}
