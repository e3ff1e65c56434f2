/*
 * Receives transfer progress: bytes read, total length, speed and completion.
 */
package com.pelronor;

public interface ProgressListener {
    void onProgress(long bytesRead, long contentLength, long speed, boolean done);
}
