/*
 * Main screen of the hybrid engine. onCreate builds a full-screen frame layout whose inner
 * container hosts the window fragments, loads the app config, registers a network receiver and a
 * one-time keyboard-height probe, then calls checkWidget, which ends in loadIndex either at once
 * or after an asynchronous widget unpack. loadIndex applies config settings (logging, orientation,
 * frame background, status bar, full screen), starts shake detection and opens the "root" window
 * from defaultSrc and defaultFrames. Update checking branches from checkVersion into a micro-app
 * verify request, the loader UpdateManager or the release AppUpdater. When the shared ActivityHost
 * callback reports a non-zero code, the splash request and a silent main-widget download follow.
 * Push data from the launching intent is held until the splash finishes and then handed to the
 * root window's webview.
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelronor.AppGlobals;
import com.pelronor.LogForwarder;
import com.pelronor.WidgetManager;
import com.pelronor.hybird.md.engine.bridge.OrientationSubmit;
import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.ui.dialog.CustomTextView;
import com.pelronor.hybird.md.engine.util.ActivityUtils;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.window.MDWindow;
import com.pelronor.immersionbar.ImmersionUtils;
import com.pelronor.ViewFactory;
import com.pelronor.WidgetStorage;
import com.pelronor.ShakeDetector;
import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.CheckResourceResult;
import com.pelronor.microapplication.entity.MicResource;
import com.pelronor.UpdateDialogFragment;
import com.pelronor.AppUpdater;
import com.pelronor.UpdateManager;
import com.pelronor.LogUtil;
import com.pelronor.MdJsExecutor;
import com.pelronor.ReceiverRegistration;
import com.pelronor.ActivityHost;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMainActivity extends BaseLoadedFinish implements OrientationSubmit {
    /**
     * 解决横竖屏切换，fragment重影的问题
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:support:fragments";
    /**
     * Inner container for window fragments; onCreate gives it the same id that setContainerViewId
     * returns.
     */
    private FrameLayout viewContainer;

    @Override
    public int setContainerViewId() {
        // Must equal the id set on viewContainer in onCreate; if one is changed without the other,
        // fragments are placed into a view that does not exist.
        return 65537;
    }

    /**
     * Set in onCreate only when the launching intent's action is "jpush", read in
     * handleSplashFinish, and never cleared afterwards.
     */
    private String jpushData = null;

    /**
     * 注册广播监听者
     */
    public Map<String, ReceiverRegistration> broadcastReceiverMap = new HashMap<>();

    public static final int permissionRequestWaht = 1;

    /**
     * Runs handleLoadConfigInfo on a background thread and passes the result, possibly null, to
     * loadIndex on the main thread, which makes it the asynchronous counterpart of the synchronous
     * call in onCreate.
     */
    public class ConfigLoadTask extends AsyncTask<Void, Void, ConfigInfo> {
        @Override
        public ConfigInfo doInBackground(Void... params) {
            return handleLoadConfigInfo();
        }

        @Override
        public void onPostExecute(ConfigInfo result) {
            loadIndex(result);
        }
    }

    /**
     * In loader mode a failed widget sync returns null before any config is read, and loadIndex
     * then logs the sync error and stops. Otherwise the default config is loaded on the calling
     * thread.
     */
    public ConfigInfo handleLoadConfigInfo() {
        if (MDConstants.ISAPPLOADER && !WidgetStorage.syncWidgets()) {
            return null;
        }
        return MDConfigLoad.loadConfigInfo(getApplicationContext());
    }


    public void loadIndex(ConfigInfo configInfo) {
        // The update check runs before the null checks below, so checkVersion may receive a null
        // config and must handle it. Subclasses can return false from shouldPerformUpdateCheck to
        // skip it.
        if (shouldPerformUpdateCheck()) {
            checkVersion(configInfo);
        }

        // A null config or an empty defaultSrc logs and returns before any window is opened, so
        // the screen stays empty and no shake listener is registered.
        if (configInfo == null) {
            LogUtil.log("", 0, "同步html文件出错", 0);
            return;
        }

        if (TextUtils.isEmpty(configInfo.defaultSrc)) {
            LogUtil.log("", 0, "读取config.json配置文件出错", 0);
            return;
        }

        // logToFile becomes true only when both the config's debugMode and the application's debug
        // switch are on; without appSetting the previous value is kept.
        if (configInfo.appSetting != null) {
            if (configInfo.appSetting.debugMode && MDApplication.getInstance().isShowDebug()) {
                LogUtil.logToFile = true;
            } else {
                LogUtil.logToFile = false;
            }
        }

        if (configInfo.appSetting != null) {
            String orientation = configInfo.appSetting.appOrientation;
            // An empty orientation leaves the requested orientation as it is, and
            // setSreenOrientation ignores names it does not know.
            if (!TextUtils.isEmpty(orientation)) {
                setSreenOrientation(orientation);
            }
        }

        if (configInfo.appSetting != null && !MDTextUtil.isEmpty(configInfo.appSetting.frameBackground)) {
            // This is a global static, so every later reader of FRAME_BACKGROUNDCOLOR sees the
            // config's value, not just this activity.
            MDConstants.FRAME_BACKGROUNDCOLOR = configInfo.appSetting.frameBackground;
        }

        // setImmersionBar reloads the config itself instead of using configInfo, so the status bar
        // follows the default config even when loadIndex was given a resource config.
        setImmersionBar(this);

        // Full-screen flags are set after the immersion bar has been applied.
        if (configInfo.appSetting != null && configInfo.appSetting.fullScreen) {
            //全屏模式
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

        //摇一摇监听
        shake();

        // This is the only place the root window is opened, and it is reached only after every
        // check above passes.
        openRootWindow(configInfo);
    }

    /**
     * 检测是否要更新
     *
     * @param configInfo
     */
    private void checkVersion(ConfigInfo configInfo) {
        //判断是否显示debug模式
        if (MDApplication.getInstance().isShowDebug() && configInfo != null && configInfo.appSetting != null) {
            // In a debug build that has appSetting, the update check is skipped unless
            // debugCheckUpdate is set. Release builds and configs without appSetting always go on
            // to the update request.
            if (!configInfo.appSetting.debugCheckUpdate) {
                return;
            }
        }

        // The fields below are filled in order inside the try, so a JSONException keeps whatever
        // was read before it. For example, a missing "update" key leaves updateMicro false and the
        // params empty even though fromMicroUrl was already read, so the loader or release path
        // runs instead.
        String version = "";
        String fromMicroUrl = "";
        boolean updateMicro = false;//是否更新微应用
        Map<String, String> params = new HashMap<>();
        String mdjson = MDModlueUtil.getMicAppConfigInfo(this);
        if (!MDTextUtil.isEmpty(mdjson)) {
            try {
                JSONObject object = new JSONObject(mdjson);
                JSONObject androidobj = object.getJSONObject("android");
                // Kept in a field because the debug dialog in iUpdateAppCallback prints it later.
                android_channel = androidobj.getString("channel");
                fromMicroUrl = object.getString("url");
                updateMicro = object.getBoolean("update");
                version = MDResourcesUtil.getPackageVersion();
                params.put("version", version);
                params.put("channel", android_channel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        runMdlifeUpdate(configInfo, updateMicro, fromMicroUrl, params);
    }

    /**
     * Shared callback for AppUpdater requests made from runMdlifeUpdate. A non-zero errcode starts
     * the splash request and then the widget package check; in debug builds every result is also
     * shown in a dialog.
     */
    private ActivityHost iUpdateAppCallback = new ActivityHost() {

        @Override
        public Activity getActivity() {
            return MDMainActivity.this;
        }

        @Override
        public void onEvent(int errcode, String backInfo, String url) {
            if (errcode != 0) {
                checkSplash();

                //检测widget包是否需要升级
                checkWidgetUpdate();
            }
            if (MDApplication.getInstance().isShowDebug()) {
                String developinfo = "更新地址：" + url + "\n渠道id：" + android_channel + "\n更新返回：";
                String showInfo = developinfo + backInfo;
                CustomTextView view = new CustomTextView(MDMainActivity.this);
                view.setText(showInfo);
                // The response is appended last, so its index and length mark the part of the text
                // that is coloured red below.
                int startIndex = showInfo.indexOf(backInfo);
                SpannableString value = new SpannableString(view.getText());
                value.setSpan(new ForegroundColorSpan(Color.RED),
                        startIndex,
                        startIndex + backInfo.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(value);
                // The dialog's only button just dismisses it; it has no other effect on the update
                // flow.
                showCancelDialog("检测更新", view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * 获取最新版本信息更新
     *
     * @param configInfo
     * @param updateMicro
     * @param fromMicroUrl
     * @param params
     */
    private void runMdlifeUpdate(ConfigInfo configInfo, boolean updateMicro, String fromMicroUrl, Map<String, String> params) {
        // Exactly one path is chosen. If the micro-app flag is set, it verifies against
        // fromMicroUrl. Otherwise loader mode asks UpdateManager with the loader version URL, and
        // release mode with appuid and useruid both present asks AppUpdater for the app's status.
        // In any other case no request is made.
        if (updateMicro) {
            runMicroAppUpdate(fromMicroUrl, params, iUpdateAppCallback);
        } else {
            if (MDConstants.ISAPPLOADER) {
                UpdateManager updateManager = new UpdateManager(this);
                updateManager.setUpdateUrl(updateManager.buildLoaderVersionUrl());
                updateManager.checkUpdate();
            } else {
                //正式模式，检测是否要更新
                if (MDConstants.PATH_REALSE && configInfo != null && configInfo.appInfo != null && !TextUtils.isEmpty(configInfo.appInfo.appuid)
                        && !TextUtils.isEmpty(configInfo.appInfo.useruid)) {
                    AppUpdater appUpdater = new AppUpdater(this);
                    // The status URL is built from appuid and the config's own appInfo.version,
                    // which checkWidget and the widget download keep aligned with the installed
                    // versionName.
                    appUpdater.setSourceVersion(appUpdater.buildStatusUrl(configInfo.appInfo.appuid, configInfo.appInfo.version));
                    //获取最新版本
                    appUpdater.request(iUpdateAppCallback);
                }
            }
        }
    }

    public void runMicroAppUpdate(String fromMicroUrl, Map<String, String> params, ActivityHost iActivityHost) {
        // An empty URL makes this a no-op, so no callback fires and the splash and widget checks
        // do not run.
        if (!MDTextUtil.isEmpty(fromMicroUrl)) {
            AppUpdater appUpdater = new AppUpdater(this);
            // "/client/app/verify" is appended to the base URL, and the version and channel params
            // travel as request headers, not as query parameters.
            appUpdater.setSourceVersion(fromMicroUrl + "/client/app/verify");
            appUpdater.setHeaders(params);
            appUpdater.request(iActivityHost);
        }

    }

    /**
     * Null until checkVersion parses the micro-app config; the debug dialog shows null otherwise.
     */
    private String android_channel;

    private MicResource micResource;

    /**
     * 检测开屏页
     */
    public void checkSplash() {
        // Without an orientation in the config, width and height stay 0 and direction stays 2.
        String splashUrl;
        int width = 0;
        int height = 0;
        int direction = 2;
        String id;
        boolean splashControl;

        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(getApplicationContext());
        if (configInfo == null || configInfo.appSetting == null) {
            return;
        }
        splashUrl = configInfo.appSetting.splashServer;
        splashControl = configInfo.appSetting.splashMDControl;
        String appOrientation = configInfo.appSetting.appOrientation;
        if (!TextUtils.isEmpty(appOrientation)) {
            width = DensityUtil.getScreenWidth(this);
            height = DensityUtil.getScreenHeight(this);
            // The landscape names swap the measured values: a screen reporting width 1080 and
            // height 2340 sends width 2340, height 1080 and direction 1.
            if ("landscapeLeft".equals(appOrientation) || "landscapeRight".equals(appOrientation)) {
                direction = 1;
                int temp = height;
                height = width;
                width = temp;
            } else {
                direction = 2;
            }
        }
        Map<String, String> params = new HashMap<>();
        // The splash request is sent only when splashMDControl is set and the config names the app.
        // Otherwise checkSplash does nothing beyond loading the config.
        if (splashControl && configInfo.appInfo != null) {
            params.put("width", width + "");
            params.put("height", height + "");
            params.put("direction", direction + "");
            id = configInfo.appInfo.appuid;
            params.put("app_id", id);
            UpdateManager updateManager = new UpdateManager(this);
            // The activity is passed along with the request parameters to
            // UpdateManager.fetchSplash.
            updateManager.fetchSplash(splashUrl, params, this);
        }
    }

    /**
     * Hook for subclasses; returning false stops loadIndex from calling checkVersion.
     */
    public boolean shouldPerformUpdateCheck() {
        return true;
    }

    public void setKeyEventListener(KeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }

    /**
     * Optional single listener, replaced by each setKeyEventListener call.
     */
    public KeyEventListener keyEventListener;

    public interface KeyEventListener {
        void onEvent(String event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (null != keyEventListener) {
            // Called for every key event, both down and up, before normal dispatch.
            // KeyEvent.getCharacters is filled by Android only for ACTION_MULTIPLE character
            // events, so the listener often receives null.
            keyEventListener.onEvent(event.getCharacters());
        }
        // The event always continues to the default dispatch, so the listener cannot consume it.
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void handleSplashFinish() {
        // Base handling runs first, so the root window is looked up only after the splash is
        // finished.
        super.handleSplashFinish();
        //透传是否有推送消息
        if (!TextUtils.isEmpty(jpushData)) {
            // If the root window has not been created yet, the push payload is dropped without a
            // retry.
            MDWindow rootFragment = getMdFragmentManager().findWindowFragment("root");
            if (rootFragment != null) {
                // The payload is passed as the single argument of the page function named
                // "nofifycationClicked", which is run on the UI thread.
                MdJsExecutor.callFunctionOnUiThread(rootFragment.getMainWebview(), "nofifycationClicked", new String[]{jpushData});
            }
        }
    }

    public void initDispalyListener() {
        // Hands the application a lifecycle listener in which only the destroyed callback acts:
        // when an instance of the launcher activity class is destroyed, this activity is made
        // visible.
        MDApplication.getInstance().setActivityLifecycleListener(new ActivityLifecycleListener() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                if (ActivityUtils.getLancherActivityClass().isInstance(activity)) {
                    setVisible(true);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
    }

    /**
     * Hook for subclasses; while it returns true, saved fragment state is discarded in both
     * onSaveInstanceState and onCreate.
     */
    public boolean clearFragmentsTag() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removing the key after super has saved it drops the fragment state that super just
        // wrote.
        if (outState != null && clearFragmentsTag()) {
            outState.remove(BUNDLE_FRAGMENTS_KEY);
        }
    }

    /**
     * Created and registered once in initNetworkListener, and unregistered in onDestroy.
     */
    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must happen before super.onCreate, because that call restores fragments from the
        // bundle.
        if (savedInstanceState != null && clearFragmentsTag()) {
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }
        // Android requires window features to be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
        // Replaces the global log listener each time the activity is created.
        AppGlobals.logListener = new LogForwarder();
        Intent intent;
        // Any exception while reading the intent is logged and leaves jpushData null, so startup
        // continues.
        try {
            intent = getIntent();
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("jpush")) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    jpushData = extras.getString("jpushData");
                }
                LogUtil.log("", 1, jpushData, 0);
            }
        } catch (Exception e) {
            MDModlueUtil.log("MDMainActivity接收intent字段异常!!!!");
        }
        // The root layout fills the screen with a transparent background and holds the fragment
        // container plus, in debug builds, a badge.
        FrameLayout rootLayout = ViewFactory.createFrameLayout(getApplicationContext());
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        //默认是充满屏幕
        viewContainer = ViewFactory.createFrameLayout(getApplicationContext());
        viewContainer.setId(65537);
        rootLayout.addView(viewContainer);
        // Debug builds get a 50 dp "icon_test" image pinned to the top-right corner above the
        // content.
        if (MDApplication.getInstance().isShowDebug()) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(MDResourcesUtil.getResDrawableID("icon_test"));
            imageView.setAdjustViewBounds(true);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 50), DensityUtil.dip2px(this, 50));
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            rootLayout.addView(imageView, layoutParams);
        }
        //软键盘默认隐藏，弹出时调整布局大小
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(rootLayout);
        // Loaded synchronously on the main thread; in loader mode it can be null, in which case
        // checkWidget falls to its last branch and loadIndex logs the error.
        ConfigInfo configInfo = handleLoadConfigInfo();
        // The network receiver and keyboard probe are registered before checkWidget, which may
        // open the root window synchronously.
        initNetworkListener();
        addOnSoftKeyBoardVisibleListener();
        //先检测widget包，再加载首页
        checkWidget(configInfo);
    }

    /**
     * 检测widget包是否需要升级
     */
    public void checkWidget(ConfigInfo configInfo) {
        // Only release builds that have both a config and micro-app JSON check the main resource;
        // every other case loads the index with the config from onCreate.
        JsonObject checkWidgetUrl = MDModlueUtil.getMicroAppJSON(this);
        if (MDConstants.PATH_REALSE && configInfo != null && checkWidgetUrl != null) {
            //先检测主微应用资源，并取得资源包编号
            MicroApplication microApplication = MicroApplication.getInstance(getApplication());
            CheckResourceResult checkResourceResult = microApplication.checkMainkResource();
            if (checkResourceResult.getResult() == 0) {
                //获取到资源包的ID，获取资源的版本并替换
                String resourceId = checkResourceResult.getResourceNum();
                ConfigInfo resourceConfigInfo;
                // The resource id "widget" means the default config is used, passed here as a null
                // resource id; any other id loads that resource's config.
                if (!resourceId.equals("widget")) {
                    resourceConfigInfo = handleLoadConfigInfo(resourceId);
                } else {
                    resourceConfigInfo = handleLoadConfigInfo(null);
                }
                String appVersion = resourceConfigInfo != null && resourceConfigInfo.appInfo != null ? resourceConfigInfo.appInfo.version : null;
                Context context = MDMainActivity.this;
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                String appV = null;
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    appV = packageInfo.versionName;
                    // When the installed versionName is newer than the resource config's version,
                    // the bundled widget.zip is unpacked first. For example, installed "2.1.0"
                    // against resource "2.0.5" compares as positive. loadIndex then runs on the
                    // main thread with the emitted config, or with the original config if the
                    // unpack fails.
                    if (appVersion != null && compareVersions(appV, appVersion) > 0) {
                        updateWidgetFromAssets(configInfo, appV).subscribe(new Consumer<ConfigInfo>() {
                            @Override
                            public void accept(ConfigInfo configInfo) throws Exception {
                                // This parameter shadows the outer configInfo, so the success path
                                // uses the config emitted by updateWidgetFromAssets.
                                loadIndex(configInfo);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                loadIndex(configInfo);
                            }
                        });
                        // Returning here keeps the synchronous loadIndex below from running as
                        // well.
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Reached when the versions are equal, the installed version is older, the
                // resource has no version, or the package lookup fails. A null resource config
                // makes loadIndex log and stop.
                loadIndex(resourceConfigInfo);
            } else {
                //没有获取到

                loadIndex(configInfo);
            }

        } else {
            //非正式包直接跳过更新widget操作
            loadIndex(configInfo);
        }
    }

    /**
     * A null resourceId is how checkWidget asks for the default widget config.
     */
    public ConfigInfo handleLoadConfigInfo(String resourceId) {
        return MDConfigLoad.loadConfigInfo(getApplicationContext(), resourceId);
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On each connectivity broadcast, a JS assignment of window.md.connectionType is
            // pushed through MDBrowserCache to its cached webviews.
            MDBrowserCache.updateWebviewJs("window.md.connectionType='" + MDNativeUtils.getConnectionType(context) + "';");
        }
    }

    // 注册一个是否断网的广播接收器
    public void initNetworkListener() {
        // The null check stops a second registration of the receiver if this method is called
        // again.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is created on the main thread, so the runnable runs there 100 ms after
        // onResume returns, which reapplies the status bar settings on every resume.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setImmersionBar(MDMainActivity.this);
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        // Local receivers are unregistered through LocalBroadcastManager, while the network
        // receiver, which was registered on the activity, is unregistered through the activity.
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        Set<Map.Entry<String, ReceiverRegistration>> entrySet =
                broadcastReceiverMap.entrySet();
        //取消广播监听
        for (Map.Entry<String, ReceiverRegistration> entry : entrySet) {
            localBroadcastManager.unregisterReceiver(entry.getValue().getReceiver());
        }
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver); // remove the network change listener
        }
    }

    public void setImmersionBar(Activity activity) {
        // The config is reloaded on every call; without appSetting nothing is changed.
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(activity);
        if (configInfo == null || configInfo.appSetting == null) {
            return;
        }
        ImmersionUtils.ins().setImmersion(activity, configInfo.appSetting.statusBarAppearance,
                configInfo.appSetting.statusBarColor,
                configInfo.appSetting.navigationBarTransparent,
                configInfo.appSetting.navigationBarAppearance,
                configInfo.appSetting.navigationBarAlpha);
    }

    private static final String SHARE_PREFERENCE_NAME = "EmotionKeyBoard";
    private static final String SHARE_PREFERENCE_SOFT_INPUT_HEIGHT = "sofe_input_height";
    /**
     * Keyboard height in pixels, taken from preferences or measured once by the layout listener.
     */
    private int keyboardHeight = 0;
    /**
     * State from the previous layout pass; only a change from hidden to shown triggers the
     * measurement.
     */
    private boolean isVisiableForLast = false;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

    /**
     * Returns 0 when nothing has been saved or the saved text is not a number, which tells
     * addOnSoftKeyBoardVisibleListener to measure again.
     */
    private int getKeyBoardHeight() {
        //读取之前保存的键盘高度
        MDSharedPreference mdSharedPreference = new MDSharedPreference(MDApplication.getContext());
        String preffHeight = mdSharedPreference.getData(MDApplication.getContext(), SHARE_PREFERENCE_SOFT_INPUT_HEIGHT);
        int height = 0;
        try {
            if (!TextUtils.isEmpty(preffHeight)) {
                height = Integer.parseInt(preffHeight);
            }
        } catch (Exception e) {
            MDModlueUtil.log("转换异常：-----" + e.getLocalizedMessage());
        }
        return height;
    }

    private void addOnSoftKeyBoardVisibleListener() {
        //获取已保存的键盘高度
        keyboardHeight = getKeyBoardHeight();
        // A saved height skips the probe entirely, so measurement happens at most once until the
        // preference is cleared.
        if (keyboardHeight > 0) {    //已经初始化过键盘区域
            return;
        }
        final View decorView = getWindow().getDecorView();
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //判断窗口可见区域大小
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int areaHeight = rect.bottom - rect.top;
                //获取屏幕的高度
                int screenHeight = decorView.getHeight();
                //判断窗口可见区域大小是否小于屏幕高度的80%
                boolean isVisibale = ((double) areaHeight / screenHeight < 0.8);
                // The ratio above treats the keyboard as shown when the visible frame is below 80%
                // of the decor height; if the decor has no height yet, the division gives infinity
                // or NaN, which counts as hidden.
                int mStatusBarHeight = 0;
                // The status bar height is read through reflection on the internal dimen class;
                // any failure leaves it at 0, and the keyboard height then includes the status
                // bar.
                try {
                    Class clazz = Class.forName("com.android.internal.R$dimen");
                    Object object = clazz.newInstance();
                    String resourceIdText = clazz.getField("status_bar_height")
                            .get(object).toString();
                    int resourceId = Integer.parseInt(resourceIdText);
                    mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
                } catch (Exception e) {
                }
                //判断软键盘是否出现
                if (isVisibale && isVisibale != isVisiableForLast) {
                    // Example: decor height 2340, visible height 1400 (ratio 0.598) and status bar
                    // 63 give a keyboard height of 877 pixels, which is saved as text.
                    keyboardHeight = screenHeight - areaHeight - mStatusBarHeight;
                    MDSharedPreference mdSharedPreference = new MDSharedPreference(MDApplication.getContext());
                    mdSharedPreference.saveData(MDApplication.getContext(), SHARE_PREFERENCE_SOFT_INPUT_HEIGHT, String.valueOf(keyboardHeight));
                    //一旦第一次获取到软键盘高度后，把软键盘变化监听解除
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                    // After removal the field is cleared, so the listener is not left referenced
                    // after it stops.
                    onGlobalLayoutListener = null;
                }
                isVisiableForLast = isVisibale;
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void setSreenOrientation(String orientation) {
        // Each known name sets the requested orientation and stores the same ActivityInfo constant
        // under both "appOrientation" and "root" in the global orientation map; any other name
        // changes nothing.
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
     * 开启摇一摇监听
     */
    public void shake() {
        // Each call creates and registers a new detector; a detected shake is dispatched as a
        // "shake" event targeted at the root window.
        new ShakeDetector(this).register(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                getMdFragmentManager().dispatchEvent("shake", "root");
            }
        });
    }

    @Override
    public void onPageLoadError() {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onPageLoadFish() {
    }

    /**
     * 窗口打开
     */
    private void openRootWindow(ConfigInfo configInfo) {
        // The window is always named "root", which handleSplashFinish and the shake and
        // notification dispatchers look up. With a null config only the name is set.
        WindowParam windowParam = new WindowParam();
        windowParam.name = "root";
        if (configInfo != null) {
            windowParam.url = configInfo.defaultSrc;
            // realUrl is the defaultSrc resolved to its local path; the raw url is kept alongside
            // it.
            windowParam.realUrl = MDWebPathUtil.getUrlNativePath(this, windowParam.url, null);
            JsonArray framesArray = configInfo.defaultFrames;
            if (framesArray != null) {
                windowParam.frames = new ArrayList<>();
                for (int i = 0; i < framesArray.size(); i++) {
                    // Each element of defaultFrames must be a JSON object, since the cast fails
                    // otherwise; each one is deserialized into its own WindowParam through Gson.
                    JsonObject frameObject = (JsonObject) framesArray.get(i);
                    WindowParam frame = MDGsonUtil.getInstance().fromJson(frameObject.toString(), WindowParam.class);
                    windowParam.frames.add(frame);
                }
            }
            if (configInfo.appSetting != null) {
                windowParam.allowEdit = configInfo.appSetting.allowEdit;
            }
        }
        // Startup does not open any other window here; later windows are opened by other code.
        startWindow(windowParam);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();

        // Only this local-notification action is handled; its "extra" string is dispatched as a
        // "notifyclicked" event, and every other action is ignored.
        if ("com.pelronor.sendLocalNotification".equals(action)) {
            String data = intent.getStringExtra("extra");
            getMdFragmentManager().dispatchEvent("notifyclicked", data);
        }
    }

    @Override
    public void submit(int orientation) {
        // Applies the requested orientation directly without updating MDConstants.orientationMap,
        // unlike setSreenOrientation.
        setRequestedOrientation(orientation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the base handling, results are passed to PermissionUtils for any pending request.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * widget包更新
     *
     * @param newConfigInfo
     * @param version
     */
    public Observable<ConfigInfo> updateWidgetFromAssets(final ConfigInfo newConfigInfo, final String version) {
        // Runs on the io scheduler and delivers on the main thread; exceptions thrown inside, such
        // as a JSON parse failure, reach the subscriber's error consumer.
        return Observable.create(new ObservableOnSubscribe<ConfigInfo>() {
            @Override
            public void subscribe(ObservableEmitter<ConfigInfo> e) throws Exception {
                // 从assets目录中的widget.zip文件内读取config.json文件的内容
                String jsonString = WidgetManager.readJsonFromZip(MDMainActivity.this, "widget.zip", "widget/config.json");
                JsonParser parser = new JsonParser(); //从gson包中引入JsonParser
                JsonObject jsonObject = parser.parse(jsonString).getAsJsonObject();
                String rVersion = null;
                if (jsonObject.has("rVersion")) {
                    rVersion = jsonObject.get("rVersion").getAsString();
                }
                // rVersion stays null when the bundled config lacks it, and it is passed on as
                // null.
                if (WidgetManager.prepareWidget(MDMainActivity.this, rVersion, true)) {
                    File file = new File(MDFileUtil.getRealseWidgetPath(MDMainActivity.this, rVersion).toString() + File.separator + "config.json");
                    String config = MDFileUtil.readJsonFile(file);
                    if (!TextUtils.isEmpty(config)) {
                        JsonObject configObj = parser.parse(config).getAsJsonObject();
                        if (configObj.has("appInfo")) {
                            JsonObject appInfoObj = configObj.get("appInfo").getAsJsonObject();
                            // The extracted config's appInfo.version is rewritten to the installed
                            // versionName, so the next checkWidget comparison finds the two equal
                            // and keeps the extracted resource.
                            appInfoObj.addProperty("version", version);
                            configObj.add("appInfo", appInfoObj);
                            MDFileUtil.writeJsonToFile(file.getAbsolutePath(), configObj.toString());
                        }
                        // The emitted ConfigInfo is parsed from the text read before the rewrite
                        // above, so its appInfo.version is still the value from the file.
                        ConfigInfo tempConfigInfo = MDGsonUtil.getInstance().fromJson(config, ConfigInfo.class);
                        e.onNext(tempConfigInfo);
                        e.onComplete();
                        return;
                    }
                }
                // If preparation fails or the extracted config is empty, the config passed in is
                // emitted unchanged.
                e.onNext(newConfigInfo);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 比较两个版本号
     *
     * @param version1
     * @param version2
     * @return version1 > version2 返回1
     */
    public static int compareVersions(String version1, String version2) {
        // 分割版本号字符串
        String[] version1Parts = version1.split("\\.");
        // Only the first three dot-separated parts are compared numerically and any further parts
        // are ignored; the sign of the result follows Integer.compare. Example: "1.10.0" against
        // "1.9.3" is positive because 10 > 9, and "2.0" equals "2.0.0".
        String[] version2Parts = version2.split("\\.");

        // 将版本号转换为整数
        int v1a = versionPart(version1Parts, 0);
        int v1b = versionPart(version1Parts, 1);
        int v1c = versionPart(version1Parts, 2);

        int v2a = versionPart(version2Parts, 0);
        int v2b = versionPart(version2Parts, 1);
        int v2c = versionPart(version2Parts, 2);

        // 比较版本号
        if (v1a != v2a) {
            return Integer.compare(v1a, v2a);
        } else if (v1b != v2b) {
            return Integer.compare(v1b, v2b);
        } else {
            return Integer.compare(v1c, v2c);
        }


    }

    /**
     * 版本号的第 index 段，缺少的段按 0 计，只取开头的数字（如 "3-beta" 取 3）
     */
    private static int versionPart(String[] parts, int index) {
        // Missing parts count as 0, a part with no leading digits such as "beta" gives 0, and a
        // leading number beyond int range throws NumberFormatException.
        return index < parts.length ? Integer.parseInt("0" + parts[index].replaceAll("\\D.*", "")) : 0;
    }

    /**
     * 检测widget包更新
     */
    public void checkWidgetUpdate() {
        // Checks the main widget package without naming a specific widget.
        checkWidgetUpdate(null);
    }

    /**
     * 检测widget包更新
     *
     * @param widgetId
     */
    public void checkWidgetUpdate(String widgetId) {
        // Nothing happens without micro-app JSON. The public key is set on the shared
        // MicroApplication before openMainFE, and the result arrives in onCheckRes.
        JsonObject checkWidgetUrl = MDModlueUtil.getMicroAppJSON(this);
        if (checkWidgetUrl != null) {
            MicroApplication microApplication = MicroApplication.getInstance(getApplication());
            microApplication.setPublicKey(MDModlueUtil.getMicroAppPublicKey(this));
            MicroApplication.OpenFECallback openFECallback = new MicroApplication.OpenFECallback() {
                @Override
                public void onUpdateRes(int errcode, String errmsg, int state, String updatepath, String description) {

                }

                @Override
                public void onResourceRes(CheckResourceResult checkResourceResult) {

                }

                @Override
                public void onCheckRes(MicResource resource) {
                    // A resource whose load type is 2 is not downloaded here.
                    if (resource.getLoadType() == 2) {
                        return;
                    }
                    // The mode is forced to 3, so the download runs without a dialog.
                    resource.setUpdateMode(3);
                    //跟新模式 无弹窗
                    if (resource.getUpdateMode() == 3) {

                        MicroApplication.DownloadCallback downloadCallback = new MicroApplication.DownloadCallback() {
                            @Override
                            public void onUpdating(int errcode, Object obj, int state) {

                            }

                            @Override
                            public void onUpdateRes(int errcode, String errmsg, int state, String updatepath, String description) {

                                // On success, the downloaded widget/config.json gets the installed
                                // versionName as appInfo.version, which is the value checkWidget
                                // compares against on the next start.
                                if (errcode == 0) {
                                    String mainpath = updatepath + File.separator + "widget" + File.separator + "config.json";
                                    File mainConfigFile = new File(mainpath);
                                    if (mainConfigFile.exists()) {
                                        PackageManager packageManager = MDMainActivity.this.getPackageManager();

                                        try {
                                            PackageInfo packageInfo = packageManager.getPackageInfo(MDMainActivity.this.getPackageName(), 0);
                                            int appVC = packageInfo.versionCode;
                                            String appVN = packageInfo.versionName;
                                            String configJson = MDFileUtil.readJsonFile(mainConfigFile);
                                            JsonParser parser = new JsonParser(); //从gson包中引入JsonParser
                                            JsonObject jsonObject = parser.parse(configJson).getAsJsonObject();
                                            if (jsonObject.has("appInfo")) {
                                                JsonObject ainfoobj = jsonObject.get("appInfo").getAsJsonObject();
                                                ainfoobj.addProperty("version", appVN);
                                                jsonObject.add("appInfo", ainfoobj);
                                                MDFileUtil.writeJsonToFile(mainConfigFile.getAbsolutePath(), jsonObject.toString());
                                            }

                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Success is logged whether or not the downloaded config file
                                    // was found.
                                    LogUtil.log("", 0, "主微应用更新结束：更新成功！", 0);

                                } else {
                                    LogUtil.log("", 0, "主微应用更新失败：errcode:" + errcode, 0);

                                }

                            }
                        };
                        microApplication.startDownloadMainPackage(resource, downloadCallback);

                    } else {
                        //弹窗界面
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("micResource", resource);
                        UpdateDialogFragment.newInstance(bundle).show(getSupportFragmentManager(), "widgetDialog");
                    }
                }
            };
            JsonObject androidJson = checkWidgetUrl.getAsJsonObject("android");

            Context context = MDMainActivity.this;
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            String appV = null;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                appV = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The verify URL is the micro-app "url" plus "/client/widget/verify", sent with the
            // "channel" from the "android" object and the installed versionName, which is null if
            // the package lookup failed.
            microApplication.openMainFE(null, null, widgetId, checkWidgetUrl.get("url").getAsString() + "/client/widget/verify", androidJson.get("channel").getAsString(), appV, openFECallback);
        }
    }
}
