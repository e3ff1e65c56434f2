/*
 * Hosts one hybrid window as a swipe-back fragment: a single FrameLayout stacks the main browser,
 * an optional native title bar, named frame pages and ViewPager-backed frame groups, and each
 * child's index in that container is its z-order. onCreate reads the WindowParam argument and
 * creates the frame map, onCreateView builds the container, and onActivityCreated creates the main
 * browser, adds the title bar, starts the page load and opens the configured frames, so methods
 * that touch the container or main webview need those three to have run. Frames live in frames by
 * name, groups in frameGroups and viewPagers under the same group name, and most name lookups
 * search frames before the groups. Back presses, title-bar clicks, keyboard changes and page
 * switches are answered by running callbacks that the main webview or a frame registered under
 * fixed event names. Dialogs go through a lazily created DialogStack that onDestroyView dismisses.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelronor.hybird.md.engine.bridge.INativePageModule;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.FrameRelation;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.NavBtnInfo;
import com.pelronor.hybird.md.engine.entity.NavigationBar;
import com.pelronor.hybird.md.engine.entity.Rect;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDImageUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDViewUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.widget.SwipeBackLayout;
import com.pelronor.FramePagerAdapter;
import com.pelronor.AppCallbackParams;
import com.pelronor.mdmodule.R;
import com.pelronor.LogUtil;
import com.pelronor.PromptBuilder;
import com.pelronor.DialogStack;
import com.pelronor.ScrollableViewPager;
import com.pelronor.MdJsExecutor;
import com.pelronor.BrowserFragment;
import com.pelronor.ModuleDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides layout, the window keeps its webviews in MDBrowserCache keyed by window and frame name,
 * and hands window-level navigation such as close, pop and events to mdFragmentManager from the
 * superclass.
 */
public class MDWindow extends MDSwipeBackFragment {
    /**
     * Root container returned, wrapped for swipe-back, by onCreateView; when a title bar exists it
     * is added before the main browser, so the bar is child 0 and the main browser child 1,
     * otherwise the main browser is child 0.
     */
    private FrameLayout viewContanier;
    /**
     * Frame pages by name, filled by openFrame and also by the browser-ready callback of web pages
     * inside a frame group, so group members reach this map once their browser exists.
     */
    private HashMap<String, IFramePage> frames;
    /**
     * Group name to its member pages; each inner map is a LinkedHashMap whose key order matches
     * the ViewPager positions, which onPageSelected and setFrameGroupIndex rely on to turn a
     * position into a frame name.
     */
    private HashMap<String, HashMap<String, IFrameGroupPage>> frameGroups;
    /**
     * Group name to its pager, written alongside frameGroups in openFrameGroup and read under the
     * same key by closeFrameGroup, setFrameGroupAttr and setFrameGroupIndex.
     */
    private HashMap<String, ViewPager> viewPagers;
    // frame group 页面切换时回调的信息
    private CallbackInfo callbackInfoFrameGroup = null;
    /**
     * Frame list of the group opened last; each openFrameGroup call replaces it.
     */
    private ArrayList<WindowParam> groupFrames = null;

    /**
     * Main page browser, created in onActivityCreated; getMainWebview and everything that reads
     * main-webview events dereference it without a check.
     */
    private MDBrowser mainMdBrowser;
    /**
     * Modules waiting for one fragment result; being a set, registering the same module twice
     * still delivers a single call, and onActivityResult empties it after delivery.
     */
    private HashSet<MDModule> onResultModuleLists;
    /**
     * Parameters this window was opened with, read from the "WindowParam" argument in onCreate and
     * used for layout, URL, swipe setting and animations.
     */
    private WindowParam windowParam;
    /**
     * Created on demand by getmDialogStack; onDestroyView dismisses its dialogs and nulls it so a
     * later dialog gets a fresh stack.
     */
    DialogStack mDialogStack;


    /**
     * Key-event, activity-result and new-intent registrations are passed straight to the host
     * activity; this window keeps no record of them.
     */
    @SuppressWarnings("unused")
    public void registerDispatchKeyEvent(MDModule module) {
        mActivity.registerDispatchKeyEvent(module);
    }

    @SuppressWarnings("unused")
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {

    }

    @SuppressWarnings("unused")
    public void registerAcitvityForResult(MDModule module) {
        mActivity.registerAcitvityForResult(module);
    }

    @SuppressWarnings("unused")
    public void registerNewIntent(MDModule module) {
        mActivity.registerNewIntent(module);
    }

    /**
     * Unlike registerAcitvityForResult, this keeps the module in the window itself, and this
     * fragment's onActivityResult delivers to it once.
     */
    public void registerFragmetForResult(MDModule module) {
        if (onResultModuleLists == null) {
            onResultModuleLists = new HashSet<>();
        }
        onResultModuleLists.add(module);
    }

    /**
     * 弹出提示框
     */
    @SuppressWarnings("unused")
    public void confirm(UIAlertParam param, Context context, PromptBuilder.PromptListener callBack) {
        // fragmentIsShow travels with each dialog request, and onFragmentShow later calls
        // showPending on the same stack.
        getmDialogStack().showConfirm(param, context, callBack, fragmentIsShow);
    }

    /**
     * 弹出提示框
     */
    @SuppressWarnings("unused")
    public void alert(UIAlertParam param, Context context) {
        getmDialogStack().showAlert(param, context, fragmentIsShow);
    }

    @SuppressWarnings("unused")
    public void prompt(UIPromptParam param, Context context, PromptBuilder.PromptListener callBack,
                       TextWatcher editTextwatcher) {
        // The caller's TextWatcher is handed to the stack along with the listener and the
        // visibility flag.
        getmDialogStack().showPrompt(param, context, callBack, editTextwatcher, fragmentIsShow);
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        // Reads the field instead of calling getmDialogStack, so showing the window never creates
        // an empty stack.
        if (mDialogStack != null) {
            mDialogStack.showPending();
        }
    }

    /**
     * Raises a frame in the container's child order: with no usable target it becomes the top
     * child, otherwise it is reinserted directly above the target frame. Empty or unknown frame
     * names do nothing.
     */
    public void bringFrameToFront(String frameName, String targetName) {
        if (MDTextUtil.isEmpty(frameName)) {
            return;
        }
        if (frames != null && frames.containsKey(frameName)) {
            IFramePage iFramePage = frames.get(frameName);
            ViewGroup contentView = iFramePage.getContentView();
            // A frame hidden through setFrameAttr is shown again when raised.
            if (contentView.getVisibility() == View.GONE) {
                contentView.setVisibility(View.VISIBLE);
            }
            if (MDTextUtil.isEmpty(targetName) || !frames.containsKey(targetName)) {
                viewContanier.bringChildToFront(contentView);
                viewContanier.invalidate();
            } else {
                ViewGroup targetFrame = frames.get(targetName).getContentView();
                int targetIndex = viewContanier.indexOfChild(targetFrame);
                int frameIndex = viewContanier.indexOfChild(contentView);
                // Already directly above the target, so the order is left as is.
                if (targetIndex + 1 == frameIndex) {
                    return;
                }
                //remove frame
                viewContanier.removeView(contentView);
                int index = targetIndex;
                // Removing the frame shifts later children down by one. With children [main, A, B,
                // C], raising C above A gives targetIndex 1 and frameIndex 3; after removal A is
                // still at 1, so C goes in at 2, giving [main, A, C, B]. Raising A above C gives
                // targetIndex 3 and frameIndex 1; after removal C sits at 2, so inserting at 3
                // gives [main, B, C, A].
                if (frameIndex > targetIndex) {
                    index += 1;
                }
                viewContanier.addView(contentView, index);
            }
        }
    }


