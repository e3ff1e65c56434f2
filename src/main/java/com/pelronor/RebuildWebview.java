package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * Hook (MDConstants.reWebview) that tells the listener once the webview's script objects are in
 * place, so the page is loaded after them.
 */
public interface RebuildWebview {
    void addPageReadyListener(MDWebview webview, PageReadyListener listener);
}
