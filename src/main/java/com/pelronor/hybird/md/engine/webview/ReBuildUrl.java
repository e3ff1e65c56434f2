package com.pelronor.hybird.md.engine.webview;

/**
 * Hook (MDConstants.reBuildUrl) that may rewrite a URL before an MDWebview loads it; it hands the
 * URL to load to the callback.
 */
public interface ReBuildUrl {
    void loadUrl(String url, ReBuildUrlCallback callback);
}
