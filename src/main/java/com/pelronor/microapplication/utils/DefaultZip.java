/*
 * Extracts zip archives into a directory in two ways: unzip streams entries from any InputStream,
 * while unzipFile opens a zip on disk and reads its entries by random access. Both skip any entry
 * whose name holds "../" or whose canonical path falls outside the target, using isInsideDir. Both
 * write files through getRealFileName, which creates the parent folders that an archive may not
 * list as separate entries. Each returns false when an exception stops the extraction and true
 * otherwise, even if entries were skipped.
 */
package com.pelronor.microapplication.utils;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 解压工具类
 */
public class DefaultZip implements Zip {

    /**
     * Unpacks a zip stream into destDirectory, decoding entry names as GBK (as UTF-8 before API
     * 24). Returns false on any exception. Entries that would land outside destDirectory are
     * skipped without notice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean unzip(InputStream is, String destDirectory) {

        ZipInputStream zis = null;
        // The ZipInputStream constructor that takes a Charset exists only from API 24; before it,
        // entry names are read as UTF-8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            zis = new ZipInputStream(new BufferedInputStream(is), Charset.forName("GBK"));
        } else {
            zis = new ZipInputStream(new BufferedInputStream(is));
        }
        int BUFFER = 4096;
        String strEntry; // 保存每个zip的条目名称
        // 商定路径，用于写文件时如果文件未创建就创建路径。
        File parentPath = new File(destDirectory);
        // File.delete removes only a file or an empty directory, so an existing destination that
        // holds files stays. mkdirs then makes sure the directory exists.
        if (parentPath.exists()) {
            parentPath.delete();
        }
        parentPath.mkdirs();
        try {
            BufferedOutputStream dest;
            // 循环读取所有文件
            ZipEntry entry = null;
            // getNextEntry moves to the next entry, and zis.read then returns -1 at the end of
            // that entry, not of the whole stream. The inner loop therefore copies exactly one
            // entry.
            while ((entry = zis.getNextEntry()) != null) {

                int count;
                // A new 4 KB buffer is allocated for each entry. Only count bytes are written,
                // because a read may be short.
                byte data[] = new byte[BUFFER];
                // 获取zip条目名称
                strEntry = entry.getName();

                // 处理解压缩路径攻击，判断文件路径中是否含有"../"
                if (strEntry.contains("../") || !isInsideDir(parentPath, new File(parentPath, strEntry))) {
                    // 非法
                    continue;
                }
                // entryFile is used only for directory entries. File entries go through
                // getRealFileName, so their parent folders exist before writing.
                File entryFile = new File(destDirectory + File.separator + strEntry);
                //创建目录
                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    //读写文件
                    dest = new BufferedOutputStream(new FileOutputStream(getRealFileName(destDirectory, strEntry)));
                    while ((count = zis.read(data)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.close();
                }

            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @SuppressWarnings({"resource", "unused"})
    @Override
    public boolean unzipFile(String zipPath, String descDir, String zipKey) {

        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        // Makes a descDir/zipKey subdirectory, while the entries below are resolved against
        // descDir itself.
        File zipFile = new File(descDir + File.separator + zipKey);
        if (!zipFile.exists()) {
            zipFile.mkdirs();
        }
        InputStream in = null;
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipPath);
            // ZipFile reads the central directory, so entries come in its order and each
            // getInputStream reads only that one entry.
            for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String zipEntryName = entry.getName();

                // 处理解压缩路径攻击，判断文件路径中是否含有"../"
                if (zipEntryName.contains("../") || !isInsideDir(pathFile, new File(pathFile, zipEntryName))) {
                    // 非法
                    continue;
                }
                in = zf.getInputStream(entry);
                File file = new File(descDir, zipEntryName);
                if (entry.isDirectory()) {
                    File fileDir = new File(file.getAbsolutePath());
                    fileDir.mkdirs();
                } else {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(getRealFileName(descDir, zipEntryName)));
                    byte[] buffer = new byte[1024 * 8];
                    int length = 0;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.close();
                }
            }
        } catch (IOException io) {
            io.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (zf != null) {
                    zf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator added to the base keeps a sibling from matching: with base /d/x, /d/x/a.txt
     * passes but /d/xy/a.txt fails the /d/x/ prefix. getCanonicalPath can throw IOException, which
     * ends the whole extraction with false in both callers.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Splits the entry name on "/", creates every folder before the last part, and returns the
     * file inside them. Example: base /d with "a/b/c.txt" gives the folders /d/a/b and the file
     * /d/a/b/c.txt. A plain "c.txt" gives /d/c.txt with no folders made.
     */
    public static File getRealFileName(String baseDir, String zipEntryName) {
        String[] dirs = zipEntryName.split("/");
        File ret = new File(baseDir);
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                String dir = dirs[i];
                ret = new File(ret, dir);
            }
            if (!ret.exists()) {
                ret.mkdirs();
            }
            ret = new File(ret, dirs[dirs.length - 1]);
            return ret;
        }
        ret = new File(ret, zipEntryName);
        return ret;
    }
}
