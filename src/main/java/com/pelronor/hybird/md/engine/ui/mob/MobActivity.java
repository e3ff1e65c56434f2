/*
 * Hosts a mini-app, either as one WebView page or as a window stack built from a loaded config.
 * onCreate creates the WidgetUpdateManager first, then branches on the intent's launch type. Types
 * 2 and 4 inflate a layout and load one URL into webView. Any other type parses the intent's
 * params, builds frame containers in code and runs a loader permission check, whose callback
 * passes the config to loadIndex and opens the root window. Shared state in MDConstants and
 * MDWebPathUtil is written here (current activity, WebView list, orientation map, frame
 * background) and is cleared or reset in onDestroy, which also sends local restart and start-new
 * broadcasts.
 */
package com.pelronor.hybird.md.engine.ui.mob;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.pelronor.CacheManager;
import com.pelronor.CustomWebViewClient;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.bridge.OrientationSubmit;
import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.NavigationBar;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.BaseLoadedFinish;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.ViewFactory;
import com.pelronor.WidgetStorage;
import com.pelronor.ShakeDetector;
import com.pelronor.mdmodule.R;
import com.pelronor.AppManager;
import com.pelronor.WidgetUpdateManager;
import com.pelronor.AppUpdater;
import com.pelronor.PermissionCallback;
import com.pelronor.UpdateManager;
import com.pelronor.LogUtil;
import com.pelronor.MdJsExecutor;
import com.pelronor.SinglePageAware;
import com.pelronor.LaunchModel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

public class MobActivity extends BaseLoadedFinish implements OrientationSubmit, View.OnClickListener, SinglePageAware {

    public static final int DEFAULT_MODE = 1;
    /**
     * Created when the activity object is constructed, which the framework does on the main
     * thread, so its posts run on the main looper; onGranted in startLoading uses it to show the
     * failure toast.
     */
    public Handler handler = new Handler();
    // 是否为单页面模式
    public boolean isStandaloneMode = false;
    // 页面加载完成后是否继续处理
    public boolean autoLoad = true;
    // 销毁时是否请求重新启动应用
    public boolean restartRequested = false;

    // 根容器
    public FrameLayout rootView;
    // 窗口容器
    public FrameLayout windowContainer;
    // 悬浮视图容器
    public FrameLayout widgetLayout;
    /**
     * Created at most once by addFloatView and returned unchanged by getFloatView; it stays null
     * until addFloatView succeeds.
     */
    public View floatView;
    // 应用更新检测加载管理器
    public WidgetUpdateManager appLoader;

    /**
     * Parsed from the intent's paramsWhat JSON by handleIntent. Its jumpUpdate flag makes
     * startLoading skip the permission check and load the config directly. It stays null on the
     * single-page branch, because handleIntent is not called there.
     */
    public WidgetParams widgetParams;

    // 页面加载完成通知
    public FinishReceiver finishReceiver = new FinishReceiver();

    /**
     * Assigned only by initViews on the single-page branch; while it is null, onKeyDown falls
     * through to the default back handling.
     */
    public MDWebview webView = null;
    public RelativeLayout backLayout = null;
    /**
     * Driven by the chrome client installed in init: visible with the load percentage during
     * loading, gone at 100.
     */
    public ProgressBar progressBar;
    // 标题
    public TextView titleView;
    public RelativeLayout closeLayout = null;
    public ImageButton closeButton;
    public ImageButton backButton;


    /**
     * Set by openRootWindow to "mob" followed by the loader identifier, or the alias when the
     * identifier is empty, e.g. identifier abc gives mobabc; removeBrowserCache uses it as both
     * cache keys.
     */
    public String windowName;

    /**
     * Holds the handler from the most recent onPageLoadFish call; finish removes its pending
     * callbacks so the delayed loading-view handling does not run after finishing.
     */
    public Handler delayHandler = null;

    @Override
    public boolean isSinglePage() {
        return isStandaloneMode;
    }

