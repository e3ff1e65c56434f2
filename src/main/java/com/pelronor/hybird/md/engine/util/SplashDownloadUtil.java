/*
 * Downloads splash images into a cache directory, checks them against an expected MD5, renames
 * them to an MD5-based name, and moves them into the app's files directory, reporting through
 * per-image and whole-list callbacks. downloadSplashImg decides for each entity whether a file
 * already in place can be reused or must be fetched; download starts the HTTP fetch, and its
 * success callback does the check, rename and move. isInsideDir checks every temporary and final
 * name so that resolved paths stay inside their directories. The other helpers create, copy and
 * delete files, close streams, and store or clear the splash list as JSON in shared preferences.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.HttpCallback;
import com.pelronor.HttpClientHelper;
import com.pelronor.Md5Utils;
import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

public class SplashDownloadUtil {
    /**
     * Chunk size used by writeFileFromIS for each read and write.
     */
    private static int sBufferSize = 8192;

    /**
     * Removes the stored splash list saved by saveSplash under the same key.
     */
    public static void clearSplash(Context context) {
        MDSharedPreference msp = new MDSharedPreference(context);
        msp.removeData(context, SplashActivity.splashKey);
    }

    /**
     * A null array and null entries are skipped; close failures are printed rather than thrown, so
     * every remaining stream is still closed.
     */
    public static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null or blank paths become null Files, which the File overload rejects with false.
     */
    private static boolean copyOrMoveFile(String srcFilePath,
                                          String destFilePath,
                                          OnReplaceListener listener,
                                          boolean isMove) {
        return copyOrMoveFile(getFileByPath(srcFilePath), getFileByPath(destFilePath), listener, isMove);
    }

    public static boolean createOrExistsDir(final File file) {
        // True when the path is already a directory or mkdirs created it; an existing regular file
        // at the path gives false.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    public static boolean createOrExistsFile(final File file) {
        if (file == null) return false;
        if (file.exists()) return file.isFile();
        // Parent directories are created first; an existing directory at the path returned false
        // above.
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(final File file) {
        // A missing file counts as deleted; an existing directory gives false and is not touched.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    /**
     * The temporary file name falls back from title to image_md5 to image_url; the result reaches
     * resultCallback only from inside the HTTP callback, or at once when the name is rejected.
     */
    public static void download(final SplashEntity splashEntity, final String tempPath, final String targetPath, final String suffixName, final boolean reCheck, final DownloadCallback resultCallback) {
        final String image_url = splashEntity.getImage_url();
        final String image_md5 = splashEntity.getImage_md5();

        String title = splashEntity.getTitle();
        if (TextUtils.isEmpty(title)) {
            if (!MDTextUtil.isEmpty(image_md5)) {
                title = image_md5;
            } else {
                title = image_url;
            }
        }
        // One-element array so the anonymous callback can repoint the path after renaming.
        final String[] imgDestPath = {tempPath + File.separator + title};

        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> headers, String body) {
                //如果文件不存在则不报错
                File imageFile = new File(imgDestPath[0]);
                // A reported success with no file at the path returns without calling
                // resultCallback, so a batch waiting on it neither completes nor fails.
                if (!imageFile.exists()) return;
                //md5值校验
                final String md5 = Md5Utils.toHexString(getFileMD5(imageFile));
                // On a mismatch with the expected MD5, the temporary file is deleted and failure
                // is reported; with reCheck false, content is not compared.
                if (reCheck && !TextUtils.isEmpty(image_md5) && !md5.equalsIgnoreCase(image_md5)) {
                    imageFile.delete();
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                } else {
                    String suffixRealName = null;
                    // Final name is the MD5 hex of the URL plus suffix when no MD5 is expected,
                    // else the expected MD5 plus suffix, e.g. "ab12…" and ".jpg" give "ab12….jpg".
                    if (TextUtils.isEmpty(image_md5)) {
                        try {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            md.reset();
                            md.update(image_url.getBytes());
                            byte[] bytes = md.digest();
                            String md5Str = Md5Utils.toHexString(bytes);
                            suffixRealName = md5Str + suffixName;
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        suffixRealName = image_md5 + suffixName;
                    }
                    // The final name must resolve inside both the temp and target directories; a
                    // name such as "../x" is reported as failure.
                    if (!TextUtils.isEmpty(suffixRealName)
                            && isInsideDir(tempPath, suffixRealName)
                            && isInsideDir(targetPath, suffixRealName)) {
                        rename(imageFile, suffixRealName);
                    }else{
                        if(resultCallback != null){
                            resultCallback.onResult(false);
                        }
                        return;
                    }
                    // Points at the renamed file, which copyOrMoveFile reads; if that file is not
                    // there, the move returns false and failure is reported.
                    imgDestPath[0] = tempPath + File.separator + suffixRealName;
                    String destPath = targetPath + File.separator + suffixRealName;
                    // The listener always allows replacing an existing target, and isMove deletes
                    // the temporary copy once it has been written.
                    boolean isSuccess = copyOrMoveFile(imgDestPath[0], destPath, new OnReplaceListener() {
                        @Override
                        public boolean onReplace() {
                            return true;
                        }
                    }, true);
                    if (isSuccess) {
                        // Status 1 marks a completed image; download resets it to 0 before each
                        // fetch.
                        splashEntity.setDownloadStatus(1);
                    }
                    if (resultCallback != null) {
                        resultCallback.onResult(isSuccess);
                    }
                }
            }

            @Override
            public void onFailure(int errorcode, String errorMsg) {
                MDModlueUtil.log("启动图下载失败：-----【errorCode：" + errorcode + "】---【errorMessage：" + errorMsg + "】");
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
            }

            @Override
            public void onProgress(long total, long progress) {

            }
        };
        // Checked before any file is deleted, so a title that resolves outside tempPath fails
        // without touching the file system.
        if (!isInsideDir(tempPath, title)) {
            if (resultCallback != null) {
                resultCallback.onResult(false);
            }
            return;
        }
        File file = new File(tempPath + File.separator + title);
        // A leftover temporary file of the same name is removed before the fetch.
        if (file.exists()) {
            file.delete();
        }
        splashEntity.setDownloadStatus(0);
        HttpClientHelper.getInstance().downloadFile(image_url, tempPath, title, image_url, callback);
    }

    /**
     * Entities without an expected MD5 get one computed from their URL, and reCheck turns off, so
     * downloaded content is not compared with it. An empty list makes no calls to resultCallback.
     */
    public static void downloadSplashImg(final Context context, final ArrayList<SplashEntity> datas, final DownloadResultCallback resultCallback) throws NoSuchAlgorithmException {
        // Array so the inner callback can increment it; shared by all entities of this call.
        final int[] successCount = {0};
        final int totalCount = datas.size();
        String tempPath, targetPath;
        for (SplashEntity splashEntity : datas) {
            boolean reCheck = true;
            if (TextUtils.isEmpty(splashEntity.getImage_md5())) {
                reCheck = false;
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(splashEntity.getImage_url().getBytes());
                String md5Str = Md5Utils.toHexString(md.digest());
                splashEntity.setImage_md5(md5Str);
            }

            final String md5 = splashEntity.getImage_md5();
            tempPath = context.getCacheDir().getPath() + File.separator + "splashimg";
            targetPath = context.getFilesDir().getPath() + File.separator + "splashimg";

            String[] arrays = splashEntity.getImage_url().split("\\.");
            String suffixName = null;
            if (arrays != null && arrays.length > 1) {
                suffixName = "." + arrays[arrays.length - 1];
            } else {
                suffixName = ".png";
            }
            // Matches the name download gives the final file, since image_md5 is now always set:
            // targetPath/md5 + suffix.
            String filePath = targetPath + File.separator + md5 + suffixName;
            File file = new File(filePath);
            // Counts each image done; the whole list is reported once all are in place, and any
            // failure at once.
            DownloadCallback countCallback = new DownloadCallback() {
                @Override
                public void onResult(boolean isSuccess) {
                    // Each failing image reports false on its own, so resultCallback can be called
                    // more than once.
                    if (isSuccess) {
                        successCount[0]++;
                        if (successCount[0] == totalCount) {
                            if (resultCallback != null) {
                                resultCallback.onResult(true);
                            }
                        }
                    } else if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                }
            };
            if (!file.exists()) {
                download(splashEntity, tempPath, targetPath, suffixName, reCheck, countCallback);
            } else {
                // A file whose content no longer matches the MD5 it was given is fetched again;
                // one already in place counts as done.
                if (reCheck && !md5.equalsIgnoreCase(Md5Utils.computeMd5(file))) {
                    file.delete();
                    download(splashEntity, tempPath, targetPath, suffixName, reCheck, countCallback);
                } else {
                    countCallback.onResult(true);
                }
            }
        }
    }

    public static File getFileByPath(String filePath) {
        return isSpace(filePath) ? null : new File(filePath);
    }

    /**
     * Streams the file through a DigestInputStream in 256 KiB reads; a null file or any read or
     * algorithm error gives null.
     */
    public static byte[] getFileMD5(File file) {
        if (file == null)
            return null;
        DigestInputStream dis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[256 * 1024];
            while (dis.read(buffer) > 0) ;
            md = dis.getMessageDigest();
            return md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            SplashDownloadUtil.closeIO(dis);
        }
        return null;
    }

    /**
     * Both paths are made canonical, which resolves "..", and the target must lie below the base
     * plus a trailing separator. For example, "/c/splashimg" with "../x" resolves to "/c/x" and
     * fails, and an empty name resolves to the base itself and fails. A sibling such as
     * "splashimg2" also fails.
     */
    private static boolean isInsideDir(String dirPath, String name) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(dirPath + File.separator + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isSpace(final String s) {
        if (s == null) return true;
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies start and end time, title, level and image URL; other fields of the target keep their
     * values.
     */
    public static void modelToSplashEntity(SplashEntity targetSplash, SplashEntity sourceSplash) {
        if (targetSplash == null) {
            targetSplash = new SplashEntity();
        }
        if (sourceSplash == null) {
            return;
        }
        targetSplash.setStart_time(sourceSplash.getStart_time());
        targetSplash.setEnd_time(sourceSplash.getEnd_time());
        targetSplash.setTitle(sourceSplash.getTitle());
        targetSplash.setLevel(sourceSplash.getLevel());
        targetSplash.setImage_url(sourceSplash.getImage_url());
    }

    /**
     * Renames within the same parent directory; the same name counts as success, and an existing
     * file with the new name gives false without overwriting it.
     */
    public static boolean rename(final File file, final String newName) {
        if (file == null) return false;
        if (!file.exists()) return false;
        if (isSpace(newName)) return false;
        if (newName.equals(file.getName())) return true;
        File newFile = new File(file.getParent() + File.separator + newName);
        return !newFile.exists()
                && file.renameTo(newFile);
    }

    /**
     * Stores the list as JSON under the key that clearSplash removes.
     */
    public static void saveSplash(Context context, ArrayList<SplashEntity> data) {
        String splash_json = MDJsonUtil.toJson(data);
        MDSharedPreference msp = new MDSharedPreference(context);
        msp.saveData(context, SplashActivity.splashKey, splash_json);
    }

    /**
     * Creates the file and its parents first, and closes the input stream as well as the output on
     * every path, so the caller must not reuse is.
     */
    public static boolean writeFileFromIS(final File file,
                                          final InputStream is,
                                          final boolean append) {
        if (!createOrExistsFile(file) || is == null) return false;
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file, append));
            byte data[] = new byte[sBufferSize];
            int len;
            while ((len = is.read(data, 0, sBufferSize)) != -1) {
                os.write(data, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeIO(is, os);
        }
    }

    /**
     * Same source and destination gives false; when onReplace refuses, the existing destination is
     * kept and true is still returned. For a move, success also needs the source to be deleted.
     */
    private static boolean copyOrMoveFile(File srcFile,
                                          File destFile,
                                          OnReplaceListener listener,
                                          boolean isMove) {
        if (srcFile == null || destFile == null) return false;
        if (srcFile.equals(destFile)) return false;
        // 源文件不存在或者不是文件则返回false
        if (!srcFile.exists() || !srcFile.isFile()) return false;
        if (destFile.exists()) {
            if (!listener.onReplace()) return true;
            // 需要删除则删除
            if (!destFile.delete()) return false;
        }
        if (!createOrExistsDir(destFile.getParentFile())) return false;
        try {
            boolean isSuccess = writeFileFromIS(destFile, new FileInputStream(srcFile), false);
            if (isSuccess && isMove) {
                return deleteFile(srcFile);
            }
            return isSuccess;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Asked by copyOrMoveFile whether an existing destination may be deleted and replaced.
     */
    public interface OnReplaceListener {
        boolean onReplace();
    }

    /**
     * Whole-list result: true once every image is in place, false for each failure.
     */
    public interface DownloadResultCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Result of a single image, fed into the counting callback of downloadSplashImg.
     */
    public interface DownloadCallback {
        void onResult(boolean isSuccess);
    }
}
