/*
 * Hosts the window stack of a hybrid web app as fragments managed by MDFragmentManager, and relays
 * activity events to registered MDModule objects. onCreate builds that manager, and back handling,
 * window lookup and scheme dispatch all depend on it. Modules register for activity results, new
 * intents or key events, and result registrations are cleared after each delivery. Deep-link data
 * from the launch intent or later intents is stored, persisted and pushed to every webview.
 * File-chooser results are delivered once through the shared static filePathCallback.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelronor.AppCallbackParams;
import com.pelronor.BackgroundWarningManager;
import com.pelronor.MdJsExecutor;
import com.pelronor.CacheManager;
import com.pelronor.ToastUtils;
import com.pelronor.WebViewCreateCache;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.immersionbar.ImmersionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MDActivity extends SupoortActivity {
    /**
     * Pending file-chooser callback shared by the whole class. onActivityResult delivers to it at
     * most once and then sets it to null.
     */
    public static ValueCallback<Uri[]> filePathCallback;
    /**
     * Request codes matched in onActivityResult. Album picks, photo captures and generic file
     * choosing each build their result differently.
     */
    public static int REQUEST_CODE_ALBUM = 100;
    public static int PHOTO_REQUEST = 98;
    public static int CHOOSE_REQUEST = 99;
    /**
     * Modules notified on the next onActivityResult. The set is emptied after each delivery, so a
     * module must register again before every result it wants.
     */
    private HashSet<MDModule> onResultModuleLists;
    /**
     * Modules notified in onNewIntent, except for local-notification intents. These registrations
     * persist until onDestroy clears them.
     */
    private HashSet<MDModule> onNewInentModuleLists;
    //支持按压键盘分发功能的module
    private HashSet<MDModule> dispatchKeyModuleLists;
    /**
     * Key actions already forwarded since the last reset, so modules see at most one event per
     * action value. It stays null, which disables key forwarding, until a module registers.
     */
    private HashSet<Integer> dispatchEventLists;
    /**
     * Per-activity cache created in onCreate and released in onDestroy. The back handler uses it
     * to reach the page window of the top window.
     */
    WebViewCreateCache mWebViewCreateCache;
    // 用于Fragment切换
    private MDFragmentManager mdFragmentManager;
    /**
     * Time of the last back press that showed the exit prompt. A second press within 2000 ms
     * finishes the activity.
     */
    private long exitTime = 0;//退出程序的时间
    /**
     * Set when exit is confirmed, so onDestroy ends the process with System.exit after the normal
     * teardown.
     */
    private boolean exit = false;

    /**
     * Read from the launch intent extra of the same name and defaults to true. When true, back
     * needs a double press to exit, and onDestroy clears the webview cache and the root window.
     */
    public boolean isShowSplashActivity = true;//是否是SplashActivity启动的Activity

    private String schemeData = null;//scheme传过来的数据

    public MDWindow getTopWindow() {
        return mdFragmentManager.getTopWindowFragment();
    }

    public MDWindow findWindow(String windowName) {
        return mdFragmentManager.findWindowFragment(windowName);
    }

    /**
     * 创建fragment的位置
     */
    public abstract int setContainerViewId();

    /**
     * 获取fragmentManager
     */
    public MDFragmentManager getMdFragmentManager() {
        return mdFragmentManager;
    }

    /**
     * Walks the restored fragments from the last added back to the first. It shows only the newest
     * non-null fragment and hides every earlier one, so restored A, B, C leaves C shown and B and
     * A hidden. A null state does nothing, so a fresh start is untouched.
     */
    public void handleSaveInstancState(Bundle state) {
        if (null != state) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (null != fragmentList && fragmentList.size() > 0) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                boolean hasShowFrag = false;
                for (int i = fragmentList.size() - 1; i >= 0; i--) {
                    Fragment f = fragmentList.get(i);
                    if (null == f) {
                        continue;
                    }
                    if (!hasShowFrag) {
                        trans.show(fragmentList.get(i));
                        hasShowFrag = true;
                    } else {
                        trans.hide(fragmentList.get(i));
                    }
                }
                trans.commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ImmersionUtils.ins().init(this);
        } catch (Exception e) {
            MDModlueUtil.log("ImmersionBar----" + e.getMessage());
        }
        // Runs before MDFragmentManager exists, so it acts directly on the support fragment
        // manager.
        handleSaveInstancState(savedInstanceState);
        // Window lookup, back handling and webview dispatch all use this manager, so none of them
        // may run before onCreate reaches this point.
        mdFragmentManager = new MDFragmentManager(this, setContainerViewId());

        mWebViewCreateCache = new WebViewCreateCache();
        mWebViewCreateCache.bindActivity(this);

        // Must come after the manager is created, because setSchemeData(String) dispatches through
        // it.
        setSchemeData(getIntent());

        isShowSplashActivity = getIntent().getBooleanExtra("isShowSplashActivity", true);

        MDConstants.NAVIGATIONBAR_BAR_HEIGHT = MDNativeUtils.getNavBarHeight(this);
    }

    /**
     * Accepts only the two recognized URI schemes and strips a leading "//" from the
     * scheme-specific part. A part of "//a=1" is stored as "a=1". Null intents, intents without
     * data and other schemes leave the previous value unchanged.
     */
    private void setSchemeData(Intent intent) {
        if (intent == null) return;

        Uri myUri = intent.getData();
        if (myUri != null) {
            String scheme = myUri.getScheme();
            if ("mdlife".equals(scheme) || "yinhaitong".equals(scheme)) {
                String param = myUri.getSchemeSpecificPart();

                if (param.startsWith("//")) {
                    param = param.substring(2);
                }
                setSchemeData(param);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only when isShowSplashActivity is true are the shared webview cache and the root window
        // torn down.
        if (isShowSplashActivity) {
            MDBrowserCache.removeAllCacheWebview();
            destroyRootWindow();
        }
        if (mWebViewCreateCache != null) {
            mWebViewCreateCache.release();
        }
        mWebViewCreateCache = null;
        if (onResultModuleLists != null) onResultModuleLists.clear();
        if (onNewInentModuleLists != null) onNewInentModuleLists.clear();
        super.onDestroy();
        // Runs after super.onDestroy, so the lifecycle completes before the process is ended.
        if (exit) {
            System.exit(0);
        }
    }

    /**
     * Destroys the root window's main webview through MDBrowserCache, then calls destory on each
     * frame page and on each page of each frame group. Does nothing if no window named root
     * exists.
     */
    public void destroyRootWindow() {
        MDWindow rootWindow = findWindow("root");
        if (rootWindow != null) {
            MDWebview rootWebview = rootWindow.getMainWebview();
            if (rootWebview != null) {
                MDBrowserCache.destroyWebview(rootWebview);
            }
            HashMap<String, IFramePage> frames = rootWindow.getFrames();
            Iterator<Map.Entry<String, IFramePage>> framesIt;
            if (frames != null) {
                framesIt = frames.entrySet().iterator();
                Map.Entry<String, IFramePage> entry;
                while (framesIt.hasNext()) {
                    entry = framesIt.next();
                    IFramePage page = entry.getValue();
                    page.destory();
                }
            }
            HashMap<String, HashMap<String, IFrameGroupPage>> frameGroups = rootWindow.getFrameGroups();
            Iterator<Map.Entry<String, HashMap<String, IFrameGroupPage>>> frameGroupsIt;
            if (frameGroups != null) {
                frameGroupsIt = frameGroups.entrySet().iterator();
                Map.Entry<String, HashMap<String, IFrameGroupPage>> groupEntry;
                while (frameGroupsIt.hasNext()) {
                    groupEntry = frameGroupsIt.next();
                    HashMap<String, IFrameGroupPage> pages = groupEntry.getValue();
                    Iterator<Map.Entry<String, IFrameGroupPage>> pagesIt = pages.entrySet().iterator();
                    Map.Entry<String, IFrameGroupPage> pageEntry;
                    while (pagesIt.hasNext()) {
                        pageEntry = pagesIt.next();
                        IFrameGroupPage page = pageEntry.getValue();
                        page.destory();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // An open photo browser overlay is removed from the top window's page window and consumes
        // this back press.
        if (MDModlueUtil.PHOTOBROWSER_VIEW != null) {
            MDWindow window = getTopWindow();
            if (mWebViewCreateCache != null) {
                mWebViewCreateCache.getCache(window).getPageWindow().removeViewFromCurWindow(MDModlueUtil.PHOTOBROWSER_VIEW);
                MDModlueUtil.PHOTOBROWSER_VIEW = null;
            }
        } else {
            // More than one back-stack entry means a window sits above the root, so the top window
            // is popped.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                mdFragmentManager.back();
            } else {//只剩下根fragment

                //获取根window下的webview
                MDWindow window = mdFragmentManager.findWindowFragment("root");
                if (window != null) {
                    MDWebview mainWebview = window.getMainWebview();
                    // With only the root left, back first steps through the root webview's
                    // history. The exit path runs only when there is no history or no root window.
                    if (mainWebview != null && mainWebview.canGoBack()) {
                        mainWebview.goBack();
                    } else {
                        finishOrExitActivity();
                    }
                } else {
                    finishOrExitActivity();
                }
            }
        }
    }

    /**
     * 退出当前程序
     */
    private void finishOrExitActivity() {
        // A splash-started activity needs two presses within 2000 ms. exitTime starts at 0, so the
        // first press always shows the toast. A second press 1500 ms later finishes and marks
        // exit, while one 2500 ms later only shows the toast again. Otherwise the activity
        // finishes at once.
        if (isShowSplashActivity) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtils.show("再按一次返回退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                exit = true;
            }
        } else {
            finish();
        }
    }

    @Override
    public void pop() {
        mdFragmentManager.back();
    }

    public void startWindow(WindowParam params) {
        mdFragmentManager.dispathcTranscation(params, 0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // No module has registered for keys, so forwarding is skipped entirely.
        if (dispatchEventLists == null) {
            return super.dispatchKeyEvent(event);
        }

        // An ACTION_UP with key code 523 empties the seen-actions set, which re-enables forwarding
        // of every action.
        if (action == KeyEvent.ACTION_UP && event.getKeyCode() == 523) {
            dispatchEventLists.clear();
        }
        // Each action value reaches the modules only the first time it is seen since the last
        // reset. DOWN, DOWN, UP forwards the first DOWN and the UP. The event always continues to
        // normal dispatch.
        if (!dispatchEventLists.contains(action)) {
            dispatchEventLists.add(action);
            if (dispatchKeyModuleLists != null) {
                for (MDModule module : dispatchKeyModuleLists) {
                    module.dispatchKeyEvent(event);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The set is created lazily, and a module already registered is not added twice.
     */
    public void registerAcitvityForResult(MDModule module) {
        if (onResultModuleLists == null) {
            onResultModuleLists = new HashSet<>();
        }
        onResultModuleLists.add(module);
    }

    public void registerNewIntent(MDModule module) {
        if (onNewInentModuleLists == null) {
            onNewInentModuleLists = new HashSet<>();
        }
        onNewInentModuleLists.add(module);
    }

    /**
     * Also creates the seen-actions set, which is what switches on forwarding in dispatchKeyEvent.
     */
    public void registerDispatchKeyEvent(MDModule module) {
        if (dispatchKeyModuleLists == null) {
            dispatchKeyModuleLists = new HashSet<>();
        }
        if (dispatchEventLists == null) {
            dispatchEventLists = new HashSet<>();
        }
        dispatchKeyModuleLists.add(module);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every registered module sees every result whatever its request code, and then all
        // registrations are dropped.
        if (onResultModuleLists != null) {
            for (MDModule module : onResultModuleLists) {
                module.onActivityResult(requestCode, resultCode, data);
            }
            onResultModuleLists.clear();
        }

        // Only OK and canceled results resolve filePathCallback. Any other result code leaves it
        // pending.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ALBUM) {
                // 从相册返回的数据
                if (resultCode != RESULT_OK) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                }

                if (resultCode == RESULT_OK) {
                    // The single album URI is delivered as a one-element array, and that element
                    // is null when no data came back.
                    Uri imageUri = null;
                    if (data != null) {
                        imageUri = data.getData();
                    }
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(new Uri[]{imageUri});
                        filePathCallback = null;
                    }
                }
            } else if (requestCode == PHOTO_REQUEST) {
                if (filePathCallback != null) {
                    Uri[] results = null;
                    if (resultCode == RESULT_OK) {
                        // No data string and no clip data means a camera capture, written to
                        // MDWebview.imageUri.
                        if (data == null || (TextUtils.isEmpty(data.getDataString()) && data.getClipData() == null)) {
                            // 如果是照相，相片在指定位置
                            results = new Uri[]{MDWebview.imageUri};
                        } else {
                            // When both a data string and clip data are present, the data-string
                            // URI replaces the clip-data URIs and is delivered alone.
                            String dataString = data.getDataString();
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                // Clip data holds a multiple selection. Three items fill an array
                                // of length 3 in order.
                                results = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    results[i] = item.getUri();
                                }
                            }
                            if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    // Delivered even when results is null, then cleared.
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            } else if (requestCode == CHOOSE_REQUEST) {
                if (filePathCallback != null) {
                    // One URI parsed from the data string, or null when there is no data or no
                    // string.
                    Uri[] results = null;
                    String dataString = null;
                    // 这里是针对文件选择器的返回值进行处理
                    if (data != null) {
                        dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A canceled pick resolves the callback with null.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Local-notification intents skip module delivery but still go through scheme parsing
        // below.
        boolean userNotification = "com.pelronor.sendLocalNotification".equals(intent.getAction());
        if (!userNotification) {
            if (onNewInentModuleLists != null) {
                Iterator<MDModule> it = onNewInentModuleLists.iterator();
                MDModule module;
                while (it.hasNext()) {
                    module = it.next();
                    module.onNewIntent(intent);
                }
            }
        }
        setSchemeData(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The foreground flag is false while paused and set back to true in onResume.
        MDModlueUtil.setAppForeground(false);
        BackgroundWarningManager.getInstance().bindActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds the shared singleton cache, which is separate from mWebViewCreateCache, to
        // whichever activity resumes.
        WebViewCreateCache.getInstance().bindActivity(this);
        MDModlueUtil.setAppForeground(true);
        // Cancels the warning prepared when the activity was bound to the warning manager in
        // onPause.
        BackgroundWarningManager.getInstance().cancelLastWarning();
    }

    public String getSchemeData() {
        // Null or empty stored data is returned as an empty string, never as null.
        if (TextUtils.isEmpty(schemeData)) {
            return "";
        }
        return schemeData;
    }

    /**
     * Stores the data, persists it under the key schemeData, and sets it as appParam page info on
     * every webview. When AppCallbackParams holds a callback id, the webview whose name matches
     * the target name also receives that callback.
     */
    public void setSchemeData(final String data) {
        schemeData = data;
        CacheManager instance = CacheManager.getInstance(this);
        instance.putValue(this, "schemeData", data);
        //向当前所有地webview推送schemedata
        getMdFragmentManager().dispatchAllWebView(data, new MDFragmentManager.IDispatchWebView<String>() {
            @Override
            public void dispatch(String data, MDWebview webView) {
                MdJsExecutor.setPageInfo(webView, "appParam", data);
                String callbackId = AppCallbackParams.getCallbackId();
                String targetName = AppCallbackParams.getTargetName();

                // Without a pending callback id, only the page info is set.
                if (TextUtils.isEmpty(callbackId)) return;
                if (TextUtils.equals(targetName, webView.getName())) {
                    CallbackInfo callbackInfo = new CallbackInfo();
                    callbackInfo.callbackId = callbackId;
                    Map<String, String> params = new HashMap<>();
                    params.put("appParam", data);
                    // Data "a=1" produces the callback payload {"appParam":"a=1"}.
                    callbackInfo.data = MDGsonUtil.getInstance().toJson(params);
                    webView.excuteCallback(callbackInfo);
                }
            }
        });
    }
}
