package com.pelronor;

import java.util.Map;

/**
 * Receives AppUpdater's requests: the url to ask and the params that go with it.
 */
public interface LogListener {
    boolean isEnabled();

    void forward(ActivityHost host, boolean isSuccess, String message, Map<String, String> headers);
}
