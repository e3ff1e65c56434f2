/*
 * Gets the platform's default X509TrustManager. It initialises the default TrustManagerFactory
 * with a null KeyStore, which means the system trust store, and keeps the X509 manager it offers.
 * The result is built once, when the class is initialised, and getDefaultTrustManager hands out
 * that same instance.
 */
package com.pelronor;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SystemTrustManager {
    /**
     * Built while the class initialises, so a failure here surfaces as an
     * ExceptionInInitializerError the first time the class is used.
     */
    public static final X509TrustManager DEFAULT_TRUST_MANAGER = createTrustManager();

    public static X509TrustManager getDefaultTrustManager() {
        return DEFAULT_TRUST_MANAGER;
    }

    public static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            try {
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                X509TrustManager x509TrustManager = null;
                // If the factory offers several X509TrustManagers, the loop keeps the last one.
                for (TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        x509TrustManager = (X509TrustManager) trustManager;
                    }
                }
                if (x509TrustManager != null) {
                    return x509TrustManager;
                }
                // Reached only when the factory offers no X509TrustManager at all.
                throw new IllegalStateException("Should never happen");
            } catch (KeyStoreException e) {
                throw new IllegalStateException("Should never happen");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Should never happen");
        }
    }
}
