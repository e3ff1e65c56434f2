/*
 * Builders gather the url, method, headers, query and multipart parameters, bodies and download
 * target into the shared Builder fields, and build() copies them into a RequestCall's final
 * fields. Each start method pairs a Failure with a work Runnable and hands both to start, which
 * registers the request, runs the work on a worker thread unless it is already cancelled, and
 * unregisters it afterwards. The work picks a NetHelper path by request type, reads the answer and
 * posts success or error through deliver, where the delivered flag lets only the first posted
 * outcome run. cancel, setCall and the download progress wrapper share the cancelled flag and the
 * progress percentage across threads.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request, made by one of the builders below. Starting it (getAsResponseAndString,
 * getAsJsonObject, startDownload) runs it through NetHelper on the builder's executor, or on the
 * shared network executor in Priority order, and delivers exactly one outcome on the main thread.
 * An answer with status 400 or more is delivered as an ANError. cancel stops it; the request is
 * listed in EventBus while it runs, so it can be cancelled by tag.
 */
public class RequestCall {

    // NetHelper.executeMethod's codes
    public static final int GET = 0;
    public static final int POST = 1;
    public static final int PUT = 2;
    public static final int DELETE = 3;
    public static final int HEAD = 4;

    /**
     * Request kinds: perform sends DOWNLOAD to NetHelper.executeGet, MULTIPART to executePost and
     * SIMPLE to executeMethod with the method code above.
     */
    static final int SIMPLE = 0;
    static final int DOWNLOAD = 1;
    static final int MULTIPART = 2;

    private final int method;
    private final int requestType;
    private final String url;
    private final Object tag;
    private final Priority priority;
    private final Headers headers;
    private final Map<String, String> queryParameters;
    private final Map<String, String> multipartParameters;
    private final Map<String, List<File>> multipartFiles;
    private final String stringBody;
    private final JSONObject jsonBody;
    private final String contentType;
    private final String dirPath;
    private final String fileName;
    private final int threshold;
    private final OkHttpClient okHttpClient;
    private final Executor executor;

    private String userAgent;
    private CacheControl cacheControl;
    private AnalyticsListener analyticsListener;
    private ProgressCallback downloadProgressListener;
    private ProgressListener2 uploadProgressListener;

    /**
     * call, cancelled and progress are written and read on different threads (the caller of
     * cancel, the executor thread), so each is volatile.
     */
    private volatile Call call;
    private volatile boolean cancelled;
    /**
     * Last download percentage seen by the progress wrapper, compared with threshold in cancel.
     */
    private volatile int progress;
    private volatile Failure failure;
    /**
     * Set by the first outcome to run on the delivery executor; any later success or error, such
     * as a cancel racing a finished request, is dropped.
     */
    private final AtomicBoolean delivered = new AtomicBoolean(false);

    RequestCall(Builder builder) {
        this.method = builder.method;
        this.requestType = builder.requestType;
        this.url = builder.url;
        this.tag = builder.tag;
        this.priority = builder.priority;
        // Headers are built once here, but the parameter and file maps are the builder's own
        // objects, so changing the builder after build() also changes this request.
        this.headers = builder.headers.build();
        this.queryParameters = builder.queryParameters;
        this.multipartParameters = builder.multipartParameters;
        this.multipartFiles = builder.multipartFiles;
        this.stringBody = builder.stringBody;
        this.jsonBody = builder.jsonBody;
        this.contentType = builder.contentType;
        this.dirPath = builder.dirPath;
        this.fileName = builder.fileName;
        this.threshold = builder.threshold;
        this.okHttpClient = builder.okHttpClient;
        this.executor = builder.executor;
    }

