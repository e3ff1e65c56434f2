package com.pelronor.hybird.md.engine.util;

import java.util.Map;

/**
 * Outcome of MDHttpUtil's requests: the headers and body, an error message, or progress as
 * total and current.
 */
public interface RequestListener {
    void onSucess(Map<String, Object> headers, String body);

    void onError(Map<String, Object> headers, String message);

    void onProgress(int total, int current);
}
