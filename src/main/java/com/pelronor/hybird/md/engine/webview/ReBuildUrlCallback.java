package com.pelronor.hybird.md.engine.webview;

/**
 * Receives the URL a ReBuildUrl hook settled on.
 */
public interface ReBuildUrlCallback {
    void onSucess(String url);
}
