/*
 * Builds, for a host that has a stored HostCertificate, an X509TrustManager from a fresh in-memory
 * key store holding only that one certificate, so the system authorities play no part for that
 * host. Hosts without an entry get SystemTrustManager's default. A failure while building the
 * pinned manager is thrown as IllegalStateException rather than falling back to the system
 * default.
 */
package com.pelronor;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust decision per host for HostTrustManager: a host with a HostCertificate in the store is
 * trusted only through that certificate, any other host through the system's authorities.
 */
public class CertificateManager {
    public static volatile CertificateManager instance;
    public final CertificateStore certificateStore = new CertificateStore();

    /**
     * Double-checked locking: the volatile field lets a thread that sees a non-null instance also
     * see it fully built.
     */
    public static CertificateManager getInstance() {
        if (instance == null) {
            synchronized (CertificateManager.class) {
                if (instance == null) {
                    instance = new CertificateManager();
                }
            }
        }
        return instance;
    }

    public CertificateStore getCertificateStore() {
        return certificateStore;
    }

    public X509TrustManager getTrustManager(String host) {
        HostCertificate ca = certificateStore.getCertificate(host);
        if (ca == null) {
            return SystemTrustManager.getDefaultTrustManager();
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null stream and password creates an empty key store;
            // setCertificateEntry throws if the store was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(ca.host, ca.certificate);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            // The first X509TrustManager the factory gives is used.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
            throw new IllegalStateException("no X509TrustManager for " + host);
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalStateException("trust manager for " + host + " failed", e);
        }
    }

    /**
     * Host certificates by host name (case-insensitive).
     */
    public static class CertificateStore {
        /**
         * A ConcurrentHashMap takes no null keys or values, so hosts are looked up through
         * getCertificate, which returns null for a null host.
         */
        public final Map<String, HostCertificate> certificates = new ConcurrentHashMap<>();

        public HostCertificate getCertificate(String host) {
            return host == null ? null : certificates.get(host.toLowerCase(Locale.US));
        }

        public void putCertificate(HostCertificate certificate) {
            // A later certificate for the same host, in any letter case, replaces the earlier one;
            // a null host throws NullPointerException.
            certificates.put(certificate.host.toLowerCase(Locale.US), certificate);
        }
    }
}
