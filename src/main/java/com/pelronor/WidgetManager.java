/*
 * Installs the widget bundle packaged as widget.zip in the app assets into per-version
 * directories, and adds helpers that unzip archives and read one JSON entry from an asset zip.
 * After extraction, updateConfigVersion stamps appInfo.version with the current package version. A
 * later prepareWidget call that finds a matching version then skips extraction. The default and
 * named entry points both extract without deleting existing files.
 */
package com.pelronor;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.microapplication.utils.DefaultZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WidgetManager{

    /**
     * Returns true when the installed config already matches the package version; otherwise it
     * returns the result of the main extraction, and any IOException yields false. An empty
     * rVersion also triggers version stamping and a copy into the version named by the config.
     */
    public static boolean prepareWidget(Context context, String rVersion, boolean rCover) {
        try {
            // Extracts the archive into the parent of the release widget path, then looks for
            // config.json inside that release path itself.
            String widgetPath = MDFileUtil.getRealseWidgetPath(context,rVersion).getParentFile().toString();
            File existWidget = new File(widgetPath);
            // With rCover true, the whole directory is removed first; otherwise extraction
            // overwrites in place and leaves unrelated files.
            if (existWidget.exists() && rCover) {
                WidgetStorage.deleteRecursively(existWidget);
            }
            File configFile = new File(MDFileUtil.getRealseWidgetPath(context,rVersion),"config.json");
            if(configFile.exists()){
                String contentStr = MDConfigLoad.decodeInputStream(new FileInputStream(configFile));
                ConfigInfo mConfigInfo = MDGsonUtil.getInstance().fromJson(contentStr, ConfigInfo.class);

                LogUtil.log("",LogUtil.LOGCAT,"appInfo.version---" + mConfigInfo.appInfo.version +
                        "-----getPackageVersion----" + MDResourcesUtil.getPackageVersion(),LogUtil.LEVEL_VERBOSE);
                // 版本号与安装包一致时无需重新解压
                if (mConfigInfo.appInfo.version.equals(MDResourcesUtil.getPackageVersion())){
                    return true;
                }
            }
            // 从assets获取ZIP文件的输入流
            InputStream assetsInputStream = context.getAssets().open("widget.zip");
            if (assetsInputStream == null) {
                LogUtil.log("",LogUtil.LOGCAT,"widget.zip不存在",LogUtil.LEVEL_VERBOSE);
                return false;
            }
            // 解压ZIP文件到指定目录
            DefaultZip unzipUtils = new DefaultZip();
            boolean initDefaultSuccess = unzipUtils.unzip(assetsInputStream, widgetPath);
            assetsInputStream.close();
            // Only the default install, with no rVersion, gets post-processing, and configFile
            // then points at the config just extracted.
            if(TextUtils.isEmpty(rVersion)){
                if (configFile.exists()) {
                    String contentStr = MDConfigLoad.decodeInputStream(new FileInputStream(configFile));
                    // Parsed before updateConfigVersion rewrites the file, so mConfigInfo holds
                    // the freshly extracted config, including its rVersion.
                    ConfigInfo mConfigInfo = MDGsonUtil.getInstance().fromJson(contentStr, ConfigInfo.class);
                    //首包还原config里面的包版本号
                    updateConfigVersion(context,null);

                    if (mConfigInfo != null && !TextUtils.isEmpty(mConfigInfo.rVersion)) {
                        String widgetCopyPath = MDFileUtil.getRealseWidgetPath(context, mConfigInfo.rVersion).getParentFile().toString();
                        File widgetCopyDir = new File(widgetCopyPath);
                        // If that version's directory already exists, the copy is skipped and only
                        // its config is restamped.
                        if (!widgetCopyDir.exists()) {
                            InputStream copyInputStream = context.getAssets().open("widget.zip");
                            DefaultZip copyUnzipUtils = new DefaultZip();
                            boolean copySuccess = copyUnzipUtils.unzip(copyInputStream, widgetCopyPath);
                            // The copy's config is stamped only when its unzip succeeded.
                            if(copySuccess){
                                updateConfigVersion(context,mConfigInfo.rVersion);
                            }
                            copyInputStream.close();
                        } else{
                            updateConfigVersion(context,mConfigInfo.rVersion);
                        }
                    }
                }
            }
            // Reports only the first extraction; the outcome of the version copy does not change
            // the return value.
            return initDefaultSuccess;

        } catch (IOException e) {
            // 处理异常
            e.printStackTrace();
        }
        // Reached only after an IOException, for example when opening or reading an asset or
        // config fails.
        return false;
    }

    /**
     * Sets appInfo.version in the config.json under the given version's release path to the
     * current package version; null selects the default path. Other fields are left as they are,
     * and an empty file returns without writing.
     */
    public static void updateConfigVersion(Context context,String rVersion) throws IOException {
        //更新配置文件，把appinfo内的版本号，换成最新的packageVersion
        //先读配置文件
        File existWidgetConfig = new File(MDFileUtil.getRealseWidgetPath(context,rVersion),"config.json");
        String configJson = MDFileUtil.readJsonFile(existWidgetConfig);
        if(TextUtils.isEmpty(configJson)){
            return;
        }
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(configJson).getAsJsonObject();
        if(jsonObject == null){
            return;
        }
        // 获取appInfo对象
        JsonObject appInfoObject = jsonObject.get("appInfo").getAsJsonObject();
        if(appInfoObject == null){
            return;
        }
        // 修改version字段的值
        appInfoObject.addProperty("version",MDResourcesUtil.getPackageVersion());
        // 将修改后的appInfo对象放回原始的JsonObject中
        jsonObject.add("appInfo", appInfoObject);
        // Writes the whole object back as compact JSON, replacing the file's previous content.
        MDFileUtil.writeJsonToFile(existWidgetConfig.getAbsolutePath(), jsonObject.toString());
    }

    public static boolean prepareDefaultWidget(Context context){
        return prepareNamedWidget(context,null);
    }

    public static boolean prepareNamedWidget(Context context, String name){
        return prepareWidget(context,name,false);
    }

    public static boolean unzipToDirectory(Context context,String zipPath, String outputDir, String password){
        // An empty outputDir falls back to the parent of the default release widget path.
        // Otherwise both paths go through getRealFilePath, and the password is passed on to
        // DefaultZip.
        String unzipPath = MDTextUtil.isEmpty(outputDir) ? MDFileUtil.getRealseWidgetPath(context).getParentFile().toString(): MDModlueUtil.getRealFilePath(outputDir,context);
        String realZipPath = MDModlueUtil.getRealFilePath(zipPath,context);
        DefaultZip unzipUtils = new DefaultZip();
        return unzipUtils.unzipFile(realZipPath,unzipPath,password);
    }

    /**
     * Returns the UTF-8 text of the entry whose name equals fileName exactly, from the asset zip
     * at zipPath. It returns null for an empty fileName, a missing entry or any read error.
     */
    public static String readJsonFromZip(Context context, String zipPath, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String jsonContent = null;
        byte[] buffer = null;
        // Try-with-resources closes both streams on every exit, including the early break.
        try (InputStream assetsInputStream = context.getAssets().open(zipPath);
             ZipInputStream zipInputStream = new ZipInputStream(assetsInputStream)) {

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (fileName.equals(zipEntry.getName()) && !zipEntry.isDirectory()) {
                    // Found the target file, read its content.
                    long size = zipEntry.getSize();
                    // getSize returns -1 when the entry header does not carry the size; that case
                    // and a zero size both throw below, so the method returns null.
                    if (size > 0) {
                        // Allocate a buffer with a size based on the file size.
                        buffer = new byte[(int) Math.min(size, Integer.MAX_VALUE)];
                        int bytesRead;
                        // Reads in a loop because one read may return fewer bytes than asked for,
                        // and stops at the declared size or the end of the entry; for example, a
                        // 3-byte entry read in one call leaves offset at 3.
                        int offset = 0;
                        // Read the file in chunks
                        while (offset < size &&
                                (bytesRead = zipInputStream.read(buffer, offset, (int) Math.min(buffer.length - offset, size - offset))) != -1) {
                            offset += bytesRead;
                        }

                        if (offset > 0) {
                            // Convert the bytes read into a string.
                            jsonContent = new String(buffer, 0, offset, StandardCharsets.UTF_8);
                            break; // Exit loop once the file is found and read.
                        } else {
                            // No data was read, so the file might be empty or reading failed.
                            throw new IOException("No content was read from the ZIP entry for JSON file.");
                        }
                    } else {
                        // Invalid file size, which could indicate a problem with the ZIP entry.
                        throw new IOException("ZIP entry for JSON file has an invalid size.");
                    }
                }
                // Close the current entry before moving to the next one.
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return jsonContent;
    }
}
