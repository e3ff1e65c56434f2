/*
 * Supplies TLS pieces that share one HostTrustManager, set once at class load: an OkHttp
 * interceptor built around it and a socket factory that trusts through it.
 */
package com.pelronor;

import okhttp3.Interceptor;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SslConfig {
    public static X509TrustManager trustManager;

    static {
        trustManager = new HostTrustManager();
    }

    public static Interceptor createTrustInterceptor() {
        // The cast needs trustManager to still hold a HostTrustManager, because the field is
        // public and non-final.
        return new SslInterceptor((HostTrustManager) trustManager);
    }

    public static SSLSocketFactory createSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers offer no client certificate, null randomness uses the platform
            // default, and each call builds a fresh context.
            context.init(null, new X509TrustManager[]{trustManager}, null);
            return context.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            throw new IllegalStateException("SSLSocketFactory creation failed");
        }
    }
}
