/*
 * Receives a request's OkHttp Response, or an ANError when it fails.
 */
package com.pelronor;

import okhttp3.Response;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

public interface ResponseCallback {

    void onResponse(Response response);

    void onError(ANError error);
}
