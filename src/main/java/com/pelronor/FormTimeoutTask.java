/*
 * Timeout task that postForm posts on the main-thread handler. Running it sets the shared
 * timed-out flag and cancels the request even when a response already arrived. It reports error
 * code 1 with "time out" only while the responded flag is still false.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * postForm 的超时回调任务：标记超时、取消请求，并在尚未收到响应时回调错误
 */
public class FormTimeoutTask extends HttpClientHelper.TimeoutRunnable {

    private final HttpClientHelper helper;
    private final AtomicBoolean timedOut;
    private final AtomicBoolean responded;
    private final HttpCallback callback;

    public FormTimeoutTask(HttpClientHelper helper, RequestCall request, AtomicBoolean timedOut, AtomicBoolean responded, HttpCallback callback) {
        // TimeoutRunnable is an inner class of HttpClientHelper, so its constructor needs an
        // enclosing instance, which helper.super supplies.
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
            request = null;
        }
        if (!responded.get() && callback != null) {
            callback.onError(error.getErrorCode(), error.getErrorBody());
        }
    }
}