    /**
     * Adds the loader-created float view to widgetLayout at most once: later calls do nothing
     * because floatView is already set, and nothing happens while the config is null. With
     * statusBarAppearance on, the view is pushed down by the status bar height passed through
     * dip2px, and it always gets 10dp right padding. It needs appLoader to be non-null and
     * buildLayout to have created widgetLayout.
     */
    public final void addFloatView() {
        ConfigInfo configInfo = appLoader.getConfigInfo();
        if (floatView == null && configInfo != null) {
            floatView = appLoader.createFloatView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (configInfo.appSetting != null && configInfo.appSetting.statusBarAppearance) {
                params.topMargin = DensityUtil.dip2px(this, MDNativeUtils.getStatusBarHeight(this));
            }
            floatView.setPadding(0, 0, DensityUtil.dip2px(this, 10), 0);
            widgetLayout.addView(floatView, params);
        }
    }


    /**
     * Drops the cached browser entry keyed by windowName, which is passed as both the page and the
     * window key; it is skipped when getTopWindow returns null.
     */
    public final void removeBrowserCache() {
        if (getTopWindow() == null) {
            return;
        }
        String pageName = windowName;
        MDBrowserCache.removeCahceMDBrowser(pageName, pageName);
    }

    /**
     * 检测更新
     */
    public final void checkVersion(ConfigInfo configInfo) {
        // Loader builds check through UpdateManager's loader version URL. Otherwise only release
        // builds whose config has both appuid and useruid query AppUpdater's status URL; in every
        // other case no check runs.
        if (MDConstants.ISAPPLOADER) {
            UpdateManager um = new UpdateManager(this);
            String versionUrl = um.buildLoaderVersionUrl();
            um.setUpdateUrl(versionUrl);
            um.checkUpdate();
        } else if (MDConstants.PATH_REALSE && configInfo != null) {
            if (configInfo.appInfo != null && !TextUtils.isEmpty(configInfo.appInfo.appuid) && !TextUtils.isEmpty(configInfo.appInfo.useruid)) {
                AppUpdater updater = new AppUpdater(this);
                String versionUrl = updater.buildStatusUrl(configInfo.appInfo.useruid, configInfo.appInfo.appuid);
                updater.setSourceVersion(versionUrl);
                updater.request(null);
            }
        }
    }

    /**
     * Hides the loader's loading view. The 1-second timer from onPageLoadFish calls this when
     * autoLoad is true; the null check covers calls made after onDestroy has cleared appLoader.
     */
    public void handleLoadError() {
        if (appLoader != null) {
            appLoader.hideLoadingView(this);
        }
    }

