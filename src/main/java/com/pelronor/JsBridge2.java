/*
 * Abstract JavaScript-callable bridge; dispatch receives an action, its parameter and callback
 * identifiers and returns a string.
 */
package com.pelronor;

import android.webkit.JavascriptInterface;

public abstract class JsBridge2 {
    public static final String INTERFACE_NAME = "mdDispatcher";

    /**
     * JS调用
     */
    @JavascriptInterface
    public abstract String dispatch(String action, String param, String callbackId, String cbfn);
}
