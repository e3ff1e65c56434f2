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
     * Lazily created on first call. The class lock and the second null check stop two concurrent
     * first callers from each building a helper.
     */
    public static HttpClientHelper instance;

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
     * Timeout tasks are posted here, so they run on the main thread whichever thread started the
     * request.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * GET that returns the body as text. Null maps become empty, and an empty tag becomes the
     * current time in milliseconds. A positive ms arms a timer that fails the call with code 1 and
     * "time out". map3 carries certificate settings for buildClient.
     */
    public void requestText(boolean z, final String str, Map<String, String> map, Map<String, String> map2, Map<String, String> map3, String str2, final long ms, boolean z2, boolean z3, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(str2)) {
            str2 = String.valueOf(System.currentTimeMillis());
        }
        String str3 = str2;
        if (map == null) {
            map = new HashMap<>();
        }
        Map<String, String> aHashMap = map;
        if (map2 == null) {
            map2 = new HashMap<>();
        }
        RequestCall.BaseRequestBuilder builder = MdApi.newRequest(str).setTag(str3).addQueryParameters(aHashMap).addHeader("ACCEPT", "*/*").addHeaders(map2);
        OkHttpClient.Builder buildClient = buildClient(z, z3, map3, ms);
        if (buildClient != null) {
            builder.setOkHttpClient(buildClient.build());
        }
        final RequestCall request = builder.build();
        // Set once the timer fires. Any result that comes in after it is dropped.
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        // Set once the network answers, so the timer does not report a second outcome.
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (ms > 0) {
            // ms is counted in seconds here, so ms = 30 posts the timer 30000 ms ahead. The same
            // value goes to buildClient, which reads it as minutes.
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    ANError aNError = new ANError();
                    aNError.setErrorCode(1);
                    aNError.setErrorBody("time out");
                    atomicBoolean.set(true);
                    // The timer reports only when no result came first, so the caller normally
                    // sees exactly one outcome.
                    if (!atomicBoolean2.get()) {
                        request.cancel(true);
                        if (httpCallback != null) {
                            httpCallback.onError(aNError.getErrorCode(), aNError.getErrorBody());
                        }
                    }
                }
            }, ms * 1000);
        }
        request.getAsResponseAndString(new RequestCallback2() {
            @Override
            public void onError(ANError aNError) {
                if (!atomicBoolean.get()) {
                    atomicBoolean2.set(true);
                    if (httpCallback != null) {
                        String message = aNError.getMessage();
                        // Falls back to the error detail when the message is empty. The other
                        // request methods pass the message alone.
                        if (MDTextUtil.isEmpty(message)) {
                            message = aNError.getErrorDetail();
                        }
                        httpCallback.onError(aNError.getErrorCode(), message);
                    }
                }
            }

            @Override
            public void onResponse(Response response, String str) {
                Headers headers = response.headers();
                Set<String> names = headers.names();
                HashMap hashMap = new HashMap();
                // Repeated headers are stored as a List of values and single ones as a String, so
                // consumers must accept both value types.
                for (String str2 : names) {
                    if (headers.values(str2).size() > 1) {
                        hashMap.put(str2, headers.values(str2));
                    } else {
                        hashMap.put(str2, headers.get(str2));
                    }
                }
                // Marked before the timeout flag is checked. A timer firing after this point stays
                // silent, and a timer that already fired makes this result go unreported.
                atomicBoolean2.set(true);
                if (!atomicBoolean.get() && httpCallback != null) {
                    httpCallback.onSuccess(hashMap, str);
                    // Every delivered success is followed by a final progress call of 100 of 100.
                    httpCallback.onProgress(100, 100);
                }
            }
        });
    }

    /**
     * Same flow as requestText, but it asks for JSON. On error only the message is passed, with no
     * detail fallback.
     */
    public void requestJson(boolean z, String str, Map<String, String> map, Map<String, String> map2, Map<String, String> map3, String str2, final long ms, boolean z2, boolean z3, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(str2)) {
            str2 = String.valueOf(System.currentTimeMillis());
        }
        String str3 = str2;
        if (map == null) {
            map = new HashMap<>();
        }
        Map<String, String> aHashMap = map;
        if (map2 == null) {
            map2 = new HashMap<>();
        }
        RequestCall.BaseRequestBuilder builder = (RequestCall.JsonRequestBuilder) MdApi.newJsonRequest(str).setTag(str3).addQueryParameters(aHashMap).addHeader("ACCEPT", "application/json").addHeaders(map2);
        OkHttpClient.Builder buildClient = buildClient(z, z3, map3, ms);
        if (buildClient != null) {
            builder.setOkHttpClient(buildClient.build());
        }
        final RequestCall request = builder.build();
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (ms > 0) {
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
            }, ms * 1000);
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
     * PUT built from query parameters and headers only. No body is set on this builder.
     */
    public void requestPut(boolean z, String str, Map<String, String> map, Map<String, String> map2, Map<String, String> map3, String str2, final long ms, boolean z2, boolean z3, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(str2)) {
            str2 = String.valueOf(System.currentTimeMillis());
        }
        String str3 = str2;
        if (map == null) {
            map = new HashMap<>();
        }
        Map<String, String> aHashMap = map;
        if (map2 == null) {
            map2 = new HashMap<>();
        }
        RequestCall.BodyRequestBuilder builder = (RequestCall.PutRequestBuilder) MdApi.newPutRequest(str).setTag((Object) str3).addQueryParameters(aHashMap).addHeader("ACCEPT", "*/*").addHeaders(map2);
        OkHttpClient.Builder buildClient = buildClient(z, z3, map3, ms);
        if (buildClient != null) {
            builder.setOkHttpClient(buildClient.build());
        }
        final RequestCall request = builder.build();
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (ms > 0) {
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
            }, ms * 1000);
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
     * Uses the URL itself as the tag, so cancelRequest(url) reaches it. The 6000 feeds both the
     * timer (6000 * 1000 ms) and the client timeouts, which are in minutes.
     */
    public void get(String str, HttpCallback httpCallback) {
        requestText(false, str, null, null, null, str, 6000, false, false, httpCallback);
    }

    public void getWithParams(String str, Map<String, String> map, Map<String, String> map2, Map<String, String> map3, HttpCallback httpCallback) {
        requestText(false, str, map, map2, map3, str, 6000, false, false, httpCallback);
    }

    /**
     * str2 only becomes the request tag. requestText sends no body.
     */
    public void getWithBody(String str, Map<String, String> map, Map<String, String> map2, Map<String, String> map3, String str2, HttpCallback httpCallback) {
        requestText(false, str, map, map2, map3, str2, 6000, false, false, httpCallback);
    }

    /**
     * Posts through the JSON body builder. map goes into the query string, not the body.
     */
    public void postJson(boolean z, String str, Map<String, String> map, Map<String, String> map2, Map<String, String> map3, String str2, final long ms, boolean z2, boolean z3, final HttpCallback httpCallback) {
        String str3;
        Map<String, String> map4;
        if (TextUtils.isEmpty(str2)) {
            str3 = String.valueOf(System.currentTimeMillis());
        } else {
            str3 = str2;
        }
        String str5 = str3;
        if (map == null) {
            map4 = new HashMap<>();
        } else {
            map4 = map;
        }
        Map<String, String> aHashMap = map4;
        if (map2 == null) {
            map2 = new HashMap<>();
        }
        RequestCall.BodyRequestBuilder builder = (RequestCall.JsonBodyRequestBuilder) MdApi.newJsonBodyRequest(str).setTag((Object) str5).addQueryParameters(aHashMap).addHeader("ACCEPT", "application/json").addHeaders(map2);
        OkHttpClient.Builder buildClient = buildClient(z, z3, map3, ms);
        if (buildClient != null) {
            builder.setOkHttpClient(buildClient.build());
        }
        final RequestCall request = builder.build();
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (ms > 0) {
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
            }, ms * 1000);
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
     * Blocking PUT over HttpURLConnection, so it must not run on the main thread. With status 200
     * it returns the response lines. It returns an empty string for a malformed URL, any other
     * status or any exception.
     */
    public String putBlocking(String str, String... strArr) {
        URL url = null;
        try {
            url = new URL(str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String str2 = "";
        if (url != null) {
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("content-type", "application/json");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setRequestMethod("PUT");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                dataOutputStream.writeBytes("{\"appid\":\"YOUR_APP_ID\",\"appkey\":\"YOUR_APP_KEY\",\"openid\":200}");
                dataOutputStream.flush();
                dataOutputStream.close();
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    // readLine strips line breaks, so a multi-line reply comes back joined on one
                    // line.
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        str2 = str2 + readLine;
                    }
                    inputStreamReader.close();
                    httpURLConnection.disconnect();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return str2;
    }

    /**
     * Chooses multipart when map4 holds at least one file path, otherwise a plain body. A
     * Content-Type header in map2 is applied last and overrides the type set by either branch.
     */
    public void postForm(boolean z, String str, Map<String, String> map, Map<String, String> map2, Map<String, String> map3, Map<String, Set<String>> map4, String str2, String str3, final long ms, boolean z2, boolean z3, final HttpCallback httpCallback) {
        String str4;
        boolean z4;
        String str5;
        String str6 = null;
        if (map2 != null) {
            str6 = map2.get("Content-Type");
        } else {
            map2 = new HashMap<>();
        }
        if (TextUtils.isEmpty(str3)) {
            str4 = String.valueOf(System.currentTimeMillis());
        } else {
            str4 = str3;
        }
        if (str2 == null) {
            str5 = "";
        } else {
            str5 = str2;
        }
        if (map == null) {
            map = new HashMap<>();
        }
        // Counts paths across all keys. Keys mapped only to empty sets do not switch to multipart.
        if (map4 != null && map4.size() > 0) {
            int i = 0;
            for (String str7 : map4.keySet()) {
                for (String str8 : map4.get(str7)) {
                    i++;
                }
            }
            z4 = i >= 1;
        } else {
            z4 = false;
        }
        final RequestCall requestCall;
        if (z4) {
            // Here map becomes multipart fields and str2 is not sent.
            RequestCall.UploadRequestBuilder uploadBuilder = new RequestCall.UploadRequestBuilder<>(str).setTag(str4).addMultipartParameters(map).addHeaders(map2).addHeader("ACCEPT", "*/*").setPriority(Priority.LOW).setExecutor(Executors.newSingleThreadExecutor());
            OkHttpClient.Builder buildClient = buildClient(z, z3, map3, ms);
            if (buildClient != null) {
                uploadBuilder.setOkHttpClient(buildClient.build());
            }
            for (String str9 : map4.keySet()) {
                for (String str10 : map4.get(str9)) {
                    // Each path becomes a part under its key, so one key can carry several files.
                    uploadBuilder.addMultipartFile(str9, new File(str10));
                }
            }
            if (!TextUtils.isEmpty(str6)) {
                uploadBuilder.setContentType(str6);
            }
            requestCall = uploadBuilder.build();
        } else {
            RequestCall.BodyRequestBuilder bodyBuilder = MdApi.newBodyRequest(str).setTag((Object) str4).addHeaders(map2).addHeader("ACCEPT", "*/*").setStringBody(str5).setPriority(Priority.LOW).setExecutor(Executors.newSingleThreadExecutor());
            OkHttpClient.Builder buildClient2 = buildClient(z, z3, map3, ms);
            if (buildClient2 != null) {
                bodyBuilder.setOkHttpClient(buildClient2.build());
            }
            // The parameters become a url-encoded body only when the body string is empty. A
            // non-empty str2 wins, and map is then not sent.
            if (TextUtils.isEmpty(str5) && map.size() > 0) {
                bodyBuilder.setStringBody(MDHttpUtil.getUrlEncodedBody(map));
                bodyBuilder.setContentType("application/x-www-form-urlencoded");
            }
            if (!TextUtils.isEmpty(str6)) {
                bodyBuilder.setContentType(str6);
            }
            requestCall = bodyBuilder.build();
        }
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (ms > 0) {
            // Unlike the inline timers, FormTimeoutTask cancels the request even when a response
            // already came.
            this.handler.postDelayed(new FormTimeoutTask(this, requestCall, atomicBoolean, atomicBoolean2, httpCallback), ms * 1000);
        }
        requestCall.getAsResponseAndString(new RequestCallback2() {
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
     * Builds a fresh client per request. z2 installs the hostname verifier below and z puts IPv4
     * addresses first. j sets connect, read and write timeouts in minutes, so j = 2 gives 2
     * minutes each. The map keys are path (certificate), bksPath (key store) and password.
     */
    public final OkHttpClient.Builder buildClient(boolean z, boolean z2, Map<String, String> map, long j) {
        Context context = MDApplication.getContext();
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        if (z2) {
            builder.hostnameVerifier(this.hostnameVerifier);
        }
        builder.connectTimeout(j, TimeUnit.MINUTES).readTimeout(j, TimeUnit.MINUTES).writeTimeout(j, TimeUnit.MINUTES);
        if (map != null) {
            String str = map.containsKey("path") ? map.get("path") : "";
            String str2 = map.containsKey("bksPath") ? map.get("bksPath") : "";
            String str3 = map.containsKey("password") ? map.get("password") : "";
            try {
                HttpsUtils.SSLParams sSLParams = null;
                FileInputStream certStream = null;
                // Without a key store only the certificate at path is used. An empty, unresolved
                // or missing path passes a null stream.
                if (MDTextUtil.isEmpty(str2)) {
                    if (!MDTextUtil.isEmpty(str)) {
                        String realFilePath = MDModlueUtil.getRealFilePath(str, context);
                        if (!MDTextUtil.isEmpty(realFilePath)) {
                            File file = new File(realFilePath);
                            if (file.exists()) {
                                certStream = new FileInputStream(file);
                            }
                        }
                    }
                    sSLParams = HttpsUtils.getSslSocketFactory(certStream);
                } else if (!MDTextUtil.isEmpty(str3)) {
                    String realFilePath2 = MDModlueUtil.getRealFilePath(str2, context);
                    FileInputStream fileInputStream = (MDTextUtil.isEmpty(realFilePath2) || !new File(realFilePath2).exists()) ? null : new FileInputStream(new File(realFilePath2));
                    if (!MDTextUtil.isEmpty(str)) {
                        String realFilePath3 = MDModlueUtil.getRealFilePath(str, context);
                        if (!MDTextUtil.isEmpty(realFilePath3)) {
                            File file2 = new File(realFilePath3);
                            if (file2.exists()) {
                                certStream = new FileInputStream(file2);
                            }
                        }
                    }
                    sSLParams = HttpsUtils.getSslSocketFactory(fileInputStream, str3, certStream);
                }
                if (sSLParams != null) {
                    builder.sslSocketFactory(sSLParams.sSLSocketFactory, sSLParams.trustManager);
                }
            } catch (IOException e) {
                // A file that cannot be opened is only logged, and the client goes out with its
                // default SSL settings.
                e.printStackTrace();
            }
        }
        if (z) {
            builder.dns(new Ipv4FirstDns());
        }
        return builder;
    }

    /**
     * Works like postForm but also adds jSONObject and sets str2 as the content type. No
     * buildClient result is attached, so certificate, DNS and hostname options do not apply here.
     */
    public void postJsonObject(String str, JSONObject jSONObject, String str2, Map<String, String> map, Map<String, String> map2, Map<String, String> map3, Map<String, Set<String>> map4, String str3, String str4, long j, boolean z, final HttpCallback httpCallback) {
        String str5;
        if (TextUtils.isEmpty(str4)) {
            str5 = String.valueOf(System.currentTimeMillis());
        } else {
            str5 = str4;
        }
        String str6 = null;
        if (map2 != null) {
            str6 = map2.get("Content-Type");
        } else {
            map2 = new HashMap<>();
        }
        if (str3 == null) {
            str3 = "";
        }
        if (map == null) {
            map = new HashMap<>();
        }
        boolean z2;
        if (map4 != null && map4.size() > 0) {
            int i = 0;
            for (String str7 : map4.keySet()) {
                for (String str8 : map4.get(str7)) {
                    i++;
                }
            }
            z2 = i >= 1;
        } else {
            z2 = false;
        }
        final RequestCall request;
        if (z2) {
            // str2 is set first. A Content-Type from map2 still overrides it below.
            RequestCall.UploadRequestBuilder uploadBuilder = new RequestCall.UploadRequestBuilder<>(str).setTag(str5).addMultipartParameters(map).addHeaders(map2).addHeader("ACCEPT", "*/*").setPriority(Priority.LOW).setContentType(str2).addJsonBody(jSONObject).setExecutor(Executors.newSingleThreadExecutor());
            for (String str7 : map4.keySet()) {
                for (String str8 : map4.get(str7)) {
                    uploadBuilder.addMultipartFile(str7, new File(str8));
                }
            }
            if (!TextUtils.isEmpty(str6)) {
                uploadBuilder.setContentType(str6);
            }
            request = uploadBuilder.build();
        } else {
            RequestCall.BodyRequestBuilder bodyBuilder = MdApi.newBodyRequest(str).setTag((Object) str5).addHeaders(map2).addHeader("ACCEPT", "*/*").setStringBody(str3).setPriority(Priority.LOW).setContentType(str2).addJsonBody(jSONObject).setExecutor(Executors.newSingleThreadExecutor());
            // Same url-encoded fallback as postForm. It also replaces the str2 content type.
            if (TextUtils.isEmpty(str3) && map.size() > 0) {
                bodyBuilder.setStringBody(MDHttpUtil.getUrlEncodedBody(map));
                bodyBuilder.setContentType("application/x-www-form-urlencoded");
            }
            if (!TextUtils.isEmpty(str6)) {
                bodyBuilder.setContentType(str6);
            }
            request = bodyBuilder.build();
        }
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        final AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        if (j > 0) {
            this.handler.postDelayed(new JsonObjectTimeoutTask(this, request, atomicBoolean, atomicBoolean2, httpCallback), j * 1000);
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
     * Multipart upload of the files in map, with no timer. On success it passes the JSON reply as
     * text and null headers.
     */
    public void uploadFiles(String str, Map<String, File> map, String str2, final HttpCallback httpCallback) {
        MdApi.newUploadRequest(str).setTag(str2).addMultipartFiles(map).addHeader("ACCEPT", "application/json").setPriority(Priority.HIGH).setExecutor(Executors.newSingleThreadExecutor()).build().setUploadProgressListener(new ProgressListener2() {
            @Override
            public void onProgress(long j, long j2) {
                if (httpCallback != null) {
                    httpCallback.onProgress(j, j2);
                }
            }
        }).getAsJsonObject(new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject jSONObject) {
                if (httpCallback != null) {
                    httpCallback.onSuccess(null, jSONObject.toString());
                    httpCallback.onProgress(100, 100);
                }
            }

            @Override
            public void onError(ANError aNError) {
                if (httpCallback != null) {
                    httpCallback.onError(aNError.getErrorCode(), aNError.getMessage());
                }
            }
        });
    }

    /**
     * Creates any missing parent folders before downloading to str2.
     */
    public void downloadToPath(String str, String str2, HttpCallback httpCallback) {
        File file = new File(str2);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        downloadToFile(str, file, httpCallback);
    }

    public void downloadToFile(String str, File file, HttpCallback httpCallback) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Splits the file into folder and name for downloadFile and uses the URL as the tag.
        downloadFile(str, file.getParentFile().getAbsolutePath(), file.getName(), str, httpCallback);
    }

    public void downloadFile(String str, String str2, String str3, String str4, final HttpCallback httpCallback) {
        if (TextUtils.isEmpty(str4)) {
            str4 = String.valueOf(System.currentTimeMillis());
        }
        MdApi.newFormRequest(str, str2, str3).setTag(str4).setPriority(Priority.MEDIUM).setThreshold(50).build().setDownloadProgressListener(new ProgressCallback() {
            @Override
            public void onProgress(long j, long j2) {
                if (httpCallback != null) {
                    httpCallback.onProgress(j, j2);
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
                // Completion carries no headers or body. The file on disk is the result.
                if (httpCallback != null) {
                    httpCallback.onSuccess(null, null);
                }
            }
        });
    }

    /**
     * Takes the tag the request was built with. That is the URL for get, getWithParams and the
     * download helpers, otherwise the caller's tag or the generated timestamp.
     */
    public void cancelRequest(String str) {
        MdApi.unsubscribe((Object) str);
    }

    /**
     * Delegates to the platform default verifier. It is installed only when buildClient gets z2
     * true.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        public boolean verify(String str, SSLSession sSLSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(str, sSLSession);
        }
    };

    /**
     * 解析域名时将 IPv4 地址排在前面
     */
    public class Ipv4FirstDns implements Dns {
        @Override
        public List<InetAddress> lookup(String str) throws UnknownHostException {
            if (str == null) {
                throw new UnknownHostException("hostname == null");
            }
            try {
                List<InetAddress> arrayList = new ArrayList<>();
                for (InetAddress inetAddress : InetAddress.getAllByName(str)) {
                    if (inetAddress instanceof Inet4Address) {
                        arrayList.add(0, inetAddress);
                    } else {
                        arrayList.add(inetAddress);
                    }
                }
                return arrayList;
            } catch (NullPointerException e) {
                UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour");
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }
    }

    /**
     * Holds the request so that a timeout task can cancel it.
     */
    public abstract class TimeoutRunnable implements Runnable {
        public RequestCall request;

        public TimeoutRunnable(RequestCall requestCall) {
            this.request = requestCall;
        }
    }
}
