package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

/**
 * Creates the MDWebviews of an activity's windows. MDActivity keeps one per activity; getInstance
 * is the one bound to the activity in front.
 */
public class WebViewCreateCache {
    private static final WebViewCreateCache INSTANCE = new WebViewCreateCache();

    private MDActivity activity;

    public static WebViewCreateCache getInstance() {
        return INSTANCE;
    }

    public void bindActivity(MDActivity activity) {
        this.activity = activity;
    }

    /**
     * A new webview for the window, in the bound activity (the window's own when none is bound).
     */
    public MDWebview obtainWebview(MDWindow window) {
        MDActivity host = activity;
        if (host == null) {
            host = (MDActivity) window.getActivity();
        }
        return new MDWebview(host, window);
    }

    /**
     * The page entry of a window.
     */
    public Cache getCache(MDWindow window) {
        return new Cache(window);
    }

    public void release() {
        activity = null;
    }

    public static class Cache {
        private final MDWindow pageWindow;

        Cache(MDWindow pageWindow) {
            this.pageWindow = pageWindow;
        }

        public MDWindow getPageWindow() {
            return pageWindow;
        }
    }
}
