package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelronor.LaunchModel;
import com.pelronor.LogUtil;
import com.pelronor.WidgetUpdateManager;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 移动底座相关
 */
public class MDModlueUtil {
    /**
     * 路径协议前缀
     *     fs://                   沙盒
     *     wgt://                  widget目录
     *     cfs://                  公共目录
     *     cache://                缓存目录
     **/
    public static final String URL_FILE_SECUREME     = "fs://";

    public static final String URL_WIDGET_SECUREME   = "wgt://";

    public static final String URL_FILE_COMMON       = "cfs://";

    public static final String URL_CACHE_SECUREME    = "cache://";

    public static View PHOTOBROWSER_VIEW;

    /**
     * Sends the message to LogUtil with an empty tag and level 3, whereas log() below uses level
     * 0.
     */
    public static void crash(String exception) {
        LogUtil.log("", 0, exception, 3);
    }

    /**
     * Returns the build config value as a String, or "" when it is missing or when the lookup or
     * the String cast throws, so callers only need an emptiness check.
     */
    private static String getChecked(Context context, String key) {
        try {
            if (MDBuildConfigUtil.getBuildConfigValue(context, key) == null)
                return "";
            return (String) MDBuildConfigUtil.getBuildConfigValue(context, key);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFileSecuremePath(String originPath) {
        return MDWebPathUtil.getFileSecuremePath(originPath);
    }

    /**
     * Compares canonical forms so that ".." segments and symlinks are resolved before the check,
     * but returns the path as given. Appending the separator keeps a base of /sd/app from matching
     * /sd/apple. Example: base /sd/app with path /sd/app/../other/x gives /sd/other/x, so the
     * result is null. An IOException also gives null.
     */
    private static String insideBase(String base, String path) {
        try {
            File baseDir = new File(base).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            if (target.equals(baseDir)
                    || target.getPath().startsWith(baseDir.getPath().endsWith(File.separator)
                    ? baseDir.getPath() : baseDir.getPath() + File.separator)) {
                return path;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A Base64 value in build config under "microAppConfig" wins over the loaded config. The
     * decoded bytes become a String in the platform default charset. The result is null when
     * neither source has data.
     */
    public static String getMicAppConfigInfo(Context context) {
        String serverConfig = getChecked(context, "microAppConfig");
        if (!MDTextUtil.isEmpty(serverConfig))// 说明在构建配置中添加了数据（Base64 编码）
            return new String(Base64.decode(serverConfig.getBytes(), Base64.DEFAULT));
        else {// 说明没有在构建配置中添加数据，就从加载的配置信息里读取
            ConfigInfo info = MDConfigLoad.loadConfigInfo(context);
            if (info == null)
                return null;
            if (info.microAppConfig == null)
                return null;
            return info.microAppConfig.toString();
        }
    }

    /**
     * Returns null for an empty config. Malformed text makes Gson's parse throw, and a valid value
     * that is not an object makes getAsJsonObject throw, so the null check after it does not cover
     * those cases.
     */
    public static JsonObject getMicroAppJSON(Context context) {
        String microAppinfo = getMicAppConfigInfo(context);
        JsonParser parser = new JsonParser();
        if (MDTextUtil.isEmpty(microAppinfo))
            return null;
        JsonObject config = parser.parse(microAppinfo).getAsJsonObject();
        if (config == null)
            return null;
        return config;
    }

    /**
     * Reads android.publicKey from the same config text that getMicAppConfigInfo returns. The
     * result is null when there is no config, no "android" object or no "publicKey" entry.
     */
    public static String getMicroAppPublicKey(Context context) {
        String microAppinfo = getMicAppConfigInfo(context);
        JSONObject obj = JSON.parseObject(microAppinfo);
        if (obj == null)
            return null;

        JSONObject version = obj.getJSONObject("android");
        if (version == null)
            return null;

        String publickey = version.getString("publicKey");
        return publickey;
    }

    /**
     * The caller owns the returned stream and must close it. The result is null when the path does
     * not resolve, the file is missing, the scheme is http(s), or anything throws. That includes a
     * null path, since the catch below swallows it.
     */
    public static InputStream getPathStream(String path, Context context) {
        InputStream ips = null;
        try {
            if (path.startsWith(MDModlueUtil.URL_FILE_SECUREME)) {
                String realPath = MDModlueUtil.getRealFsPath(path, context);
                if (!TextUtils.isEmpty(realPath)) {
                    ips = new FileInputStream(new File(realPath));
                }
            } else if (path.startsWith(MDModlueUtil.URL_CACHE_SECUREME)) {
                String realPath = MDModlueUtil.getRealCachePath(path, context);
                if (!TextUtils.isEmpty(realPath)) {
                    ips = new FileInputStream(new File(realPath));
                }
            } else if (path.startsWith(MDModlueUtil.URL_WIDGET_SECUREME)) {
                String realPath = MDModlueUtil.getRealWgtPath(path, context);

                // In module mode widget files are bundled assets under widget/ instead of files on
                // disk.
                if (MDConstants.PATH_MODULE) {
                    if (!TextUtils.isEmpty(realPath)) {
                        ips = context.getAssets().open("widget" + File.separator + realPath);
                    }
                } else {
                    ips = new FileInputStream(new File(realPath));
                }
            } else if (path.startsWith(MDModlueUtil.URL_FILE_COMMON)) {
                String realPath = MDModlueUtil.getRealCFsPath(path, context);
                if (!TextUtils.isEmpty(realPath)) {
                    ips = new FileInputStream(new File(realPath));
                }
            } else if (path.startsWith("http://") || path.startsWith("https://")) {
                // 网络地址不在此处打开
            } else if (path.startsWith("file://")) {
                String sandboxPath = MDModlueUtil.getFileSecuremePath(path);
                if (MDConstants.PATH_MODULE && path.startsWith("file:///android_asset/")) {
                    if (!TextUtils.isEmpty(sandboxPath)) {
                        ips = context.getAssets().open("widget" + File.separator + sandboxPath);
                    }
                } else {
                    File file = new File(sandboxPath);
                    if (file.exists()) {
                        ips = new FileInputStream(file);
                    }
                }


            } else {
                // A path without a known scheme is treated as a plain filesystem path.
                if (new File(path).exists()) {
                    ips = new FileInputStream(new File(path));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ips;
    }

    public static String getRealCFsPath(String url, Context context) {
        return url.startsWith(MDModlueUtil.URL_FILE_COMMON)
                ? insideBase(MDFileUtil.getComSdcardPath(),
                        MDFileUtil.getComSdcardPath() + File.separator + url.substring(MDModlueUtil.URL_FILE_COMMON.length()))
                : null;
    }

    /**
     * A MobActivity whose loader is not a WidgetUpdateManager gets null. Any other context
     * resolves under its own cacheDir/main/.
     */
    public static String getRealCachePath(String url, Context context) {
        if (url.startsWith(MDModlueUtil.URL_CACHE_SECUREME)) {
            if (context instanceof MobActivity) {
                LaunchModel loader = ((MobActivity) context).getAppLoader();
                if (loader instanceof WidgetUpdateManager) {
                    String cacheBase = ((WidgetUpdateManager) loader).getCachePath();
                    String sdcardPath = cacheBase + File.separator
                            + MDWebPathUtil.getCachePath(url);
                    return insideBase(cacheBase, sdcardPath);
                } else {
                    return null;
                }
            } else {
                String rootPath = context.getCacheDir().getPath() + "/" + "main" + "/";
                String wgtRoot = rootPath + MDWebPathUtil.getCachePath(url);
                return insideBase(rootPath, wgtRoot);
            }
        } else {
            return null;
        }
    }

    public static String getRealFilePath(String url, Context context) {
        int pos = url.indexOf("://");

        if (pos <= 0) {
            return url;
        }

        String protocol = url.substring(0, pos + 3);
        String path = url.substring(pos + 3, url.length());
        switch (protocol) {
            case MDModlueUtil.URL_CACHE_SECUREME:
                url = MDModlueUtil.getRealCachePath(context, path);
                break;

            case MDModlueUtil.URL_FILE_SECUREME:
                url = MDModlueUtil.getRealFsPath(context, path);
                break;

            case MDModlueUtil.URL_FILE_COMMON:
                url = MDModlueUtil.getRealCFsPath(context, path);
                break;

            case MDModlueUtil.URL_WIDGET_SECUREME:
                url = MDWebPathUtil.getRemoveSecuremeWgtPath(context, path);
                break;

            case "file://":
                url = MDModlueUtil.getFileSecuremePath(url);
                break;
        }
        return url;
    }

    /**
     * Unlike getRealFsPath(Context, String), a MobActivity without a WidgetUpdateManager loader
     * gets null here instead of the app sdcard path.
     */
    public static String getRealFsPath(String url, Context context) {
        if (url.startsWith(MDModlueUtil.URL_FILE_SECUREME)) {
            if (context instanceof MobActivity) {
                LaunchModel loader = ((MobActivity) context).getAppLoader();
                if (loader instanceof WidgetUpdateManager) {
                    String sdcardBase = ((WidgetUpdateManager) loader).getSdcardPath();
                    String sdcardPath = sdcardBase + File.separator
                            + MDWebPathUtil.getFsPath(url);
                    return insideBase(sdcardBase, sdcardPath);
                } else {
                    return null;
                }
            } else {
                String sdcardPath = MDFileUtil.getAppSdcardPath() + File.separator + MDWebPathUtil.getFsPath(url);
                return insideBase(MDFileUtil.getAppSdcardPath(), sdcardPath);
            }
        } else {
            return null;
        }
    }

    public static String getRealWgtPath(String url, Context context) {
        return MDWebPathUtil.getWgtPath(url, context);
    }

    /**
     * This overload and the two after it expect the scheme already removed, as getRealFilePath
     * does.
     */
    public static String getRealCFsPath(Context context, String url) {
        String sdcardPath = MDFileUtil.getComSdcardPath() + File.separator + url;
        return insideBase(MDFileUtil.getComSdcardPath(), sdcardPath);
    }

    public static String getRealCachePath(Context context, String url) {
        String rootPath;
        if (context instanceof MobActivity) {
            LaunchModel loader = ((MobActivity) context).getAppLoader();
            if (loader instanceof WidgetUpdateManager) {
                rootPath = ((WidgetUpdateManager) loader).getCachePath() + File.separator;
            } else {
                return null;
            }
        } else {
            // Uses the application context's cache directory rather than the passed context,
            // unlike getRealCachePath(String, Context).
            rootPath = MDApplication.getContext().getCacheDir().getPath() + "/" + "main" + "/";
        }
        String wgtRoot = rootPath + url;
        return insideBase(rootPath, wgtRoot);
    }

    /**
     * Falls back to the app sdcard path for any loader that is not a WidgetUpdateManager, so it
     * returns null only when insideBase rejects the path.
     */
    public static String getRealFsPath(Context context, String url) {
        String sdcardPath;
        if (context instanceof MobActivity) {
            LaunchModel loader = ((MobActivity) context).getAppLoader();
            if (loader instanceof WidgetUpdateManager) {
                sdcardPath = ((WidgetUpdateManager) loader).getSdcardPath();
            } else {
                sdcardPath = MDFileUtil.getAppSdcardPath();
            }
        } else {
            sdcardPath = MDFileUtil.getAppSdcardPath();
        }
        String sdcardBase = sdcardPath;
        sdcardPath = sdcardPath + File.separator + url;
        return insideBase(sdcardBase, sdcardPath);

    }


    /**
     * Returns the JSON text of the SDK entry named by key, or null when the key is empty, no
     * config is loaded or the entry is absent. An entry that exists but is not an object makes
     * Gson's getAsJsonObject throw.
     */
    public static String getThirdConfigInfo(String key, Context context) {
        if (TextUtils.isEmpty(key))
            return null;
        ConfigInfo thirdInfo = MDConfigLoad.loadConfigInfo(context);
        if (thirdInfo == null)
            return null;
        if (thirdInfo.thirdPartySDKConfig == null)
            return null;
        if (!thirdInfo.thirdPartySDKConfig.has(key))
            return null;
        String value = thirdInfo.thirdPartySDKConfig.getAsJsonObject(key).toString();

        return value;

    }

    /**
     * Defaults to false and changes only through setAppForeground.
     */
    private static boolean isAppForeground = false;

    public static boolean isAppForeground() {
        return isAppForeground;
    }

    public static void log(String exception) {
        LogUtil.log("", 0, exception, 0);
    }

    public static int parseCssColor(String colorStr) {

        return MDViewUtil.parseColor(colorStr);
    }

    public static int parseCssPx(int value, Context context) {
        return MDNativeUtils.parseCssPx(value, context);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process for the
     * "com.pelronor.gloable.event" action. The event name and data travel as the "event" and
     * "eventData" extras.
     */
    public static void sendEvent(String event, String eventData, Context context) {
        Intent it = new Intent("com.pelronor.gloable.event");
        it.putExtra("event", event);
        it.putExtra("eventData", eventData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

    public static void setAppForeground(boolean appForeground) {
        isAppForeground = appForeground;
    }
}
