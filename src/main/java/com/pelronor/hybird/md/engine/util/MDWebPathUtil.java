package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.LaunchModel;
import com.pelronor.WidgetStorage;
import com.pelronor.WidgetUpdateManager;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;

import java.io.File;

public class MDWebPathUtil {
    public static final String URL_BATH_PATH = "file:///android_asset/";
    public static final String URL_CACHE_SECUREME = "cache://";
    public static final String URL_WIDGET_SECUREME = "wgt://";
    public static final String URL_SECUREME_INDEX = "://";
    public static final String URL_FILE_SECUREME = "fs://";
    public static final String URL_FILE_COMMON = "cfs://";
    public static final String URL_FILE_PATH_SECUREME = "file://";
    public static final String URL_STORAGE_PATH = "file:///storage/";
    public static final String WIDGETNAME = "widget";
    /**
     * Base put in front of widget-relative URLs; it starts at the asset widget folder and is
     * overwritten by getUrlNativePath.
     */
    public static String URL_PATH_WIDGET = "file:///android_asset/widget/";
    public static String URL_HTML_PATH_REALSE;
    public static String URL_HTML_PATH_SD;


    public static String getCachePath(String url) {
        return url.startsWith(URL_CACHE_SECUREME) ? url.substring(URL_CACHE_SECUREME.length(), url.length()) : null;
    }

    public static String getFsPath(String url) {
        String path = null;
        if(url.startsWith(URL_FILE_SECUREME)) {
            path = url.substring(URL_FILE_SECUREME.length(), url.length());
        }

        return path;
    }

    /**
     * remove private file secureme
     *
     * @param url file secureme
     * @return String
     */
    public static String getFileSecuremePath(String url) {
        // Asset URLs outside the widget folder come back unchanged. A URL that matches neither
        // branch, or a widget URL when no flag is set, gives an empty string.
        String path = "";
        if(url.startsWith(URL_BATH_PATH)){
            if(!url.startsWith(URL_BATH_PATH + WIDGETNAME + "/")){
                return url;
            }
            String remain = url.substring((URL_BATH_PATH + WIDGETNAME + "/").length(), url.length());

            // With PATH_MODULE the remainder stays bare; otherwise it is appended to the release
            // or loader widget path from MDFileUtil.
            path = MDConstants.PATH_MODULE ? remain :
                    (MDConstants.PATH_REALSE ? MDFileUtil.getRealseWidgetPath() + remain:
                            (MDConstants.PATH_LOADER ? MDFileUtil.getAppLoaderWidgetPath() + remain : path));
        }else if(url.startsWith(URL_STORAGE_PATH)){
            // Drops the first six characters, "file:/", and keeps the rest of the storage URL.
            path = url.substring(6, url.length());
        }
        return path;
    }


    /**
     *  Resolves a path relative to the widget directory
     * @param context MobActivity
     * @param path File path
     * @return the widget path, or null
     */
    public static String getRemoveSecuremeWgtPath(Context context, String path) {

        // A MobActivity whose loader is not a WidgetUpdateManager gets null here, whereas
        // getWgtPath falls back to the flags in that case.
        if(context instanceof MobActivity){
            MobActivity activity = (MobActivity) context;
            LaunchModel launchModel = activity.getAppLoader();
            if(launchModel instanceof WidgetUpdateManager){
                WidgetUpdateManager widgetDataManager = (WidgetUpdateManager) launchModel;
                String widgetPathsb = widgetDataManager.getWidgetDirPath() + File.separator + path;
                return widgetPathsb;
            }
        } else {
            if(MDConstants.PATH_MODULE){
                return path;
            }else if(MDConstants.PATH_REALSE){
                return MDFileUtil.getRealseWidgetPath() + path;
            }else if(MDConstants.PATH_LOADER){
                return MDFileUtil.getAppLoaderWidgetPath() + path;
            }
        }

        return null;
    }

