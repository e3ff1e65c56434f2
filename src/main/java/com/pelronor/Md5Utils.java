/*
 * Computes a file's MD5 as an uppercase hex string by memory-mapping the file read-only and
 * passing the mapping to MessageDigest; toHexString does the byte-to-character step.
 */
package com.pelronor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

  public static String computeMd5(File file) {

    // A missing file and any I/O or algorithm failure all return "", so the result alone cannot
    // tell them apart.
    if (!file.exists()) {
      return "";
    }

    String md5 = "";
    FileInputStream fileInputStream = null;

    try {
      MappedByteBuffer byteBuffer;

      fileInputStream = new FileInputStream(file);

      // Maps the whole file as one region and feeds it to the digest without copying it into a
      // byte array.
      byteBuffer = fileInputStream.getChannel()
          .map(FileChannel.MapMode.READ_ONLY, 0, file.length());

      MessageDigest md5Digest = MessageDigest.getInstance("MD5");
      md5Digest.update(byteBuffer);
      md5 = toHexString(md5Digest.digest());
    } catch (NoSuchAlgorithmException | IOException e) {
      e.printStackTrace();
      md5 = "";
    } finally {
      try {
        if (fileInputStream != null) {
          fileInputStream.close();
        }
      } catch (IOException ignored) {
      }
    }

    return md5;
  }

  public static String toHexString(byte[] digests) {
    final char[] hexDigits =
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    // Two characters per byte, so a 16-byte MD5 gives 32 characters.
    char[] hexChars = new char[digests.length << 1];

    for (int i = 0, j = 0; i < digests.length; i++) {
      // The byte is promoted to int, and the mask drops the sign-extended bits: byte 0xAB gives
      // high index 10, 'A', and low index 11, 'B'.
      hexChars[j++] = hexDigits[(digests[i] >>> 4) & 0x0f];
      hexChars[j++] = hexDigits[digests[i] & 0x0f];
    }

    return new String(hexChars);
  }
}