    /**
     * Timing and sizes of a finished request (CacheUtils.sendAnalytics).
     */
    public interface AnalyticsListener {
        void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache);
    }

    /**
     * The caller's error side for the start method in use; start stores it so that cancel and the
     * work can both reach it.
     */
    private interface Failure {
        void onError(ANError error);
    }

    public RequestCall setUploadProgressListener(ProgressListener2 listener) {
        this.uploadProgressListener = listener;
        return this;
    }

    public RequestCall setDownloadProgressListener(ProgressCallback listener) {
        this.downloadProgressListener = listener;
        return this;
    }

    /**
     * Delivers the answer and its text, or the failure.
     */
    public void getAsResponseAndString(final RequestCallback2 callback) {
        start(new Failure() {
            @Override
            public void onError(ANError error) {
                callback.onError(error);
            }
        }, new Runnable() {
            @Override
            public void run() {
                try {
                    final Response response = perform();
                    // The body is read in full here on the worker thread, so the Response handed
                    // to the callback already has its body consumed; a missing body counts as
                    // empty text.
                    final String body = response.body() == null ? "" : response.body().string();
                    // The error keeps the body text through setErrorBody, so a 404 page's text
                    // still reaches onError.
                    if (response.code() >= 400) {
                        deliverError(serverError(response, body));
                        return;
                    }
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response, body);
                        }
                    });
                } catch (ANError e) {
                    deliverError(e);
                } catch (IOException | RuntimeException e) {
                    deliverError(new ANError(e));
                }
            }
        });
    }

    /**
     * Delivers the answer parsed as a JSON object, or the failure.
     */
    public void getAsJsonObject(final JsonObjectListener listener) {
        start(new Failure() {
            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        }, new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = perform();
                    String body = response.body() == null ? "" : response.body().string();
                    if (response.code() >= 400) {
                        deliverError(serverError(response, body));
                        return;
                    }
                    // An empty or non-object body, such as "" or a JSON array, makes this
                    // constructor throw JSONException, which is delivered as an ANError below.
                    final JSONObject json = new JSONObject(body);
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(json);
                        }
                    });
                } catch (ANError e) {
                    deliverError(e);
                } catch (IOException | JSONException | RuntimeException e) {
                    deliverError(new ANError(e));
                }
            }
        });
    }

    /**
     * Saves the answer to dirPath/fileName and then calls onComplete. On failure, including an
     * answer with status 400 or more, the file is deleted.
     */
    public void startDownload(final CompleteListener listener) {
        start(new Failure() {
            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        }, new Runnable() {
            @Override
            public void run() {
                try {
                    // No body is read here; the status alone decides between onComplete and an
                    // error.
                    Response response = perform();
                    if (response.code() >= 400) {
                        // The file at dirPath/fileName is removed before the error is posted, and
                        // this error carries no body text.
                        new File(dirPath, fileName).delete();
                        deliverError(new ANError(response));
                        return;
                    }
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                } catch (ANError e) {
                    deliverError(e);
                } catch (RuntimeException e) {
                    deliverError(new ANError(e));
                }
            }
        });
    }

    /**
     * Stops the request and delivers a cancel error, unless it has already delivered. Without
     * force, a download that has reached its threshold percentage goes on.
     */
    public void cancel(boolean force) {
        // Example: with threshold 80, cancel(false) at progress 85 returns without effect, while
        // at 60 it cancels; a threshold of 0 or less never blocks a cancel.
        if (!force && threshold > 0 && progress >= threshold) {
            return;
        }
        // The flag is raised before the call is read, so a call set later through setCall is
        // cancelled there, and work that has not started is skipped by start's task.
        cancelled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
        // Posted even when the request already finished; the delivered flag then lets whichever
        // outcome ran first win.
        deliverError(new ANError("requestCancelledError"));
    }

    private void start(Failure failure, final Runnable work) {
        // failure must be set before the task can run, since deliverError reads it; before any
        // start method deliverError finds null and posts nothing, so a cancel then delivers
        // nothing.
        this.failure = failure;
        EventBus.getDefault().add(this);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!cancelled) {
                        work.run();
                    }
                } finally {
                    // finish runs in finally even when the work threw or was skipped, so every add
                    // above is matched by a finish.
                    EventBus.getDefault().finish(RequestCall.this);
                }
            }
        };
        // With a builder-supplied executor the priority is not used; otherwise the task is wrapped
        // with its priority so the shared executor can order it.
        if (executor != null) {
            executor.execute(task);
        } else {
            AppContainer.getInstance().getStore().getNetworkExecutor()
                    .execute(new DefaultStore.PriorityTask(priority, task));
        }
    }

    /**
     * Every path may throw ANError, which the callers pass on as is rather than wrapping.
     */
    private Response perform() throws ANError {
        if (requestType == DOWNLOAD) {
            return NetHelper.executeGet(this);
        } else if (requestType == MULTIPART) {
            return NetHelper.executePost(this);
        }
        return NetHelper.executeMethod(this);
    }

    private static ANError serverError(Response response, String body) {
        ANError error = new ANError(response);
        error.setErrorBody(body);
        return error;
    }

    /**
     * The check runs on the delivery executor, not when posting, so the first outcome to run wins
     * even if another was posted from a different thread in between.
     */
    private void deliver(final Runnable outcome) {
        AppContainer.getInstance().getStore().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (delivered.compareAndSet(false, true)) {
                    outcome.run();
                }
            }
        });
    }

    private void deliverError(final ANError error) {
        // The failure target is captured now, so the error goes to the listener of the start that
        // set it.
        final Failure target = failure;
        if (target == null) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                target.onError(error);
            }
        });
    }

    public Object getTag() {
        return tag;
    }

    public int getMethod() {
        return method;
    }

    /**
     * The url with the query parameters added.
     */
    public String getUrl() {
        // HttpUrl.parse returns null for text that is not an http or https url; such a url is
        // returned as given, without its query parameters.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null || queryParameters.isEmpty()) {
            return url;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    public Headers getHeaders() {
        return headers;
    }

    /**
     * The JSON body if one was added, else the string body (both in the content type set, by
     * default JSON and plain text), else an empty body.
     */
    public RequestBody getRequestBody() {
        // A JSON body wins over a string body when both are set; a content type that parses
        // replaces the default for either.
        if (jsonBody != null) {
            return RequestBody.create(jsonBody.toString().getBytes(StandardCharsets.UTF_8),
                    mediaType("application/json; charset=utf-8"));
        }
        if (stringBody != null) {
            return RequestBody.create(stringBody.getBytes(StandardCharsets.UTF_8),
                    mediaType("text/plain; charset=utf-8"));
        }
        // With neither body set, an empty body with no media type is returned rather than null.
        return RequestBody.create(new byte[0], (MediaType) null);
    }

    /**
     * The parameters and files as a multipart body, of the multipart type set or form-data.
     */
    public RequestBody getMultiPartRequestBody() {
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(type != null && "multipart".equals(type.type()) ? type : MultipartBody.FORM);
        for (Map.Entry<String, String> entry : multipartParameters.entrySet()) {
            // A null parameter value is sent as an empty part rather than skipped.
            builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        for (Map.Entry<String, List<File>> entry : multipartFiles.entrySet()) {
            for (File file : entry.getValue()) {
                // The part type is guessed from the file name, e.g. photo.png gives image/png, and
                // an unknown extension gives application/octet-stream; several files under one key
                // become several parts of the same name, in the order added.
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                builder.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(file, MediaType.parse(mime == null ? "application/octet-stream" : mime)));
            }
        }
        return builder.build();
    }

    /**
     * MediaType.parse returns null for malformed text, so an unparsable content type yields the
     * fallback without any error.
     */
    private MediaType mediaType(String fallback) {
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        return type != null ? type : MediaType.parse(fallback);
    }

    public CacheControl getCacheControl() {
        return cacheControl;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Call getCall() {
        return call;
    }

    /**
     * If cancel ran before the call existed, the new call is cancelled at once, closing the gap
     * between the cancel and the call being set.
     */
    public void setCall(Call call) {
        this.call = call;
        if (cancelled) {
            call.cancel();
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public AnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public ProgressListener2 getUploadProgressListener() {
        return uploadProgressListener;
    }

    /**
     * Passes download progress on to the listener set, keeping the percentage cancel(false)
     * compares with the threshold. Nothing is passed on once the request is cancelled.
     */
    public ProgressCallback getDownloadProgressListener() {
        // A new wrapper is made on each call, and all of them update the same progress field.
        return new ProgressCallback() {
            @Override
            public void onProgress(long done, long total) {
                if (total > 0) {
                    // The product is taken as a long before dividing, e.g. done 512 of total 2048
                    // gives 25; a zero or unknown total leaves the last percentage in place.
                    progress = (int) (done * 100 / total);
                }
                // Progress still updates after a cancel, but the caller's listener hears nothing
                // more.
                if (!cancelled && downloadProgressListener != null) {
                    downloadProgressListener.onProgress(done, total);
                }
            }
        };
    }

    /**
     * What every builder collects.
     */
    abstract static class Builder {
        /**
         * Package-visible so the subclasses' fluent setters and the RequestCall constructor read
         * them directly.
         */
        final String url;
        final int method;
        final int requestType;
        Object tag;
        /**
         * MEDIUM unless a builder with setPriority changes it; it matters only on the shared
         * network executor.
         */
        Priority priority = Priority.MEDIUM;
        final Headers.Builder headers = new Headers.Builder();
        final Map<String, String> queryParameters = new LinkedHashMap<>();
        final Map<String, String> multipartParameters = new LinkedHashMap<>();
        final Map<String, List<File>> multipartFiles = new LinkedHashMap<>();
        String stringBody;
        JSONObject jsonBody;
        String contentType;
        String dirPath;
        String fileName;
        int threshold;
        OkHttpClient okHttpClient;
        Executor executor;

        Builder(String url, int method, int requestType) {
            this.url = url;
            this.method = method;
            this.requestType = requestType;
        }

        /**
         * Lets the shared setters return the subclass type T for chaining; the cast holds when T
         * is the builder's own class, as in the concrete builders here.
         */
        @SuppressWarnings("unchecked")
        <S> S self() {
            return (S) this;
        }

        void header(String name, String value) {
            // A null name or value is skipped without error; add keeps duplicates, so the same
            // header name can be sent twice.
            if (name != null && value != null) {
                headers.add(name, value);
            }
        }

        void headers(Map<String, String> map) {
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    header(entry.getKey(), entry.getValue());
                }
            }
        }

        void file(String key, File file) {
            // Files under one key accumulate in one list instead of replacing each other.
            List<File> files = multipartFiles.get(key);
            if (files == null) {
                files = new ArrayList<>();
                multipartFiles.put(key, files);
            }
            files.add(file);
        }

        /**
         * Each build makes a new request that shares this builder's maps.
         */
        public RequestCall build() {
            return new RequestCall(this);
        }
    }

    /**
     * GET with query parameters.
     */
    public static class BaseRequestBuilder<T extends BaseRequestBuilder> extends Builder {

        /**
         * These GET and HEAD builders offer no priority or executor setter, so their requests run
         * on the shared executor at MEDIUM.
         */
        public BaseRequestBuilder(String url) {
            this(url, GET);
        }

        BaseRequestBuilder(String url, int method) {
            super(url, method, SIMPLE);
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return self();
        }

        public T addQueryParameters(Map<String, String> parameters) {
            if (parameters != null) {
                // A later value for an existing name replaces the earlier one but keeps its first
                // position in the url.
                queryParameters.putAll(parameters);
            }
            return self();
        }

        public T addHeader(String name, String value) {
            header(name, value);
            return self();
        }

        public T addHeaders(Map<String, String> map) {
            headers(map);
            return self();
        }

        public T setOkHttpClient(OkHttpClient client) {
            this.okHttpClient = client;
            return self();
        }
    }

    public static class GetRequestBuilder extends BaseRequestBuilder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url, GET);
        }
    }

    /**
     * HEAD: a GET without an answer body.
     */
    public static class JsonRequestBuilder extends BaseRequestBuilder<JsonRequestBuilder> {
        public JsonRequestBuilder(String url) {
            super(url, HEAD);
        }
    }

    /**
     * POST with a JSON or string body.
     */
    public static class BodyRequestBuilder<T extends BodyRequestBuilder> extends Builder {

        /**
         * Posts on its own; PutRequestBuilder and JsonBodyRequestBuilder reuse it with PUT and
         * DELETE.
         */
        public BodyRequestBuilder(String url) {
            this(url, POST);
        }

        BodyRequestBuilder(String url, int method) {
            super(url, method, SIMPLE);
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return self();
        }

        public T addQueryParameters(Map<String, String> parameters) {
            if (parameters != null) {
                queryParameters.putAll(parameters);
            }
            return self();
        }

        public T addHeader(String name, String value) {
            header(name, value);
            return self();
        }

        public T addHeaders(Map<String, String> map) {
            headers(map);
            return self();
        }

        public T setOkHttpClient(OkHttpClient client) {
            this.okHttpClient = client;
            return self();
        }

        public T setStringBody(String body) {
            // Ignored when a JSON body is also set; see getRequestBody.
            this.stringBody = body;
            return self();
        }

        public T addJsonBody(JSONObject json) {
            this.jsonBody = json;
            return self();
        }

        public T setContentType(String contentType) {
            this.contentType = contentType;
            return self();
        }

        public T setPriority(Priority priority) {
            this.priority = priority;
            return self();
        }

        public T setExecutor(Executor executor) {
            this.executor = executor;
            return self();
        }
    }

    public static class PutRequestBuilder extends BodyRequestBuilder<PutRequestBuilder> {
        public PutRequestBuilder(String url) {
            super(url, PUT);
        }
    }

    /**
     * DELETE, with a body when one is set.
     */
    public static class JsonBodyRequestBuilder extends BodyRequestBuilder<JsonBodyRequestBuilder> {
        public JsonBodyRequestBuilder(String url) {
            super(url, DELETE);
        }
    }

    /**
     * Multipart POST of parameters and files.
     */
    public static class UploadRequestBuilder<T extends UploadRequestBuilder> extends Builder {

        public UploadRequestBuilder(String url) {
            // The method is fixed to POST; setContentType only picks the multipart subtype.
            super(url, POST, MULTIPART);
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return self();
        }

        public T addHeader(String name, String value) {
            header(name, value);
            return self();
        }

        public T addHeaders(Map<String, String> map) {
            headers(map);
            return self();
        }

        public T setOkHttpClient(OkHttpClient client) {
            this.okHttpClient = client;
            return self();
        }

        public T addMultipartParameters(Map<String, String> parameters) {
            if (parameters != null) {
                multipartParameters.putAll(parameters);
            }
            return self();
        }

        public T addMultipartFile(String key, File file) {
            file(key, file);
            return self();
        }

        /**
         * Each map entry adds one file, and a map holds one file per key, so several files under
         * one key need addMultipartFile.
         */
        public T addMultipartFiles(Map<String, File> files) {
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    file(entry.getKey(), entry.getValue());
                }
            }
            return self();
        }

        /**
         * Each member of the object becomes a parameter part.
         */
        public T addJsonBody(JSONObject json) {
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values become text: a nested object or array becomes its JSON text and
                    // JSONObject.NULL becomes the word null; a key already added as a parameter is
                    // overwritten.
                    multipartParameters.put(key, String.valueOf(json.opt(key)));
                }
            }
            return self();
        }

        /**
         * Taken as the multipart type when it is one (e.g. multipart/mixed).
         */
        public T setContentType(String contentType) {
            this.contentType = contentType;
            return self();
        }

        public T setPriority(Priority priority) {
            this.priority = priority;
            return self();
        }

        public T setExecutor(Executor executor) {
            this.executor = executor;
            return self();
        }
    }

    /**
     * Download of url into dirPath/fileName.
     */
    public static class FormRequestBuilder<T extends FormRequestBuilder> extends Builder {

        public FormRequestBuilder(String url, String dirPath, String fileName) {
            // Downloads are GET, and this builder has no header, query, client or executor setter,
            // so its requests use the shared executor.
            super(url, GET, DOWNLOAD);
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return self();
        }

        public T setPriority(Priority priority) {
            this.priority = priority;
            return self();
        }

        /**
         * From this percentage on, only a forced cancel stops the download.
         */
        public T setThreshold(int percent) {
            // Not range-checked: 0, the default, or anything less leaves every cancel working.
            this.threshold = percent;
            return self();
        }
    }
}
