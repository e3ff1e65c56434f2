package com.pelronor;

/**
 * Told when a webview is ready for its page (see RebuildWebview).
 */
public interface PageReadyListener {
    void onPageReady();
}
