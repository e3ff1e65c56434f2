/*
 * Works out and caches the storage directories the engine uses, choosing between external storage
 * and internal app storage by the app's target SDK and by whether external storage is mounted. The
 * cached path strings are static fields filled at class load through MDApplication.getContext(),
 * so loading the class already resolves the base path and may create directories. Each public
 * getter rebuilds its path only when the cached string is empty. Most folder getters build on
 * getAppSdcardPath() and create a named subfolder on demand, while the widget, splash and
 * exception paths sit under the internal files directory. The class also reads and writes whole
 * JSON text files, deletes cached images and reports free space.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * FileName: MDFileUtil
 * 描述:     文件工具类
 */
public class MDFileUtil {
    public static final String DEFAULT_CACHE_DIR = "volley";
    public static final String APKNAME = "local.apk";

    //异常报错文件目录
    private static final String EXCEPTION_PATH = "exp";
    //sd卡位置
    private static String baseSdcardPath = getBasePath(MDApplication.getContext()).getPath();
    /**
     * Each of these initializers calls getBasePath again, which may run mkdirs. Field order
     * matters because appSdcardPath reads sdcardPath, which is assigned above it. For a base B,
     * sdcardPath is "B/file/" and appSdcardPath is "B/file/main".
     */
    private static String sdcardPath = getBasePath(MDApplication.getContext()).getPath() + "/file/";
    private static String comSdcardPath = getBasePath(MDApplication.getContext()).getPath() + "/comfile";
    private static String appSdcardPath = sdcardPath + "main";
    //插件存储内部位置
    public static String appDataPath = MDApplication.getContext().getFilesDir().getPath();
    /**
     * Built from appDataPath, which is declared above and so already set. A files directory F
     * gives "F/widget_main/widget/".
     */
    private static String appDataWidgetPath = appDataPath + "/widget_main/widget/";
    //调试插件路径
    private static String appLoaderWidgetPath = getAppLoaderWidgetPath(MDApplication.getContext()).getPath() + "/";

    /**
     * Returns the cached internal files path, and reads it again from the application context only
     * when the cache is empty.
     */
    public static String getAppDataPath() {
        if (MDTextUtil.isEmpty(appDataPath)) {
            appDataPath = MDApplication.getContext().getFilesDir().getPath();
        }
        return appDataPath;
    }

    //内部存储路径
    public static File getAppInstalPath(Context context) {
        return new File(getAppDataPath());
    }

    public static File getStorageFile() {
        // Target SDK 30 or higher uses the app-specific external files directory. Below that, it
        // uses the external storage root when mounted, otherwise /mnt/sdcard2 if that path exists,
        // and otherwise returns null.
        if (AppInfoUtil.isTargetOverOrThirty(MDApplication.getContext())) {
            return MDApplication.getContext().getExternalFilesDir("");
        } else {
            if (isSdcardEnable()) {
                return Environment.getExternalStorageDirectory();
            } else if (new File("/mnt/sdcard2").exists()) {
                return new File("/mnt/sdcard2");
            }
        }
        return null;
    }

    // 检查获取外存信息
    public static boolean isSdcardEnable() {
        // Returns true only when the state is exactly MEDIA_MOUNTED. A read-only mount reports
        // MEDIA_MOUNTED_READ_ONLY, so it gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    public static void deleteCompressImages(Context context) {
        File path = getCompressPicBaseFile(context);
        // A folder not made yet has nothing to delete. Only direct entries are deleted; a
        // non-empty subdirectory such as photoImg fails to delete.
        if (!path.isDirectory()) return;
        for (String name : path.list()) {
            File file = new File(path, name);
            if (file.exists()) file.delete();
        }
    }

    public static void deleteImage(String filename, Context context) {
        File path = getPicBaseFile(context);
        // The filename is resolved against the picture folder. A missing file is skipped without
        // error, and the result of delete() is not checked.
        File file = new File(path, filename);
        if (file.exists()) file.delete();
    }

    public static void deleteImages(Context context) {
        // getPicBaseFile and getCompressPicBaseFile both return the appSdcardPath folder, so this
        // method and deleteCompressImages delete the same direct entries.
        File path = getPicBaseFile(context);
        if (!path.isDirectory()) return;
        for (String name : path.list()) {
            File file = new File(path, name);
            if (file.exists()) file.delete();
        }
    }

    // 将文件转换成json串
    public static String readJsonFile(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine strips line terminators, so a file with the lines "{" and "}" reads as "{}".
        // Try-with-resources closes the reader even when reading throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    // 写json到file
    public static void writeJsonToFile(String file, String json) throws IOException {
        // FileWriter without append replaces any existing content. The parent directory must
        // already exist, because nothing here creates it.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(json);
        }
    }

    // 预留获取图片压缩包路径方法
    public static File getCompressPicBaseFile(Context context) {
        return new File(getAppSdcardPath());
    }

    // 预留获取图片路径方法
    public static File getPicBaseFile(Context context) {
        return new File(getAppSdcardPath());
    }

    // 预留获取SD卡数据包路径方法
    public static File getDataCachePathBaseFile(Context context) {
        return new File(getAppSdcardPath());
    }

