// Stand-in for OkGo's HttpsUtils (com.lzy.okgo, served by no reachable registry): an SSL socket factory that
// trusts the given certificate(s), or the platform's normal trust where none can be read (never all
// certificates), with a client key store where one is given.
package com.lzy.okgo.https;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {

    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /** Trusts the certificate(s) in the stream; a null or unreadable stream keeps the platform's trust. */
    public static SSLParams getSslSocketFactory(InputStream certificate) throws IOException {
        return getSslSocketFactory(null, null, certificate);
    }

    /**
     * Also presents the client key in the key store (the platform's key store type: BKS on Android),
     * opened with password. A key store that cannot be opened throws IOException.
     */
    public static SSLParams getSslSocketFactory(InputStream keyStore, String password, InputStream certificate) throws IOException {
        try {
            X509TrustManager trustManager = trustManager(certificate);
            KeyManager[] keyManagers = null;
            if (keyStore != null) {
                char[] pw = password == null ? new char[0] : password.toCharArray();
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                try {
                    ks.load(keyStore, pw);
                } finally {
                    keyStore.close();
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                keyManagers = kmf.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, new TrustManager[]{trustManager}, null);
            SSLParams params = new SSLParams();
            params.sSLSocketFactory = context.getSocketFactory();
            params.trustManager = trustManager;
            return params;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static X509TrustManager trustManager(InputStream certificate) throws GeneralSecurityException, IOException {
        KeyStore trusted = null;
        if (certificate != null) {
            try {
                Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(certificate);
                if (!certs.isEmpty()) {
                    trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                    trusted.load(null, null);
                    int i = 0;
                    for (Certificate cert : certs) {
                        trusted.setCertificateEntry("cert" + i++, cert);
                    }
                }
            } catch (java.security.cert.CertificateException e) {
                // Not a certificate: the platform's trust stays.
                trusted = null;
            } finally {
                certificate.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }
}
