package com.pelronor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tells HostTrustManager, on the thread that makes the connection, which host the call goes to.
 */
public class SslInterceptor implements Interceptor {
    public final HostTrustManager trustManager;

    public SslInterceptor(HostTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        trustManager.setHost(chain.request().url().host());
        return chain.proceed(chain.request());
    }
}
