/*
 * Finds and caches the widget configuration and the native module list for a hybrid web view. When
 * no widget.zip is bundled, checkVersion switches MDConstants flags so that config.json is read
 * from assets/widget or from the loader's widget directory; loadConfigInfo then reads config.json
 * from the source the flags select and parses it with Gson. getModuleInfo parses the raw resource
 * named module into ModuleInfo objects. getMdModles turns each of those into a javascript: URL
 * defining a window object whose methods forward to md.mdp, so getModuleInfo must run first.
 * Results are kept in static fields and reused on later calls.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.pelronor.LaunchModel;
import com.pelronor.WidgetStorage;
import com.pelronor.WidgetUpdateManager;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDConfigLoad {

    /**
     * Filled once by getModuleInfo and getMdModles respectively and returned as they are on every
     * later call.
     */
    private static ArrayList<ModuleInfo> mdModleInfos;
    private static ArrayList<String> mdModleJs;
    /**
     * Overwritten by either loadConfigInfo overload. It is separate from activityConfigInfo, which
     * is used only when the context is a MobActivity.
     */
    private static ConfigInfo configInfo;

    private static ConfigInfo activityConfigInfo;

    /**
     * If widget.zip is bundled, no flag changes. Otherwise, the presence of
     * assets/widget/config.json selects PATH_MODULE and its absence selects PATH_LOADER and
     * ISAPPLOADER, and in both cases PATH_REALSE is turned off. loadConfigInfo picks its source
     * from these flags, so this should run before it.
     */
    public static void checkVersion() {
        if (!existsWidgetZip()) {
            if (existsWidgetConfig()) {
                MDConstants.PATH_MODULE = true;
            } else {
                MDConstants.PATH_LOADER = true;
                MDConstants.ISAPPLOADER = true;
            }
            MDConstants.PATH_REALSE = false;
        }
    }


    /**
     * 查找assets下的widget/config.json文件
     *
     * @return
     */
    private static boolean existsWidgetConfig() {
        boolean result = false;
        AssetManager am = MDApplication.getContext().getAssets();
        InputStream in = null;
        try {
            in = am.open("widget/config.json");
            if (in != null) {
                result = true;
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 查看assets下是否存在widget.zip压缩包
     *
     * @return
     */
    private static boolean existsWidgetZip() {
        boolean result = false;
        AssetManager am = MDApplication.getContext().getAssets();
        InputStream in = null;
        try {
            in = am.open("widget.zip");
            if (in != null) {
                result = true;
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * 返回所有MD模块的功能列表，用于注入到WEBVIEW中
     *
     * @return
     */
    public static ArrayList<String> getMdModles() {
        // Once built, this list is returned as it is, so later changes to mdModleInfos are not
        // reflected.
        if (mdModleJs != null) {
            return mdModleJs;
        }
        mdModleJs = new ArrayList<String>();
        for (ModuleInfo module : mdModleInfos) {
            mdModleJs.add(parseModle(module));
        }
        return mdModleJs;
    }

    /**
     * 解析模块json文件，返回模块信息，避免重复解析
     *
     * @param context
     * @return
     */
    public static ArrayList<ModuleInfo> getModuleInfo(Context context) {
        if (mdModleInfos != null) {
            return mdModleInfos;
        }
        // The list is cached before parsing, so an empty resource or a parse error leaves an empty
        // or partial list that every later call returns unchanged.
        mdModleInfos = new ArrayList<ModuleInfo>();
        InputStream inputStream = null;
        String json = "";
        try {
            // The raw resource id is looked up by name through MDResourcesUtil.
            inputStream = context.getResources().openRawResource(
                    MDResourcesUtil.getResRawID("module"));
            json = decodeInputStream(inputStream);
            if (TextUtils.isEmpty(json)) {
                return mdModleInfos;
            }
            // The expected form is an array of objects, each with class, name and a methods string
            // array; global, launchClassMethod and syncMethods are optional. A missing required
            // key throws JSONException, which the catch below handles, and the modules read so far
            // are kept.
            JSONArray jsonArray = new JSONArray(json);
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.className = jsonObject.getString("class");
                moduleInfo.name = jsonObject.getString("name");
                JSONArray methodJSon = jsonObject.getJSONArray("methods");
                int ms = methodJSon.length();
                ArrayList<String> methods = new ArrayList<String>();
                for (int k = 0; k < ms; k++) {
                    methods.add(methodJSon.getString(k));
                }
                moduleInfo.methods = methods;
                if (jsonObject.has("global")) {
                    moduleInfo.global = jsonObject.getBoolean("global");
                }
                if (jsonObject.has("launchClassMethod")) {
                    moduleInfo.launchClassMethod = jsonObject.getString("launchClassMethod");
                }
                if (jsonObject.has("syncMethods")) {
                    JSONArray methodJSons = jsonObject.getJSONArray("syncMethods");
                    int mss = methodJSons.length();
                    ArrayList<String> syncmethods = new ArrayList<String>();
                    for (int k = 0; k < mss; k++) {
                        syncmethods.add(methodJSons.getString(k));
                    }
                    moduleInfo.syncMethods = syncmethods;
                }
                mdModleInfos.add(moduleInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mdModleInfos;
    }


    public static ConfigInfo loadConfigInfo(Context context) {
        try {
            // A MobActivity takes its config from the cache of its WidgetUpdateManager loader,
            // stored apart from configInfo. If the loader is any other LaunchModel, null is
            // returned and nothing is cached, so the next call asks again.
            if (context instanceof MobActivity) {
                if (activityConfigInfo != null) {
                    return activityConfigInfo;
                }
                LaunchModel launchModel = ((MobActivity) context).getAppLoader();
                if (launchModel instanceof WidgetUpdateManager) {
                    activityConfigInfo = ((WidgetUpdateManager) launchModel).getCachedConfigInfo();
                }
                return activityConfigInfo;
            } else {
                if (configInfo != null) {
                    return configInfo;
                }
                InputStream inputStream = null;
                // The source follows the flags set by checkVersion: the loader's widget directory,
                // the bundled assets folder, or the released widget path.
                if (MDConstants.ISAPPLOADER) {
                    File file = new File(WidgetStorage.getWidgetDir(), "config.json");
                    inputStream = new FileInputStream(file);
                } else if (MDConstants.PATH_MODULE) {
                    inputStream = MDApplication.getContext().getAssets().open("widget/config.json");
                } else {
                    File file = new File(MDFileUtil.getRealseWidgetPath(MDApplication.getContext()), "config.json");
                    inputStream = new FileInputStream(file);
                }
                String json = decodeInputStream(inputStream);
                configInfo = MDGsonUtil.getInstance().fromJson(json, ConfigInfo.class);
                return configInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned after any exception. It is not stored, so the next call tries to load again.
        return new ConfigInfo();
    }

    /**
     * Always reads from the named released widget and replaces the shared configInfo cache. After
     * that, one-argument calls with a non-MobActivity context return this config.
     */
    public static ConfigInfo loadConfigInfo(Context context, String realseWidget) {
        InputStream inputStream = null;
        File file;
        try {
            file = new File(MDFileUtil.getRealseWidgetPath(context, realseWidget), "config.json");
            inputStream = new FileInputStream(file);
            String json = decodeInputStream(inputStream);
            configInfo = MDGsonUtil.getInstance().fromJson(json, ConfigInfo.class);
            return configInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ConfigInfo();
    }

    /**
     * For name x with methods a and b this yields javascript:(function(window){var m =
     * {};m.a=function(){return md.mdp('x','a',arguments)};m.b=function(){return
     * md.mdp('x','b',arguments)};window.x= m;})(window).
     */
    private static String parseModle(ModuleInfo info) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:(function(window){");
        builder.append("var m = {");
        builder.append("};");
        for (String method : info.methods) {
            builder.append("m.").append(method).append("=").append("function(){")
                    .append("return md.mdp(")
                    .append("'").append(info.name).append("'")
                    .append(",")
                    .append("'").append(method).append("'")
                    .append(",")
                    .append("arguments")
                    .append(")};");
        }
        builder.append("window.").append(info.name).append("= m;");
        builder.append("})(window)");
        return builder.toString();
    }

    /**
     * 模块文件解析方法
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String decodeInputStream(InputStream in) throws IOException {
        // Reads until read returns 0 or -1 and closes the given stream, so callers must not reuse
        // it. The bytes are decoded as UTF-8 and every CRLF pair is removed, while a lone \n or \r
        // is kept.
        byte[] buffer = new byte[4196];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = in.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        in.close();
        String s = new String(bos.toByteArray(), "utf-8").replaceAll("\r\n", "");
        return s;
    }


}
