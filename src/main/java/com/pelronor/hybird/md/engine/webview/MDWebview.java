/*
 * A WebView subclass for the hybrid engine that sets up its settings, chrome client, download
 * handling and cookies during construction, then bridges the page to native code. Loads go through
 * loadUrl, which drops requests on destroyed or reused views, optionally defers to the MDConstants
 * reWebview or reBuildUrl hooks, and finally posts loadUrlWithHeader so the stored header map is
 * sent. Page scripts register callback ids per event name in events (one per name) or eventsList
 * (many per name), and dispatchEvent or dispatchEventList fill in data and send them back through
 * MdJsExecutor. Scroll and swipe gestures become named events for the top window, and
 * onPageFinished passes page info through MdJsExecutor.setPageInfo. The host activity, window and
 * MDBrowser must be set before the methods that read them run.
 */
package com.pelronor.hybird.md.engine.webview;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelronor.CustomWebViewClient;
import com.pelronor.FileChooserChromeClient;
import com.pelronor.MdJsExecutor;
import com.pelronor.ModuleDispatcher;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDViewUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.webview.pullrefresh.Mode;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDWebview extends WebView {


    /**
     * Built once at class load from the device's OS release and model; configureSettings installs
     * it on every instance, replacing the WebView default.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android " +
            android.os.Build.VERSION.RELEASE + "; en-us; " + android.os.Build.MODEL +
            " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/8.0 Mobile/13G35 Safari/601.1.46 MDLIFE/2.0 yht";

    /**
     * One shared params object, reused by showCustomView both for the view inside its container
     * and for the container inside the decor view.
     */
    public static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Static, so it is shared by all instances: each takePhoto overwrites it with the latest
     * capture target, and it keeps that value after the call returns.
     */
    public static Uri imageUri;
    //Activity
    public MDActivity activity;
    //建立一个兼容fragment的activity
    public FragmentActivity fActivity;
    // Fragment
    public MDWindow mdWindow;
    // Header
    public Map<String, String> header = null;
    // ModuleManager
    public ModuleDispatcher mdModuleManager;
    /**
     * Name reported to the page in onPageFinished, as winName for a window view or frameName for a
     * frame.
     */
    public String name;
    /**
     * Passed to the page unchanged as pageParam in onPageFinished.
     */
    public String pageParams;

    /**
     * Created in configureSettings and installed as this view's WebViewClient; setProgress
     * forwards here.
     */
    public CustomWebViewClient webViewClient;
    //是否来自重用
    public boolean fromCache;
    // 是否是window
    public boolean window;
    // 禁用长摁
    public boolean allowEdit = true;

    /**
     * Position and time of the last ACTION_DOWN, kept between touch events so ACTION_UP can
     * measure swipe distance and duration.
     */
    public float downX, downY;
    public long downTime;
    /**
     * Sticky flag: becomes true once a move strays more than 10 px from the down point and stays
     * true until the next ACTION_DOWN.
     */
    public boolean touchMoved = false;

    /**
     * Size in pixels of this view's frame, converted with getRelativeSize and handed to the page
     * in onPageFinished.
     */
    public int frameWidth;
    public int frameHeight;

    /**
     * Pull-to-refresh container whose mode controls bouncing; setBounces and disableBounces
     * dereference it, so it must be set through setMdBrowser first.
     */
    public MDBrowser mdBrowser;

    /**
     * Non-null only while a full-screen custom view is shown; it is the black container added to
     * the activity's decor view.
     */
    public FrameLayout customViewContainer;

    /**
     * Callback from the chrome client, stored by showCustomView and told in hideCustomView that
     * the custom view is gone.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;

    public View customView;

    /**
     * Context used for the build config lookup, the WebViewClient and the download listener.
     */
    public Context context;

    //缓存webview上的事件
    public HashMap<String, CallbackInfo> events;
    //缓存需要重复执行回调的webview事件
    public HashMap<String, List<CallbackInfo>> eventsList;

    public MDProgress mdProgress;

    public View.OnScrollChangeListener listener;

    public float scaleFactor;
    /**
     * Set first in destroy; loadUrl and loadUrlWithHeader check it and skip loading once it is
     * true.
     */
    public boolean isDestory;
    //记录webview 是否是xml布局创建的
    public boolean inflatedFromXml = false;

    /**
     * XML inflation path: the host activities come from the static MDConstants fields rather than
     * from arguments, so those must be set before the layout is inflated; initWebView runs last,
     * after the fields it reads are assigned.
     */
    public MDWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        activity = MDConstants.mActivity;
        fActivity = MDConstants.mFActivity;
        inflatedFromXml = true;
        initWebView();
    }

    /**
     * Each constructor assigns activity or fActivity and context before initWebView, because
     * configureSettings and the ModuleDispatcher read them.
     */
    public MDWebview(MDActivity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity;
        initWebView();
    }

    /**
     * Also binds the window, so frame views can read the main webview's name and size in
     * onPageFinished.
     */
    public MDWebview(MDActivity activity, MDWindow mdWindow) {
        super(activity);
        this.activity = activity;
        this.mdWindow = mdWindow;
        this.context = activity;
        initWebView();
    }


    /**
     * Only fActivity is set here, so configureSettings takes the geolocation directory from
     * fActivity.
     */
    public MDWebview(FragmentActivity activity) {
        super(activity);
        this.fActivity = activity;
        this.context = activity;
        initWebView();
    }

    private void setStatusBarVisibility(boolean isVisible) {
        // With FLAG_FULLSCREEN as the mask only that bit changes: flag 0 clears it and shows the
        // status bar, while flag FLAG_FULLSCREEN sets it and hides the status bar.
        int flag = isVisible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.activity.getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setSupportZoom(boolean isSupport) {
        // Zoom support and the built-in zoom controls are switched together, so a page can either
        // zoom fully or not at all.
        WebSettings webSettings = this.getSettings();
        if (isSupport) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        } else {
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
        }
    }

    /**
     * 获取BUILDCONFIG的参数
     *
     * @param property
     * @return
     */
    public final boolean getBuildConfigBoolean(String property) {
        // Defaults to false, which is also the result when the key is missing or the lookup
        // throws.
        boolean checked = false;
        try {
            Object buildConfigValue = MDBuildConfigUtil.getBuildConfigValue(context, property);
            if (buildConfigValue == null) return checked = false;
            // The cast unboxes a Boolean; any other value type throws ClassCastException, which
            // the catch turns into false.
            checked = (boolean) MDBuildConfigUtil.getBuildConfigValue(context, property);
        } catch (Exception e) {
            MDModlueUtil.log("getChecked异常：" + "----->" + e.getLocalizedMessage());
        }

        return checked;
    }

    /**
     * 添加事件到map中
     *
     * @param event
     * @param callbackId
     */
    public void addEvent(String event, String callbackId) {
        // Recreated lazily if missing, although initWebView already sets an empty map.
        if (events == null) {
            events = new HashMap<>();
        }
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        // One callback per event name: registering the same event again replaces the earlier
        // callback id.
        events.put(event, callbackInfo);
    }

    /**
     * 添加多次回调事件的监听
     *
     * @param event
     * @param callbackId
     */
    public void addEventList(String event, String callbackId) {
        if (eventsList == null) {
            eventsList = new HashMap<>();
        }
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        List<CallbackInfo> data = new ArrayList<>();
        // Appends to the existing list, so each registration adds another callback, repeats of the
        // same id included; dispatchEventList calls them all in registration order.
        if (eventsList.containsKey(event)) {
            data = eventsList.get(event);
        }
        data.add(callbackInfo);
        eventsList.put(event, data);

    }


    public final void hideCustomView() {
        // Does nothing when no custom view is shown, so the back key and the chrome client can
        // both call it without effect on a second call.
        if (customView == null) {
            return;
        }

        setStatusBarVisibility(true);
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(customViewContainer);
        // Fields are cleared before the callback runs, so a showCustomView triggered from inside
        // it is not refused.
        customViewContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();

        // Returns to portrait after showCustomView requested landscapeRight; this also updates
        // MDConstants.orientationMap.
        setSreenOrientation("portrait");
        setVisibility(VISIBLE);
    }

    public final void enableWebDebugging() {
        // WebView.setWebContentsDebuggingEnabled is static and applies to every WebView in the
        // process; this code only switches it on.
        if (MDConstants.ISAPPLOADER || MDConstants.PATH_MODULE) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public final void disableBounces() {
        mdBrowser.setMode(Mode.NONE);
    }

    @Override
    public void destroy() {
        // Flag set before teardown, so a load posted earlier with postDelayed finds the view
        // destroyed and does nothing.
        this.isDestory = true;
        removeAllViews();
        super.destroy();
    }

    /**
     * Works on the webview passed in, not on this instance; only the single callback stored under
     * eventName runs, and nothing happens if none is registered.
     */
    public void dispatchEvent(String eventName, String data, MDWebview webview) {
        Log.i("dispatchEvent", " eventName " + eventName + "  data = " + data + "  webName = " + webview.getName() + "  " + webview.hashCode());
        HashMap<String, CallbackInfo> eventMap = webview.getEvents();
        if (eventMap == null) {
            return;
        }
        if (eventMap.containsKey(eventName)) {
            CallbackInfo callbackInfo = eventMap.get(eventName);
            // The stored CallbackInfo is changed in place, so its data keeps this value until the
            // next dispatch.
            callbackInfo.data = data;
            webview.excuteCallback(callbackInfo);
        }
    }

    /**
     * Like dispatchEvent but for eventsList: every callback registered under eventName receives
     * the same data, in registration order.
     */
    public void dispatchEventList(String eventName, String data, MDWebview webview) {
        Log.i("dispatchEvent", " eventName " + eventName + "  data = " + data + "  webName = " + webview.getName() + "  " + webview.hashCode());
        HashMap<String, List<CallbackInfo>> eventMap = webview.getEventsList();
        List<CallbackInfo> list = new ArrayList<>();
        if (eventMap == null) {
            return;
        }
        if (eventMap.containsKey(eventName)) {
            list = eventMap.get(eventName);
            for (CallbackInfo callbackInfo : list) {
                callbackInfo.data = data;
                webview.excuteCallback(callbackInfo);
            }
        }

    }

    /**
     * 调用Js的api
     *
     * @param module
     * @param method
     * @param data
     */
    public void dispathMethod(String module, String method, String data, String src) {
        // Forwards to the ModuleDispatcher created in initWebView.
        mdModuleManager.dispatchCall(module, method, data, src);
    }

    public final void initWebView() {
        // Color 0 is fully transparent ARGB, so the parent's background, set in setWebivewInfo,
        // shows through.
        this.setBackgroundColor(0);
        // Both maps start empty for each view, so registrations never carry over between
        // instances.
        this.events = new HashMap<>();
        this.eventsList = new HashMap<>();
        WebSettings settings = getSettings();
        //配置webview的设置
        configureSettings(settings);
        // The dispatcher is built after configureSettings, once settings and clients exist, and
        // receives whatever activity the constructor set.
        mdModuleManager = new ModuleDispatcher(activity, this);
        mdModuleManager.attachWebView(this);
        afterInit();
        enableWebDebugging();
    }

    public void excuteCallback(CallbackInfo callbackInfo) {
        // Sends callbackId, data and error as a three-element array; a null data or error is
        // placed in the array as is.
        MdJsExecutor.callNativeOnUiThread(MDWebview.this, new String[]{callbackInfo.callbackId, callbackInfo.data, callbackInfo.error});
    }

    //在主线程回调
    public void excuteCallbackOnMainThread(final CallbackInfo callbackInfo) {
        MdJsExecutor.callNativeOnUiThread(MDWebview.this, new String[]{callbackInfo.callbackId, callbackInfo.data, callbackInfo.error});
    }

    public final void afterInit() {
    }

    /**
     * 调用相机
     */
    public final void takePhoto() {
        Intent openCameraIntent = new Intent();
        // The read-grant flag is added on Android N and later, where the output target is a
        // content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        openCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is named after the current thread's running time in milliseconds, for example
        // 1234.jpg under the app's files directory.
        long time = SystemClock.currentThreadTimeMillis();
        File file = new File(activity.getFilesDir() + "/" + time + ".jpg");
        imageUri = Uri.fromFile(file);
        // From N on, passing a file URI to another app throws FileUriExposedException, so a
        // FileProvider URI with the package name plus .fileProvider as authority replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvider创建一个content类型的Uri
            imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        }
        // The camera app writes the full-size photo to imageUri instead of returning a thumbnail.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        if (this.activity != null) {
            // The result comes back through the activity's onActivityResult with request code
            // PHOTO_REQUEST.
            this.activity.startActivityForResult(openCameraIntent, MDActivity.PHOTO_REQUEST);
        }
    }

    /**
     * 选择相册进行上传
     */
    public final void pickAlbum() {
        // An untitled chooser wraps an image-only GET_CONTENT request; the result comes back to
        // the activity under CHOOSE_REQUEST.
        Intent selectPicIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        selectPicIntent.setType("image/*");
        Intent intent = Intent.createChooser(selectPicIntent, null);
        if (activity != null) {
            activity.startActivityForResult(intent,
                    MDActivity.CHOOSE_REQUEST);
        }
    }

    public MDActivity getActivity() {
        return activity;
    }

    /**
     * Returns only the single-callback event names from events, not eventsList, as a JSON array
     * string; key order follows the HashMap and is unspecified, and an empty or null map gives [].
     */
    public String getEventListeners() {
        JSONArray listArray = new JSONArray();
        final HashMap<String, CallbackInfo> map = events;
        if (map != null) {
            for (String key : map.keySet()) {
                listArray.put(key);
            }
        }
        return listArray.toString();
    }

    public HashMap<String, CallbackInfo> getEvents() {
        return events;
    }

    public HashMap<String, List<CallbackInfo>> getEventsList() {
        return eventsList;
    }

    public FragmentActivity getFActivity() {
        return fActivity;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public MDBrowser getMdBrowser() {
        return this.mdBrowser;
    }

    public ModuleDispatcher getMdModleManager() {
        return mdModuleManager;
    }

    public MDProgress getMdProgress() {
        return mdProgress;
    }

    public String getName() {
        return name;
    }

    public String getPageParams() {
        return pageParams;
    }

    public MDWindow getMdWindow() {
        return mdWindow;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    @Override
    public boolean isHardwareAccelerated() {
        return super.isHardwareAccelerated();
    }

    public boolean isWindow() {
        return window;
    }

    @Override
    public void loadUrl(String url) {
        // Calls made after destroy are ignored.
        if (isDestory) {
            return;
        }
        // A view taken from the reuse cache ignores URLs that start with the widget path.
        if (isFromCache() && url.startsWith(MDWebPathUtil.URL_PATH_WIDGET)) {
            return;
        }
            // With a reWebview hook the page loads once, from its ready listener.
            if (MDConstants.reWebview != null) {
                //保证注入的js对象后调用加载页面
                MDConstants.reWebview.addPageReadyListener(this, new LoadUrlCallback(MDWebview.this, url));
            } else if (MDConstants.reBuildUrl != null) {
                // The hook may rewrite the URL; onSucess receives the URL to load, which then
                // takes the same window or frame path as the default branch.
                MDConstants.reBuildUrl.loadUrl(url, new ReBuildUrlCallback() {
                    @Override
                    public void onSucess(final String url) {
                        // Window views post the load to a later message-loop turn and skip the
                        // alipays check, while frames go through shouldOverrideUrlLoading.
                        if (MDWebview.this.window) {
                            MDWebview.this.postDelayed(new Runnable() {
                                public void run() {
                                    MDWebview.this.loadUrlWithHeader(url);
                                }
                            }, 0);
                        } else {
                            MDWebview.this.shouldOverrideUrlLoading(url);
                        }
                    }
                });
            } else {
                // Default path with no hooks. Example: a window view calling loadUrl(u) posts a
                // runnable that calls loadUrlWithHeader(u), which sends header with the request.
                if (MDWebview.this.window) {
                    MDWebview.this.postDelayed(new Runnable() {
                        public void run() {
                            MDWebview.this.loadUrlWithHeader(url);
                        }
                    }, 0L);
                } else {
                    MDWebview.this.shouldOverrideUrlLoading(url);
                }
            }
    }

    @Override
    public void onAttachedToWindow() {
        // A software layer is chosen before super attaches whenever the window gives no hardware
        // acceleration.
        if (!this.isHardwareAccelerated()) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        super.onAttachedToWindow();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes a full-screen custom view, then steps back in history; the key
                // reaches default handling only when neither applies.
                if (customView != null) {
                    hideCustomView();
                    return true;
                } else if (canGoBack()) {
                    goBack();
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reads frameWidth, frameHeight and name, so they should hold their final values before the
     * page finishes loading.
     */
    public void onPageFinished() {
        // Window views report their own name and frame size; frames report their own name and size
        // plus the main webview's name and the main browser's size, so mdWindow must be set for
        // frames.
        if (window) {
            MdJsExecutor.setPageInfo(this, "winName", name);
            MdJsExecutor.setPageInfo(this, "winWidth", getRelativeSize(frameWidth));
            MdJsExecutor.setPageInfo(this, "winHeight", getRelativeSize(frameHeight));
        } else {
            MdJsExecutor.setPageInfo(this, "frameName", name);
            MdJsExecutor.setPageInfo(this, "winName", mdWindow.getMainWebview().getName());
            MdJsExecutor.setPageInfo(this, "winWidth", getRelativeSize(mdWindow.getMainMDBrowser().getWidth()));
            MdJsExecutor.setPageInfo(this, "winHeight", getRelativeSize(mdWindow.getMainMDBrowser().getHeight()));
            MdJsExecutor.setPageInfo(this, "frameWidth", getRelativeSize(frameWidth));
            MdJsExecutor.setPageInfo(this, "frameHeight", getRelativeSize(frameHeight));
        }
        MdJsExecutor.setPageInfo(this, "pageParam", pageParams);
        MdJsExecutor.setPageInfo(this, "appParam", activity.getSchemeData());
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // getContentHeight is in CSS pixels, so multiplying by the scale gives screen pixels
        // comparable to height plus scroll offset. Example: content 2000 at scale 1.5 is 3000;
        // height 1000 with scrollY 2000 is also 3000, the gap 0 is below threshold 1, and
        // scrolltobottom fires.
        float contentHeight = getContentHeight() * getScale();
        float visibleBottom = getHeight() + getScrollY();
        final String topWindowName = activity.getMdFragmentManager().getTopWindowName();
        // A bottom threshold of 0 is raised to 1 in the shared MDConstants on the first scroll, so
        // later scrolls use the second branch; a negative threshold disables bottom detection.
        if (MDConstants.THRESHOLDBOTTOM == 0) {
            MDConstants.THRESHOLDBOTTOM = 1;
            if (Math.abs(contentHeight - visibleBottom) < MDConstants.THRESHOLDBOTTOM) {
                // Events go to the top window's name from the fragment manager, not to this view,
                // and fire again on every scroll step that stays in range.
                activity.getMdFragmentManager().dispatchEvent("scrolltobottom", topWindowName);
            }
        } else if (MDConstants.THRESHOLDBOTTOM >= 1) {
            if (Math.abs(contentHeight - visibleBottom) < MDConstants.THRESHOLDBOTTOM) {
                activity.getMdFragmentManager().dispatchEvent("scrolltobottom", topWindowName);
            }
        }
        // With THRESHOLDTOP 0 this fires whenever scrollY is 0; a negative value disables it.
        if (MDConstants.THRESHOLDTOP >= 0) {
            if (getScrollY() <= MDConstants.THRESHOLDTOP) {
                activity.getMdFragmentManager().dispatchEvent("scrolltotop", topWindowName);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first so the WebView still scrolls and clicks normally; swipe detection only
        // observes the events.
        boolean result = super.onTouchEvent(ev);
        //滑动功能
        if (isClickable()) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    downTime = ev.getEventTime();
                    touchMoved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMoved |= isTouchMoved(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    float upX = ev.getX();
                    float upY = ev.getY();
                    long upTime = ev.getEventTime();
                    float offsetX = Math.abs(downX - upX);
                    float offsetY = Math.abs(downY - upY);
                    long duration = upTime - downTime;
                    final String topWindowName = activity.getMdFragmentManager().getTopWindowName();
                    // A swipe needs more than 100 px along an axis within 2000 ms; the axes are
                    // tested separately, so a diagonal can fire two events. Example: down (50,300)
                    // and up (200,320) after 500 ms give offsetX 150, so swiperight fires, while
                    // offsetY 20 fires nothing.
                    if (downX < upX && offsetX > 100 && duration < 2000) {         //right
                        activity.getMdFragmentManager().dispatchEvent("swiperight", topWindowName);
                    }
                    if (downX > upX && offsetX > 100 && duration < 2000) {         //left
                        activity.getMdFragmentManager().dispatchEvent("swipeleft", topWindowName);
                    }
                    if (downY < upY && offsetY > 100 && duration < 2000) {         //down
                        activity.getMdFragmentManager().dispatchEvent("swipedown", topWindowName);
                    }
                    if (downY > upY && offsetY > 100 && duration < 2000) {
                        activity.getMdFragmentManager().dispatchEvent("swipeup", topWindowName);
                    }
                    break;
            }
        }

        // Returning true while clickable keeps this view receiving the rest of the gesture, even
        // if super declined the down event.
        return result || isClickable();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // While MDConstants.ISCONTINUERUNJS is set, a change to GONE is not forwarded, so the
        // WebView is not told its window went away; other visibility values pass through.
        if (MDConstants.ISCONTINUERUNJS) {
            if (visibility != GONE) {
                super.onWindowVisibilityChanged(visibility);
            }
        } else {
            super.onWindowVisibilityChanged(visibility);
        }
    }

    public void removeEvent(String event) {
        if (events != null) {
            // Drops the single callback; list callbacks under the same name are untouched.
            events.remove(event);
        }
    }

    public void removeEventList(String event) {
        if (eventsList != null) {
            // Removes every callback registered under the event at once.
            eventsList.remove(event);
        }
    }

    public void setActivity(FragmentActivity fActivity) {
        this.fActivity = fActivity;
    }

    public void setBounces(boolean value) {
        // Mode.BOTH when enabled, Mode.NONE otherwise; mdBrowser must already be set.
        if (value) {
            mdBrowser.setMode(Mode.BOTH);
        } else {
            mdBrowser.setMode(Mode.NONE);
        }
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public void setHeader(Map<String, String> header) {

        // The map is kept by reference and sent with every loadUrlWithHeader.
        this.header = header;
    }

    public void setMDWindow(MDWindow mdWindow) {
        this.mdWindow = mdWindow;
    }

    public void setMdBrowser(MDBrowser mdBrowser) {
        this.mdBrowser = mdBrowser;
        // Attaching a browser resets bouncing to off each time, so setBounces must come after this
        // to turn it on.
        disableBounces();
    }

    public void setMdProgress(MDProgress mdProgress) {
        this.mdProgress = mdProgress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageParams(String pageParams) {
        this.pageParams = pageParams;
    }

    public void setProgress(int newProgress) {
        // Forwards to the CustomWebViewClient created in configureSettings.
        webViewClient.setProgress(newProgress);
    }

    public void setSreenOrientation(String sreenOrientation) {
        // Each of the five names sets the activity's requested orientation and records the same
        // constant under appOrientation and root in MDConstants.orientationMap; any other string
        // changes nothing.
        if ("unknown".equals(sreenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if ("portrait".equals(sreenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("portraitUpsideDown".equals(sreenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if ("landscapeLeft".equals(sreenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("landscapeRight".equals(sreenOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    public void setWebivewInfo(WindowParam windowParam) {
        setMdProgress(windowParam.progress);
        // Window views take windowBounces and frames take bounces from the same WindowParam.
        if (window) {
            setBounces(windowParam.windowBounces);
        } else {
            setBounces(windowParam.bounces);
        }
        setHeader(windowParam.header);
        setHorizontalScrollBarEnabled(windowParam.hScrollBarEnabled);
        setVerticalScrollBarEnabled(windowParam.vScrollBarEnabled);
        setSupportZoom(windowParam.scaleEnabled);
        // Stored inverted: WindowParam.allowEdit true makes the field false, so the long-click
        // listener stops consuming the press and text selection can start.
        allowEdit = !windowParam.allowEdit;
        // The remaining steps color the parent view, so an unattached view stops here with its
        // other settings already applied.
        if (getParent() == null) {
            return;
        }
        FragmentActivity useActivity = null;
        AppSetting appSetting = null;
        // MDActivity is preferred, then fActivity; with neither, loadConfigInfo receives null.
        if (activity != null) {
            useActivity = activity;
        } else if (fActivity != null) {
            useActivity = fActivity;
        }
        if (MDConfigLoad.loadConfigInfo(useActivity) != null) {
            appSetting = MDConfigLoad.loadConfigInfo(useActivity).appSetting;
        }
        // Background precedence is the window's bgColor, then appSetting.windowBackground, then
        // white; it goes on the parent because the webview itself is transparent.
        if (!MDTextUtil.isEmpty(windowParam.bgColor)) {
            MDViewUtil.setViewBackground((View) getParent(), windowParam.bgColor);
        } else {
            if (appSetting != null && !MDTextUtil.isEmpty(appSetting.windowBackground)) {
                MDViewUtil.setViewBackground((View) getParent(), appSetting.windowBackground);
            } else {
                ((View) getParent()).setBackgroundColor(Color.WHITE);
            }
        }

    }

    public void setWebviewAttr(JSONObject params) {
        // Only keys present in params are applied; a null object changes nothing.
        if (params == null) {
            return;
        }
        try {
            // Keys are applied in order, so a bad value such as a non-boolean bounces throws and
            // leaves every later key unapplied.
            if (params.has("bounces")) {
                setBounces(params.getBoolean("bounces"));
            }
            if (params.has("bgColor")) {
                MDViewUtil.setViewBackground((View) getParent(), params.getString("bgColor"));
            }
            if (params.has("vScrollBarEnabled")) {
                setVerticalScrollBarEnabled(params.getBoolean("vScrollBarEnabled"));
            }
            if (params.has("hScrollBarEnabled")) {
                setHorizontalScrollBarEnabled(params.getBoolean("hScrollBarEnabled"));
            }
            if (params.has("scaleEnabled")) {
                setSupportZoom(params.getBoolean("scaleEnabled"));
            }
            if (params.has("allowEdit")) {
                // Unlike in setWebivewInfo, the value is stored as given: true makes the
                // long-click listener consume the press.
                allowEdit = params.getBoolean("allowEdit");
            }
            if (params.has("slidBackEnabled")) {
                // Needs mdWindow to be set; without it the resulting exception is caught like any
                // other.
                mdWindow.setSwipeBackEnable(params.getBoolean("slidBackEnabled"));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setWindow(boolean window) {
        this.window = window;
    }

    /**
     * 重新排列通用的url,判断是什么协议，自定义协议，系统协议，http协议
     *
     * @param url
     */
    public void shouldOverrideUrlLoading(final String url) {
        // Any URL containing the alipays platform prefix is handed to an external app; when no
        // activity resolves the intent, the URL is dropped without loading.
        if (url.contains("alipays://platformapi")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // MDActivity is preferred over fActivity for resolving and starting the intent.
            if (activity != null) {
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            } else if (fActivity != null) {
                if (intent.resolveActivity(fActivity.getPackageManager()) != null) {
                    fActivity.startActivity(intent);
                }
            }
        } else {
            // Everything else is posted with zero delay, so the load runs on a later message-loop
            // turn instead of inside the caller.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrlWithHeader(url);
                }
            }, 0);
        }
    }

    public void superLoadUrl(String url) {
        // Bypasses every gate in loadUrl (destroyed, reuse and hooks) and sends no header map.
        super.loadUrl(url);
    }

    public void uploadFile() {
        // Any openable file of any MIME type, returned to the activity under REQUEST_CODE_ALBUM.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(
                Intent.createChooser(i, "Image Chooser"),
                MDActivity.REQUEST_CODE_ALBUM);
    }

    public final void configureSettings(WebSettings settings) {
        //是否保存表单数据。
        settings.setSavePassword(false);
        // With checkAllowFile false or absent, file access stays on; when it is true, file access
        // is off as well. Cross-file and universal access from file URLs are off in both cases.
        if (!getBuildConfigBoolean("checkAllowFile")) {
            //设置允许js脚本 设置允许访问文件数据
            settings.setAllowFileAccess(true);
            //设置允许js跨域访问file:拷贝文件内容
            settings.setAllowFileAccessFromFileURLs(false);
            //设置允许js访问其他的源，包括http,https或者其他文件的url
            settings.setAllowUniversalAccessFromFileURLs(false);
        } else {
            //设置允许js脚本 设置允许访问文件数据
            settings.setAllowFileAccess(false);
            //设置允许js跨域访问file:拷贝文件内容
            settings.setAllowFileAccessFromFileURLs(false);
            //设置允许js访问其他的源，包括http,https或者其他文件的url
            settings.setAllowUniversalAccessFromFileURLs(false);

        }
        settings.setDefaultTextEncodingName("utf-8");
        // 设置是否可执行js脚本
        settings.setJavaScriptEnabled(true);
        // 不支持缩放
        settings.setSupportZoom(false);
        // 隐藏缩放按钮
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDatabaseEnabled(true);
        //为js打开本地存储
        settings.setDomStorageEnabled(true);
        // 启用地理定位
        settings.setGeolocationEnabled(true);
        // 设置定位的数据库路径

        String dir = "";
        //保存定位数据库的路径
        if (activity != null) {
            // The geolocation database path comes from MDActivity, else from fActivity; with
            // neither it stays the empty string.
            dir = activity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        } else if (fActivity != null) {
            dir = fActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        }
        settings.setGeolocationDatabasePath(dir);
        //设置排版格式
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUserAgentString(USER_AGENT);

        // Fixed at 100 percent so the system font size setting does not rescale page text.
        settings.setTextZoom(100);
        //设置WebView启用"Web数据库"
        settings.setDatabasePath(this.getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        //去除页面中长按文字选中
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so allowEdit true blocks the WebView's
                // text selection and false lets it through.
                return allowEdit;
            }
        });
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.setHorizontalScrollBarEnabled(false);

        //处理文件上传
        setWebChromeClient(new FileChooserChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                // An empty full-size layout is shown while video loads.
                FrameLayout frameLayout = new FrameLayout(activity);
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // From Android M the chooser opens if either the camera or the storage permission
                // is granted; with neither, the page's request is answered with null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                    int storagePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (cameraPermission == PackageManager.PERMISSION_GRANTED
                            || storagePermission == PackageManager.PERMISSION_GRANTED) {
                        showChooserDialog(filePathCallback);
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                } else {
                    showChooserDialog(filePathCallback);
                }
                // Returning true takes ownership of filePathCallback, so it must later get exactly
                // one onReceiveValue call; the cancel listener covers the case where the dialog
                // closes with no choice.
                return true;
            }

            public final void showChooserDialog(final ValueCallback<Uri[]> filePathCallback) {
                // Kept in the static MDActivity field so the callback outlives this dialog.
                MDActivity.filePathCallback = filePathCallback;
                BottomSheetDialog dialog = new BottomSheetDialog(activity);
                dialog.setCancelable(true);
                View dialogView = LayoutInflater.from(activity).inflate(MDResourcesUtil.getResLayoutID("dialog_shoose_photo"), null);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling answers the page with null and clears the stored callback so
                        // it is not answered twice.
                        if (MDActivity.filePathCallback != null) {
                            MDActivity.filePathCallback.onReceiveValue(null);
                            MDActivity.filePathCallback = null;
                        }
                    }
                });
                dialog.setContentView(dialogView);
                dialog.show();
                View pickAlbum = dialogView.findViewById(MDResourcesUtil.getResIdID("ll_pick_album"));
                pickAlbum.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickAlbum();
                        // dismiss does not trigger the cancel listener, so the stored callback
                        // stays pending while the started activity runs.
                        dialog.dismiss();
                    }
                });
                View pickCamera = dialogView.findViewById(MDResourcesUtil.getResIdID("ll_pick_camera"));
                pickCamera.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        takePhoto();
                        dialog.dismiss();
                    }
                });
                View pickFile = dialogView.findViewById(MDResourcesUtil.getResIdID("ll_pick_file"));
                pickFile.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uploadFile();
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the app's own local pages get camera and microphone access.
                if ("file".equals(request.getOrigin().getScheme())) {
                    // Grants exactly the resources asked for; the scheme is read from the request
                    // origin.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });
        configureCookies(this, settings);

        // Created here and installed below together with the download listener; setProgress relies
        // on this field.
        webViewClient = new CustomWebViewClient(context);

        // create the download listener
        downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not handled in the app: the URL goes to any browsable activity, or
                // a toast is shown when none can open it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(url));
                List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(i, 0);
                if (resInfos != null && !resInfos.isEmpty()) {
                    context.startActivity(i);
                } else {
                    Toast.makeText(context, "无可用浏览器，请安装浏览器", Toast.LENGTH_SHORT).show();
                }
            }
        };
        setWebViewClient(webViewClient);
        setDownloadListener(downloadListener);

    }

    //监听下载
    public DownloadListener downloadListener;

    public final void loadUrlWithHeader(String url) {
        // Headers come from the header field; loads posted before destroy are dropped here.
        if (!isDestory) {
            super.loadUrl(url, header);
        }
    }

    public final void configureCookies(WebView webView, WebSettings settings) {
        //设置允许所有方式加载cookie
        CookieManager.setAcceptFileSchemeCookies(true);
        // The file-scheme setting above is static and applies to the whole process, while
        // third-party cookies are enabled for this webView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    }

    public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // The container goes into the decor view so it covers the whole window, the webview
        // included.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        customViewContainer = new CustomViewContainer(activity);
        customViewContainer.addView(view, FULL_SCREEN_PARAMS);
        decor.addView(customViewContainer, FULL_SCREEN_PARAMS);
        // customView marks the shown state; hideCustomView and onKeyUp test it.
        customView = view;
        setStatusBarVisibility(false);
        customViewCallback = callback;

        // Each custom view that is shown requests landscapeRight, which also updates
        // MDConstants.orientationMap.
        setSreenOrientation("landscapeRight");

    }

    /**
     * Black full-screen holder for the custom views shown by showCustomView.
     */
    public static class CustomViewContainer extends FrameLayout {

        public CustomViewContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));

        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Consuming every touch that reaches it keeps taps from falling through to the page
            // beneath.
            return true;
        }
    }

    public final String getRelativeSize(int size) {
        // Converts a pixel size through MDNativeUtils with the application context; returns null
        // when neither activity is set.
        if (activity != null) {
            return String.valueOf(MDNativeUtils.getRelativeWH(size, activity.getApplicationContext()));
        } else if (fActivity != null) {
            return String.valueOf(MDNativeUtils.getRelativeWH(size, fActivity.getApplicationContext()));

        }
        return null;
    }

    public final boolean isTouchMoved(MotionEvent motionEvent) {
        // Movement counts once either axis is more than 10 px from the down point, for example a
        // move to downX + 11; an earlier true stays true.
        return touchMoved || Math.abs(motionEvent.getX() - downX) > 10 || Math.abs(motionEvent.getY() - downY) > 10;
    }

}
