/*
 * Receives either a response with its body text or an ANError.
 */
package com.pelronor;

import okhttp3.Response;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

public interface RequestCallback2 {
    void onResponse(Response response, String content);
    void onError(ANError error);
}
