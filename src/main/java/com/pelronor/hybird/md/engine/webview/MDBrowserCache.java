package com.pelronor.hybird.md.engine.webview;

import android.view.ViewGroup;
import android.view.ViewParent;

import com.pelronor.MdJsExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The webviews of the open windows and frames, by window name and webview name, so a page opened
 * again without reload takes its webview back.
 */
public class MDBrowserCache {
    private static final HashMap<String, LinkedHashMap<String, MDWebview>> CACHE = new HashMap<>();

    public static synchronized void addMDBrowser(String windowName, String webviewName, MDWebview webview) {
        LinkedHashMap<String, MDWebview> webviews = CACHE.get(windowName);
        if (webviews == null) {
            webviews = new LinkedHashMap<>();
            CACHE.put(windowName, webviews);
        }
        webviews.put(webviewName, webview);
    }

    public static synchronized MDWebview getCacheMDBrowser(String windowName, String webviewName) {
        LinkedHashMap<String, MDWebview> webviews = CACHE.get(windowName);
        return webviews == null ? null : webviews.get(webviewName);
    }

    /**
     * Forgets the closed page webviewName: its entry under windowName and the webviews kept under
     * its own name. The webviews are not destroyed; a window opened again may still hold one.
     */
    public static synchronized void removeCahceMDBrowser(String windowName, String webviewName) {
        LinkedHashMap<String, MDWebview> webviews = CACHE.get(windowName);
        if (webviews != null) {
            webviews.remove(webviewName);
            if (webviews.isEmpty()) {
                CACHE.remove(windowName);
            }
        }
        CACHE.remove(webviewName);
    }

    /**
     * Runs the script in every cached webview.
     */
    public static void updateWebviewJs(String script) {
        for (MDWebview webview : allWebviews()) {
            MdJsExecutor.evaluateSafely(webview, script);
        }
    }

    public static void destroyWebview(MDWebview webview) {
        if (webview == null || webview.isDestory) {
            return;
        }
        ViewParent parent = webview.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webview);
        }
        webview.stopLoading();
        webview.destroy();
    }

    public static void removeAllCacheWebview() {
        List<MDWebview> webviews = allWebviews();
        synchronized (MDBrowserCache.class) {
            CACHE.clear();
        }
        for (MDWebview webview : webviews) {
            destroyWebview(webview);
        }
    }

    private static synchronized List<MDWebview> allWebviews() {
        List<MDWebview> list = new ArrayList<>();
        for (Map<String, MDWebview> webviews : CACHE.values()) {
            for (MDWebview webview : webviews.values()) {
                if (!list.contains(webview)) {
                    list.add(webview);
                }
            }
        }
        return list;
    }
}
