/*
 * Checks certificates for the host that the current thread set with setHost, using the trust
 * manager CertificateManager keeps for that host. Hosts with their own certificate use that
 * manager directly; others go through the platform's host-aware check.
 */
package com.pelronor;

import android.net.http.X509TrustManagerExtensions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class HostTrustManager implements X509TrustManager {

    /**
     * Per thread, so setHost must be called on the same thread that then runs the check.
     */
    public final ThreadLocal<String> hosts = new ThreadLocal<>();
    public void setHost(String host) {
        hosts.set(host);
    }


    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        X509TrustManager x509TrustManager = CertificateManager.getInstance().getTrustManager(hosts.get());
        x509TrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws
            CertificateException {
        String host = hosts.get();
        HostCertificate ca = CertificateManager.getInstance().getCertificateStore().getCertificate(host);
        X509TrustManager x509TrustManager = CertificateManager.getInstance().getTrustManager(host);
        // Without a custom certificate, the host name is passed to X509TrustManagerExtensions so
        // that the platform can apply checks specific to that host.
        if(null == ca) { //系统证书
            X509TrustManagerExtensions x509TrustManagerExtensions = new X509TrustManagerExtensions(x509TrustManager);
            x509TrustManagerExtensions.checkServerTrusted(chain, authType, host);
        } else { //自定义证书
            x509TrustManager.checkServerTrusted(chain, authType);
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
