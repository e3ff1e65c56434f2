package com.pelronor;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * The WebChromeClient an MDWebview sets; the webview adds the file chooser, full-screen video and
 * permission handling. The load progress goes to the webview's progress bar.
 */
public class FileChooserChromeClient extends WebChromeClient {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (view instanceof MDWebview) {
            ((MDWebview) view).setProgress(newProgress);
        }
    }
}
