/*
 * Hashes a byte array with SHA-256 and spells the 32-byte digest as 64 lower-case hex characters,
 * high nibble first.
 */
package com.pelronor.microapplication.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests as lower-case hex text.
 */
public class SHA256Util {

    public static String getSHA256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-256, so its absence points to a broken runtime
            // and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
