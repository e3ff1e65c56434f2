/*
 * Declares four calls that return nothing and report only through callbacks: the three request
 * methods answer through ResponseCallback with a body string, or with a code and message, and
 * download reports its start, progress, finished File or failure through DownloadListener.
 */
package com.pelronor;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * The network side of the update check and of the apk download (ApkUpdateClient).
 */
public interface UpdateClient {

    void requestWithParams(String url, Map<String, String> params, ResponseCallback callback);

    void request(String url, Map<String, String> params, ResponseCallback callback);

    void postJson(String url, JSONObject params, ResponseCallback callback);

    void download(String url, String md5, String state, DownloadListener callback);

    interface ResponseCallback {
        void onSuccess(String body);

        void onFailure(int code, String message);
    }

    interface DownloadListener {
        void onStart();

        void onProgress(float progress, long total);

        void onComplete(File file);

        void onFailure(String message);
    }
}
