/*
 * Keeps a window stack for one activity as a list of names whose last entry is the top window,
 * alongside the support FragmentManager's back stack of entries with the same names. Opening adds
 * the name, creates an MDWindow fragment under that tag, hides the previous top and pushes a back
 * stack entry named after the window. Closing trims the name list and pops the back stack to the
 * nearest earlier window that is still added. Events and webview callbacks fan out to each
 * window's main webview, frames and frame group pages. windowNames must stay in step with the back
 * stack, and clear leaves the instance unusable.
 */
package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * detail: Fragment栈的管理类，用以管理Fragment的切换（调用 hide show;）
 */


public class MDFragmentManager implements FragmentManager.OnBackStackChangedListener {
    public static final String ARG_REQUEST_CODE = "arg_request_code";
    public static final String ARG_RESULT_CODE = "arg_result_code";
    public static final String ARG_RESULT_BUNDLE = "arg_bundle";
    /**
     * Minimum gap in milliseconds between two accepted window opens in dispathcTranscation.
     */
    private static final int CLICK_SPACE_TIME = 400;
    private MDActivity activity;

    private FragmentManager mFragmentManager;

    /**
     * Time of the last accepted open; because it starts at 0, the first open always gets through.
     */
    private long mCurrentTime;

    private int containerViewId;
    /**
     * Window names in open order: the last entry is the top, the one before it is the previous
     * window, and addWindowName keeps each name at most once.
     */
    public LinkedList<String> windowNames;

    /**
     * Registers this manager for back stack changes on the activity's support FragmentManager.
     */
    public MDFragmentManager(MDActivity activity, int containerID) {
        this.activity = activity;
        mFragmentManager = activity.getSupportFragmentManager();
        containerViewId = containerID;
        mFragmentManager.addOnBackStackChangedListener(this);
        windowNames = new LinkedList<>();
    }

    public void addWindowName(String name) {
        // A duplicate name is moved to the end. With [root, a], opening "root" again gives
        // [a, root].
        windowNames.remove(name);
        windowNames.add(name);
    }

    private void backToTargWindow(String tagName) {
    }

    public void back() {
        closeCurrentWindow();
    }

    public void clear() {
        // After clear the manager and activity are null, so this instance cannot be used for
        // further window operations.
        if (null != mFragmentManager) {
            mFragmentManager = null;
        }
        activity = null;
        if (null != windowNames) {
            windowNames.clear();
        }
    }

    /**
     * A param animation is stored globally before closing. A null param or an empty name closes
     * the top window; otherwise the named window is closed.
     */
    public void close(WindowParam param) {
        if (param != null) {
            if (param.animation != null)
                MDAnimation.currentWindowAnimation = param.animation;
        }
        if (param == null || MDTextUtil.isEmpty(param.name)) { //没有传参数，去关闭当前的窗体
            closeCurrentWindow();
        } else {
            closeTagWindow(param.name);
        }
    }

    public void closeCurrentWindow() {
        closeWindow(mFragmentManager, null, true);
    }

    public void closeTagWindow(String tagName) {
        closeWindow(mFragmentManager, tagName, true);
    }

