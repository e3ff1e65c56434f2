package com.pelronor;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that logs requests by its Mode2: NONE logs nothing, BASIC logs the method and url
 * of each request and the status and time of its answer.
 */
public class Modes implements Interceptor {

    public enum Mode2 {
        NONE,
        BASIC
    }

    private static final String TAG = "MdApi";

    private volatile Mode2 mode = Mode2.NONE;

    public void setMode(Mode2 mode) {
        this.mode = mode == null ? Mode2.NONE : mode;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (mode == Mode2.NONE) {
            return chain.proceed(request);
        }
        Log.d(TAG, "--> " + request.method() + " " + request.url());
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.d(TAG, "<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        Log.d(TAG, "<-- " + response.code() + " " + response.request().url() + " (" + tookMs + "ms)");
        return response;
    }
}
