/*
 * Extracts every entry of a zip archive into a directory using java.util.zip.ZipFile. The target
 * directory is created first, and its canonical path becomes the prefix that every output file
 * must stay under. Directory entries only create folders. File entries are streamed through a
 * buffered copy and collected in the returned list. The ZipFile is closed in a finally block, even
 * when an entry fails.
 */
package com.pelronor.microapplication.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips by path with the platform's default entry-name charset (the form used before API 24).
 */
public class NormalZipUtils {

    /**
     * Extracts every entry of the zip into destDir and returns the files written. Entries whose
     * path would leave destDir are skipped.
     */
    public static List<File> unzipFile(String zipFilePath, String destDir) throws IOException {
        File dest = new File(destDir);
        // An existing destDir is reused as it is. Only a directory that cannot be created aborts,
        // and it does so before the zip is opened.
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        // The trailing separator stops a sibling such as /data/out2 from passing the prefix test
        // for /data/out.
        String destPath = dest.getCanonicalPath() + File.separator;
        List<File> files = new ArrayList<File>();
        ZipFile zip = new ZipFile(zipFilePath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                // Canonical paths resolve "..", so an entry like ../x that lands outside destDir
                // is skipped without error and left out of the result.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                // Folders are created but not returned; the list holds files only.
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                // Parents are created because a zip may list a file before its folder entry, or
                // without one.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zip.getInputStream(entry);
                // FileOutputStream truncates an existing file, so extracting again overwrites
                // earlier output.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                    in.close();
                }
                // A file is added only after its bytes have been fully copied and the streams
                // closed.
                files.add(out);
            }
        } finally {
            zip.close();
        }
        return files;
    }
}
