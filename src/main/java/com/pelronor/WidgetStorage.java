/*
 * Manages the on-device widget directory under the base storage path, and swaps in a staged copy
 * from a sibling sync directory. The widget path is computed once and cached in a static field
 * shared by both path getters.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.File;

public class WidgetStorage {
    public static final String WIDGET_DIR_NAME = "widget";
    public static final String SYNC_DIR_NAME = "wgtSync";
    public static String widgetDirCache;

    /**
     * 同步同步目录中的widget文件到widget正式目录
     */
    public static boolean syncWidgets() {
        File syncDir = getSyncDir();
        File widgetPath;
        // The old widget directory must be fully deleted before the rename; if deletion fails
        // partway, or there is no sync directory, nothing is renamed and true is returned.
        if (syncDir.exists() && deleteRecursively(widgetPath = new File(getWidgetPath()))) {
            widgetPath.delete();
            return syncDir.renameTo(new File(getWidgetPath()));
        }
        return true;
    }

    public static String getWidgetDir() {
        // The directory is created before its path is cached, so callers get a path that existed
        // at first lookup.
        if (MDTextUtil.isEmpty(widgetDirCache)) {
            File dir = new File(MDFileUtil.getBaseSdcardPath());
            File widgetDir = new File(dir, WIDGET_DIR_NAME);
            if (!widgetDir.exists()){
                widgetDir.mkdirs();
            }
            widgetDirCache = widgetDir.toString();
        }
        return widgetDirCache;
    }
    public static String getWidgetPath() {
        if (MDTextUtil.isEmpty(widgetDirCache)) {
            File dir = new File(MDFileUtil.getBaseSdcardPath());
            File widgetDir = new File(dir, WIDGET_DIR_NAME);
            if (!widgetDir.exists()){
                widgetDir.mkdirs();
            }
            widgetDirCache = widgetDir.toString();
        }
        return widgetDirCache;
    }

    /**
     * True when the widget directory holds a config.json to load.
     */
    public static boolean hasLocalWidget() {
        return new File(getWidgetPath(), "config.json").exists();
    }

    public static File getSyncDir() {
        File dir = new File(MDFileUtil.getBaseSdcardPath());
        return new File(dir, SYNC_DIR_NAME);
    }

    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            // A null listing, as from an unreadable directory, skips straight to deleting the
            // directory itself.
            if(children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteRecursively(new File(file, children[i]));
                    // Stops at the first child that cannot be deleted, so a partial tree may
                    // remain.
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

}