    /**
     * 判断指定名称的frame页面能否后退
     */
    public boolean canGoBack(String frameName) {
        // Resolved through getWebviewByName; unlike goBack there is no fallback, so an unknown
        // name reports false.
        IMDPage page = getWebviewByName(frameName);
        if (page != null) {
            return page.canGoBack();
        }
        return false;
    }

    public boolean canGoForward(String frameName) {
        // Same lookup as canGoBack; an unknown name, or a group member without a browser, gives
        // false.
        IMDPage page = getWebviewByName(frameName);
        if (page != null) {
            return page.canGoForward();
        }
        return false;
    }


    /**
     * Drops the frame from the map and the container, then removes its cached webview keyed by the
     * previous window's tag, or by the frame name itself when there is no previous window. Empty
     * or unknown names do nothing.
     */
    public void closeFrame(String frameName) {
        if (MDTextUtil.isEmpty(frameName)) {
            return;
        }
        if (frames != null && frames.containsKey(frameName)) {
            IFramePage iFramePage = frames.get(frameName);
            frames.remove(frameName);
            viewContanier.removeView(iFramePage.getContentView());
            MDBrowserCache.removeCahceMDBrowser(
                    getPreWindowName() == null ? frameName : getPreWindowName(), frameName);
        }
    }

    public void closeFrameGroup(String name) {
        if (MDTextUtil.isEmpty(name)) {
            return;
        }
        if (frameGroups != null && frameGroups.containsKey(name)) {
            // Read before the pager is removed, so the adapter clears its pages while the pager is
            // still in place.
            ViewPager viewPager = viewPagers.get(name);
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter instanceof FramePagerAdapter) {
                ((FramePagerAdapter) adapter).removePages();
            }
            viewPager = viewPagers.remove(name);
            if (viewPager == null) {
                return;
            }
            viewContanier.removeView(viewPager);
            frameGroups.remove(name);
        }
    }

    /**
     * A window named "root" is never closed here. A named window drops cached browsers under its
     * own name; a null or unnamed param uses the no-argument cache removal, and the fragment
     * manager then receives the same param, null included.
     */
    public void closeWindow(WindowParam windowParam) {
        if (windowParam != null && !MDTextUtil.isEmpty(windowParam.name)) {
            if (!windowParam.name.equals("root")) {
                remvoeMDBrowserCache(windowParam.name);
            } else {  //主页面不关闭
                return;
            }
        } else {
            remvoeMDBrowserCache();
        }
        mdFragmentManager.close(windowParam);
    }

    public void dispatchEvent(String eventName, String data) {
        // Handled by the fragment manager rather than by this window's pages.
        mdFragmentManager.dispatchEvent(eventName, data);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return mActivity.dispatchKeyEvent(event);
    }

    /**
     * Animates only pages held in frames; a null animation spec, an empty name or an unknown frame
     * does nothing. When the animation ends, the page runs a callback that carries only callBackId
     * and no data.
     */
    public void doFrameAnimation(FrameAnimation frameAnimation, String callBackId) {
        if (frameAnimation == null) {
            return;
        }
        if (MDTextUtil.isEmpty(frameAnimation.name)) {
            return;
        }

        if (!frames.containsKey(frameAnimation.name)) {
            return;
        }
        final IFramePage page = frames.get(frameAnimation.name);
        Animation animation = MDAnimation.makeFrameAnimation(frameAnimation);
        final CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callBackId;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                page.excuteCallback(callbackInfo);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        page.getContentView().startAnimation(animation);
    }

    /**
     * 执行js脚本
     *
     * @param windowName 窗口名称
     * @param frameName  frame名称
     * @param script     脚本
     */
    public void execScript(String windowName, String frameName, String script) {
        MDWindow window;
        // An empty window name targets this window; otherwise the fragment manager looks the
        // window up, and an unknown name drops the script.
        if (MDTextUtil.isEmpty(windowName)) {
            window = this;
        } else {
            window = mdFragmentManager.findWindowFragment(windowName);
        }
        if (window == null) {
            return;
        }
        execScript(window, frameName, script);
    }

    /**
     * Picks the page in this order: an empty frame name means the window's main browser, then the
     * window's frames map, then the first group whose member has that name, taking that member's
     * browser. The script runs only when the result is an MDBrowser; other pages get nothing.
     */
    private void execScript(MDWindow window, String frameName, String script) {
        IFramePage page;
        if (MDTextUtil.isEmpty(frameName)) {
            page = window.getMainMDBrowser();
        } else {
            HashMap<String, IFramePage> windowFrames = window.getFrames();
            HashMap<String, HashMap<String, IFrameGroupPage>> windowFrameGroups = window.getFrameGroups();
            page = windowFrames.get(frameName);
            if (page == null && windowFrameGroups != null) {
                for (Map.Entry<String, HashMap<String, IFrameGroupPage>> entry : windowFrameGroups.entrySet()) {
                    HashMap<String, IFrameGroupPage> groupMap = entry.getValue();
                    if (groupMap != null && groupMap.get(frameName) != null) {
                        page = groupMap.get(frameName).getMDBrowser();
                        if (page != null) {
                            break;
                        }
                    }
                }
            }
        }
        if (page != null && page instanceof MDBrowser) {
            MdJsExecutor.evaluateSafely(((MDBrowser) page).getMdWebview(), script);
        }
    }

    public String getEventListeners(String windowName, String frameName) {
        return mdFragmentManager.getEventListeners(windowName, frameName);
    }

    /**
     * Returned as the live maps; execScript reads another window's frames and groups through these
     * getters.
     */
    public HashMap<String, HashMap<String, IFrameGroupPage>> getFrameGroups() {
        return frameGroups;
    }

    public HashMap<String, IFramePage> getFrames() {
        return frames;
    }

    public MDBrowser getMainMDBrowser() {
        return mainMdBrowser;
    }

    /**
     * Requires onActivityCreated to have set mainMdBrowser; before that the call fails with a
     * NullPointerException.
     */
    public MDWebview getMainWebview() {
        return mainMdBrowser.getMdWebview();
    }

    /**
     * Double-checked creation; the lock is the DialogStack class object, so it is shared by every
     * window instance.
     */
    public DialogStack getmDialogStack() {
        if (mDialogStack == null) {
            synchronized (DialogStack.class) {
                if (mDialogStack == null) {
                    mDialogStack = new DialogStack();
                }

            }
        }
        return mDialogStack;
    }

    /**
     * 有对应名称的frame页面时由frame页面后退，否则由传入的webview后退
     *
     * @param frameName name字段是frame的名称
     */
    public void goBack(String frameName, MDWebview mdWebview) {
        IMDPage page = getWebviewByName(frameName);
        // An empty or unknown name falls through to the caller's webview, which must then be
        // non-null.
        if (page != null) {
            page.goBack();
        } else {
            mdWebview.goBack();
        }
    }

    /**
     * 根据name获取到frame页面进行前进操作
     *
     * @param name
     */
    public void goForward(String name) {
        // No fallback: an unknown name does nothing, unlike goBack.
        IMDPage page = getWebviewByName(name);
        if (page != null) {
            page.goForward(name);
        }
    }

    /**
     * Closes the main browser, each frame and each member of each group. The maps are walked
     * separately, so a group web page is reached once through its BrowserFragment in frameGroups
     * and once through its browser in frames.
     */
    @Override
    public void handleViewDisapper() {
        if (mainMdBrowser != null) {
            mainMdBrowser.closePage();
        }

        if (frames != null) {
            for (Map.Entry<String, IFramePage> entry : frames.entrySet()) {
                IFramePage page = entry.getValue();
                page.closePage();
            }
        }


        if (frameGroups != null) {
            for (Map.Entry<String, HashMap<String, IFrameGroupPage>> frameGroup : frameGroups.entrySet()) {
                // This local shadows the frames field; it holds one group's member map.
                HashMap<String, IFrameGroupPage> frames = frameGroup.getValue();
                for (Map.Entry<String, IFrameGroupPage> entry : frames.entrySet()) {
                    IFrameGroupPage page = entry.getValue();
                    page.closePage();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void insertViewToCurWindow(View view, FrameLayout.LayoutParams params) {
        // Added as the top child of the container, above every frame present at that moment.
        viewContanier.addView(view, params);
    }

    /**
     * Converts the FrameLayout params to AbsoluteLayout params, using width and height as size and
     * the left and top margins as x and y; right and bottom margins and gravity are not carried
     * over. For example width 200, height 100, leftMargin 10, topMargin 20 places the view at (10,
     * 20) sized 200 by 100. An empty name targets the main webview, and an unresolved name adds
     * nothing.
     */
    public void insertViewToWebview(View view, FrameLayout.LayoutParams params, String frameName) {
        ViewGroup webview = getMDWebview(frameName);
        if (webview != null) {
            webview.addView(view, new AbsoluteLayout.LayoutParams(params.width, params.height,
                    params.leftMargin, params.topMargin));
        }
    }

    /**
     * True only when the named frame exists and is the sole entry in frames; the main browser is
     * not counted, while group web pages count once their browser has been put in frames.
     */
    public boolean isLastFrame(String frameName) {
        if (frames != null && frames.containsKey(frameName)) {
            return frames.size() == 1;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the window content in a fixed order: main browser, title bar and its top margin,
        // swipe setting, progress style, main URL, then the configured frames.
        super.onActivityCreated(savedInstanceState);
        mainMdBrowser = initMDBrowser(null, windowParam, true);
        FrameLayout.LayoutParams rootParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        NavigationBar navigationBar = windowParam.navigationBar;
        // With a navigation bar, the main browser's top margin equals the title bar height from
        // the same helper, so the browser starts right under the bar.
        if (navigationBar != null) {
            rootParams.topMargin = getTitleBarHeight(getContext(), windowParam.navigationBar);
            addTitleBar(windowParam.navigationBar);
        }
        mainMdBrowser.setLayoutParams(rootParams);
        // Added after addTitleBar, so the bar is beneath it in child order, yet the margin keeps
        // the bar's area uncovered.
        viewContanier.addView(mainMdBrowser);
        ArrayList<WindowParam> frames = windowParam.frames;
        setWindowInfo(windowParam);
        if (!MDTextUtil.isEmpty(windowParam.url)) {
            AppSetting appSetting = MDConfigLoad.loadConfigInfo(getContext()).appSetting;
            // With showProgress on in the app config, the main webview gets a circle-style
            // progress indicator.
            if (appSetting != null && appSetting.showProgress) {
                MDProgress progress = new MDProgress();
                progress.type = "circle";
                getMainWebview().setMdProgress(progress);
            }
            // When frames are configured the main load is posted 150 ms later on a new Handler, so
            // the frame loop below runs before the main page starts loading; otherwise it loads at
            // once.
            if (frames != null && frames.size() > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MDWindow.this.mainMdBrowser.getMdWebview().loadUrl(windowParam.realUrl);
                    }
                }, 150L);
            } else {
                mainMdBrowser.getMdWebview().loadUrl(windowParam.realUrl);
            }
        }
        if (frames != null && frames.size() > 0) {
            MDWebview webview = getMainWebview();
            for (WindowParam frame : frames) {
                // Each frame URL is resolved against the main webview's current URL into a native
                // path, and its pageParam is turned into text before the frame is opened through
                // the window the main webview reports.
                String nativePath = MDWebPathUtil.getUrlNativePath(getContext(), frame.url, webview.getUrl());
                frame.realUrl = nativePath;
                frame.mdpageParams = frame.pageParam.toString();
                webview.getMdWindow().openFrame(webview.getMdModleManager(), frame);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delivers the result to each module registered with registerFragmetForResult and then
        // clears the set, so a module must register again for every result it wants.
        super.onActivityResult(requestCode, resultCode, data);
        if (onResultModuleLists != null) {
            for (MDModule module : onResultModuleLists) {
                module.onActivityResult(requestCode, resultCode, data);
            }
            onResultModuleLists.clear();
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Back handling in priority order: a photo browser view held in MDModlueUtil is removed
        // and the press consumed; a destroyed main webview leaves the press unhandled; a
        // registered "keyback" callback runs and consumes it; otherwise false reports the press as
        // not handled.
        View photoBrowserView = MDModlueUtil.PHOTOBROWSER_VIEW;
        if (photoBrowserView != null) {
            removeViewFromCurWindow(photoBrowserView);
            // Cleared so the next press goes on to the webview checks.
            MDModlueUtil.PHOTOBROWSER_VIEW = null;
            return true;
        }
        boolean isbackEvent = false;
        if (getMainWebview().isDestory) {
            return false;
        }
        if (getMainWebview().getEvents() != null) {
            if (getMainWebview().getEvents().containsKey("keyback")) {
                CallbackInfo info = getMainWebview().getEvents().get("keyback");
                getMainWebview().excuteCallback(info);
                isbackEvent = true;
            }
        }
        if (!isbackEvent) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires arguments holding a Parcelable "WindowParam"; "isroot" turns swipe-back off
        // here, though setWindowInfo in onActivityCreated sets it again from the tag and
        // slidBackEnabled.
        super.onCreate(savedInstanceState);
        windowParam = getArguments().getParcelable("WindowParam");
        boolean isRoot = getArguments().getBoolean("isroot", false);
        if (isRoot) {   ///根页面禁止滑动关闭
            setSwipeBackEnable(false);
        }
        frames = new HashMap<>();
        // A finished swipe runs the same handling as a back press; its return value is ignored
        // here.
        mSwipeBackLayout.setSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onSwipeFinished() {
                MDWindow.this.onBackPressedSupport();
            }

            @Override
            public void onEdgeTouch(int edgeFlag) {
            }

            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container uses the application context and a transparent background, and
        // attachToSwipeBack wraps it in the swipe layout before it is returned.
        viewContanier = new FrameLayout(getActivity().getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        AppSetting appSetting = MDConfigLoad.loadConfigInfo(getActivity()).appSetting;
        MDNativeUtils.dp2px(getActivity(),
                MDNativeUtils.getNavBarHeight(getActivity()));
        viewContanier.setLayoutParams(params);
        viewContanier.setBackgroundColor(Color.TRANSPARENT);
        return attachToSwipeBack(this, viewContanier);
    }

    @Override
    public void onDestroyView() {
        // Cached browsers are removed before the superclass tears the view down, and open dialogs
        // are dismissed afterwards.
        remvoeMDBrowserCache();
        super.onDestroyView();
        if (mDialogStack != null) {
            mDialogStack.dismissAll();
            mDialogStack = null;
        }
    }

    /**
     * Sends the keyboard height to the main webview's "keyboardhide" or "keyboardshow" callback,
     * writing it into that callback's data first; a show with height 300 sets data to
     * {"height":300}. Other event types, or events with no registered callback, do nothing.
     */
    public void onKeyBoardChange(String eventType, int height) {
        HashMap<String, CallbackInfo> event = getMainWebview().getEvents();
        JSONObject value = new JSONObject();
        try {
            value.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (eventType.equals("keyboardhide") &&
                event != null && event.containsKey("keyboardhide")) {
            event.get("keyboardhide").data = value.toString();
            getMainWebview().excuteCallback(event.get("keyboardhide"));
            return;
        }
        if (eventType.equals("keyboardshow") &&
                event != null && event.containsKey("keyboardshow")) {
            event.get("keyboardshow").data = value.toString();
            getMainWebview().excuteCallback(event.get("keyboardshow"));
        }
    }

    /**
     * Opening an existing name raises that frame to the top and reloads it with the new
     * parameters; its layout and relation are not reapplied. A new frame is created as a web or
     * native page, sized from its rect, registered by name and inserted according to its frame
     * relation; if creation yields null nothing is added.
     */
    public void openFrame(ModuleDispatcher mdModleManager, WindowParam frame) {
        if (frames == null) {
            frames = new HashMap<>();
        }
        if (frames.containsKey(frame.name)) {
            bringFrameToFront(frame.name, null);
            IFramePage page = frames.get(frame.name);
            if (page != null) {
                page.reload(frame);
            }
        } else {
            IFramePage page = createFramePage(null, mdModleManager, frame);
            if (page == null) {
                return;
            }
            // Web frames get name, page params and header on the webview before loadUrl; native
            // pages receive the whole param through loadPage.
            if (page instanceof MDBrowser) {
                MDBrowser mdBrowser = (MDBrowser) page;
                mdBrowser.getMdWebview().setName(frame.name);
                mdBrowser.getMdWebview().setPageParams(frame.mdpageParams);
                mdBrowser.getMdWebview().setHeader(frame.header);
                mdBrowser.getMdWebview().loadUrl(frame.realUrl);
            } else {
                page.loadPage(frame);
            }
            page.setLayoutParams(getFrameLayoutParams(frame.rect));
            frames.put(frame.name, page);
            addViewRelation(frame.frameRelation, page.getContentView());
        }
    }


    /**
     * Builds a frame group: a ScrollableViewPager whose pages are the group's frames, native pages
     * from their module or BrowserFragment wrappers for web pages. A group name already open is
     * ignored, and page changes are reported through the callbackId and name given here.
     */
    public void openFrameGroup(final MDWebview mdWebview, WindowParam windowParamFrame, String name, String callbackId) {
        if (frameGroups == null) {
            frameGroups = new HashMap<>();
        }
        if (viewPagers == null) {
            viewPagers = new HashMap<>();
        }
        if (frameGroups.containsKey(windowParamFrame.name)) {
            return;
        }
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfoFrameGroup = callbackInfo;
        callbackInfo.callbackId = callbackId;
        callbackInfo.name = name;
        // getViewPager captures callbackInfoFrameGroup at this point, so the assignment above must
        // come first.
        ScrollableViewPager viewPager = getViewPager(windowParamFrame);
        viewPager.setId(R.id.view_page);
        addViewRelation(windowParamFrame.frameRelation, viewPager);
        viewPagers.put(windowParamFrame.name, viewPager);
        groupFrames = windowParamFrame.frames;
        List<IFrameGroupNativePage> iPages = new ArrayList<IFrameGroupNativePage>();
        HashMap<String, IFrameGroupPage> frameGroupFrames = new LinkedHashMap<String, IFrameGroupPage>();
        for (final WindowParam frame : windowParamFrame.frames) {
            IFrameGroupNativePage iGroupPage = null;
            // Native members come from the named module and may be null, in which case they are
            // skipped below.
            if (frame.isNativePage) {
                iGroupPage = getNativeGroupPageInModule(mActivity, mdWebview.getMdModleManager(), frame.mNativePage.moduleName,
                        frame.mNativePage.pageTypeName, frame.mNativePage.nativePageParam);
            } else {
                final BrowserFragment fragment = BrowserFragment.newInstance(frame.name, frame.realUrl);
                // A web member becomes a full frame only once its fragment reports the browser:
                // the page is created, made MATCH_PARENT, stored in frames under the member name
                // and handed back to the fragment. Until then lookups through frames do not find
                // it.
                fragment.setListener(new BrowserFragment.BrowserReadyListener() {
                    @Override
                    public void onBrowserReady(MDBrowser mdBrowser) {
                        IFramePage iFramePage = createFramePage(mdBrowser, mdWebview.getMdModleManager(), frame);
                        if (iFramePage != null && iFramePage instanceof MDBrowser) {
                            MDBrowser browser = (MDBrowser) iFramePage;
                            FrameLayout.LayoutParams lp =
                                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            browser.setLayoutParams(lp);
                            frames.put(frame.name, browser);
                            fragment.setBrowser(browser);
                        }
                    }
                });
                iGroupPage = fragment;
            }
            // Skipped members are left out of both collections, so positions stay aligned with the
            // map's key order; members a, b, c with b failing give a at position 0 and c at 1.
            if (iGroupPage == null) {
                continue;
            }
            frameGroupFrames.put(frame.name, iGroupPage);
            iPages.add(iGroupPage);
        }
        frameGroups.put(windowParamFrame.name, frameGroupFrames);
        // The offscreen limit equals the page count, so the pager keeps all group pages alive
        // instead of recreating them on swipe.
        viewPager.setOffscreenPageLimit(iPages.size());
        viewPager.setAdapter(new FramePagerAdapter(getChildFragmentManager(), iPages));
        // The requested start index is clamped into range: with three pages, -2 becomes 0 and 5
        // becomes 2.
        int index = windowParamFrame.index < 0 ? 0 : windowParamFrame.index;
        index = index > iPages.size() - 1 ? iPages.size() - 1 : index;
        viewPager.setCurrentItem(index);
    }

    @Override
    public void openWindow(WindowParam param) {
        super.openWindow(param);
    }

    public void popToWindow(String windowParamJson) {
        // The JSON is parsed into a WindowParam with the shared Gson instance, and the fragment
        // manager pops back to that window.
        WindowParam windowParam = MDGsonUtil.getInstance().fromJson(windowParamJson, WindowParam.class);
        mdFragmentManager.popTo(windowParam);
    }

    public void removeFromWebview(View sender, String frameName) {
        // Resolves the target like insertViewToWebview; a null view or an unresolved name does
        // nothing.
        ViewGroup webview = getMDWebview(frameName);
        if (webview != null && sender != null) {
            webview.removeView(sender);
        }
    }

    public void removeViewFromCurWindow(View view) {
        if (view != null) {
            viewContanier.removeView(view);
        }
    }

    /**
     * Lowers a frame: with no usable target it is reinserted at child index 1, leaving whatever
     * child 0 is beneath it; otherwise it goes directly beneath the target. Unlike
     * bringFrameToFront it does not change the frame's visibility.
     */
    public void sendFrameToBack(String frameName, String targetName) {
        if (MDTextUtil.isEmpty(frameName)) {
            return;
        }
        if (frames != null && frames.containsKey(frameName)) {
            IFramePage iFramePage = frames.get(frameName);
            ViewGroup contentView = iFramePage.getContentView();
            if (MDTextUtil.isEmpty(targetName) || !frames.containsKey(targetName)) {
                viewContanier.removeView(contentView);
                viewContanier.addView(contentView, 1);
            } else {
                ViewGroup targetFrame = frames.get(targetName).getContentView();
                int targetIndex = viewContanier.indexOfChild(targetFrame);
                int frameIndex = viewContanier.indexOfChild(contentView);
                // Already directly beneath the target.
                if (frameIndex + 1 == targetIndex) {
                    return;
                }
                //remove frame
                viewContanier.removeView(contentView);
                int index = targetIndex;
                // With [main, A, B, C], sending C behind A gives targetIndex 1 and frameIndex 3;
                // removal leaves A at 1 and C goes in at 1, giving [main, C, A, B]. Sending A
                // behind C gives targetIndex 3 and frameIndex 1; after removal C is at 2, so index
                // becomes 2 and the result is [main, B, A, C]. The guard keeps the index from
                // falling below 1.
                if (frameIndex < targetIndex) {
                    index = index == 1 ? 1 : index - 1;
                }
                viewContanier.addView(contentView, index);
            }
        }
    }

    public void setFrameAttr(WindowParam frameParam, JSONObject attribute) {
        // Applies visibility and the raw attribute JSON to a frame in frames, then its rect; empty
        // or unknown names do nothing.
        if (MDTextUtil.isEmpty(frameParam.name)) {
            return;
        }
        if (frames.get(frameParam.name) == null) {
            return;
        }
        ViewGroup viewGroup = frames.get(frameParam.name).getContentView();
        if (viewGroup == null) {
            return;
        }
        if (frameParam.hidden) {
            viewGroup.setVisibility(View.GONE);
        } else {
            viewGroup.setVisibility(View.VISIBLE);
        }
        frames.get(frameParam.name).setAttr(attribute);
        //如果frameParam中的rect属性值为空，则不对其配置修改
        if (frameParam.rect == null) {
            return;
        }
        // Members of a frame group keep the full-size layout set when their browser was created,
        // so a rect does not move them.
        if (frameGroups != null) {
            for (HashMap<String, IFrameGroupPage> group : frameGroups.values()) {
                if (group.containsKey(frameParam.name)) {
                    return;
                }
            }
        }
        // Replaced only when the current params are FrameLayout params, the type
        // getFrameLayoutParams produces for frames in this container.
        if (viewGroup.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            viewGroup.setLayoutParams(getFrameLayoutParams(frameParam.rect));
        }
    }

    public void setFrameGroupAttr(WindowParam groupParam) {
        // Updates an open group's pager; unknown names do nothing.
        ScrollableViewPager viewPager = (ScrollableViewPager) viewPagers.get(groupParam.name);
        if (viewPager == null) {
            return;
        }
        // Visibility only flips between VISIBLE and GONE; a pager in any other state keeps it.
        if (groupParam.hidden && viewPager.getVisibility() == View.VISIBLE) {
            viewPager.setVisibility(View.GONE);
        } else if (!groupParam.hidden && viewPager.getVisibility() == View.GONE) {
            viewPager.setVisibility(View.VISIBLE);
        }
        // Scrolling follows scrollEnabled on every call, unlike the rect, which applies only when
        // present.
        viewPager.setCanScroll(groupParam.scrollEnabled);
        if (groupParam.rect != null) {
            viewPager.setLayoutParams(getFrameLayoutParams(groupParam.rect));
            viewPager.requestLayout();
        }
    }

    public void setFrameGroupIndex(WindowParam groupParam) {
        if (groupParam == null) {
            return;
        }
        HashMap<String, IFrameGroupPage> frameGroupFrames = frameGroups.get(groupParam.name);
        if (frameGroupFrames == null || frameGroupFrames.size() == 0) {
            return;
        }
        ViewPager viewPager = viewPagers.get(groupParam.name);
        if (viewPager == null) {
            return;
        }
        // Clamped into range as in openFrameGroup; scroll chooses a smooth switch.
        int index = groupParam.index < 0 ? 0 : groupParam.index;
        index = index > frameGroupFrames.size() - 1 ? frameGroupFrames.size() - 1 : index;
        if (groupParam.scroll) {
            viewPager.setCurrentItem(index, true);
        } else {
            viewPager.setCurrentItem(index, false);
        }
        // The page is picked by position from the LinkedHashMap's values, whose order matches the
        // pager; reload reloads it, otherwise it receives select with the whole param.
        IMDPage mdPage = new ArrayList<>(frameGroupFrames.values()).get(index);
        if(groupParam.reload){
            mdPage.reloadPage();
        }else{
            mdPage.select(groupParam);
        }
    }

    public void setWinAttr(JSONObject json) {
        // Window attributes apply to the main webview only.
        getMainWebview().setWebviewAttr(json);
    }

    @SuppressWarnings("unused")
    public void updateViewLayout(View view, FrameLayout.LayoutParams params) {
        viewContanier.updateViewLayout(view, params);
    }

    /**
     * A close button is drawn only when its type is "img"; otherwise an empty placeholder from
     * addLeftNull takes its slot. The image comes from the plat_titlebar_close drawable, and when
     * that decodes to null, from the image embedded in MDImageUtil.
     */
    private void addClose(LinearLayout linearLayout, NavigationBar navigationBar) {
        NavBtnInfo closeBtn = navigationBar.closeBtn;
        if (closeBtn == null || !closeBtn.type.equals("img")) {
            addLeftNull(linearLayout);
        } else {
            int res = MDResourcesUtil.getResDrawableID("plat_titlebar_close");
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), res);
            if (bitmap == null) {
                bitmap = MDImageUtil.decodeBase64ToBitmap(MDImageUtil.closePngBase64);
            }
            View view = getImageButton(bitmap, navigationBar.background);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCloseClick();
                }
            });
            linearLayout.addView(view);
        }
    }

    /**
     * The left slot is a text button unless its type is "img". A missing button leaves an
     * invisible view that still takes its space, and empty text gets a default label. Both forms
     * call handleLeftClick with the button's modelType.
     */
    private void addLeft(LinearLayout linearLayout, NavigationBar navigationBar) {
        final NavBtnInfo leftBtn = navigationBar.leftBtn;
        if (leftBtn == null || !leftBtn.type.equals("img")) {
            TextView leftTextView = getTextView(navigationBar.textColor);
            leftTextView.setMinWidth(DensityUtil.dip2px(getContext(), 50));
            leftTextView.setMaxWidth(DensityUtil.dip2px(getContext(), 60));
            if (leftBtn == null) {
                leftTextView.setVisibility(View.INVISIBLE);
            } else if (!TextUtils.isEmpty(leftBtn.text)) {
                leftTextView.setText(leftBtn.text);
            } else {
                leftTextView.setText("返回");
            }
            leftTextView.setClickable(true);
            linearLayout.addView(leftTextView);
            leftTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLeftClick(leftBtn.modelType);
                }
            });
        } else {
            int res = MDResourcesUtil.getResDrawableID("plat_titlebar_back");
            View view = getImageButton(BitmapFactory.decodeResource(this.getResources(), res), navigationBar.background);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleLeftClick(leftBtn.modelType);

                }
            });
            linearLayout.addView(view);
        }
    }

    /**
     * An empty, unclickable TextView that only fills the close-button slot in the row.
     */
    private void addLeftNull(LinearLayout linearLayout) {
        TextView leftTextView = new TextView(getContext());
        leftTextView.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dip2px(getContext(), 25),
                LinearLayout.LayoutParams.MATCH_PARENT));
        leftTextView.setGravity(Gravity.CENTER);
        leftTextView.setMinWidth(DensityUtil.dip2px(getContext(), 50));
        leftTextView.setMaxWidth(DensityUtil.dip2px(getContext(), 60));
        linearLayout.addView(leftTextView);
    }

    /**
     * The right slot is text, at most four ems, unless the type is "img". For images, imgType
     * "more" or "add" picks the drawable; any other type leaves res at -1 and the button is added
     * invisible. Both forms call handleRightClick.
     */
    private void addRight(LinearLayout linearLayout, NavigationBar navigationBar) {
        final NavBtnInfo rightBtn = navigationBar.rightBtn;
        if (rightBtn == null || !rightBtn.type.equals("img")) {
            final int RIGTHT_TEXT_MIN_WIDTH = 50;
            int minWith = DensityUtil.dip2px(getContext(), RIGTHT_TEXT_MIN_WIDTH);
            TextView rightTextView = getTextView(navigationBar.textColor);
            rightTextView.setMaxEms(4);
            rightTextView.setPadding(0, 0, 20, 0);
            rightTextView.setClickable(true);
            linearLayout.addView(rightTextView);
            if (rightBtn == null) {
                rightTextView.setVisibility(View.INVISIBLE);
            } else {
                rightTextView.setText(rightBtn.text);
            }
            rightTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleRightClick();
                }
            });
        } else {
            int res = -1;
            if (rightBtn.imgType.equals("more")) {
                res = MDResourcesUtil.getResDrawableID("plat_titlebar_more");
            } else if (rightBtn.imgType.equals("add")) {
                res = MDResourcesUtil.getResDrawableID("plat_titlebar_add");
            }
            ImageButton view = getImageButton(BitmapFactory.decodeResource(this.getResources(), res),
                    navigationBar.background);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleRightClick();
                }
            });
            if (res == -1) {
                view.setVisibility(View.INVISIBLE);
            }
            linearLayout.addView(view);
        }
    }

    /**
     * Builds the native title bar as one horizontal row: left button, close button, the title with
     * weight 1 taking the remaining width, then the right button, and adds it to the container.
     */
    private void addTitleBar(NavigationBar navigationBar) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        int height = getTitleBarHeight(getContext(), navigationBar);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        AppSetting appSetting = MDConfigLoad.loadConfigInfo(mActivity.getApplicationContext()).appSetting;
        // A background is applied only when the configured string is non-empty.
        if (!TextUtils.isEmpty(navigationBar.background)) {
            if (!MDTextUtil.isEmpty(navigationBar.background)) {
                MDViewUtil.setViewBackground(linearLayout, navigationBar.background);
            } else {
                linearLayout.setBackgroundColor(Color.WHITE);
            }
        }
        // With statusBarAppearance the bar is padded down by the status bar height, matching the
        // extra height getTitleBarHeight adds, so its content sits below the status bar.
        if (appSetting != null && appSetting.statusBarAppearance) {
            int statusBarHeight = DensityUtil.dip2px(getContext(), MDNativeUtils.getStatusBarHeight(getContext()));
            linearLayout.setPadding(0, statusBarHeight, 0, 0);
        }
        addLeft(linearLayout, navigationBar);
        addClose(linearLayout, navigationBar);
        TextView textView = getTextView(navigationBar.textColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setText(navigationBar.title);
        textView.setPadding(25, 0, 0, 0);
        textView.setGravity(Gravity.CENTER);
        linearLayout.addView(textView);
        addRight(linearLayout, navigationBar);
        viewContanier.addView(linearLayout);
    }

    /**
     * Places a view by a frame relation. No relation, or a related frame not in frames, puts it on
     * top. "above" inserts it just over the related frame. "below" adds it on top and then raises
     * the related frame, so [main, A, B] plus X below A gives [main, B, X, A]. Any other type adds
     * nothing.
     */
    private void addViewRelation(FrameRelation frameRelation, View view) {
        if (frameRelation == null || MDTextUtil.isEmpty(frameRelation.name)
                || frames == null || !frames.containsKey(frameRelation.name)) {
            viewContanier.addView(view);
        } else {
            ViewGroup contentView = frames.get(frameRelation.name).getContentView();
            int index = viewContanier.indexOfChild(contentView);
            if (frameRelation.type.equals("above")) {
                viewContanier.addView(view, ++index);
            } else if (frameRelation.type.equals("below")) {
                viewContanier.addView(view);
                viewContanier.bringChildToFront(contentView);
            }
        }
    }

    /**
     * Native frames need a dispatcher to find their module; without one, or with a null frame, the
     * result is null. Web frames get a new browser from initMDBrowser.
     */
    private IFramePage createFramePage(MDBrowser browser, ModuleDispatcher mdModleManager, WindowParam frame) {
        IFramePage iPage = null;
        if (frame == null) {
            return null;
        }
        if (frame.isNativePage) {
            if (mdModleManager != null) {
                iPage = getNativeFramePageInModule(mActivity,
                        mdModleManager,
                        frame.mNativePage.moduleName,
                        frame.mNativePage.pageTypeName,
                        frame.mNativePage.nativePageParam);
            }
        } else {
            iPage = initMDBrowser(null, frame, false);
        }
        return iPage;
    }

    /**
     * Turns a Rect into frame layout params through parseCssPx. A null rect is treated as a
     * default Rect, a width or height that comes out as 0 means MATCH_PARENT, and a zero marginTop
     * or marginLeft falls back to y or x. For example w 0, h 200, marginTop 0, y 44 gives
     * MATCH_PARENT by parseCssPx(200) with topMargin parseCssPx(44).
     */
    private FrameLayout.LayoutParams getFrameLayoutParams(Rect rect) {
        FrameLayout.LayoutParams params;
        if (rect == null) {
            rect = new Rect();
        }
        int width = MDNativeUtils.parseCssPx(rect.w, mActivity.getApplicationContext());
        int height = MDNativeUtils.parseCssPx(rect.h, mActivity.getApplicationContext());
        width = width == 0 ? FrameLayout.LayoutParams.MATCH_PARENT : width;
        height = height == 0 ? FrameLayout.LayoutParams.MATCH_PARENT : height;
        params = new FrameLayout.LayoutParams(width, height);
        int marginTop = MDNativeUtils.parseCssPx(rect.marginTop == 0 ? rect.y : rect.marginTop, mActivity.getApplicationContext());
        int marginLeft = MDNativeUtils.parseCssPx(rect.marginLeft == 0 ? rect.x : rect.marginLeft, mActivity.getApplicationContext());
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        params.bottomMargin = MDNativeUtils.parseCssPx(rect.marginBottom, mActivity.getApplicationContext());
        params.rightMargin = MDNativeUtils.parseCssPx(rect.marginRight, mActivity.getApplicationContext());
        return params;
    }

    /**
     * Image button for the title bar: 50 by 40 dp, vertically centred, image stretched with
     * FIT_XY, capped at 60 dp wide, using the bar's background string.
     */
    private ImageButton getImageButton(Bitmap bitmap, String background) {
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        imageButton.setAdjustViewBounds(true);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(DensityUtil.dip2px(getContext(), 50), DensityUtil.dip2px(getContext(), 40));
        params.gravity = Gravity.CENTER_VERTICAL;
        imageButton.setLayoutParams(params);
        imageButton.setMaxWidth(DensityUtil.dip2px(getContext(), 60));
        imageButton.setImageBitmap(bitmap);
        MDViewUtil.setViewBackground(imageButton, background);
        setViewClickBackground(imageButton);
        return imageButton;
    }

    /**
     * Finds the view group that hosts inserted views. An empty name gives the main webview.
     * Otherwise a frames entry is taken first, but the first group containing the name replaces it
     * with its MDBrowser's content group; if that member is not an MDBrowser, the frames result is
     * kept.
     */
    private ViewGroup getMDWebview(String frameName) {
        if (TextUtils.isEmpty(frameName)) {
            return getMainWebview();
        } else {
            ViewGroup webview = null;
            if (frames != null && frames.keySet().contains(frameName)) {
                webview = frames.get(frameName).getContentView();
            }
            if (frameGroups == null) {
                return webview;
            }
            Set<String> keySet = frameGroups.keySet();
            for (String groupName : keySet) {
                HashMap<String, IFrameGroupPage> frameGroupFrames = frameGroups.get(groupName);
                if (frameGroupFrames.containsKey(frameName)) {
                    IFrameGroupPage page = frameGroupFrames.get(frameName);
                    if (page != null && page instanceof MDBrowser) {
                        MDBrowser iFrameGroupMdBrowser = (MDBrowser) page;
                        webview = iFrameGroupMdBrowser.getContentViewGroup();
                    }
                    return webview;
                }
            }
            return webview;
        }
    }

    /**
     * Looks the module up by name in the dispatcher; only modules implementing INativePageModule
     * can create pages, any other case gives null.
     */
    private IFramePage getNativeFramePageInModule(Context context, ModuleDispatcher mdModleManager, String moduleName, String type, String data) {
        if (mdModleManager == null) {
            return null;
        }
        MDModule module = mdModleManager.getModules().get(moduleName);
        if (module == null) {
            return null;
        }
        if (module instanceof INativePageModule) {
            INativePageModule iNativePageModule = (INativePageModule) module;
            return iNativePageModule.createFramePage(context, type, data);
        }
        return null;
    }

    /**
     * Same lookup as for frames, but the created group page also gets layout params from a Rect
     * whose only set field is a top margin derived from the status bar height.
     */
    private IFrameGroupNativePage getNativeGroupPageInModule(Context context, ModuleDispatcher mdModleManager, String moduleName, String type, String data) {
        if (mdModleManager == null) {
            return null;
        }
        MDModule module = mdModleManager.getModules().get(moduleName);
        if (module == null) {
            return null;
        }
        if (module instanceof INativePageModule) {
            INativePageModule iNativePageModule = (INativePageModule) module;
            IFrameGroupNativePage page = iNativePageModule.createFrameGroupPage(context, type, data);
            Rect rect = new Rect();
            rect.marginTop = DensityUtil
                    .dip2px(context, MDNativeUtils.getStatusBarHeight(context));
            FrameLayout.LayoutParams params = getFrameLayoutParams(rect);
            page.setLayoutParams(params);
            return page;
        }
        return null;
    }

    /**
     * Tag of the previous window fragment, or null when there is none; closeFrame uses it as the
     * cache key.
     */
    private String getPreWindowName() {
        Fragment mdFragment = mdFragmentManager.getPreWindowFragment();
        if (mdFragment != null) {
            return mdFragment.getTag();
        } else {
            return null;
        }
    }

    /**
     * Title-bar text view: 75 dp wide, full height, centred, 5 dp side padding, 16 sp, single line
     * with end ellipsis; the color is set only when given.
     */
    private TextView getTextView(String textColor) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dip2px(getContext(), 75),
                LinearLayout.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dip2px(getContext(), 5);
        textView.setPadding(padding, 0, padding, 0);
        if (!TextUtils.isEmpty(textColor)) {
            textView.setTextColor(MDViewUtil.parseColor(textColor));
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * A height of 50 through parseCssPx, plus the status bar height when statusBarAppearance is
     * on. It sizes both the bar itself and the main browser's top margin, so the two stay equal.
     */
    private int getTitleBarHeight(Context context, NavigationBar navigationBar) {
        AppSetting appSetting = MDConfigLoad.loadConfigInfo(context).appSetting;
        int navigationBarH = MDNativeUtils.parseCssPx(50, context);
        if (appSetting != null && appSetting.statusBarAppearance) {
            navigationBarH += DensityUtil.dip2px(context, MDNativeUtils.getStatusBarHeight(context));
        }
        return navigationBarH;
    }

    /**
     * Creates a group pager sized by the group's rect, with scrolling off when scrollEnabled is
     * false, and reports page selections to the group's callback.
     */
    private ScrollableViewPager getViewPager(final WindowParam groupParam) {
        final ScrollableViewPager viewPager = new ScrollableViewPager(mActivity);
        // Each group answers through the callback it was opened with.
        final CallbackInfo groupCallback = callbackInfoFrameGroup;
        if(!groupParam.scrollEnabled) {
            viewPager.setCanScroll(false);
        }
        viewPager.setLayoutParams(getFrameLayoutParams(groupParam.rect));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // No callback was set when the pager was built, so page changes are not reported.
                if(groupCallback == null ) {
                    return ;
                }
                IMDPage page = null;
                // The callback runs in the page whose name it carries: the main browser when it
                // matches the main webview's name, otherwise a frame; other names drop the report.
                if(groupCallback.name.equals(mainMdBrowser.getMdWebview().getName())) {
                    page = mainMdBrowser;
                }else {
                    String callbackName = groupCallback.name ;
                    if(frames.get(callbackName) != null) {
                        page = frames.get(groupCallback.name);
                    }
                }
                if (page == null) {
                    return;
                }
                JSONObject value = new JSONObject();
                // Position maps to a name through the group's key order, read at selection time;
                // with members a, b, c, position 1 sends {"name":"b","index":1}.
                Set<String> keySet = frameGroups.get(groupParam.name).keySet();
                String [] keyArray = new String[keySet.size()];
                keySet.toArray(keyArray);
                try {
                    value.put("name", keyArray[position]);
                    value.put("index", position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupCallback.data = value.toString();
                page.excuteCallback(groupCallback);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return viewPager;
    }

    /**
     * 通过frame 名称获取到webview对象
     *
     * @param name
     */
    private IFramePage getWebviewByName(String name) {
        if (frames != null && frames.containsKey(name)) {
            return frames.get(name);
        } else if (frameGroups != null) {
            for (Map.Entry<String, HashMap<String, IFrameGroupPage>> entry : frameGroups.entrySet()) {
                HashMap<String, IFrameGroupPage> groupMap = entry.getValue();
                if (groupMap.containsKey(name)) {
                    return groupMap.get(name).getMDBrowser();
                }
            }
        }
        return null;
    }


    private void handleCloseClick() {
        // A registered "navcloseclicked" callback replaces the default, which closes this window.
        HashMap<String, CallbackInfo> events = getMainWebview().getEvents();
        if (events != null && events.containsKey("navcloseclicked")) {
            getMainWebview().excuteCallback(events.get("navcloseclicked"));
        } else {
            closeWindow(null);
        }
    }

    private void handleLeftClick(String modelType) {
        // "navleftclicked" replaces the default. Otherwise modelType "back" steps back in the main
        // webview's history and closes the window once there is no history left; any other type
        // closes at once.
        HashMap<String, CallbackInfo> events = getMainWebview().getEvents();
        if (events != null && events.containsKey("navleftclicked")) {
            getMainWebview().excuteCallback(events.get("navleftclicked"));
        } else {
            if (modelType.equals("back")) {
                if (getMainWebview().canGoBack()) {
                    getMainWebview().goBack();
                } else {
                    closeWindow(null);
                }
            } else {
                closeWindow(null);
            }
        }
    }

    private void handleRightClick() {
        // The right button has no default; without "navrightclicked" a tap does nothing.
        HashMap<String, CallbackInfo> events = getMainWebview().getEvents();
        if (events != null && events.containsKey("navrightclicked")) {
            getMainWebview().excuteCallback(events.get("navrightclicked"));
        }
    }

    /**
     * Returns a browser holding a webview for the frame. Without reload, a cached, not destroyed
     * webview stored under the frame name, used as both window and webview key, is detached,
     * rebound to this window and reused. Otherwise a new one is obtained from MDActivity's
     * creation cache, marked as a window when isWindow is true, named and cached under the frame
     * name.
     */
    private MDBrowser initMDBrowser(MDBrowser browser, WindowParam frame, boolean isWindow) {
        if (browser == null) {
            browser = new MDBrowser(mActivity.getApplicationContext());
        }
        long time = System.currentTimeMillis();
        String windowName = frame.name;
        String webviewId = frame.name;

        // 缓存的 mdWebview
        MDWebview mdWebview = null;
        // 如果不需要刷新页面，拿出缓存的webview
        if (!frame.reload && (mdWebview = MDBrowserCache.getCacheMDBrowser(windowName, webviewId)) != null
                && !mdWebview.isDestory) {
            // 从原父视图中移除
            mdWebview = removeParent(mdWebview);
            // For the root frame a destroyed cached webview triggers
            // AppCallbackParams.onRootDestroyed and no browser is returned.
            if (frame.name.equals("root") && mdWebview.isDestory) {
                AppCallbackParams.onRootDestroyed(getActivity());
                return null;
            }
            // A reused webview is pointed at this window and flagged as coming from the cache
            // before the browser restores it.
            mdWebview.setMDWindow(this);
            mdWebview.setFromCache(true);
            mdWebview.setPageParams(frame.mdpageParams);
            // 清除已有的子视图
            mdWebview.removeAllViews();
            browser.handleFromCache(mdWebview, frame);
        } else {
            if (getActivity() instanceof MDActivity) {
                mdWebview = ((MDActivity) getActivity()).mWebViewCreateCache.obtainWebview(this);
            }
            // Either the host is not an MDActivity or its cache gave nothing; the browser is
            // returned without a webview.
            if (mdWebview == null) {
                return browser;
            }
            if (isWindow) {
                mdWebview.setWindow(true);
            }
            mdWebview.setName(frame.name);
            mdWebview.setPageParams(frame.mdpageParams);
            if (!TextUtils.isEmpty(windowName)) {
                MDBrowserCache.addMDBrowser(windowName, frame.name, mdWebview);
            }
        }
        // 将新的mdWebview 加入到 mdBrowser中
        browser.addMdWebview(mdWebview);
        // 将 mdBrowser 设置到 mdWebview中
        mdWebview.setMdBrowser(browser);
        // Both paths end here: the browser and webview now reference each other, and the webview
        // takes the frame's parameters.
        mdWebview.setWebivewInfo(frame);
        final MDBrowser target = browser;
        // The size is read in a posted runnable because before layout the browser's width and
        // height are still 0.
        browser.post(new Runnable() {
            @Override
            public void run() {
                target.getMdWebview().setFrameHeight(target.getHeight());
                target.getMdWebview().setFrameWidth(target.getWidth());
            }
        });
        // Logs how long building the browser took, in milliseconds.
        LogUtil.log("", 1, "instanc Md browser cust time :" + (System.currentTimeMillis() - time), 0);
        return browser;
    }

    /**
     * A view can have only one parent, so a cached webview is detached from its old one before
     * being added to a new browser.
     */
    private MDWebview removeParent(MDWebview mdWebview) {
        ViewParent view = mdWebview.getParent();
        if (view != null && view instanceof ViewGroup) {
            ((ViewGroup) view).removeView(mdWebview);
        }
        return mdWebview;
    }

    private void setViewClickBackground(View v) {
        // The listener returns false, so touches are not consumed and the button's click listener
        // still fires.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                }
                return false;
            }
        });
    }

    private void setWindowInfo(WindowParam windowParam) {
        // The tag "root" turns swipe-back off whatever the param says; other windows follow
        // slidBackEnabled. This runs after onCreate's isroot check, so it decides the final state.
        if ("root".equals(getTag())) {  ///根页面禁止滑动关闭
            setSwipeBackEnable(false);
        } else {
            if (!windowParam.slidBackEnabled) {
                setSwipeBackEnable(false);
            } else {
                setSwipeBackEnable(true);
            }
        }
    }

    /**
     * While mLocking is set there is no animation. For this window being opened (1) or closed (4)
     * its own animation is used. For the window underneath, hiding (2) or returning (3), the
     * shared MDAnimation.currentWindowAnimation is used, and on returning that shared value
     * becomes this window's animation or null. A missing animation falls back to the default, and
     * the style index is set on the chosen object itself.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (mLocking) {
            return MDAnimation.createNoAnimation();
        }

        int index = transitToIndex(transit, enter);
        WindowAnimation windowAnimation = null;
        if (index == 2 || index == 3) {
            windowAnimation = MDAnimation.currentWindowAnimation;
            if (index == 3) {
                if (windowParam != null) {
                    MDAnimation.currentWindowAnimation = windowParam.animation;
                } else {
                    MDAnimation.currentWindowAnimation = null;
                }
            }
        } else {
            if (windowParam != null) {
                windowAnimation = windowParam.animation;
            }
        }
        if (windowAnimation == null) {
            windowAnimation = MDAnimation.createDefaultAnimation();
        }
        windowAnimation.setAnimationStyle(index);
        return MDAnimation.createWindowAnimation(windowAnimation);
    }

    /**
     * 将 fragment 切换类型和进入状态转换为动画样式索引，其他切换类型返回 -1
     */
    private int transitToIndex(int transit, boolean enter) {
        // An opening transaction gives 1 to the entering fragment and 2 to the leaving one; a
        // closing one gives 3 and 4.
        int index = -1;
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            index = enter?1:2;
        }else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            index = enter?3:4;
        }
        return index;
    }
}