    /**
     * get Wgt Path
     * @param wgtUrl wgt://
     * @param context current context
     * @return the local path, or null
     */
    public static String getWgtPath(String wgtUrl, Context context) {

        if(wgtUrl.startsWith(URL_WIDGET_SECUREME)){
            String path = wgtUrl.substring(URL_WIDGET_SECUREME.length(), wgtUrl.length());
            if(context instanceof MobActivity){
                MobActivity activity = (MobActivity) context;
                LaunchModel launchModel = activity.getAppLoader();
                if(launchModel instanceof WidgetUpdateManager){
                    WidgetUpdateManager widgetDataManager = (WidgetUpdateManager) launchModel;
                    String widgetPathsb = widgetDataManager.getWidgetDirPath() + File.separator + path;
                    return widgetPathsb;
                }
            }
            // A MobActivity without a WidgetUpdateManager loader also reaches this point. These
            // bases are built from the application context and joined with "/".
            if(MDConstants.PATH_MODULE){
                return path;
            }else if(MDConstants.PATH_REALSE){
                return MDFileUtil.getRealseWidgetPath(MDApplication.getContext()).toString() + "/" + path;
            }else if(MDConstants.PATH_LOADER){
                return MDFileUtil.getAppLoaderWidgetPath(MDApplication.getContext()).toString() + "/" + path;
            }
        }

        return null;
    }


    public static String getUrlNativePath(Context context, String url, String pageUrl) {

        if(context instanceof MobActivity){
            MobActivity activity = (MobActivity) context;
            LaunchModel launchModel = activity.getAppLoader();
            if(launchModel instanceof WidgetUpdateManager){
                WidgetUpdateManager widgetDataManager = (WidgetUpdateManager) launchModel;
                URL_PATH_WIDGET = widgetDataManager.getWidgetDirPath();
                URL_PATH_WIDGET = "file://" + URL_PATH_WIDGET + "/";
            }
        } else {
            if(MDConstants.ISAPPLOADER && MDTextUtil.isEmpty(URL_HTML_PATH_SD)){
                URL_HTML_PATH_SD = "file://" + WidgetStorage.getWidgetPath() + "/";
                URL_PATH_WIDGET = URL_HTML_PATH_SD;
            } else if(MDConstants.PATH_REALSE && TextUtils.isEmpty(URL_HTML_PATH_REALSE)){
                URL_HTML_PATH_REALSE = "file://" + MDFileUtil.getRealseWidgetPath(MDApplication.getInstance().getApplicationContext()) + "/";
                URL_PATH_WIDGET = URL_HTML_PATH_REALSE;
            }
        }


        if (!MDTextUtil.isEmpty(pageUrl)) {
            // Keeps only the directory part of pageUrl. pageUrl must contain a slash, because
            // lastIndexOf would return -1 and make substring throw.
            pageUrl = pageUrl.substring(0, pageUrl.lastIndexOf("/"));
        }

        url.startsWith("https://");
        if (TextUtils.isEmpty(url)) {
            return null;
        }else if(url.startsWith(URL_WIDGET_SECUREME)){
            url = url.substring(URL_WIDGET_SECUREME.length());
            return URL_PATH_WIDGET + url;
        }else if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        } else if (url.startsWith("/data/user")) {
            return "file://" + new File(url);
        } else {
            if (!MDTextUtil.isEmpty(pageUrl)) {
                if (url.startsWith("../")) {
                    // each "../" drops one directory level from the page path
                    while (url.contains("../")) {
                        url = url.substring("../".length());
                        pageUrl = pageUrl.substring(0, pageUrl.lastIndexOf("/"));
                    }
                    return pageUrl + "/" + url;
                }
                if (url.startsWith("./")) {
                    return pageUrl + url.substring(1);
                }
                return pageUrl + "/" + url;
            } else {
                // With no page, the url is taken as relative to the widget base.
                return URL_PATH_WIDGET + url;
            }
        }
    }
}
