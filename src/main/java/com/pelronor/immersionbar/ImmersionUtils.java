/*
 * Configures the system status and navigation bars of an Activity or Fragment through the
 * ImmersionBar library, reached via one lazily created shared instance from ins(). Each method
 * starts from ImmersionBar.with(...) and ends with init(), which applies the settings.
 * setImmersion spreads its settings over several with(activity) calls and calls init() once at the
 * end, so it relies on those calls configuring the same bar state for that activity. The height
 * getters forward to the library.
 */
package com.pelronor.immersionbar;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

/**
 * 沉浸式状态栏
 */

public class ImmersionUtils {
    /**
     * Shared instance; volatile so a thread that sees it non-null in ins() also sees it fully
     * constructed.
     */
    static volatile ImmersionUtils immersionUtils;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static ImmersionUtils ins() {
        if (immersionUtils == null) {
            synchronized (ImmersionUtils.class) {
                if (immersionUtils == null) {
                    immersionUtils = new ImmersionUtils();
                }
            }
        }
        return immersionUtils;
    }

    public void setStatusBar(Fragment fragment, String statusBarColor, boolean statusBarDarkFont) {
        ImmersionBar.with(fragment)
                .statusBarColor(statusBarColor)
                .statusBarDarkFont(statusBarDarkFont).init();
    }

    public void setImmersion(Activity activity, final boolean isTransparent, final String bgColor, final boolean navigationBar, final boolean fullScreen) {
        // Passes alpha 0.0f, so the transparent branch sets a zero status-bar alpha.
        setImmersion(activity, isTransparent, bgColor, navigationBar, fullScreen, 0.0f);
    }

    public void setImmersion(Activity activity, final boolean isTransparent, final String bgColor,
                             final boolean navigationBar, final boolean fullScreen, final float alpha) {
        // Branch order matters: isTransparent wins over bgColor, and a null or empty bgColor falls
        // back to a 0.30 alpha. For example, arguments (false, "#FFFFFF") take the middle branch,
        // which fits the content to the system windows under a white bar.
        if (isTransparent) {
            ImmersionBar.with(activity).transparentStatusBar()
                    .statusBarAlpha(alpha);
        } else if (!TextUtils.isEmpty(bgColor)) {
            ImmersionBar.with(activity).fitsSystemWindows(true).statusBarColor(bgColor)
                    .fullScreen(true);
        } else {
            //不是布局平铺到状态栏里。
            ImmersionBar.with(activity).fitsSystemWindows(true).statusBarAlpha(0.30f).
                    fullScreen(true);
        }
        if (navigationBar) {
            ImmersionBar.with(activity).transparentNavigationBar().fullScreen(fullScreen);
        }
        // This runs after the branches, so the caller's fullScreen value comes after the
        // fullScreen(true) set above; keyboardEnable turns on the library's soft-keyboard
        // handling.
        ImmersionBar.with(activity).fullScreen(fullScreen).keyboardEnable(true);
        // init() is skipped for a destroyed activity, so none of the settings above are applied
        // then.
        if (!activity.isDestroyed()) {
            ImmersionBar.with(activity).init();
        }
    }

    /**
     * 加载状态栏
     *
     * @param activity 加载状态栏的activity
     */
    public void init(Activity activity) {
        // Uses the static instance rather than this, so it expects ins() to have created it.
        immersionUtils.initImmersionBar(activity).init();
    }


    public void init(Fragment fragment) {
        immersionUtils.initImmersionBar(fragment).init();
    }

    /**
     * 初始化状态栏
     *
     * @param activity 加载状态栏的activity
     */
    private ImmersionBar initImmersionBar(Activity activity) {
        return ImmersionBar.with(activity);
    }

    private ImmersionBar initImmersionBar(Fragment fragment) {
        return ImmersionBar.with(fragment);
    }

    /**
     * 获取状态栏的高度
     *
     * @param activity
     * @return 状态栏的高度
     */
    public int getStatusBarHeight(Activity activity) {
        return ImmersionBar.getStatusBarHeight(activity);
    }
    /**
     * 获取状态栏的高度
     *
     * @param fragment
     * @return 状态栏的高度
     */
    public int getStatusBarHeight(Fragment fragment) {
        return ImmersionBar.getStatusBarHeight(fragment);
    }

    /**
     * 获取状态栏的高度
     *
     * @param fragment
     * @return 状态栏的高度
     */
    public int getStatusBarHeight(android.app.Fragment fragment) {
        // Overload for the platform android.app.Fragment, separate from the androidx Fragment
        // version.
        return ImmersionBar.getStatusBarHeight(fragment);
    }

    /**
     * 隐藏状态栏
     *
     * @param activity 加载状态栏的activity
     */
    public void hideBar(Activity activity) {
        ImmersionBar.with(activity)
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .init();
    }

    /**
     * 按标记显示或隐藏状态栏和导航栏
     *
     * @param activity 加载导航栏的activity
     * @param flag 0 显示全部，1 隐藏状态栏，2 隐藏导航栏，3 隐藏状态栏和导航栏
     */
    public void hideBar(Activity activity, int flag) {
        // Flag values outside 0 to 3 match no case and change nothing; flag 1 does the same as
        // hideBar(activity).
        switch (flag) {
            case 0:
                ImmersionBar.with(activity)
                        .hideBar(BarHide.FLAG_SHOW_BAR)
                        .init();
                break;
            case 1:
                ImmersionBar.with(activity)
                        .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                        .init();
                break;
            case 2:
                ImmersionBar.with(activity)
                        .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                        .init();
                break;
            case 3:
                ImmersionBar.with(activity)
                        .hideBar(BarHide.FLAG_HIDE_BAR)
                        .init();
                break;
        }

    }


}