    /**
     * Writes SCREEN_ORIENTATION_UNSPECIFIED straight into the activity's private mActivityInfo
     * through reflection, bypassing setRequestedOrientation. Any exception from the field lookup,
     * access or cast is printed and yields false; otherwise the result is true. fixOrientationOreo
     * calls it only for translucent activities on API 26.
     */
    public final boolean forceUnspecifiedOrientation() {
        try {
            Field actInfo = Activity.class.getDeclaredField("mActivityInfo");
            actInfo.setAccessible(true);
            ActivityInfo actInfoObj = (ActivityInfo) actInfo.get(this);
            actInfoObj.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            actInfo.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public View getFloatView() {
        return floatView;
    }

    @Override
    public void finish() {
        // Empties the decor view before the base finish so the content disappears at once. It then
        // cancels delayHandler's pending tasks and sets the transition, passing the same animation
        // resource for both enter and exit.
        ViewGroup vg = (ViewGroup) getWindow().getDecorView();
        vg.removeAllViews();

        super.finish();

        if (null != delayHandler) delayHandler.removeCallbacksAndMessages(null);
        overridePendingTransition(R.anim.down_from_out, R.anim.down_from_out);

    }

    public LaunchModel getAppLoader() {
        return appLoader;
    }

    /**
     * 处理启动 Intent 中的推送数据与参数
     */
    public final void handleIntent() {
        Intent intent = getIntent();

        // 极光推送点击
        if (intent != null && !TextUtils.isEmpty(intent.getAction())
                && intent.getAction().equals("jpush")) {
            // Only for the push action: the payload extra is kept in pushData, which
            // handleSplashFinish later forwards to the root window's page.
            Bundle data = getIntent().getExtras();
            if (data != null) {
                pushData = data.getString("jpushData");
            }
            LogUtil
                    .log("", 1, pushData, 0);
        }


        // 在这个方法中获取首次点击传过来的参数
        if (intent != null) {
            // paramsWhat carries JSON. The whole object is mapped to WidgetParams, and each entry
            // of its nested params object is cached through CacheManager as a string, e.g.
            // {"params":{"a":1}} stores key a with value "1".
            String whatData = intent.getStringExtra("paramsWhat");
            if (!TextUtils.isEmpty(whatData)) {
                widgetParams = MDJsonUtil.fromJson(whatData, WidgetParams.class);
            }
            JSONObject jsonObject = JSONObject.parseObject(whatData);
            // Only the nested params object is cached; if the key is missing or parsing gave null,
            // jsonObject ends up null and nothing is stored.
            jsonObject = jsonObject == null ? null : jsonObject.getJSONObject("params");
            if (jsonObject != null) {
                Set<String> keys = jsonObject.keySet();
                for (String key : keys) {
                    // Values go through toString, so numbers and nested objects are cached as
                    // their text form.
                    String value = jsonObject.get(key).toString();
                    CacheManager.getInstance(this).putValue(this, key, value);
                }
            }
        }

    }

    /**
     * Set by handleIntent for push launches and read in handleSplashFinish; it stays null when the
     * launch was not a push.
     */
    public String pushData = null;

    /**
     * In loader builds this returns null when no widget is stored locally; otherwise it reads the
     * config through MDConfigLoad using the application context.
     */
    public final ConfigInfo handleLoadConfigInfo() {
        if (MDConstants.ISAPPLOADER) {
            // 本地无可用应用时不加载配置
            if (!WidgetStorage.hasLocalWidget()) {
                return null;
            }

        }
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(getApplicationContext());
        return configInfo;
    }

    @Override
    public void handleSplashFinish() {
        // After the base splash handling, passes pushData to the JS function nofifycationClicked
        // in the main webview of the window named root, on the UI thread. Nothing happens when
        // there is no payload or no root window.
        super.handleSplashFinish();
        if (!TextUtils.isEmpty(pushData)) {
            MDWindow root = getMdFragmentManager()
                    .findWindowFragment("root");
            if (root != null) {
                MdJsExecutor.callFunctionOnUiThread(root.getMainWebview(), "nofifycationClicked",
                        new String[]{pushData});
            }
        }
    }

    /**
     * Only on API 26 with a translucent or floating window style does this clear the orientation
     * through reflection; the setRequestedOrientation override below drops orientation requests in
     * the same case.
     */
    public void fixOrientationOreo() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentActivity()) {
            forceUnspecifiedOrientation();
        }
    }

