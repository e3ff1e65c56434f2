/*
 * Wraps one MDWebview in a FrameLayout and forwards the window engine's IFramePage calls to it:
 * loading, history, callbacks, events and attributes. Page lifecycle reaches the page's script
 * through MdJsExecutor as the bridge's open, close and destroy scripts. addMdWebview must run
 * before any forwarding method, since those use mdWebview without a null check. The over-scroll
 * Mode is kept even while no webview exists and is applied on attach.
 */
package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronor.JsBridge;
import com.pelronor.MdJsExecutor;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.IFramePage;

import org.json.JSONObject;

/**
 * The view that holds the MDWebview of a window, frame or frame-group page, filling it.
 */
public class MDBrowser extends FrameLayout implements IFramePage {
    private MDWebview mdWebview;
    /**
     * Kept separately so that a mode set before a webview is attached still takes effect in
     * addMdWebview.
     */
    private Mode mode = Mode.NONE;

    public MDBrowser(Context context) {
        super(context);
    }

    public MDWebview getMdWebview() {
        return mdWebview;
    }

    public void addMdWebview(MDWebview webview) {
        mdWebview = webview;
        addView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Reapplies the stored mode to the new webview; for example, setMode(BOTH) before attach
        // gives OVER_SCROLL_ALWAYS here.
        setMode(mode);
    }

    /**
     * A cached webview that keeps its page: the page gets the new page parameters and is told it
     * opened again.
     */
    public void handleFromCache(MDWebview webview, WindowParam param) {
        MdJsExecutor.setPageInfo(webview, "pageParam", param.mdpageParams);
        MdJsExecutor.evaluateSafely(webview, JsBridge.viewOpenScript);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        if (mdWebview != null) {
            // Only BOTH allows over-scroll; NONE switches it off.
            mdWebview.setOverScrollMode(mode == Mode.BOTH ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Where views are put into the page: the webview itself, so they scroll with it.
     */
    public ViewGroup getContentViewGroup() {
        return mdWebview;
    }

    @Override
    public ViewGroup getContentView() {
        return this;
    }

    @Override
    public void reload(WindowParam param) {
        // Unlike loadPage, this refreshes the webview's info from param instead of setting the
        // request header, then loads realUrl.
        mdWebview.setPageParams(param.mdpageParams);
        mdWebview.setWebivewInfo(param);
        mdWebview.loadUrl(param.realUrl);
    }

    @Override
    public void loadPage(WindowParam params) {
        mdWebview.setPageParams(params.mdpageParams);
        mdWebview.setHeader(params.header);
        mdWebview.loadUrl(params.realUrl);
    }

    @Override
    public void reloadPage() {
        mdWebview.reload();
    }

    @Override
    public void closePage() {
        // Only tells the page it is closing; the webview is neither detached nor destroyed here.
        MdJsExecutor.evaluateSafely(mdWebview, JsBridge.viewCloseScript);
    }

    @Override
    public boolean canGoBack() {
        return mdWebview.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return mdWebview.canGoForward();
    }

    @Override
    public void goBack() {
        mdWebview.goBack();
    }

    @Override
    public void goForward(String reFresh) {
        mdWebview.goForward();
    }

    @Override
    public void excuteCallback(CallbackInfo callbackInfo) {
        mdWebview.excuteCallback(callbackInfo);
    }

    @Override
    public void destory() {
        // The destroy script runs first, while the webview can still evaluate it; destroyWebview
        // then detaches it, stops loading and destroys it, or does nothing if it is already
        // destroyed.
        MdJsExecutor.evaluateSafely(mdWebview, JsBridge.viewDestroyScript);
        MDBrowserCache.destroyWebview(mdWebview);
    }

    @Override
    public void setAttr(JSONObject param) {
        mdWebview.setWebviewAttr(param);
    }

    /**
     * A frame-group page that becomes the current one is told it opened.
     */
    @Override
    public void select(WindowParam param) {
        MdJsExecutor.evaluateSafely(mdWebview, JsBridge.viewOpenScript);
    }

    @Override
    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
    }

    @Override
    public void dispatchEvent(String eventName, String params) {
        // The webview is passed both as receiver and as the event's target.
        mdWebview.dispatchEvent(eventName, params, mdWebview);
    }
}
