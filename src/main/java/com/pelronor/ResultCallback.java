/*
 * Receives a request's outcome: the response with a typed result, or an ANError.
 */
package com.pelronor;

import okhttp3.Response;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

public interface ResultCallback<T> {
    void onSuccess(Response response, T t);
    void onError(ANError anError);
}