    /**
     * Installs the chrome client used in single-page mode. Progress below 100 shows the bar with
     * that value, and 100 hides it. The title comes from the intent's title extra when it is
     * non-empty, else from the page's own title. It must run after initViews has found webView,
     * progressBar and titleView.
     */
    public final void init() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String titleName = getIntent().getExtras().getString("title");
                if (TextUtils.isEmpty(titleName)) {
                    titleView.setText(title);
                } else {
                    titleView.setText(titleName);
                }
            }
        });
    }

    /**
     * Registers a lifecycle listener that makes this activity visible once a SplashActivity is
     * destroyed; the other callbacks do nothing. Each call adds another listener to AppManager.
     */
    public void initDispalyListener() {
        AppManager.getInstance().addLifecycleListener(new ActivityLifecycleListener() {
            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // 启动页销毁后显示本页面
                if (activity instanceof SplashActivity) {
                    setVisible(true);
                }
            }
        });
    }

    /**
     * Builds the window-mode layout in code. A transparent root holds the window container, whose
     * id matches setContainerViewId so window fragments are placed in it. A test-environment badge
     * comes next, and then a full-size widgetLayout when appLoader exists. Views added later draw
     * above earlier ones, so float views sit over the windows. Soft input is set to resize and
     * start hidden before the content view is set.
     */
    public final void buildLayout() {

        rootView = ViewFactory.createFrameLayout(getApplicationContext());
        rootView.setBackgroundColor(Color.TRANSPARENT);
        rootView.setId(65538);

        windowContainer = ViewFactory.createFrameLayout(getApplicationContext());
        // 与 setContainerViewId 返回的 id 一致
        windowContainer.setId(65537);
        rootView.addView(windowContainer);

        // A 50dp square badge pinned top-right, added only in the test environment.
        if (AppManager.getInstance().isTestEnvironment()) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(MDResourcesUtil.getResDrawableID("icon_test"));
            imageView.setAdjustViewBounds(true);
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                    DensityUtil.dip2px(this, 50), DensityUtil.dip2px(this, 50));
            imageLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            rootView.addView(imageView, imageLayoutParams);
        }
        // widgetLayout is created only when appLoader exists, and addFloatView and attachFloatView
        // place views into it.
        if (appLoader != null) {
            widgetLayout = new FrameLayout(this);
            widgetLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            widgetLayout.setId(65539);
            rootView.addView(widgetLayout);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(rootView);
    }

    /**
     * view初始化
     */
    public void initViews() {
        // Views are found by resource name through MDResourcesUtil, so the mainacitivity layout
        // from setMainLayout must already be the content view.
        webView = findViewById(MDResourcesUtil.getResIdID("webView"));
        progressBar = findViewById(MDResourcesUtil.getResIdID("progressBar"));
        // Publishes this activity globally and hands it to the webview before any page loads.
        MDConstants.mActivity = this;
        // 给mwebview设置activity的引用
        webView.setActivity(this);
        backLayout = findViewById(MDResourcesUtil.getResIdID("backlayout"));
        backButton = findViewById(MDResourcesUtil.getResIdID("ivToolbarBack"));
        closeLayout = findViewById(MDResourcesUtil.getResIdID("closelayout"));
        closeButton = findViewById(MDResourcesUtil.getResIdID("ivClose"));
        titleView = findViewById(MDResourcesUtil.getResIdID("web_title"));
        String titleStr = getIntent().getExtras().getString("oogeNameWhat");
        titleView.setText(titleStr);
        String webUrl;
        // Launch type 2 loads the config's defaultSrc from appLoader; any other type, which in
        // onCreate can only be 4, loads the OutSideUrl extra.
        if(getIntent().getExtras().getInt("LunchModelTypeWhat") == 2){
            webUrl = appLoader.getConfigInfo().defaultSrc;
        }else{
            webUrl = getIntent().getExtras().getString("OutSideUrl");
        }
        webView.loadUrl(webUrl);
        // Added to the shared WebView list only once; onDestroy clears that list.
        if (!MDConstants.webviewList.contains(webView))
            MDConstants.webviewList.add(webView);
        init();
        // The back views simulate a back key and the close views finish the activity, as
        // dispatched in onClick.
        backLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);

    }

    public final void  setMainLayout(){
        // Inflates the single-page layout by resource name; initViews relies on the ids inside it.
        setContentView(MDResourcesUtil.getResLayoutID("mainacitivity"));
    }

    /**
     * 应用配置并打开根窗口
     */
    public final void loadIndex(final ConfigInfo configInfo) {
        // A null config or an empty defaultSrc logs a message and returns before any setting is
        // applied or any window is opened.
        if (configInfo == null) {
            LogUtil.log("", 0, "同步html文件出错", 0);
            return;
        }
        if (TextUtils.isEmpty(configInfo.defaultSrc)) {
            LogUtil.log("", 0, "读取config.json配置文件出错", 0);
            return;
        }
        // File logging turns on only for debugMode configs in non-release builds.
        if (configInfo.appSetting != null && configInfo.appSetting.debugMode && !MDConstants.PATH_REALSE) {
            LogUtil.logToFile = Boolean.TRUE;
        }
        if (null != configInfo.appSetting) {
            String orientation = configInfo.appSetting.appOrientation;
            if (!TextUtils.isEmpty(orientation)) {
                // Orientation names are mapped in setSreenOrientation; an unrecognised name leaves
                // the orientation unchanged.
                setSreenOrientation(orientation);
            }
        }

        if (configInfo.appSetting != null && !MDTextUtil.isEmpty(configInfo.appSetting.frameBackground)) {
            // Replaces the global frame background only when the config supplies one.
            MDConstants.FRAME_BACKGROUNDCOLOR = configInfo.appSetting.frameBackground;
        }
        // runOnUiThread runs the immersion setup immediately when already on the UI thread and
        // posts it otherwise, so loadIndex can be called from either.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (configInfo.appSetting != null) {
                    ImmersionUtils.ins().setImmersion(MobActivity.this, configInfo.appSetting.statusBarAppearance,
                            configInfo.appSetting.statusBarColor, configInfo.appSetting.navigationBarTransparent,
                            configInfo.appSetting.navigationBarAppearance, configInfo.appSetting.navigationBarAlpha);
                }
            }
        });

        // 全屏参数
        if (null != configInfo.appSetting && configInfo.appSetting.fullScreen) {
            // Full-screen flags are set only when the config asks for them.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The shake listener is registered before the root window opens; shake events are
        // dispatched to the window named root.
        shake();
        openRootWindow(configInfo);
    }

    /**
     * Creates the loader and initialises it from the launch intent; onCreate shows a failure toast
     * and finishes on any exception thrown here.
     */
    public final void initLoader() throws Exception {
        appLoader = new WidgetUpdateManager();
        appLoader.init(getApplication(), MobActivity.this, getIntent());
    }

    /**
     * Reads the Window styleable array from the platform's internal R class through reflection,
     * obtains this theme's values for it, and passes them to ActivityInfo.isTranslucentOrFloating.
     * Any reflection failure is printed and the result stays false.
     */
    public final boolean isTranslucentActivity() {
        boolean result = false;
        try {
            // 获取真实属性
            int[] attrs = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            TypedArray ta = MobActivity.this.obtainStyledAttributes(attrs);

            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            boolean isTranslucentOrFloating = (Boolean) m.invoke(null, ta);

            m.setAccessible(false);
            result = isTranslucentOrFloating;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public final void startLoading() {
        if (appLoader == null) return;
        // With jumpUpdate set, the permission check is skipped: a null config only hides the
        // loading view, otherwise loadIndex runs directly.
        if (widgetParams != null && widgetParams.jumpUpdate) {
            if (appLoader != null) {
                final ConfigInfo configInfo = appLoader.getConfigInfo();
                if (configInfo == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appLoader.hideLoadingView(MobActivity.this);
                        }
                    });
                    return;
                }

                loadIndex(configInfo);
            }

            return;
        }

        // 检查权限
        appLoader.checkPermission(new PermissionCallback() {

            // onGranted checks this reference before posting the failure toast, so nothing is
            // posted once the activity has been collected.
            public WeakReference<Activity> activityRef = new WeakReference<Activity>(MobActivity.this);

            @Override
            public void onDenied() {

                // Attaches the loader's float view to widgetLayout, except in single-page mode.
                if (appLoader != null && !isStandaloneMode) {
                    appLoader.attachFloatView(MobActivity.this, widgetLayout);
                }
            }

            @Override
            public void onResult(final int state, boolean auto) {
                // 0、3：继续加载；1：结束并请求重启；2：结束
                if (state == PermissionCallback.TYPE_GRANTED
                        || state == PermissionCallback.TYPE_UNKNOWN) {
                    // autoLoad decides whether the 1-second timer from onPageLoadFish later hides
                    // the loading view.
                    autoLoad = auto;
                } else {

                    // TYPE_DENIED finishes with restartRequested set, so onDestroy broadcasts the
                    // restart intent. TYPE_NEVER_ASK just finishes. Every state that is neither
                    // granted nor unknown returns here without loading.
                    if (state == PermissionCallback.TYPE_DENIED) {
                        restartRequested = true;
                        finish();
                    } else if (state == PermissionCallback.TYPE_NEVER_ASK) {
                        finish();
                    }
                    return;
                }
                if (appLoader != null) {
                    final ConfigInfo configInfo = appLoader.getConfigInfo();
                    if (configInfo == null) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appLoader.hideLoadingView(MobActivity.this);
                            }
                        });
                        return;
                    }
                    // TYPE_UNKNOWN counts as newly downloaded: it attaches the float view and
                    // registers finishReceiver, so the loading view hides when a page finishes.
                    // TYPE_GRANTED goes straight to loadIndex without either step.
                    boolean newlyDownloaded = state == PermissionCallback.TYPE_UNKNOWN;
                    if (newlyDownloaded) {
                        if (appLoader != null && !isStandaloneMode) {
                            appLoader.attachFloatView(MobActivity.this, widgetLayout);
                        }

                        // 加载完毕后控制框隐藏
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MobActivity.this);
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(CustomWebViewClient.pageFinishedAction);
                        lbm.registerReceiver(finishReceiver, intentFilter);
                    }
                    loadIndex(configInfo);
                }
            }

            @Override
            public void onGranted() {

                // This callback reports a load failure: unless the activity has been collected, it
                // posts a toast and calls onLoadFailed on the main thread.
                if (activityRef.get() == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activityRef.get(), "加载失败", Toast.LENGTH_SHORT).show();
                        if (appLoader != null) {
                            appLoader.onLoadFailed();
                        }
                    }

                });

            }

        }, true);
    }

    @Override
    public void onClick(View v) {
        // Back views send a simulated back key, so the WebView history handling in onKeyDown
        // applies. Close views finish directly. Ids are resolved by name on every click.
        if (MDResourcesUtil.getResIdID("backlayout") == v.getId() || MDResourcesUtil.getResIdID("ivToolbarBack") == v.getId()) {
            sendKeyEvent(KeyEvent.KEYCODE_BACK);
        } else if (v.getId() == MDResourcesUtil.getResIdID("closelayout") || v.getId() == MDResourcesUtil.getResIdID("ivClose")) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so it comes first, ahead of
        // both layout paths.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // 配置启动页面，这里决定使用哪个主题
        setTheme(MDResourcesUtil.getResStyleID("splashTheme"));
        // 透明android 8.0兼容处理
        fixOrientationOreo();
        try {
            // On failure, the early return stops either layout path from running.
            initLoader();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 启动类型 2、4 为单页面模式
        if (getIntent().getIntExtra("LunchModelTypeWhat", 0) == 2 || getIntent().getIntExtra("LunchModelTypeWhat", 0) == 4) {
            // Single-page mode: an inflated layout and one WebView, without the config and
            // permission flow.
            isStandaloneMode = true;
            setMainLayout();
            initViews();
        } else {
            // The order matters: handleIntent sets widgetParams, which startLoading reads, and
            // buildLayout creates widgetLayout before the permission callbacks attach float views
            // to it.
            handleIntent();
            buildLayout();
            startLoading();
        }


    }

    @Override
    public void onDestroy() {
        // Cleans up shared state. It drops this window's browser cache, resets the path globals to
        // the default widget path, stops and destroys the loader and clears the shared WebView
        // list.
        removeBrowserCache();
        super.onDestroy();
        MDWebPathUtil.URL_HTML_PATH_REALSE = null;
        MDWebPathUtil.URL_HTML_PATH_SD = null;
        MDWebPathUtil.URL_PATH_WIDGET = MDWebPathUtil.URL_BATH_PATH + MDWebPathUtil.WIDGETNAME + "/";
        if (appLoader != null) {
            appLoader.stop();
            appLoader.destroy();
            appLoader = null;
        }
        MDConstants.webviewList.clear();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        // LocalBroadcastManager ignores a receiver that was never registered, so this is harmless
        // when finishReceiver was not registered.
        lbm.unregisterReceiver(finishReceiver);
        // The restart broadcast carries the original identification and paramsWhat and sets
        // isShowSplashActivity to false; the start-new broadcast is sent on every destroy.
        if (restartRequested) {
            Intent intent = new Intent("com.pelronor.micro.restart");
            intent.putExtra("identification", getIntent().getStringExtra("identification"));
            intent.putExtra("paramsWhat", getIntent().getStringExtra("paramsWhat"));
            intent.putExtra("isShowSplashActivity", false);
            lbm.sendBroadcast(intent);
        }
        Intent intent = new Intent("com.pelronor.micro.startnew");
        lbm.sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView == null)
                return super.onKeyDown(keyCode, event);
            // With history, back navigates within the page and switches the cache mode to prefer
            // cached content; that mode stays set for later loads. Without history, the activity
            // finishes and the key still goes to super.
            if (webView.canGoBack()) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.goBack();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // Only local-notification intents are handled: their extra string is dispatched as a
        // notifyclicked event through the window manager.
        if ("com.pelronor.sendLocalNotification".equals(data.getAction())) {

            //parse extra
            String extra = data.getStringExtra("extra");

            getMdFragmentManager().dispatchEvent("notifyclicked", extra);
        }
    }

    @Override
    public void onPageLoadError() {
        // Hides the loading view when a page fails to load; a null appLoader, as after onDestroy,
        // skips it.
        if (appLoader != null) {
            appLoader.hideLoadingView(this);
        }
    }

    @Override
    public void onPageLoadFish() {
        // 启动容错
        delayHandler = new Handler();
        // After 1000 ms, hides the loading view if autoLoad is still true; finish cancels this
        // when it runs first. Each call replaces delayHandler with a new Handler.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (autoLoad) {
                    handleLoadError();
                }
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the permission result on to PermissionUtils after the base handling.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Builds the root WindowParam: the name comes from the identifier or the alias, and the URL is
     * defaultSrc resolved to a native path. Slide-back is off, a fade animation is set, and
     * optional navigationBar and progress objects are parsed from the paramsWhat JSON. With a null
     * config only the name is set before startWindow shows it.
     */
    public final void openRootWindow(ConfigInfo configInfo) {
        WindowParam param = new WindowParam();
        String identifier = appLoader.getIdentifier();
        if (!TextUtils.isEmpty(identifier)) {
            windowName = "mob" + identifier;
        } else {
            windowName = "mob" + appLoader.getAlias();
        }
        param.name = windowName;
        if (configInfo != null) {

            // Also hands configInfo.appParam to setSchemeData below.
            param.url = configInfo.defaultSrc;
            param.realUrl = MDWebPathUtil.getUrlNativePath(this, param.url, null);
            param.slidBackEnabled = false;
            param.mdpageParams = configInfo.appParam;
            WindowAnimation animation = new WindowAnimation();
            animation.setType("fade");
            param.animation = animation;
            String whatData = getIntent().getStringExtra("paramsWhat");
            JSONObject obj = JSONObject.parseObject(whatData);

            if (obj != null && obj.containsKey("navigationBar")) {
                NavigationBar navigationBar = MDGsonUtil.getInstance().fromJson(obj.getString("navigationBar"), NavigationBar.class);
                param.navigationBar = navigationBar;
            }
            if (obj != null && obj.containsKey("progress")) {
                MDProgress mdProgress = MDGsonUtil.getInstance().fromJson(obj.getString("progress"), MDProgress.class);
                param.progress = mdProgress;
            }

            // 设置scheme数据
            setSchemeData(configInfo.appParam);
        }
        startWindow(param);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26 with a translucent style, every request is dropped, so submit and
        // setSreenOrientation have no effect there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentActivity()) {
            // 8.0透明主题，跳过
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Maps config names to ActivityInfo constants and stores the same value under appOrientation
     * and root in the shared orientationMap, e.g. landscapeLeft becomes
     * SCREEN_ORIENTATION_LANDSCAPE; an unrecognised name changes nothing.
     */
    public final void setSreenOrientation(String orientation) {
        if ("unknown".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("portraitUpsideDown".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if ("landscapeLeft".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("landscapeRight".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("appOrientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            MDConstants.orientationMap.put("root", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /**
     * 摇动事件处理器
     */
    public void shake() {
        // A new detector is created on each call, and each shake dispatches a shake event targeted
        // at root.
        ShakeDetector shakeDetector = new ShakeDetector(this);
        shakeDetector.register(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                getMdFragmentManager().dispatchEvent("shake", "root");
            }
        });
    }

    @Override
    public void submit(int orientation) {
        // Orientation requests from the bridge go through the overridden setRequestedOrientation.
        setRequestedOrientation(orientation);
    }

    /**
     * Handles the first page-finished broadcast after a fresh download: it hides the loading view
     * and then unregisters itself, so later page loads do not repeat this.
     */
    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            appLoader.hideLoadingView(MobActivity.this);
            // 领取到通知把自己反注册掉
            LocalBroadcastManager.getInstance(MobActivity.this).unregisterReceiver(finishReceiver);

        }
    }

    public static void destroyWebView(MDWebview webView) {
        // Returns early for a view already flagged as destroyed. Otherwise it cleans each module
        // from the webview's module manager, detaches the view from its parent, removes its
        // children and destroys it.
        if (webView.isDestory)
            return;
        HashMap<String, MDModule> mdModules = webView.getMdModleManager().getModules();
        Set<String> keys = mdModules.keySet();
        if (keys != null) {
            for (String key : keys) {
                MDModule mdModule = mdModules.get(key);
                mdModule.clean();
            }
        }
        ViewParent parent = webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public int setContainerViewId() {
        // Must equal the id given to windowContainer in buildLayout, so window fragments are
        // placed in that container.
        return 65537;
    }

    /**
     * 模拟按键事件
     *
     * @param keyCode 键值，如 KeyEvent.KEYCODE_BACK
     */
    public void sendKeyEvent(final int keyCode) {

        // Instrumentation's synchronous key injection must not run on the main thread, so the back
        // key is sent from a new thread and then arrives at onKeyDown; exceptions are only
        // printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
