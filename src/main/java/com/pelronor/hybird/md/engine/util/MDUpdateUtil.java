/*
 * Decides whether the widget needs an update and deletes files recursively. An update is needed
 * when config.json is missing from MDFileUtil's release widget path. It is also needed when the
 * widget version saved through CacheManager is empty or differs from the app's version name.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.CacheManager;

import java.io.File;

public class MDUpdateUtil {
    public static boolean deleteFile(File dir) {
        // Children are deleted depth-first before the directory itself; the first failure returns
        // false at once and leaves the remaining entries in place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    //配置文件的判断
    private static boolean existsWidget(Context context){
        File file = MDFileUtil.getRealseWidgetPath(context);
        File configFile = new File(file,"config.json");
        if(configFile.exists()){
            return true;
        }
        return false;
    }

    public static boolean isNeedUpdateWidget(Context context){
        if(existsWidget(context)){
          return   needUpdateAppWidget(context);
        }else{
            return true;
        }
    }


    /**
     * 判断是否需要更新Widget
     */
    private static boolean needUpdateAppWidget(Context context){
        String version = CacheManager.getInstance(context)
                .getWdgVersion(context);
        if (TextUtils.isEmpty(version)) {
            return true;
        }
        String appVersion = MDNativeUtils.getAppVersionName(context);
        // Exact string match: a stored "2.1.0" with app "2.1.0" gives false, while app "2.2.0" or
        // an older "2.0.0" gives true.
        return !version.equals(appVersion);


    }



}
