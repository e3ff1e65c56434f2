/*
 * Resolves which unpacked resource version a micro-app should use: under a resource folder it
 * picks the highest three-part version directory, deletes the other entries, and returns that
 * directory. When the folder is missing or empty, it copies a zip bundled in the app assets into
 * files/download, has MicroApplication verify it, renames it and unpacks it into
 * files/swgt/<tag>/<version>, blocking until that chain ends. The rest are file helpers used along
 * the way: version selection, old-version cleanup, asset copy, background zip verification, and
 * null-tolerant exists, create, delete and rename operations.
 */
package com.pelronor.microapplication.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.UnZipResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class LocalResourceUtil {
    /**
     * 本地资源判断
     * @param uploadKey
     * @return
     */
    public static  CheckResourceResult resourceAvailable(final String uploadKey, String mPath, final MicroApplication microApplication, final String tag, final String version){
        final File file = new File(mPath);
        // Only a folder with at least one entry takes the fast path; a missing or empty folder
        // falls through to installing from assets.
        if(file.exists() && file.list().length >= 1){
            final String cacheDir = getNewestResource(file.list());
            if(TextUtils.isEmpty(cacheDir))
                return new CheckResourceResult(CheckResourceResult.CHECKRESOURCEFAIL, "没有本地可用资源", null, null);
            // Everything except the chosen version and a "widget" entry is deleted, so only one
            // version stays on disk.
            deleteOldResource(file.listFiles(), cacheDir);
            return new CheckResourceResult(CheckResourceResult.CHECKRESOURCESUCCESS, null, mPath + File.separator +  cacheDir, cacheDir);
        }
        final String tempPath = microApplication.getApplication().getFilesDir().getPath() + File.separator + "download";
        // Example: tag "news", version "1.2.0" gives the temporary file
        // files/download/news_1.2.0.zip.download.
        final String mTempFileName = tag + "_" +  version + ".zip" + ".download";
        final String temp = tempPath + File.separator + mTempFileName;
        final CountDownLatch mCountDownLatch = new CountDownLatch(1);
        // The copy only happens, and only returns true, when that temporary file does not already
        // exist.
        boolean isCopy = copyFromAssets(microApplication.getApplication(), "widget/apps/" + tag + ".zip", tempPath, mTempFileName);
        // The MD5 is taken from the temporary path before verification; it is returned to the
        // caller with the final result.
        final String desMd5 = FileUtils.getFileMD5ToString(temp);
        if(isCopy)
            microApplication.verify(uploadKey, temp, new MicroApplication.ResultCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    // After the rename the zip is files/download/news_1.2.0.zip, which is unpacked
                    // into files/swgt/news/1.2.0 in the example above.
                    rename(temp, tag + "_" + version + ".zip");
                    String filePath = microApplication.getApplication().getFilesDir().getPath() + File.separator + "swgt";
                    String tagPath = filePath + File.separator + tag;
                    String versionPath = tagPath + File.separator + version;
                    String zipPath = tempPath + File.separator + tag + "_" + version +".zip";
                    microApplication.unzipResourceFile(version + "", versionPath, zipPath, new MicroApplication.ZipListener() {
                        @Override
                        public void onZipResponse(UnZipResult result) {
                            // Releases the waiting caller once unzipping reports, whatever the
                            // unzip result.
                            mCountDownLatch.countDown();
                        }
                    });
                }

                @Override
                public void onUpdating(int position, Object result) {

                }

                @Override
                public void onFail(int statusCode, String msg) {
                    // A failed verification also releases the caller, so await does not wait on a
                    // zip that will never be unpacked.
                    mCountDownLatch.countDown();
                }
            });
        else{
            // Reached when the copy failed or the temporary file was already present.
            return new CheckResourceResult(-2, "本地暂无可用资源", null, null);
        }
        try {
            // await has no timeout: if neither onZipResponse nor onFail is ever called, this
            // thread waits forever.
            mCountDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The same code and message are returned whether verification succeeded or failed; only
        // the version and the MD5 are filled in.
        return  new CheckResourceResult(CheckResourceResult.CHECKRESOURCEFAIL, "加载本地资源", null, version, desMd5);
    }

    /**
     * Same version selection as the fast path above, but with no asset fallback; an empty folder
     * leaves getNewestResource without a version to return, which yields the failure result.
     */
    public static  CheckResourceResult resourceMainAvailable(String mPath){
        File file = new File(mPath);
        if(file.exists() && file.list() != null){
            final String cacheDir = getNewestResource(file.list());
            if(TextUtils.isEmpty(cacheDir))
                return new CheckResourceResult(CheckResourceResult.CHECKRESOURCEFAIL, "没有本地可用资源", null, null);
            deleteOldResource(file.listFiles(), cacheDir);
            return new CheckResourceResult(CheckResourceResult.CHECKRESOURCESUCCESS, null, mPath + File.separator +  cacheDir, cacheDir);
        }
        return  new CheckResourceResult(CheckResourceResult.CHECKRESOURCEFAIL, "没有本地可用资源", null, null);
    }

    /**
     * Synchronized on the class, so two calls never run the copy step at once. It runs the same
     * copy, verify, rename and unzip chain as resourceAvailable, but uses the temporary file name
     * as the asset name, does not wait, and ignores every callback result.
     */
    private static synchronized void copyAndVerify(String uploadKey, final MicroApplication microApplication, final String tag, final String version){
        final String tempPath = microApplication.getApplication().getFilesDir().getPath() + File.separator + "download";
        final String mTempFileName = tag + "_" +  version + ".zip" + ".download";
        final String temp = tempPath + File.separator + mTempFileName;

        boolean isCopy = copyFromAssets(microApplication.getApplication(), mTempFileName, tempPath, mTempFileName);
        FileUtils.getFileMD5ToString(temp);
        if(isCopy)
            microApplication.verify(uploadKey, temp, new MicroApplication.ResultCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    rename(temp, tag + "_" + version + ".zip");
                    String filePath = microApplication.getApplication().getFilesDir().getPath() + File.separator + "swgt";
                    String tagPath = filePath + File.separator + tag;
                    String versionPath = tagPath + File.separator + version;
                    String zipPath = tempPath + File.separator + tag + "_" + version +".zip";
                    microApplication.unzipResourceFile(version + "", versionPath, zipPath, new MicroApplication.ZipListener() {
                        @Override
                        public void onZipResponse(UnZipResult result) {

                        }
                    });
                }

                @Override
                public void onUpdating(int position, Object result) {

                }

                @Override
                public void onFail(int statusCode, String msg) {

                }
            });
    }

    /**
     * 校验压缩包
     *
     * @param zipFilePath
     */
    public static void verify(String uploadFile, String zipFilePath, Context context, MicroApplication.ResultCallback resultCallback) {
        // Verification runs on a new thread, so resultCallback is invoked on that background
        // thread rather than the caller's; a failed check reports code 1003.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ZipVerify.getInstance(context).verify(uploadFile, zipFilePath)) {
                    resultCallback.onSuccess();
                } else {
                    resultCallback.onFail(1003, "解密失败");
                }
            }
        }).start();
    }

    /**
     * Copies an asset to dirPath/fileName and returns true only when a new file was written; an
     * existing file is left untouched and gives false, as does any exception.
     */
    public static boolean copyFromAssets(Context context, String assetName, String dirPath, String fileName) {
        String filePath = dirPath + "/" + fileName;
        File dir = new File(dirPath);
        // mkdir creates only the last path level, so the parent of dirPath must already exist.
        if(!dir.exists())
            dir.mkdir();
        try {
            File file = new File(filePath);
            if (!file.exists()) { // 如果文件不存在
                InputStream is = context.getResources().getAssets().open(assetName);
                FileOutputStream fos = new FileOutputStream(filePath);
                // The asset is streamed through a 7168-byte buffer until read returns no more
                // bytes.
                byte[] buffer = new byte[7168];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * 本地使用资源
     * @param list
     * @return
     */
    public static String getNewestResource(String[] list){
        int targetPos = -1;
        int firstLevel = -1;
        int secondLevel = -1;
        int thirdLevel = -1;
        boolean containWidget = false;
        for (int i = 0; i < list.length; i++){
            // Names containing "temp" or "_beta" are never chosen.
            if(list[i].contains("temp"))
                continue;
            if(list[i].contains("_beta"))
                continue;
            if(list[i].equals("widget")){
                containWidget = true;
                continue;
            }
            String[] temp = list[i].split("\\.");
            int firstTemp;
            int secondTemp;
            int thirdTemp;
            try {
                firstTemp = Integer.parseInt(temp[0]);
                secondTemp = Integer.parseInt(temp[1]);
                thirdTemp = Integer.parseInt(temp[2]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // not a three-part version: skipped
                continue;
            }
            // A higher major resets minor and patch to the new entry's values, so later entries
            // are compared against the whole of the current best.
            if(firstTemp > firstLevel){
                firstLevel = firstTemp;
                targetPos = i;
                secondLevel = secondTemp;
                thirdLevel = thirdTemp;
            }else if(firstTemp == firstLevel){
                if(secondTemp > secondLevel){
                    targetPos = i;
                    secondLevel = secondTemp;
                    thirdLevel = thirdTemp;
                }else if(secondTemp == secondLevel){
                    // Only a strictly higher patch replaces the best, so on an exact tie the entry
                    // listed first is kept.
                    if(thirdTemp > thirdLevel){
                        targetPos = i;
                        thirdLevel = thirdTemp;
                    }
                }
            }
        }
        // Without any valid version, "widget" is used if it was seen, else null.
        if(targetPos<0){
            if(containWidget)
                return "widget";
            else
                return null;
        }
        else
            return list[targetPos];
    }

    /**
     * 删除旧版本资源
     * @param list
     */
    public static void deleteOldResource(File[] list, final String cacheDir){
        for(int i = 0; i<list.length; i++){
            if(list[i].getName().equals(cacheDir) || list[i].getName().equals("widget"))
                continue;
            if(list[i].isDirectory())
                deleteDir(list[i]);
            else
                deleteFile(list[i]);
        }
    }

    /**
     * Deletes entries whose name contains keyWord but not keepWord. If keyWord or keepWord is empty,
     * every entry is deleted. Entries are not deleted recursively, so non-empty directories stay.
     */
    public static void deleteDownloadResource(final String path, final String keyWord, final String keepWord){
        File file = new File(path);
        if(file.exists()){
            File[] list =file.listFiles();
            for(File entry : list){
                String name = entry.getName();
                if(TextUtils.isEmpty(name) || TextUtils.isEmpty(keyWord) || TextUtils.isEmpty(keepWord)){
                    entry.delete();
                    continue;
                }
                // Example: keyWord "news_" and keepWord "1.2.0" delete news_1.1.0.zip but keep
                // news_1.2.0.zip.
                if(name.contains(keyWord) && !name.contains(keepWord)){
                    entry.delete();
                }
            }
        }
    }

    /**
     * 判断文件是否存在
     * @param filePath 文件路径
     * @return {@code true}: 存在<br>{@code false}: 不存在
     */
    public static boolean isFileExists(final String filePath) {
        return isFileExists(getFileByPath(filePath));
    }

    /**
     * 判断文件是否存在
     * @param file 文件
     * @return {@code true}: 存在<br>{@code false}: 不存在
     */
    public static boolean isFileExists(final File file) {
        return file != null && file.exists();
    }

    /**
     * 根据文件路径获取文件
     * @param filePath 文件路径
     * @return 文件
     */
    public static File getFileByPath(final String filePath) {
        // Null, empty and all-whitespace paths map to null, so the File overloads of the helpers
        // below treat them as missing.
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     * True for null, for the empty string and for strings made only of whitespace characters.
     */
    private static boolean isSpace(final String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0, len = str.length(); i < len; ++i) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断目录是否存在
     * @param dirPath 目录路径
     * @return {@code true}: 存在<br>{@code false}: 不存在
     */
    public static boolean isExistsDir(final String dirPath) {
        return isExistsDir(getFileByPath(dirPath));
    }

    /**
     * 判断目录是否存在
     * @param file 目录
     * @return {@code true}: 存在<br>{@code false}: 不存在
     */
    public static boolean isExistsDir(final File file) {
        return file != null && file.exists() && file.isDirectory();
    }

    /**
     * 判断目录是否存在，不存在则判断是否创建成功
     * @param dirPath 目录路径
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    public static boolean createOrExistsDir(final String dirPath) {
        return createOrExistsDir(getFileByPath(dirPath));
    }

    /**
     * 判断目录是否存在，不存在则判断是否创建成功
     * @param file 文件
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    public static boolean createOrExistsDir(final File file) {
        // 如果存在，是目录则返回true，是文件则返回false，不存在则返回是否创建成功
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * 删除目录
     * @param dirPath 目录路径
     * @return {@code true}: 删除成功<br>{@code false}: 删除失败
     */
    public static boolean deleteDir(final String dirPath) {
        return deleteDir(getFileByPath(dirPath));
    }

    /**
     * 删除目录
     * @param dir 目录
     * @return {@code true}: 删除成功<br>{@code false}: 删除失败
     */
    public static boolean deleteDir(final File dir) {
        if (dir == null) {
            return false;
        }
        // 目录不存在返回true
        if (!dir.exists()) {
            return true;
        }
        // 不是目录返回false
        if (!dir.isDirectory()) {
            return false;
        }
        // 现在文件存在且是文件夹
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        return false; // 只要有一个文件删除失败，那么直接返回false
                    }
                } else if (file.isDirectory()) {
                    if (!deleteDir(file)) {
                        return false;
                    }
                }
            }
        }

        return dir.delete();
    }

    /**
     * 删除文件
     * @param srcFilePath 文件路径
     * @return {@code true}: 删除成功<br>{@code false}: 删除失败
     */
    public static boolean deleteFile(final String srcFilePath) {
        return deleteFile(getFileByPath(srcFilePath));
    }

    /**
     * 删除文件
     * @param srcFile 文件
     * @return {@code true}: 删除成功<br>{@code false}: 删除失败
     */
    public static boolean deleteFile(final File srcFile) {
        // A missing file counts as deleted; a directory gives false because only plain files are
        // removed here.
        return srcFile != null && (!srcFile.exists() || srcFile.isFile() && srcFile.delete());
    }

    /**
     * 重命名文件
     * @param filePath 文件路径
     * @param newName  新名称
     * @return {@code true}: 重命名成功<br>{@code false}: 重命名失败
     */
    public static boolean rename(final String filePath, final String newName) {
        return rename(getFileByPath(filePath), newName);
    }

    /**
     * 重命名文件
     * @param file    文件
     * @param newName 新名称
     * @return {@code true}: 重命名成功<br>{@code false}: 重命名失败
     */
    public static boolean rename(final File file, final String newName) {
        // 文件为空返回false
        if (file == null) {
            return false;
        }
        // 文件不存在返回false
        if (!file.exists()) {
            return false;
        }
        // 新的文件名为空返回false
        if (isSpace(newName)) {
            return false;
        }
        // 如果重命名后文件名没有改变返回true
        if (newName.equals(file.getName())) {
            return true;
        }
        File newFile = new File(file.getParent() + File.separator + newName);
        // 如果重命名后文件已存在返回false && 重命名文件
        return !newFile.exists() && file.renameTo(newFile);
    }
}
