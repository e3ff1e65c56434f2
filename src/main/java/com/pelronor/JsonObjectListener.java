package com.pelronor;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

import org.json.JSONObject;

/**
 * Outcome of RequestCall.getAsJsonObject, delivered on the main thread.
 */
public interface JsonObjectListener {
    void onResponse(JSONObject response);

    void onError(ANError error);
}
