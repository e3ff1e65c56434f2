/*
 * Sends HTTP calls whose results go to an HttpCallback: GET, JSON and PUT requests, JSON and form
 * posts, multipart uploads, file downloads, and one blocking PUT. Each request or post method
 * defaults an empty tag to the current time and replaces null parameter and header maps. All but
 * postJsonObject then take a fresh OkHttp client from buildClient, carrying the timeouts,
 * certificates, DNS order and hostname check. With a positive timeout, a task posted on the
 * main-thread handler shares two AtomicBoolean flags with that call's callbacks, so a response
 * arriving after the timer set its flag is not passed on.
 */
package com.pelronor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lzy.okgo.https.HttpsUtils;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;
import com.pelronor.hybird.md.engine.util.MDHttpUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * Okhttp请求工具类
 */

public class HttpClientHelper {
    /**
     * Shared instance, created by the first getInstance call; being a public static field, it can
     * also be assigned directly.
     */
    public static HttpClientHelper instance;

    /**
     * Lazily creates the single instance. The outer null check skips the lock once the instance
     * exists, and the inner one, under the class lock, stops two threads that both saw null from
     * each creating an instance.
     */
    public static HttpClientHelper getInstance() {
        if (instance == null) {
            synchronized (HttpClientHelper.class) {
                if (instance == null) {
                    instance = new HttpClientHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Bound to the main looper, so every timeout task posted through it runs on the main thread,
     * whatever thread started the request.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * GET that returns the body as text. Null maps become empty, and an empty tag becomes the
     * current time in milliseconds. A positive timeout arms a timer that fails the call with code 1
     * and "time out". certificate carries certificate settings for buildClient.
     */
    public void requestText(boolean ipv4First, final String url, Map<String, String> queryParams, Map<String, String> headers, Map<String, String> certificate, String tag, final long timeout, boolean cache, boolean useHostnameVerifier, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(tag)) {
            tag = String.valueOf(System.currentTimeMillis());
        }
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        RequestCall.BaseRequestBuilder builder = MdApi.newRequest(url).setTag(tag).addQueryParameters(queryParams).addHeader("ACCEPT", "*/*").addHeaders(headers);
        // A new client is built for every call, so timeouts, certificates and DNS choice from one
        // request do not carry over to the next.
        OkHttpClient.Builder buildClient = buildClient(ipv4First, useHostnameVerifier, certificate, timeout);
        if (buildClient != null) {
            builder.setOkHttpClient(buildClient.build());
        }
        final RequestCall request = builder.build();
        // atomicBoolean becomes true when the timer fires, and atomicBoolean2 once the network
        // side has answered with success or error. Both belong to this one call.
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (timeout > 0) {
            // timeout counts seconds here, so timeout = 30 posts the timer 30000 ms ahead. The same
            // value goes to buildClient, which reads it as minutes.
            this.handler.postDelayed(new Runnable() {
                // Runs on the main thread. It sets its flag before anything else, so an answer
                // that checks the flag from now on is dropped.
                public void run() {
                    ANError aNError = new ANError();
                    aNError.setErrorCode(1);
                    aNError.setErrorBody("time out");
                    atomicBoolean.set(true);
                    // Cancels and reports only while no answer is flagged. The posted task stays
                    // queued after the call ends, so a late run then only sets atomicBoolean.
                    if (!atomicBoolean2.get()) {
                        request.cancel(true);
                        if (httpCallback != null) {
                            httpCallback.onError(aNError.getErrorCode(), aNError.getErrorBody());
                        }
                    }
                }
            }, timeout * 1000);
        }
        // Starts the call. The listener gets the OkHttp Response together with its body already
        // read as a string.
        request.getAsResponseAndString(new RequestCallback2() {
            @Override
            public void onError(ANError aNError) {
                // An error arriving after the timer set its flag is dropped, because the timer has
                // already reported the timeout.
                if (!atomicBoolean.get()) {
                    atomicBoolean2.set(true);
                    if (httpCallback != null) {
                        String message = aNError.getMessage();
                        // Falls back to the error detail when the message is empty, so the
                        // callback still gets some text.
                        if (MDTextUtil.isEmpty(message)) {
                            message = aNError.getErrorDetail();
                        }
                        httpCallback.onError(aNError.getErrorCode(), message);
                    }
                }
            }

            @Override
            public void onResponse(Response response, String str) {
                // Flattens the headers: a name with several values maps to its List, a name with
                // one value to a String. With two Set-Cookie lines and one Content-Type,
                // Set-Cookie maps to a two-item list and Content-Type to a plain string.
                Headers headers = response.headers();
                Set<String> names = headers.names();
                HashMap hashMap = new HashMap();
                for (String str2 : names) {
                    if (headers.values(str2).size() > 1) {
                        hashMap.put(str2, headers.values(str2));
                    } else {
                        hashMap.put(str2, headers.get(str2));
                    }
                }
                // The answered flag is set before the timeout flag is read, so a timer firing from
                // now on skips both its cancel and its error report.
                atomicBoolean2.set(true);
                if (!atomicBoolean.get() && httpCallback != null) {
                    httpCallback.onSuccess(hashMap, str);
                    // Full progress is reported only after onSuccess, in that order.
                    httpCallback.onProgress(100, 100);
                }
            }
        });
    }

    /**
     * Same flow as requestText but through the JSON request builder with ACCEPT application/json.
     * Its onError passes getMessage as it is, without the error-detail fallback.
     */
    public void requestJson(boolean ipv4First, String url, Map<String, String> queryParams, Map<String, String> headers, Map<String, String> certificate, String tag, final long timeout, boolean cache, boolean useHostnameVerifier, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(tag)) {
            tag = String.valueOf(System.currentTimeMillis());
        }
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        RequestCall.BaseRequestBuilder builder = MdApi.newJsonRequest(url).setTag(tag).addQueryParameters(queryParams).addHeader("ACCEPT", "application/json").addHeaders(headers);
        OkHttpClient.Builder buildClient = buildClient(ipv4First, useHostnameVerifier, certificate, timeout);
        if (buildClient != null) {
            builder.setOkHttpClient(buildClient.build());
        }
        final RequestCall request = builder.build();
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (timeout > 0) {
            // Same timer and flag pattern as in requestText: the timer waits timeout seconds,
            // while buildClient reads the same value as minutes.
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    ANError aNError = new ANError();
                    aNError.setErrorCode(1);
                    aNError.setErrorBody("time out");
                    atomicBoolean.set(true);
                    if (!atomicBoolean2.get()) {
                        request.cancel(true);
                        if (httpCallback != null) {
                            httpCallback.onError(aNError.getErrorCode(), aNError.getErrorBody());
                        }
                    }
                }
            }, timeout * 1000);
        }
        request.getAsResponseAndString(new RequestCallback2() {
            @Override
            public void onError(ANError aNError) {
                // A late error after the timeout is dropped here as well.
                if (!atomicBoolean.get()) {
                    atomicBoolean2.set(true);
                    if (httpCallback != null) {
                        httpCallback.onError(aNError.getErrorCode(), aNError.getMessage());
                    }
                }
            }

            @Override
            public void onResponse(Response response, String str) {
                Headers headers = response.headers();
                Set<String> names = headers.names();
                HashMap hashMap = new HashMap();
                for (String str2 : names) {
                    if (headers.values(str2).size() > 1) {
                        hashMap.put(str2, headers.values(str2));
                    } else {
                        hashMap.put(str2, headers.get(str2));
                    }
                }
                atomicBoolean2.set(true);
                if (!atomicBoolean.get() && httpCallback != null) {
                    httpCallback.onSuccess(hashMap, str);
                    httpCallback.onProgress(100, 100);
                }
            }
        });
    }

    public void requestPut(boolean ipv4First, String url, Map<String, String> queryParams, Map<String, String> headers, Map<String, String> certificate, String tag, final long timeout, boolean cache, boolean useHostnameVerifier, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(tag)) {
            tag = String.valueOf(System.currentTimeMillis());
        }
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        RequestCall.BodyRequestBuilder builder = MdApi.newPutRequest(url).setTag(tag).addQueryParameters(queryParams).addHeader("ACCEPT", "*/*").addHeaders(headers);
        OkHttpClient.Builder buildClient = buildClient(ipv4First, useHostnameVerifier, certificate, timeout);
        if (buildClient != null) {
            builder.setOkHttpClient(buildClient.build());
        }
        final RequestCall request = builder.build();
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (timeout > 0) {
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    ANError aNError = new ANError();
                    aNError.setErrorCode(1);
                    aNError.setErrorBody("time out");
                    atomicBoolean.set(true);
                    if (!atomicBoolean2.get()) {
                        request.cancel(true);
                        if (httpCallback != null) {
                            httpCallback.onError(aNError.getErrorCode(), aNError.getErrorBody());
                        }
                    }
                }
            }, timeout * 1000);
        }
        request.getAsResponseAndString(new RequestCallback2() {
            @Override
            public void onError(ANError aNError) {
                if (!atomicBoolean.get()) {
                    atomicBoolean2.set(true);
                    if (httpCallback != null) {
                        httpCallback.onError(aNError.getErrorCode(), aNError.getMessage());
                    }
                }
            }

            @Override
            public void onResponse(Response response, String str) {
                Headers headers = response.headers();
                Set<String> names = headers.names();
                HashMap hashMap = new HashMap();
                for (String str2 : names) {
                    if (headers.values(str2).size() > 1) {
                        hashMap.put(str2, headers.values(str2));
                    } else {
                        hashMap.put(str2, headers.get(str2));
                    }
                }
                atomicBoolean2.set(true);
                if (!atomicBoolean.get() && httpCallback != null) {
                    httpCallback.onSuccess(hashMap, str);
                    httpCallback.onProgress(100, 100);
                }
            }
        });
    }

    /**
     * Plain GET with the url as its tag and a timeout of 6000. The timer is posted 6000 * 1000 =
     * 6,000,000 ms (100 minutes) ahead, and buildClient sets each client timeout to 6000 minutes.
     */
    public void get(String url, HttpCallback httpCallback) {
        requestText(false, url, null, null, null, url, 6000, false, false, httpCallback);
    }

    /**
     * Same as get, plus query parameters, headers and certificate settings. The url is still used
     * as the tag.
     */
    public void getWithParams(String url, Map<String, String> params, Map<String, String> headers, Map<String, String> certificate, HttpCallback httpCallback) {
        requestText(false, url, params, headers, certificate, url, 6000, false, false, httpCallback);
    }

    /**
     * tag is only the request tag: requestText sends no body.
     */
    public void getWithTag(String url, Map<String, String> params, Map<String, String> headers, Map<String, String> certificate, String tag, HttpCallback httpCallback) {
        requestText(false, url, params, headers, certificate, tag, 6000, false, false, httpCallback);
    }

    /**
     * Posts through the JSON body builder. queryParams goes into the query string, not the body.
     */
    public void postJson(boolean ipv4First, String url, Map<String, String> queryParams, Map<String, String> headers, Map<String, String> certificate, String tag, final long timeout, boolean cache, boolean useHostnameVerifier, final HttpCallback httpCallback) {
        String requestTag;
        Map<String, String> query;
        if (TextUtils.isEmpty(tag)) {
            requestTag = String.valueOf(System.currentTimeMillis());
        } else {
            requestTag = tag;
        }
        if (queryParams == null) {
            query = new HashMap<>();
        } else {
            query = queryParams;
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        RequestCall.BodyRequestBuilder builder = MdApi.newJsonBodyRequest(url).setTag(requestTag).addQueryParameters(query).addHeader("ACCEPT", "application/json").addHeaders(headers);
        OkHttpClient.Builder buildClient = buildClient(ipv4First, useHostnameVerifier, certificate, timeout);
        if (buildClient != null) {
            builder.setOkHttpClient(buildClient.build());
        }
        final RequestCall request = builder.build();
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (timeout > 0) {
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    ANError aNError = new ANError();
                    aNError.setErrorCode(1);
                    aNError.setErrorBody("time out");
                    atomicBoolean.set(true);
                    if (!atomicBoolean2.get()) {
                        request.cancel(true);
                        if (httpCallback != null) {
                            httpCallback.onError(aNError.getErrorCode(), aNError.getErrorBody());
                        }
                    }
                }
            }, timeout * 1000);
        }
        request.getAsResponseAndString(new RequestCallback2() {
            @Override
            public void onError(ANError aNError) {
                if (!atomicBoolean.get()) {
                    atomicBoolean2.set(true);
                    if (httpCallback != null) {
                        httpCallback.onError(aNError.getErrorCode(), aNError.getMessage());
                    }
                }
            }

            @Override
            public void onResponse(Response response, String str) {
                Headers headers = response.headers();
                Set<String> names = headers.names();
                HashMap hashMap = new HashMap();
                for (String str2 : names) {
                    if (headers.values(str2).size() > 1) {
                        hashMap.put(str2, headers.values(str2));
                    } else {
                        hashMap.put(str2, headers.get(str2));
                    }
                }
                atomicBoolean2.set(true);
                if (!atomicBoolean.get() && httpCallback != null) {
                    httpCallback.onSuccess(hashMap, str);
                    httpCallback.onProgress(100, 100);
                }
            }
        });
    }

    /**
     * Synchronous PUT over HttpURLConnection that holds the calling thread until the reply is
     * read. On Android it must not run on the main thread. Returns the body of a 200 reply, "" on
     * a bad URL or any other status, or whatever was read before a failure.
     */
    public String putBlocking(String address, String... params) {
        URL url = null;
        try {
            // A malformed address is only printed. url stays null, and the method returns ""
            // without connecting.
            url = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String result = "";
        if (url != null) {
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("content-type", "application/json");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                // Connecting may take up to 5000 ms before it fails.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setRequestMethod("PUT");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                dataOutputStream.writeBytes("{\"appid\":\"YOUR_APP_ID\",\"appkey\":\"YOUR_APP_KEY\",\"openid\":200}");
                dataOutputStream.flush();
                dataOutputStream.close();
                // Only status 200 is read. A 201 or 404, for example, returns the empty result.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        // readLine strips line breaks, so a body made of the lines "a" and "b"
                        // comes back as "ab".
                        result = result + readLine;
                    }
                    inputStreamReader.close();
                    httpURLConnection.disconnect();
                }
            } catch (Exception e) {
                // Any exception is printed, and whatever result holds by then is returned.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Chooses multipart when files holds at least one file path, otherwise a plain body. A
     * Content-Type header in headers is applied last and overrides the type set by either branch.
     */
    public void postForm(boolean ipv4First, String url, Map<String, String> params, Map<String, String> headers, Map<String, String> certificate, Map<String, Set<String>> files, String body, String tag, final long timeout, boolean cache, boolean useHostnameVerifier, final HttpCallback httpCallback) {
        String requestTag;
        boolean multipart;
        String requestBody;
        // Content-Type is looked up by that exact key. A key spelled content-type still goes to
        // addHeaders but is not used for the content-type override below.
        String headerContentType = null;
        if (headers != null) {
            headerContentType = headers.get("Content-Type");
        } else {
            headers = new HashMap<>();
        }
        if (TextUtils.isEmpty(tag)) {
            requestTag = String.valueOf(System.currentTimeMillis());
        } else {
            requestTag = tag;
        }
        if (body == null) {
            requestBody = "";
        } else {
            requestBody = body;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        // Counts the file paths across all keys. A map like photos -> empty set counts 0 and so
        // still takes the plain-body branch.
        if (files != null && files.size() > 0) {
            int fileCount = 0;
            for (String key : files.keySet()) {
                for (String path : files.get(key)) {
                    fileCount++;
                }
            }
            multipart = fileCount >= 1;
        } else {
            multipart = false;
        }
        final RequestCall requestCall;
        if (multipart) {
            // Here params becomes multipart fields and body is not sent.
            RequestCall.UploadRequestBuilder uploadBuilder = new RequestCall.UploadRequestBuilder<>(url).setTag(requestTag).addMultipartParameters(params).addHeaders(headers).addHeader("ACCEPT", "*/*").setPriority(Priority.LOW).setExecutor(Executors.newSingleThreadExecutor());
            OkHttpClient.Builder buildClient = buildClient(ipv4First, useHostnameVerifier, certificate, timeout);
            if (buildClient != null) {
                uploadBuilder.setOkHttpClient(buildClient.build());
            }
            // Every path under a key becomes one part named by that key, so photos -> {a.jpg,
            // b.jpg} adds two parts, both named photos.
            for (String key : files.keySet()) {
                for (String path : files.get(key)) {
                    uploadBuilder.addMultipartFile(key, new File(path));
                }
            }
            // Applied after the files are added, so a caller Content-Type replaces the upload
            // builder's own type.
            if (!TextUtils.isEmpty(headerContentType)) {
                uploadBuilder.setContentType(headerContentType);
            }
            requestCall = uploadBuilder.build();
        } else {
            // The body starts as requestBody, which is "" when body was null, so the url-encoded
            // fallback below can trigger.
            RequestCall.BodyRequestBuilder bodyBuilder = MdApi.newBodyRequest(url).setTag(requestTag).addHeaders(headers).addHeader("ACCEPT", "*/*").setStringBody(requestBody).setPriority(Priority.LOW).setExecutor(Executors.newSingleThreadExecutor());
            OkHttpClient.Builder buildClient = buildClient(ipv4First, useHostnameVerifier, certificate, timeout);
            if (buildClient != null) {
                bodyBuilder.setOkHttpClient(buildClient.build());
            }
            // The parameters become a url-encoded body only when the body string is empty. A
            // non-empty body wins, and params is then not sent.
            if (TextUtils.isEmpty(requestBody) && params.size() > 0) {
                bodyBuilder.setStringBody(MDHttpUtil.getUrlEncodedBody(params));
                bodyBuilder.setContentType("application/x-www-form-urlencoded");
            }
            if (!TextUtils.isEmpty(headerContentType)) {
                bodyBuilder.setContentType(headerContentType);
            }
            requestCall = bodyBuilder.build();
        }
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (timeout > 0) {
            // Unlike the inline timers, FormTimeoutTask cancels the request even after a response
            // has arrived. Only its error report depends on atomicBoolean2.
            this.handler.postDelayed(new FormTimeoutTask(this, requestCall, atomicBoolean, atomicBoolean2, httpCallback), timeout * 1000);
        }
        requestCall.getAsResponseAndString(new RequestCallback2() {
            @Override
            public void onError(ANError aNError) {
                // A late error after the timer fired is dropped, matching the other request
                // methods.
                if (!atomicBoolean.get()) {
                    atomicBoolean2.set(true);
                    if (httpCallback != null) {
                        httpCallback.onError(aNError.getErrorCode(), aNError.getMessage());
                    }
                }
            }

            @Override
            public void onResponse(Response response, String str) {
                Headers headers = response.headers();
                Set<String> names = headers.names();
                HashMap hashMap = new HashMap();
                for (String str2 : names) {
                    if (headers.values(str2).size() > 1) {
                        hashMap.put(str2, headers.values(str2));
                    } else {
                        hashMap.put(str2, headers.get(str2));
                    }
                }
                atomicBoolean2.set(true);
                if (!atomicBoolean.get() && httpCallback != null) {
                    httpCallback.onSuccess(hashMap, str);
                    httpCallback.onProgress(100, 100);
                }
            }
        });
    }

    /**
     * Builds a fresh client per request. useHostnameVerifier installs the hostname verifier below
     * and ipv4First puts IPv4 addresses first. timeout sets connect, read and write timeouts in
     * minutes, so timeout = 2 gives 2 minutes each. The certificate keys are path (certificate), bksPath (key store) and password.
     */
    public final OkHttpClient.Builder buildClient(boolean ipv4First, boolean useHostnameVerifier, Map<String, String> certificate, long timeout) {
        // The application context is used here only to resolve the certificate paths into real
        // file paths.
        Context context = MDApplication.getContext();
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        if (useHostnameVerifier) {
            builder.hostnameVerifier(this.hostnameVerifier);
        }
        // OkHttp reads 0 as no timeout, so timeout = 0 leaves connect, read and write unlimited.
        builder.connectTimeout(timeout, TimeUnit.MINUTES).readTimeout(timeout, TimeUnit.MINUTES).writeTimeout(timeout, TimeUnit.MINUTES);
        if (certificate != null) {
            // Missing keys become "", which the empty checks below treat as absent.
            String certPath = certificate.containsKey("path") ? certificate.get("path") : "";
            String bksPath = certificate.containsKey("bksPath") ? certificate.get("bksPath") : "";
            String password = certificate.containsKey("password") ? certificate.get("password") : "";
            try {
                HttpsUtils.SSLParams sslParams = null;
                FileInputStream certStream = null;
                // Without a bksPath only the certificate file is used. certStream stays null when
                // path is empty, resolves to nothing or names no existing file, and
                // getSslSocketFactory is still called with it.
                if (MDTextUtil.isEmpty(bksPath)) {
                    if (!MDTextUtil.isEmpty(certPath)) {
                        String realFilePath = MDModlueUtil.getRealFilePath(certPath, context);
                        if (!MDTextUtil.isEmpty(realFilePath)) {
                            File file = new File(realFilePath);
                            if (file.exists()) {
                                certStream = new FileInputStream(file);
                            }
                        }
                    }
                    sslParams = HttpsUtils.getSslSocketFactory(certStream);
                } else if (!MDTextUtil.isEmpty(password)) {
                    String bksFilePath = MDModlueUtil.getRealFilePath(bksPath, context);
                    // A key store path that resolves to empty or to a missing file gives a null
                    // stream; the certificate path below is handled the same way.
                    FileInputStream bksStream = (MDTextUtil.isEmpty(bksFilePath) || !new File(bksFilePath).exists()) ? null : new FileInputStream(new File(bksFilePath));
                    if (!MDTextUtil.isEmpty(certPath)) {
                        String certFilePath = MDModlueUtil.getRealFilePath(certPath, context);
                        if (!MDTextUtil.isEmpty(certFilePath)) {
                            File certFile = new File(certFilePath);
                            if (certFile.exists()) {
                                certStream = new FileInputStream(certFile);
                            }
                        }
                    }
                    sslParams = HttpsUtils.getSslSocketFactory(bksStream, password, certStream);
                }
                if (sslParams != null) {
                    // The socket factory and its trust manager come from the same SSLParams, so
                    // they are set together.
                    builder.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (ipv4First) {
            builder.dns(new Ipv4FirstDns());
        }
        return builder;
    }

    /**
     * Works like postForm but also adds json and sets contentType as the content type. No
     * buildClient result is attached, so certificate, DNS and hostname options do not apply here.
     */
    public void postJsonObject(String url, JSONObject json, String contentType, Map<String, String> params, Map<String, String> headers, Map<String, String> certificate, Map<String, Set<String>> files, String body, String tag, long timeout, boolean cache, final HttpCallback httpCallback) {
        // The timer here uses JsonObjectTimeoutTask, and ipv4First and useHostnameVerifier are not
        // parameters.
        String requestTag;
        if (TextUtils.isEmpty(tag)) {
            requestTag = String.valueOf(System.currentTimeMillis());
        } else {
            requestTag = tag;
        }
        String headerContentType = null;
        if (headers != null) {
            headerContentType = headers.get("Content-Type");
        } else {
            headers = new HashMap<>();
        }
        if (body == null) {
            body = "";
        }
        if (params == null) {
            params = new HashMap<>();
        }
        boolean multipart;
        // Same path count as in postForm: multipart only when at least one path exists across all
        // keys.
        if (files != null && files.size() > 0) {
            int fileCount = 0;
            for (String key : files.keySet()) {
                for (String path : files.get(key)) {
                    fileCount++;
                }
            }
            multipart = fileCount >= 1;
        } else {
            multipart = false;
        }
        final RequestCall request;
        if (multipart) {
            // contentType is set first. A Content-Type from headers still overrides it below.
            RequestCall.UploadRequestBuilder uploadBuilder = new RequestCall.UploadRequestBuilder<>(url).setTag(requestTag).addMultipartParameters(params).addHeaders(headers).addHeader("ACCEPT", "*/*").setPriority(Priority.LOW).setContentType(contentType).addJsonBody(json).setExecutor(Executors.newSingleThreadExecutor());
            for (String key : files.keySet()) {
                for (String path : files.get(key)) {
                    uploadBuilder.addMultipartFile(key, new File(path));
                }
            }
            if (!TextUtils.isEmpty(headerContentType)) {
                uploadBuilder.setContentType(headerContentType);
            }
            request = uploadBuilder.build();
        } else {
            // In the plain branch, body, contentType and json are applied to the same builder in
            // this order. The form fallback and the header override below then run after them.
            RequestCall.BodyRequestBuilder bodyBuilder = MdApi.newBodyRequest(url).setTag(requestTag).addHeaders(headers).addHeader("ACCEPT", "*/*").setStringBody(body).setPriority(Priority.LOW).setContentType(contentType).addJsonBody(json).setExecutor(Executors.newSingleThreadExecutor());
            // Same url-encoded fallback as postForm. It also replaces contentType.
            if (TextUtils.isEmpty(body) && params.size() > 0) {
                bodyBuilder.setStringBody(MDHttpUtil.getUrlEncodedBody(params));
                bodyBuilder.setContentType("application/x-www-form-urlencoded");
            }
            if (!TextUtils.isEmpty(headerContentType)) {
                bodyBuilder.setContentType(headerContentType);
            }
            request = bodyBuilder.build();
        }
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (timeout > 0) {
            // JsonObjectTimeoutTask also cancels the request even after a response. Only its error
            // report waits on atomicBoolean2.
            this.handler.postDelayed(new JsonObjectTimeoutTask(this, request, atomicBoolean, atomicBoolean2, httpCallback), timeout * 1000);
        }
        request.getAsResponseAndString(new RequestCallback2() {
            @Override
            public void onError(ANError aNError) {
                if (!atomicBoolean.get()) {
                    atomicBoolean2.set(true);
                    if (httpCallback != null) {
                        httpCallback.onError(aNError.getErrorCode(), aNError.getMessage());
                    }
                }
            }

            @Override
            public void onResponse(Response response, String str) {
                Headers headers = response.headers();
                Set<String> names = headers.names();
                HashMap hashMap = new HashMap();
                for (String str2 : names) {
                    if (headers.values(str2).size() > 1) {
                        hashMap.put(str2, headers.values(str2));
                    } else {
                        hashMap.put(str2, headers.get(str2));
                    }
                }
                atomicBoolean2.set(true);
                if (!atomicBoolean.get() && httpCallback != null) {
                    httpCallback.onSuccess(hashMap, str);
                    httpCallback.onProgress(100, 100);
                }
            }
        });
    }

    /**
     * Multipart upload of the files in files, with no timer. On success it passes the JSON reply as
     * text and null headers.
     */
    public void uploadFiles(String url, Map<String, File> files, String tag, final HttpCallback httpCallback) {
        // tag is passed as given, without the time-based default. Each upload progress event is
        // passed on to the callback as it arrives.
        MdApi.newUploadRequest(url).setTag(tag).addMultipartFiles(files).addHeader("ACCEPT", "application/json").setPriority(Priority.HIGH).setExecutor(Executors.newSingleThreadExecutor()).build().setUploadProgressListener(new ProgressListener2() {
            @Override
            public void onProgress(long progress, long total) {
                if (httpCallback != null) {
                    httpCallback.onProgress(progress, total);
                }
            }
        }).getAsJsonObject(new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject jSONObject) {
                if (httpCallback != null) {
                    // The reply is parsed as a JSONObject and passed on re-serialized with
                    // toString, with null in place of the headers map.
                    httpCallback.onSuccess(null, jSONObject.toString());
                    httpCallback.onProgress(100, 100);
                }
            }

            @Override
            public void onError(ANError aNError) {
                // Upload errors go straight to the callback, since no timeout flag exists for this
                // call.
                if (httpCallback != null) {
                    httpCallback.onError(aNError.getErrorCode(), aNError.getMessage());
                }
            }
        });
    }

    /**
     * Creates any missing parent folders before downloading to path.
     */
    public void downloadToPath(String url, String path, HttpCallback httpCallback) {
        File file = new File(path);
        // Only the parent folders are created; writing the file itself is left to the download.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        downloadToFile(url, file, httpCallback);
    }

    public void downloadToFile(String url, File file, HttpCallback httpCallback) {
        // Repeats the folder check for direct callers; when called from downloadToPath the folders
        // already exist.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Splits the file into folder and name and uses the url as tag: /sdcard/app/a.zip gives
        // dirPath /sdcard/app and fileName a.zip.
        downloadFile(url, file.getParentFile().getAbsolutePath(), file.getName(), url, httpCallback);
    }

    public void downloadFile(String url, String dirPath, String fileName, String tag, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(tag)) {
            tag = String.valueOf(System.currentTimeMillis());
        }
        // Download progress goes to the callback as it arrives. No timer is posted, so only the
        // network side ends the call.
        MdApi.newFormRequest(url, dirPath, fileName).setTag(tag).setPriority(Priority.MEDIUM).setThreshold(50).build().setDownloadProgressListener(new ProgressCallback() {
            @Override
            public void onProgress(long progress, long total) {
                if (httpCallback != null) {
                    httpCallback.onProgress(progress, total);
                }
            }
        }).startDownload(new CompleteListener() {
            @Override
            public void onError(ANError aNError) {
                if (httpCallback != null) {
                    httpCallback.onError(aNError.getErrorCode(), aNError.getMessage());
                }
            }

            @Override
            public void onComplete() {
                if (httpCallback != null) {
                    // Completion passes null headers and a null body, and unlike the other methods
                    // no final onProgress(100, 100) follows.
                    httpCallback.onSuccess(null, null);
                }
            }
        });
    }

    /**
     * Passes the tag to MdApi.unsubscribe. get, getWithParams and downloadToFile use the url as
     * their tag. When a tag is empty, the time-based default is created inside the method and
     * never returned to the caller.
     */
    public void cancelRequest(String tag) {
        MdApi.unsubscribe(tag);
    }

    /**
     * Delegates to the platform default verifier. It is installed only when buildClient gets
     * useHostnameVerifier true.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * 解析域名时将 IPv4 地址排在前面
     */
    public class Ipv4FirstDns implements Dns {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // A null hostname fails at once with UnknownHostException instead of reaching the
            // resolver.
            if (hostname == null) {
                throw new UnknownHostException("hostname == null");
            }
            try {
                List<InetAddress> addresses = new ArrayList<>();
                // Each IPv4 address is inserted at the front and each other address appended, so
                // IPv4 order is reversed: [v4a, v6a, v4b] becomes [v4b, v4a, v6a].
                for (InetAddress inetAddress : InetAddress.getAllByName(hostname)) {
                    if (inetAddress instanceof Inet4Address) {
                        addresses.add(0, inetAddress);
                    } else {
                        addresses.add(inetAddress);
                    }
                }
                return addresses;
            } catch (NullPointerException e) {
                UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour");
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }
    }

    /**
     * Base for the timeout tasks posted on the main-thread handler. As an inner class it needs a
     * helper instance.
     */
    public abstract class TimeoutRunnable implements Runnable {
        /**
         * Public and mutable, so subclasses can cancel the request and then clear the reference.
         */
        public RequestCall request;

        public TimeoutRunnable(RequestCall requestCall) {
            this.request = requestCall;
        }
    }
}
