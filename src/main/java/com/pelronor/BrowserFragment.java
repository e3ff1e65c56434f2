/*
 * Hosts an MDBrowser view inside a fragment and forwards the page-container calls of
 * IFrameGroupNativePage to it. Callers inject the browser and an optional ready listener through
 * the setters before the view is built, and newInstance stores a page name and URL as fragment
 * arguments. In onCreateView the layout is inflated and the listener is told. The browser is then
 * added into the browser_content container, and the argument URL is loaded into its WebView. While
 * no browser has been set, each forwarding method either does nothing or returns false or null.
 */
package com.pelronor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.window.IFrameGroupNativePage;
import com.pelronor.hybird.md.engine.window.MDFragment;
import com.pelronor.mdmodule.R;

import org.json.JSONObject;

public class BrowserFragment extends MDFragment implements IFrameGroupNativePage {

    public static final String ARG_NAME    = "name";
    public static final String ARG_REAL_URL = "realUrl";

    /**
     * Filled from the arguments by loadFromArguments and kept when the arguments bundle is absent
     * or empty.
     */
    public String             pageName;
    public String             pageUrl;
    /**
     * Injected through setBrowser rather than created here, so it must be set before onCreateView
     * for the view to show any page.
     */
    public MDBrowser          browser;
    public BrowserReadyListener listener;

    public void setBrowser(MDBrowser browser) {
        this.browser = browser;
    }

    public void setListener(BrowserReadyListener listener) {
        this.listener = listener;
    }

    /**
     * 新建 BrowserFragment，携带页面名称和页面地址。
     *
     * @param name     页面名称
     * @param realUrl  页面地址
     * @return BrowserFragment 实例
     */
    public static BrowserFragment newInstance(String name, String realUrl) {
        // Stores name and URL in the arguments bundle so they can be read back after the fragment
        // is recreated.
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_REAL_URL, realUrl);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 读取 Fragment 参数，将 realUrl 交给 MDBrowser 的 WebView 加载。
     */
    public final void loadFromArguments() {
        // The fields are only overwritten when the bundle holds at least one entry, so an empty
        // bundle leaves the earlier values in place.
        if (getArguments() != null && getArguments().size() > 0) {
            pageName = getArguments().getString(ARG_NAME);
            pageUrl  = getArguments().getString(ARG_REAL_URL);
        }
        // Loading needs both a browser and a non-empty URL. For example, newInstance("home", "")
        // leaves the WebView untouched.
        if (browser != null && !TextUtils.isEmpty(pageUrl)) {
            browser.getMdWebview().loadUrl(pageUrl);
        }
    }

    @Override
    public boolean canGoBack() {
        if (browser != null) {
            return browser.canGoBack();
        }
        return false;
    }

    @Override
    public boolean canGoForward() {
        if (browser != null) {
            return browser.canGoForward();
        }
        return false;
    }

    @Override
    public void closePage() {
        if (browser != null) {
            browser.closePage();
        }
    }

    @Override
    public void destory() {
        if (browser != null) {
            browser.destory();
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public MDBrowser getMDBrowser() {
        return browser;
    }

    @Override
    public void dispatchEvent(String event, String data) {
        if (browser != null) {
            browser.dispatchEvent(event, data);
        }
    }

    @Override
    public void excuteCallback(CallbackInfo callbackInfo) {
        if (browser != null) {
            browser.excuteCallback(callbackInfo);
        }
    }

    @Override
    public void goBack() {
        if (browser != null) {
            browser.goBack();
        }
    }

    @Override
    public void goForward(String url) {
        if (browser != null) {
            browser.goForward(url);
        }
    }

    @Override
    public void loadPage(WindowParam windowParam) {
        if (browser != null) {
            browser.loadPage(windowParam);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so layout parameters declared on the layout root are not
        // resolved here, and the returned view is attached by the fragment framework.
        View view = layoutInflater.inflate(R.layout.fragment_browser_layout, null);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.browser_content);
        // The listener runs before the browser is added to the layout and before any URL is
        // loaded, so it can still configure the browser. It is handed the field as it is, even
        // when that field is null.
        if (listener != null) {
            listener.onBrowserReady(browser);
        }
        // The browser must not already have a parent, since ViewGroup.addView rejects a child that
        // is already attached elsewhere.
        if (linearLayout != null) {
            linearLayout.addView(browser);
        }
        // The URL is loaded only after the browser sits in the layout.
        loadFromArguments();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    @Override
    public void reloadPage() {
        if (browser != null) {
            browser.reloadPage();
        }
    }

    @Override
    public void select(WindowParam windowParam) {
        if (browser != null) {
            browser.select(windowParam);
        }
    }

    @Override
    public void setAttr(JSONObject attrs) {
        if (browser != null) {
            browser.setAttr(attrs);
        }
    }

    @Override
    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (browser != null) {
            browser.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (browser != null) {
            browser.setVisibility(visibility);
        }
    }

    /**
     * 返回 Fragment 托管的 MDBrowser 视图。
     */
    public ViewGroup getBrowserView() {
        // Returns the same object as getMDBrowser, typed as a plain ViewGroup.
        return browser;
    }

    /** 在 onCreateView 中把 MDBrowser 加入布局之前回调。 */
    public interface BrowserReadyListener {
        void onBrowserReady(MDBrowser browser);
    }
}
