/*
 * Computes a file's MD5 and spells it as upper-case hex. Missing or unreadable input gives an
 * empty string instead of an exception.
 */
package com.pelronor.microapplication.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers for the resource checks.
 */
public class FileUtils {

    /**
     * MD5 of the file as upper-case hex, or "" when the path is empty, names no file or cannot be
     * read.
     */
    public static String getFileMD5ToString(String filePath) {
        // Null and blank paths are rejected before the file system is touched.
        if (filePath == null || filePath.trim().isEmpty()) {
            return "";
        }
        File file = new File(filePath);
        // isFile is false for directories and missing paths, so both give "".
        if (!file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Hashing in 8 KB chunks means a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two digits, high nibble first: 0x0A becomes "0A". MD5's 16 bytes
                // therefore always give 32 characters.
                sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // Failures are only logged, so callers must read "" as "no hash could be made".
            e.printStackTrace();
            return "";
        } finally {
            // in is still null if getInstance or the FileInputStream constructor threw, which is
            // why the close is guarded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
