/*
 * Receives progress as a done count out of a total. ProgressHandler calls it on the main thread.
 */
package com.pelronor;

public interface ProgressCallback {
    void onProgress(long done, long total);
}
