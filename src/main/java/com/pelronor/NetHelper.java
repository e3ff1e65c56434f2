/*
 * Runs blocking OkHttp requests described by a RequestCall and returns the Response, or wraps any
 * IOException in ANError. executeGet downloads to a file and reports progress. executeMethod sends
 * a plain request with a chosen HTTP verb. executePost sends a multipart body and reports upload
 * progress. Each of them builds the request, adds headers through applyHeaders, creates a Call on
 * either the shared client or the request's own client, stores that Call on the RequestCall,
 * executes it and records timing. The shared static client and userAgent are read on every
 * request, so initClient, setClient, installInterceptor and setUserAgent affect only requests
 * built afterwards.
 */
package com.pelronor;

import android.content.Context;
import android.net.TrafficStats;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class NetHelper {

    /**
     * Set during class initialization, while client is still null, so getClient returns a default
     * client with no cache. Only initClient adds the disk cache, and per-request clients copy
     * client.cache(), which stays null until then.
     */
    public static OkHttpClient client = getClient();
    public static String userAgent = null;


    /**
     * Downloads the URL, saves the response to dirPath/fileName through CacheUtils.saveFile and
     * returns the response. The download progress listener is called as the body is read.
     */
    public static Response executeGet(final RequestCall requestCall) throws ANError {
        try {
            Request.Builder builder = new Request.Builder()
                    .url(requestCall.getUrl());

            applyHeaders(builder, requestCall);

            Request.Builder request = builder.get();

            if (null != requestCall.getCacheControl()) {
                request.cacheControl(requestCall.getCacheControl());
            }

            Request newRequest = request.build();

            if (null != requestCall.getOkHttpClient()) {
                // A request that brings its own client still gets the shared client's cache, plus
                // a network interceptor that wraps the body in ProgressResponseBody. OkHttp does
                // not run network interceptors for a response served entirely from cache, so a
                // cache hit reports no progress.
                requestCall.setCall(requestCall.getOkHttpClient().newBuilder().cache(client.cache()).addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(),
                                        requestCall.getDownloadProgressListener()))
                                .build();
                    }
                }).build().newCall(newRequest));
            } else {
                // Builds a new client from the shared one on every call so that this request's
                // listener can be captured. newBuilder shares the original client's connection
                // pool and dispatcher.
                requestCall.setCall(client.newBuilder().addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(),
                                        requestCall.getDownloadProgressListener()))
                                .build();
                    }
                }).build().newCall(newRequest));
            }

            long start = System.currentTimeMillis();
            // TrafficStats counts received bytes for the whole device and returns -1 where this is
            // unsupported. The difference can therefore include traffic from other apps during the
            // same period.
            long startRxBytes = TrafficStats.getTotalRxBytes();
            Response response = requestCall.getCall().execute();
            // The file is saved before the duration is taken, so networkDuration includes the time
            // spent writing the file.
            CacheUtils.saveFile(response, requestCall.getDirPath(), requestCall.getFileName());
            long networkDuration = System.currentTimeMillis() - start;
            // A null cacheResponse means the cache took no part, so the whole transfer came from
            // the network. For example, received counters of 1,000,000 before and 1,250,000 after
            // give a sample of 250,000 bytes.
            if (response.cacheResponse() == null) { // from net
                long bytes;
                long endRxBytes = TrafficStats.getTotalRxBytes();
                if (startRxBytes != -1 && endRxBytes != -1) {
                    bytes = endRxBytes - startRxBytes;
                } else {
                    bytes = response.body().contentLength();
                }
                BandwidthMonitor.getInstance().recordSample(bytes, networkDuration);
                // The request size is passed as -1 because a GET has no body. Unlike the cached
                // branch, this call is made without first checking for a listener.
                CacheUtils.sendAnalytics(requestCall.getAnalyticsListener(), networkDuration, -1, response.body().contentLength(), false);
            } else if (requestCall.getAnalyticsListener() != null) {
                CacheUtils.sendAnalytics(requestCall.getAnalyticsListener(), networkDuration, -1, 0, true);
            }

            return response;
        } catch (IOException e) {

            //如果出错，清除get下载缓存数据
            try {
                // Removes whatever part of the file was written, so a failed download leaves no
                // truncated file at the target path. A failure while deleting is only printed; the
                // original IOException is still thrown.
                File createdFile = new File(requestCall.getDirPath() + File.separator + requestCall.getFileName());
                if (createdFile.exists()) {
                    createdFile.delete();
                }
            } catch (Exception deleteError) {
                deleteError.printStackTrace();
            }

            throw new ANError(e);

        }

    }

    /**
     * Unlike executeGet, this method adds no progress interceptor and writes no file. Only network
     * responses feed BandwidthMonitor.
     */
    public static Response executeMethod(final RequestCall requestCall) throws ANError {
        try {
            Request.Builder builder = new Request.Builder()
                    .url(requestCall.getUrl());

            applyHeaders(builder, requestCall);

            RequestBody requestBody = null;
            Request.Builder request = builder;
            // 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 HEAD, 5 PATCH
            switch (requestCall.getMethod()) {
                case RequestCall.GET:
                    request = builder.get();
                    break;
                case RequestCall.POST:
                    requestBody = requestCall.getRequestBody();
                    request = builder.post(requestBody);
                    break;
                case RequestCall.PUT:
                    requestBody = requestCall.getRequestBody();
                    request = builder.put(requestBody);
                    break;
                case RequestCall.DELETE:
                    requestBody = requestCall.getRequestBody();
                    request = builder.delete(requestBody);
                    break;
                case RequestCall.HEAD:
                    request = builder.head();
                    break;
                case 5:
                    requestBody = requestCall.getRequestBody();
                    request = builder.patch(requestBody);
                    break;
            }

            if (null != requestCall.getCacheControl()) {
                request.cacheControl(requestCall.getCacheControl());
            }

            Request newRequest = request.build();

            // The shared client is used as it is; a request's own client is rebuilt only to add
            // the shared cache.
            if (null == requestCall.getOkHttpClient()) {
                requestCall.setCall(client.newCall(newRequest));
            } else {
                requestCall.setCall(requestCall.getOkHttpClient().newBuilder().cache(client.cache()).build().newCall(newRequest));
            }

            long start = System.currentTimeMillis();
            long startRxBytes = TrafficStats.getTotalRxBytes();
            Response response = requestCall.getCall().execute();
            long networkDuration = System.currentTimeMillis() - start;
            if (response.cacheResponse() == null) {
                long bytes = 0;
                long endRxBytes = TrafficStats.getTotalRxBytes();
                if (startRxBytes != -1 && endRxBytes != -1) {
                    bytes = endRxBytes - startRxBytes;
                } else {
                    bytes = response.body().contentLength();
                }
                BandwidthMonitor.getInstance().recordSample(bytes, networkDuration);
                // A missing body or a body of length 0 is reported as -1; a 512-byte body is
                // reported as 512. requestBody.contentLength() can throw IOException, which ends
                // up in the catch below.
                CacheUtils.sendAnalytics(requestCall.getAnalyticsListener(), networkDuration, requestBody != null && requestBody.contentLength() != 0 ? requestBody.contentLength() : -1, response.body().contentLength(), false);
            } else if (requestCall.getAnalyticsListener() != null) {
                // A null networkResponse means the cache alone answered, so no bytes were sent and
                // 0 is reported. Otherwise this was a conditional request that went to the network
                // and was then answered from the cache.
                if (response.networkResponse() == null) {
                    CacheUtils.sendAnalytics(requestCall.getAnalyticsListener(), networkDuration, 0, 0, true);
                } else {
                    CacheUtils.sendAnalytics(requestCall.getAnalyticsListener(), networkDuration, requestBody != null && requestBody.contentLength() != 0 ? requestBody.contentLength() : -1, 0, true);
                }
            }

            return response;
        } catch (IOException e) {
            throw new ANError(e);
        }
    }

    /**
     * The body size is read before wrapping it in ProgressRequestBody, and the upload progress
     * listener is called as the body is written. No bandwidth sample is recorded here.
     */
    public static Response executePost(final RequestCall requestCall) throws ANError {
        try {
            Request.Builder builder = new Request.Builder()
                    .url(requestCall.getUrl());

            applyHeaders(builder, requestCall);

            RequestBody requestBody = requestCall.getMultiPartRequestBody();
            long length = requestBody.contentLength();
            Request.Builder request = builder.post(new ProgressRequestBody(requestBody,
                    requestCall.getUploadProgressListener()));

            if (null != requestCall.getCacheControl()) {
                request.cacheControl(requestCall.getCacheControl());
            }

            Request newRequest = request.build();

            if (null == requestCall.getOkHttpClient()) {

                requestCall.setCall(client.newCall(newRequest));
            } else {
                requestCall.setCall(requestCall.getOkHttpClient().newBuilder().cache(client.cache()).build().newCall(newRequest));
            }

            long start = System.currentTimeMillis();
            Response response = requestCall.getCall().execute();
            long networkDuration = System.currentTimeMillis() - start;
            // Analytics are sent only when a listener is set. For a conditional cache hit, a
            // length of 0 is reported as -1.
            if (requestCall.getAnalyticsListener() != null) {
                if (response.cacheResponse() == null) {
                    CacheUtils.sendAnalytics(requestCall.getAnalyticsListener(), networkDuration, length, response.body().contentLength(), false);
                } else {
                    if (response.networkResponse() == null) {
                        CacheUtils.sendAnalytics(requestCall.getAnalyticsListener(), networkDuration, 0, 0, true);
                    } else {
                        CacheUtils.sendAnalytics(requestCall.getAnalyticsListener(), networkDuration, length == 0 ? -1 : length, 0, true);
                    }
                }
            }
            return response;
        } catch (IOException e) {
            throw new ANError(e);
        }
    }


    /**
     * When client is null, returns a new default client without storing it. Each call made while
     * client is null therefore builds a separate instance.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            return createDefaultClient();
        } else {
            return client;
        }
    }

    /**
     * Uses the request's own User-Agent first. Otherwise it uses the global userAgent and copies
     * it onto the request. builder.headers replaces every header set so far, including that
     * User-Agent, so the User-Agent is added again unless the custom headers already contain one.
     * For example, a request with headers {Accept} and the global UA "X" ends up sending both
     * Accept and User-Agent: X.
     */
    public static void applyHeaders(final Request.Builder builder, final RequestCall requestCall) {

        if (null != requestCall.getUserAgent()) {
            builder.addHeader("User-Agent", requestCall.getUserAgent());
        } else {
            if (null != userAgent) {
                requestCall.setUserAgent(userAgent);
                builder.addHeader("User-Agent", userAgent);
            }
        }

        Headers headers = requestCall.getHeaders();
        if (headers != null) {
            builder.headers(headers);

            if (requestCall.getUserAgent() != null) {
                if (!headers.names().contains("User-Agent")) {
                    builder.addHeader("User-Agent", requestCall.getUserAgent());
                }
            }
        }
    }

    /**
     * Replaces the shared client with one that has a 10 * 1024 * 1024 = 10,485,760-byte cache in
     * "cache_an" and 30-second connect, read and write timeouts. Any interceptor that
     * installInterceptor added before this call is lost.
     */
    public static void initClient(Context context) {
        client = new OkHttpClient().newBuilder()
                .cache(CacheUtils.getCache(context, 10 * 1024 * 1024, "cache_an"))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static void setUserAgent(final String ua) {
        userAgent = ua;
    }

    public static void setClient(final OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /**
     * Adds an application interceptor on top of the current client. Calling this twice stacks two
     * Modes interceptors, and a later initClient or setClient drops both of them.
     */
    public static void installInterceptor(Modes.Mode2 mode) {
        Modes modes = new Modes();
        modes.setMode(mode);
        client = getClient().newBuilder().addInterceptor(modes).build();
    }

    /**
     * Sets the same 30-second timeouts as initClient but no cache, so responses are never served
     * from cache.
     */
    public static OkHttpClient createDefaultClient() {

        return new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

    }

}
