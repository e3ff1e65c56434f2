package com.pelronor;

import java.util.Map;

/**
 * What HttpClientHelper reports to its callers: the answer's headers and body, a failure, and
 * progress. HttpClientHelper reports failures through onError, which hands them to onFailure;
 * a caller overrides either one.
 */
public abstract class HttpCallback {

    public abstract void onSuccess(Map<String, Object> headers, String body);

    public void onFailure(int code, String message) {
    }

    public void onError(int code, String message) {
        onFailure(code, message);
    }

    public void onProgress(long current, long total) {
    }
}
