/*
 * Timeout task that postJsonObject posts on the main-thread handler, with the same steps as the
 * form variant. It sets the timed-out flag, cancels the request and drops the reference, then
 * reports error code 1 with "time out" unless the responded flag is already set.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * postJsonObject 的超时回调任务：标记超时、取消请求，并在尚未收到响应时回调错误
 */
public class JsonObjectTimeoutTask extends HttpClientHelper.TimeoutRunnable {

    private final HttpClientHelper helper;
    private final AtomicBoolean timedOut;
    private final AtomicBoolean responded;
    private final HttpCallback callback;

    public JsonObjectTimeoutTask(HttpClientHelper helper, RequestCall request, AtomicBoolean timedOut, AtomicBoolean responded, HttpCallback callback) {
        helper.super(request);
        this.helper = helper;
        this.timedOut = timedOut;
        this.responded = responded;
        this.callback = callback;
    }

    @Override
    public void run() {
        ANError error = new ANError();
        error.setErrorCode(1);
        error.setErrorBody("time out");
        timedOut.set(true);
        if (request != null) {
            request.cancel(true);
            // Clearing the inherited field means a repeated run skips the cancel.
            request = null;
        }
        if (!responded.get() && callback != null) {
            callback.onError(error.getErrorCode(), error.getErrorBody());
        }
    }
}
