/*
 * Builds or checks a certificate pin, which is a Base64 SHA-256 digest of a certificate's encoded
 * public key, compared as a string.
 */
package com.pelronor;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

public final class CertificatePin {
    public final String pin;

    public CertificatePin(String pinValue) {
        // The check decodes with Base64.DEFAULT, and 32 bytes is the SHA-256 digest size.
        // Malformed Base64 makes the decoder throw IllegalArgumentException.
        if (Base64.decode(pinValue, 0).length != 32) throw new IllegalArgumentException("Invalid pin: length is not 32 bytes");
        this.pin = pinValue.trim();
    }

    public CertificatePin(Certificate certificate) {
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Should never happen");
        }
        instance.reset();
        // Base64.DEFAULT appends a line break, so trimming keeps pins from both constructors
        // comparable.
        this.pin = Base64.encodeToString(instance.digest(certificate.getPublicKey().getEncoded()), 0).trim();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof CertificatePin && object.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return this.pin.hashCode();
    }

    @Override
    public String toString() {
        return this.pin;
    }
}
