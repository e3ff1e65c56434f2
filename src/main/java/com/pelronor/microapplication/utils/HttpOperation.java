/*
 * Wraps OkGo for the app's HTTP traffic: form-parameter GET and POST calls with caching turned
 * off, JSON-body POSTs, cancellation by tag, and resumable file downloads through OkDownload. One
 * lazily created instance serves all callers. Downloads are keyed by a caller-chosen tag in
 * OkDownload's stored progress records, so the same tag must be passed to downLoadFile and
 * downloadPause to reach the same task.
 */
package com.pelronor.microapplication.utils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;

public class HttpOperation {

    /**
     * Holds the single shared instance; stays null until the first getInstance call.
     */
    private static HttpOperation httpOperation;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating an instance.
     */
    public static HttpOperation getInstance(){
        if (httpOperation == null){
            synchronized (HttpOperation.class){
                if (httpOperation == null){
                    httpOperation = new HttpOperation();
                }
            }
        }
        return httpOperation;
    }

    private HttpOperation() {
    }

    /**
     * 异步GET请求
     * @param url
     * @param param
     * @param callback
     */
    public void asyncGet(String url, Map<String, String> param, Callback<String> callback) {
        GetRequest<String> request = OkGo.get(url);
        // NO_CACHE means responses are neither read from nor written to OkGo's cache; the callback
        // receives the body as a String.
        request.params(param).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    /**
     * 异步GET请求
     * @param url
     * @param param
     * @param callback
     */
    public void asyncGet(String tag, String url, Map<String, String> param, Callback<String> callback) {
        GetRequest<String> request = OkGo.get(url);
        // The tag is what cancel(tag) later matches against to stop this request.
        request.tag(tag).params(param).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    /**
     * 异步POST请求
     * @param url
     * @param params
     * @param callback
     */
    public void asyncPost(String url, Map<String, String> params,
                          Callback<String> callback) {
        PostRequest<String> request = OkGo.post(url);
        request.params(params).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    /**
     * 异步POST请求
     * @param url
     * @param params
     * @param callback
     */
    public void asyncPost(String tag, String url, Map<String, String> params,
                          Callback<String> callback) {
        PostRequest<String> request = OkGo.post(url);
        request.tag(tag).params(params).cacheMode(CacheMode.NO_CACHE).execute(callback);
    }

    public void asynsPostByJson(String url, String json, Callback<String> callback) {
        // The URL doubles as the tag, so cancel(url) can stop this request.
        PostRequest<String> request = OkGo.<String>post(url).tag(url);
        request.upJson(json).execute(callback);
    }

    public void asynsPostByJson(String tag, String url, String json, Callback<String> callback) {
        PostRequest<String> request = OkGo.<String>post(url).tag(tag);
        request.upJson(json).execute(callback);
    }

    /**
     * 取消所有请求
     */
    public void cancelAll() {
        OkGo.getInstance().cancelAll();
    }

    /**
     * 取消请求
     *
     * @param url
     */
    public void cancel(String url) {
        // Matches request tags, not URLs; a request is reached only if it was tagged with this
        // exact string.
        OkGo.getInstance().cancelTag(url);
    }

    /**
     * Starts or resumes the download stored under tag, writing it to path; the branch taken
     * depends on the saved progress status, and every branch registers the listener so it receives
     * the callbacks.
     */
    public void downLoadFile(final String tag, String path, String url, DownloadListener listener) {
        Progress progress = DownloadManager.getInstance().get(tag);

        // An errored task is discarded together with its partial file, so the next block starts it
        // over as a new download.
        if (progress != null && progress.status == Progress.ERROR) {
            DownloadTask task = OkDownload.restore(progress);
            task.remove(true);
        }

        if (progress == null || progress.status == Progress.ERROR) {
            GetRequest<File> request = OkGo.get(url);
            File file = new File(path);
            // The target folder is the parent of path, so path must include a parent directory.
            OkDownload.request(tag, request)
                    .folder(file.getParentFile().getPath())
                    .fileName(file.getName())
                    .register(listener)
                    .save()
                    .start();
        } else {
            DownloadTask task = OkDownload.restore(progress);

            // A running or queued task is paused and started again so that it continues with the
            // newly registered listener attached.
            if (task.progress.status == Progress.LOADING || task.progress.status == Progress.WAITING) {
                task.pause();
                task.register(listener);
                task.start();
            } else if (task.progress.status == Progress.PAUSE) {
                task.register(listener);
                task.start();
            } else if (task.progress.status == Progress.FINISH) {
                task.register(listener);
                task.restart();
            } else if (task.progress.status == Progress.NONE) {
                // A NONE task whose sizes already match is downloaded again from scratch;
                // otherwise it resumes from where it stopped.
                if (task.progress.currentSize == task.progress.totalSize) {
                    task.register(listener);
                    task.restart();
                } else {
                    task.pause();
                    task.register(listener);
                    task.start();
                }
            }
        }
    }

    /**
     * 下载暂停
     * @param tag
     */
    public boolean downloadPause(String tag) {
        Progress progress = DownloadManager.getInstance().get(tag);
        // Returns true only when it actually paused a running or queued task; a missing, paused,
        // finished or failed task gives false.
        if (progress != null && (progress.status == Progress.LOADING || progress.status == Progress.WAITING)) {
            DownloadTask task = OkDownload.restore(progress);
            task.pause();
            return true;
        }
        return false;
    }

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

}
