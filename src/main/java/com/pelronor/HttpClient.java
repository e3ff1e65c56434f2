/*
 * Sends a JSON string through one shared OkHttp client with 15-second connect and read timeouts,
 * and turns the outcome into an HttpResponse instead of letting an exception through.
 */
package com.pelronor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking JSON posts (call it off the main thread).
 */
public class HttpClient {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static HttpResponse post(String url, String json) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        // The body is read into a string before try-with-resources closes the response.
        try (Response response = client.newCall(request).execute()) {
            return new HttpResponse(response.code(), response.body() != null ? response.body().string() : "");
        } catch (IOException | IllegalArgumentException e) {
            Logger.logException("HttpClient", e);
            return new HttpResponse(-1, "");
        }
    }
}
