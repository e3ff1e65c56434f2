package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * A script to evaluate later in a webview (MdJsExecutor.evaluateDelayed).
 */
public class EvalTask {
    public final MDWebview webview;
    public final String script;

    public EvalTask(MDWebview webview, String script) {
        this.webview = webview;
        this.script = script;
    }
}