    /**
     * With at most one back stack entry, the back press goes to the activity instead of popping
     * the only window; a null tagName means the top window.
     */
    public void closeWindow(FragmentManager fm,
                            String tagName, boolean animation) {
        if (fm.getBackStackEntryCount() > 1) {
            handleBack(tagName, animation);
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * For each MDWindow, the callback receives the main webview, then each frame's webview, then
     * each frame group page's webview. Frame values are cast to MDBrowser, so every IFramePage
     * here must be one.
     */
    public <T> void dispatchAllWebView(T param, IDispatchWebView<T> dispatchWebView) {
        List<Fragment> fragments = getAllWindows();
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            if (fragment instanceof MDWindow) {
                MDWindow window = (MDWindow) fragment;
                MDWebview mainWebview = window.getMainWebview();
                if (dispatchWebView != null) {
                    dispatchWebView.dispatch(param, mainWebview);
                }
                HashMap<String, IFramePage> frames = window.getFrames();
                if (frames != null) {
                    for (Map.Entry<String, IFramePage> entry : frames.entrySet()) {
                        if (dispatchWebView != null) {
                            dispatchWebView.dispatch(param, ((MDBrowser) entry.getValue()).getMdWebview());
                        }
                    }
                }
                HashMap<String, HashMap<String, IFrameGroupPage>> frameGroups = window.getFrameGroups();
                if (frameGroups != null) {
                    for (Map.Entry<String, HashMap<String, IFrameGroupPage>> groupEntry : frameGroups.entrySet()) {
                        HashMap<String, IFrameGroupPage> value = groupEntry.getValue();
                        for (Map.Entry<String, IFrameGroupPage> entry : value.entrySet()) {
                            if (dispatchWebView != null) {
                                dispatchWebView.dispatch(param, entry.getValue().getMDBrowser().getMdWebview());
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * 分发事件
     */
    public void dispatchEvent(String eventName, String data) {
        List<Fragment> fragments = getAllWindows();
        if (fragments == null) return;
        for (Fragment fragment : fragments) {

            if (!(fragment instanceof MDWindow)) {
                continue;
            }
            MDWindow window = (MDWindow) fragment;

            // A window without a main browser gets no event at all, including its frames and
            // groups.
            if (window == null || window.getMainMDBrowser() == null) {
                continue;
            }

            MDWebview mainWebview = window.getMainWebview();
            dispatchEvent(eventName, data, mainWebview);

            HashMap<String, IFramePage> frames = window.getFrames();
            if (frames != null) {
                for (Map.Entry<String, IFramePage> entry : frames.entrySet()) {
                    IFramePage page = entry.getValue();
                    page.dispatchEvent(eventName, data);
                }
            }

            HashMap<String, HashMap<String, IFrameGroupPage>> frameGroups = window.getFrameGroups();
            if (frameGroups != null) {
                for (Map.Entry<String, HashMap<String, IFrameGroupPage>> groupEntry : frameGroups.entrySet()) {
                    HashMap<String, IFrameGroupPage> value = groupEntry.getValue();
                    for (Map.Entry<String, IFrameGroupPage> entry : value.entrySet()) {
                        String key = entry.getKey();
                        IFrameGroupPage item = entry.getValue();

                        // Group pages are reached only when the window has a frames map, and a
                        // page whose key is also a frame name is skipped so that it does not
                        // receive the event twice.
                        if (window.getFrames() != null && !window.getFrames().containsKey(key)) {
                            item.dispatchEvent(eventName, data);
                        }
                    }

                }
            }
        }
    }

    public void dispathcTranscation(WindowParam param, int transitType, int launchMode) {
        // 忽略间隔过短的重复打开
        if ((System.currentTimeMillis() - mCurrentTime) < CLICK_SPACE_TIME) {
            return;
        }
        mCurrentTime = System.currentTimeMillis();
        // SINGLETOP on a window already on top delivers a new bundle to it instead of starting
        // another.
        if (handleLaunchMode(param, launchMode)) return;
        startWindow(param);
    }

    public Fragment findStackFragment(String tagName, FragmentManager fragmentManager) {
        return fragmentManager.findFragmentByTag(tagName);
    }



    /**
     * find a fragment by its tag
     *
     * @param windowName fragment tag
     */
    public MDWindow findWindowFragment(String windowName) {
        // After clear the manager is null, so lookups throw here. A found tag is cast, so it must
        // belong to an MDWindow.
        if (mFragmentManager == null)
            throw new RuntimeException("FragmentManager is null");
        return (MDWindow) mFragmentManager.findFragmentByTag(windowName);
    }

    public List<Fragment> getAllWindows() {
        return mFragmentManager.getFragments();
    }

    /**
     * Only the main webview's listeners are returned; a non-empty frameName, a missing tag or a
     * fragment that is not an MDWindow gives null.
     */
    public String getEventListeners(String windowName, String frameName) {
        Fragment fragment = mFragmentManager.findFragmentByTag(windowName);
        if (fragment == null || !(fragment instanceof MDWindow)) {
            return null;
        }
        if (MDTextUtil.isEmpty(frameName)) {
            return ((MDWindow) fragment).getMainWebview().getEventListeners();
        }
        return null;
    }

    public MDWindow getPreWindowFragment() {
        String windowName = getPreWindowName();
        return (MDWindow) mFragmentManager.findFragmentByTag(windowName);
    }

    /**
     * Returns "" when the list is null and null when there are fewer than two names; with [root,
     * a, b] it returns a.
     */
    public String getPreWindowName() {
        if (windowNames == null) {
            return "";
        }
        int preIndex = windowNames.size() - 2;
        if (preIndex >= 0) {
            return windowNames.get(preIndex);
        }
        return null;
    }

    public MDWindow getTopWindowFragment() {
        String tagName = getTopWindowName();
        return (MDWindow) mFragmentManager.findFragmentByTag(tagName);

    }

    public String getTopWindowName() {
        if (windowNames == null || windowNames.size() == 0) return null;
        return windowNames.getLast();
    }


    /**
     * Only SINGLETOP with the named window already on top returns true and stops the open. Other
     * modes return false, so a new fragment is added under the same name and addWindowName moves
     * that name to the end.
     */
    private boolean handleLaunchMode(WindowParam param, int launchMode) {
        final String windowName = param.name;
        MDWindow mdWindow = findWindowFragment(windowName);
        if (mdWindow != null && launchMode == MDFragment.SINGLETOP) {
            // The fragment list also holds fragments that are not windows, so the top window is
            // the one named last in windowNames.
            if (mdWindow == getTopWindowFragment()) {
                return handleNewBundle(mdWindow);
            }
        }
        return false;
    }

    private void handleBack(String tagName, boolean animation) {
        String topWindowName = getTopWindowName();
        // An empty tag or the top's own name means closing the top: names above the nearest
        // earlier added window are dropped, and the back stack pops to that window's entry, which
        // stays. With [root, a, b] and a added, the pair is (a, 1), index 2 is removed to give
        // [root, a], and the stack pops to "a". If a is not added, it pops to root and leaves
        // [root].
        if (MDTextUtil.isEmpty(tagName) || TextUtils.equals(topWindowName, tagName)) {
            Pair<String, Integer> needCloseWindowName = getNeedCloseWindowName();
            // With fewer than two names, or no earlier window that is still added, nothing is
            // closed.
            if (needCloseWindowName == null) return;
            String closeName = needCloseWindowName.first;
            if (needCloseWindowName.second + 1 <= windowNames.size()) {
                for (int i = windowNames.size() - 1; i > needCloseWindowName.second; i--) {
                    windowNames.remove(i);
                }
            } else {
                windowNames.removeLast();

            }
            // Animated closes pop synchronously; other closes queue the pop.
            if (animation) {
                mFragmentManager.popBackStackImmediate(closeName, 0);
            } else {
                mFragmentManager.popBackStack(closeName, 0);
            }

            return;
        }
        // Any other tag is removed directly without touching the back stack. Its name is dropped
        // only when the fragment exists, and a missing tag is ignored.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment fragment = mFragmentManager.findFragmentByTag(tagName);
        if (fragment != null) {
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
            windowNames.remove(tagName);
        }

    }

    /**
     * Scans from the second-to-last name downwards and returns the first name whose fragment is
     * found and added, together with its list index.
     */
    private Pair<String, Integer> getNeedCloseWindowName() {
        if (windowNames.size() < 2) {
            return null;
        }

        for (int i = windowNames.size() - 2; i >= 0; i--) {
            String name = windowNames.get(i);
            Fragment fragment = mFragmentManager.findFragmentByTag(name);
            if (fragment != null && fragment.isAdded()) {
                return new Pair<>(name, i);
            }
        }
        return null;
    }

    /**
     * Passes the bundle stored through putNewbundle to onNewBundle; returning true tells
     * handleLaunchMode that the open is handled, which happens only for MDFragments.
     */
    private boolean handleNewBundle(Fragment fragment) {
        if (fragment instanceof MDFragment) {
            MDFragment mdFragment = (MDFragment) fragment;
            Bundle bundle = mdFragment.getNewBundle();
            mdFragment.onNewBundle(bundle);
            return true;
        }
        return false;
    }

    private void openWinDelay(Fragment fragment, String windowName, Fragment old) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // The window is added under its name and the back stack entry carries the same name, so
        // popBackStack(name, 0) can target it; commitAllowingStateLoss avoids an exception when
        // the activity state has already been saved.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(containerViewId, fragment, windowName);
        if (old != null) {
            ft.hide(old);
        }
        ft.addToBackStack(windowName);
        ft.commitAllowingStateLoss();
    }

    public void popTo(WindowParam param) {
        popTo(param.name);
    }

    /**
     * @param toTag name about exit target window
     */
    public void popTo(String toTag) {
        // Trims the names above toTag first, then pops the back stack to the entry named toTag,
        // which is kept because the flag is 0.
        remvoeWindowNameTo(toTag);
        mFragmentManager.popBackStack(toTag, 0);
    }

    /**
     * dispatch event for the special of the window
     *
     * @param eventName registered event name
     * @param param     dispatched parameter
     * @param webview   target MDWebview
     */
    public void dispatchEvent(String eventName, String param, MDWebview webview) {
        // Only a registered event runs. Its stored CallbackInfo has data overwritten with param
        // before the webview executes it, so the last dispatched data stays on that stored info.
        Log.i("dispatchEvent", " eventName " + eventName + "  data = " + param + "  webName = " + webview.getName() + "  " + webview.hashCode());
        HashMap<String, CallbackInfo> events = webview.getEvents();
        if (events != null) {
            if (events.containsKey(eventName)) {
                CallbackInfo callbackInfo = events.get(eventName);
                callbackInfo.data = param;
                webview.excuteCallback(callbackInfo);
            }
        }
    }

    public void startWindow(final WindowParam param) {

        List<Fragment> allWindows = getAllWindows();
        boolean sameWindow = TextUtils.equals(getTopWindowName(), param.name);
        LogUtil.log("", 1, "old fragment:----" + param.name + "is null", 0);

        // old is read before addWindowName, because afterwards the top name is the new window and
        // the lookup would no longer find the previous one.
        final Fragment old = getTopWindowFragment();

        addWindowName( param.name);

        final Bundle args = new Bundle();
        args.putParcelable("WindowParam", param);
        final String windowName = param.name;
        // The window named "root" gets an isroot flag in its arguments.
        if (windowName.equals("root")) {
            args.putBoolean("isroot", true);
        }
        final Fragment fragment = Fragment.instantiate(activity, MDWindow.class.getName(), args);
        // A nonzero delay sleeps on a new thread and commits from there; the name is already in
        // windowNames during the wait.
        if (param.delay != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(param.delay);
                        openWinDelay(fragment, windowName, old);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            openWinDelay(fragment, windowName, old);
        }


    }

    /**
     * LinkedList.removeLast throws NoSuchElementException when the list is empty.
     */
    public void removeTopWindowName() {
        windowNames.removeLast();
    }

    public boolean removeWindowName(String key) {
        return windowNames.remove(key);
    }

    /**
     * Finds the last occurrence of key by searching from the end, then removes every name after
     * it, starting from the top. With [root, a, b, c] and key a, c is removed with cache pair (a,
     * c), then b with (root, b), leaving [root, a]. An absent key removes nothing.
     */
    public void remvoeWindowNameTo(String key) {
        int index = windowNames.size();
        int len = windowNames.size() - 1;
        for (int i = windowNames.size() - 1; i >= 0; i--) {
            if (key.equals(windowNames.get(i))) {
                index = i;
                break;
            }
        }
        for (int i = len; i > index; i--) {
            String removeWindowName = windowNames.remove(i);

            MDWindow mdWindow = findWindowFragment(removeWindowName);
            if (mdWindow != null) {
                mdWindow.handleViewDisapper();
                String preWindowName = removeWindowName;
                // The cache key uses the previous name after the removal, falling back to the
                // removed name itself when fewer than two names remain.
                if (null != getPreWindowName()) {
                    preWindowName = getPreWindowName();
                }
                //清除被关闭的MDBrowser
                MDBrowserCache.removeCahceMDBrowser(preWindowName, removeWindowName);
            }
        }
    }

    @Override
    public void onBackStackChanged() {

    }


    /**
     * Callback that dispatchAllWebView invokes once per webview, always with the same param.
     */
    public interface IDispatchWebView<T> {
        void dispatch(T param, MDWebview webView);
    }

    /**
     * Opens the window carried in msg.obj on the looper of the thread that created this manager.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startWindow((WindowParam) msg.obj);
        }
    };


}
