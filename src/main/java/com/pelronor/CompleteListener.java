package com.pelronor;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

/**
 * Outcome of RequestCall.startDownload, delivered on the main thread: onComplete once the file is
 * saved, or onError.
 */
public interface CompleteListener {
    void onComplete();

    void onError(ANError error);
}