    //自定义异常存储地址(内部存储)
    public static File getExceptionFile(Context context) {
        // This folder sits under the current shared widget path, so after
        // getRealseWidgetPath(context, id) stores an id, the exception folder moves under that id
        // too. The exp folder is created on the first request.
        File path = new File(getRealseWidgetPath());
        File file = new File(path, EXCEPTION_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }


    // 预留获取数据库存放地址
    public static File getDBBaseFile(Context context) {
        return new File(getAppSdcardPath());
    }

    // 预留控件下载文件本地缓存路径
    public static File getDownBaseFile(Context context) {
        return new File(getAppSdcardPath());
    }

    // 预留照片缓存路径
    public static File getPhotoBaseFile(Context context) {
        // Creates photoImg under appSdcardPath when it is missing. The getters below follow the
        // same pattern for photoImgCom, video and apk.
        File path = new File(getAppSdcardPath());
        File file = new File(path, "photoImg");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    // 预留照片压缩后缓存路径
    public static File getPhotoCompressBaseFile(Context context) {
        File path = new File(getAppSdcardPath());
        File file = new File(path, "photoImgCom");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    // 预留视频缓存路径
    public static File getVideoBaseFile(Context context) {
        File path = new File(getAppSdcardPath());
        File file = new File(path, "video");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getApkBaseFile(Context context) {
        File path = new File(getAppSdcardPath());
        File file = new File(path, "apk");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    //获取开机图路径
    public static File getSplashPath(Context context) {
        // Unlike the folder getters above, this does not create splashimg, so the returned File
        // may not exist yet.
        File file = new File(getAppDataPath(), "/splashimg");
        return file;
    }


    // 获取可用空间(MB)
    public static float getAvailableSpace() {
        StatFs statfs = new StatFs(getStorageFile().getPath());
        // 获取Block大小
        long blockSize = statfs.getBlockSize();
        // 获取可用区域大小
        long availableBlocks = statfs.getAvailableBlocks();
        // The multiplication and both divisions use long arithmetic, so the fraction is dropped
        // before the value widens to float. For example, 3000 free blocks of 4096 bytes are
        // 12,288,000 bytes; /1024 gives 12000, and /1024 again gives 11 instead of 11.72, which
        // returns as 11.0.
        return availableBlocks * blockSize / 1024L / 1024L;
    }


    //判断是否api低于30应用内部存储路径还是外部存储路径
    private static File getBasePath(Context context) {
        File file;
        // There are four cases. Target 30+ and mounted gives the app-specific external files
        // directory. Below 30 and mounted gives the storage root plus the package name. Not
        // mounted, on either target, gives the internal files directory. Both external choices are
        // created when absent.
        if (AppInfoUtil.isTargetOverOrThirty(context)) {
            if (isSdcardEnable()) {
                file = MDFileUtil.getStorageFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                file = MDFileUtil.getAppInstalPath(context);
            }
        } else {
            if (isSdcardEnable()) {
                file = new File(MDFileUtil.getStorageFile(), context.getPackageName());
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                file = MDFileUtil.getAppInstalPath(context);
            }
        }
        return file;
    }

    //基础路径
    public static String getSdcardPath() {
        // This getter and the similar ones below rebuild their path only when the static
        // initializer's value is empty. Otherwise they return the cached string unchanged.
        if (MDTextUtil.isEmpty(sdcardPath)) {
            sdcardPath = getBasePath(MDApplication.getContext()).getPath() + "/file/";
        }
        return sdcardPath;
    }

    //基础路径
    public static String getBaseSdcardPath() {
        if (MDTextUtil.isEmpty(baseSdcardPath)) {
            baseSdcardPath = getBasePath(MDApplication.getContext()).getPath();
        }
        return baseSdcardPath;
    }


    public static String getComSdcardPath() {
        if (MDTextUtil.isEmpty(comSdcardPath)) {
            comSdcardPath = getBasePath(MDApplication.getContext()).getPath() + "/comfile";
        }
        return comSdcardPath;
    }

    public static String getAppSdcardPath() {
        if (MDTextUtil.isEmpty(appSdcardPath)) {
            // Derived through getSdcardPath(), so an empty sdcardPath is refilled first; a base B
            // yields "B/file/main".
            appSdcardPath = MDFileUtil.getSdcardPath() + "main";
        }
        return appSdcardPath;
    }

    public static String getRealseWidgetPath() {
        if (MDTextUtil.isEmpty(appDataWidgetPath)) {
            appDataWidgetPath = getAppDataPath() + "/widget_main/widget/";
        }
        return appDataWidgetPath;
    }

    public static File getRealseWidgetPath(Context context) {
        return getRealseWidgetPath(context, null);
    }

    public static File getRealseWidgetPath(Context context, String id) {
        // A non-empty id overwrites the shared appDataWidgetPath with
        // "F/widget_main/<id>/widget/", where F is the files directory, so later calls to
        // getRealseWidgetPath() and getExceptionFile use it too. A null or empty id returns
        // whatever path was stored last.
        if (!TextUtils.isEmpty(id)) {
            appDataWidgetPath = getAppDataPath() + "/widget_main/" + id + "/widget/";
        }
        return new File(appDataWidgetPath);
    }


    public static String getAppLoaderWidgetPath() {
        if (MDTextUtil.isEmpty(appLoaderWidgetPath)) {
            appLoaderWidgetPath = getAppLoaderWidgetPath(MDApplication.getContext()).getPath() + "/";
        }
        return appLoaderWidgetPath;
    }

    //App开发者自定义外部存储路径
    public static File getAppLoaderWidgetPath(Context context) {
        File file = getStorageFile();
        String pathStr = context.getPackageName() + "/widget";
        // Target 30+ puts "/widget" directly under the app-specific external directory. Older
        // targets add the package name, because their base is the shared storage root. The folder
        // is created when it is missing.
        if (AppInfoUtil.isTargetOverOrThirty(context)) {
            pathStr = "/widget";
        }
        file = new File(file, pathStr);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
}
