/*
 * Changes how an activity's status bar is drawn. Window flags make the bar translucent or give it
 * a solid color, and fitsSystemWindows decides whether the layout is padded below the bar or drawn
 * under it. For DrawerLayout screens, a plain View as tall as the status bar goes at the top of
 * the drawer's content child, the content gets top padding, and the drawer is told not to fit
 * system windows. Colors given with an alpha are darkened by calculateStatusColor rather than made
 * see-through. addTranslucentView keeps a single overlay as the second child of the content frame,
 * and the Diff variants only add FLAG_TRANSLUCENT_STATUS and rely on fitsSystemWindows or an added
 * view.
 */
package com.pelronor.hybird.md.engine.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class MDStatusBarUtil {
    /**
     * Default alpha for the overloads: 0 leaves colors unchanged in calculateStatusColor and makes
     * the overlay from createTranslucentStatusBarView fully transparent.
     */
    public static final int DEFAULT_STATUS_BAR_ALPHA = 0;




    /**
     * Content is first set to draw under a transparent bar. setRootView then turns
     * fitsSystemWindows back on for the layout, so the layout ends up padded below the bar. Call
     * this after setContentView.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTransparent(Activity activity) {
        transparentStatusBar(activity);
        setRootView(activity);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucent(Activity activity) {
        setTranslucent(activity,DEFAULT_STATUS_BAR_ALPHA);
    }
    /**
     * @param activity
     * @param statusBarAlpha 状态栏透明度（未使用）
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucent(Activity activity, int statusBarAlpha) {
        //设置WindowFlags
        setTransparent(activity);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setStatusBarTransparent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * 设置底部导航栏透明
     * @param activity
     */
    public static void setNavigationBarTransparent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Clears FLAG_TRANSLUCENT_STATUS and sets an opaque bar color; with the default alpha 0 the
     * color's RGB is kept and its alpha byte becomes 0xff.
     */
    public static void setColor(Activity activity, @ColorInt int color) {
        setColor(activity,color,DEFAULT_STATUS_BAR_ALPHA);
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setColor(Activity activity, @ColorInt int color, int statusBarAlpha) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int statusBarColor = calculateStatusColor(color,statusBarAlpha);
        activity.getWindow().setStatusBarColor(statusBarColor);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setColorNoTranslucent(Activity activity, @ColorInt int color) {
        setColor(activity,color,DEFAULT_STATUS_BAR_ALPHA);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setStatusBarColor(Activity activity, @ColorInt int statusColor) {
        // -1 is 0xFFFFFFFF, opaque white, so white cannot be set through this method; the call
        // returns before touching the window.
        if (statusColor == -1) {
            return;
        }
        // The translucent flag is added and then cleared, leaving it off. The layout flags let the
        // content draw behind the bar, which then shows statusColor.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
    }

    /*
     * 为 DrawerLayout 布局设置状态栏透明
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentForDrawerLayout(Activity activity, DrawerLayout drawerLayout) {
        setTranslucentForDrawerLayout(activity, drawerLayout, DEFAULT_STATUS_BAR_ALPHA);

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setColorForDrawerLayout(Activity activity, DrawerLayout drawerLayout, @ColorInt int color) {
        setColorForDrawerLayout(activity, drawerLayout, color, DEFAULT_STATUS_BAR_ALPHA);
    }
    /**
     * 为 DrawerLayout 布局设置状态栏变色
     *
     * @param activity     需要设置的activity
     * @param drawerLayout DrawerLayout
     * @param color        状态栏颜色值
     * @param statusBarAlpha  状态栏透明度
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setColorForDrawerLayout(Activity activity, DrawerLayout drawerLayout, @ColorInt int color, int statusBarAlpha) {
        // The bar itself is made transparent so the colored view inserted below shows in its
        // place.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);

        View statusBarView = createStatusBarView(activity, color);
        ViewGroup contentView = (ViewGroup) drawerLayout.getChildAt(0);
        // The view goes in at index 0, pushing the original content to index 1. Each call inserts
        // another such view; only the overlay in android.R.id.content is replaced.
        contentView.addView(statusBarView, 0);
        // 内容布局不是 LinearLayout 时,设置padding top
        if (!(contentView instanceof LinearLayout) && contentView.getChildAt(1) != null) {
            // setPadding replaces every side, so that child's left, right and bottom padding
            // become 0. Its top padding equals the bar height, so it is not hidden under the
            // inserted view, which non-linear layouts would overlap.
            contentView.getChildAt(1).setPadding(0, getStatusBarHeight(activity), 0, 0);
        }
        // 设置属性
        ViewGroup drawContentView = (ViewGroup) drawerLayout.getChildAt(1);
        drawerLayout.setFitsSystemWindows(false);
        contentView.setFitsSystemWindows(false);
        contentView.setClipToPadding(true);
        drawContentView.setFitsSystemWindows(false);
        // Lays a black overlay with statusBarAlpha as its alpha over the content frame.
        addTranslucentView(activity, statusBarAlpha);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setColorNoTranslucentForDrawerLayout(Activity activity, DrawerLayout drawerLayout,
                                                            @ColorInt int color) {
        setColorForDrawerLayout(activity, drawerLayout, color, DEFAULT_STATUS_BAR_ALPHA);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentForDrawerLayout(Activity activity, DrawerLayout drawerLayout, int statusBarAlpha) {
        // Makes the bar transparent and pads the content, then lays the dark overlay over it.
        setTransparentForDrawerLayout(activity, drawerLayout);
        addTranslucentView(activity, statusBarAlpha);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTransparentForDrawerLayout(Activity activity, DrawerLayout drawerLayout) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);

        ViewGroup contentLayout = (ViewGroup) drawerLayout.getChildAt(0);
        // 内容布局不是 LinearLayout 时,设置padding top
        if (!(contentLayout instanceof LinearLayout) && contentLayout.getChildAt(1) != null) {
            contentLayout.getChildAt(1).setPadding(0, getStatusBarHeight(activity), 0, 0);
        }
        // 设置属性
        ViewGroup drawContentView = (ViewGroup) drawerLayout.getChildAt(1);
        drawerLayout.setFitsSystemWindows(false);
        contentLayout.setFitsSystemWindows(false);
        contentLayout.setClipToPadding(true);
        drawContentView.setFitsSystemWindows(false);

    }

    /**
     * 设置根布局参数
     */
    private static void setRootView(Activity activity) {
        // Precondition: the activity's layout must already be set, since the content frame's first
        // child is used without a null check.
        ViewGroup parent = activity.findViewById(android.R.id.content);
        View childView = parent.getChildAt(0);
        childView.setFitsSystemWindows(true);
        ViewCompat.setFitsSystemWindows(childView, true);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void transparentStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.GREEN);
        // The null check lets this part run before setContentView; setRootView, which
        // setTransparent calls next, has no such check.
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        View childView = contentView.getChildAt(0);
        if (childView != null) {
            ViewCompat.setFitsSystemWindows(childView, false);//将此参数设置为false  则状态栏会变为全屏覆盖。
        }
    }

    private static void addTranslucentView(Activity activity, int statusBarAlpha) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // Any second child of the content frame is taken as an earlier overlay and removed, so
        // repeated calls keep one overlay; a second child added for another reason is removed too.
        if (contentView.getChildCount() > 1) {
            contentView.removeViewAt(1);
        }
        contentView.addView(createTranslucentStatusBarView(activity, statusBarAlpha));
    }


    private static View createStatusBarView(Activity activity, int color) {
        View statusBarView = new View(activity);
        // As wide as its parent and exactly as tall as the system status bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
        statusBarView.setLayoutParams(layoutParams);
        statusBarView.setBackgroundColor(color);
        return statusBarView;
    }

    /**
     * Same as the two-argument form, but darkens color by alpha first.
     */
    private static View createStatusBarView(Activity activity, int color, int alpha) {
        View statusBarView = new View(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
        statusBarView.setLayoutParams(layoutParams);
        int statusBarColor = calculateStatusColor(color,alpha);
        statusBarView.setBackgroundColor(statusBarColor);
        return statusBarView;
    }

    private static View createTranslucentStatusBarView(Activity activity, int alpha) {
        // 绘制一个和状态栏一样高的矩形
        View statusBarView = new View(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
        statusBarView.setLayoutParams(layoutParams);
        // Black with alpha as its alpha byte: 0 is invisible, 255 is opaque black.
        statusBarView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        return statusBarView;
    }

    /**
     * 获取状态栏高度
     *
     * @param context context
     *
     * @return 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // 获得状态栏高度
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform dimen "status_bar_height" by name. If it is not found the id is 0,
        // and getDimensionPixelSize throws Resources.NotFoundException.
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentDiff(Activity activity) {
        // Only the translucent flag is set; setRootView then pads the layout below the bar through
        // fitsSystemWindows.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setRootView(activity);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentForDrawerLayoutDiff(Activity activity, DrawerLayout drawerLayout) {

        // Here the content child fits system windows and is padded by the framework, whereas
        // setTransparentForDrawerLayout pads its second child by hand.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 内容布局设置属性
        ViewGroup contentLayout = ((ViewGroup) drawerLayout.getChildAt(0));
        contentLayout.setFitsSystemWindows(true);
        contentLayout.setClipToPadding(true);
        // 设置抽屉布局属性
        ViewGroup drawContentView = (ViewGroup) drawerLayout.getChildAt(1);
        drawContentView.setFitsSystemWindows(false);
        drawerLayout.setFitsSystemWindows(false);

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setColorDiff(Activity activity, int color) {
        // The colored view is appended as the last child of the decor view, so it draws over the
        // window content in the bar area, and setRootView pads the layout so it does not sit under
        // it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View statusBarView = createStatusBarView(activity, color);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(statusBarView);
        setRootView(activity);
    }

    /**
     * Same insertion and padding as setColorForDrawerLayout, but keeps the translucent flag and
     * adds no overlay.
     */
    public static void setColorForDrawerLayoutDiff(Activity activity, DrawerLayout drawerLayout, int color) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View statusBarView = createStatusBarView(activity, color);
        ViewGroup contentView = (ViewGroup) drawerLayout.getChildAt(0);
        contentView.addView(statusBarView, 0);
        // 内容布局不是 LinearLayout 时,设置padding top
        if (!(contentView instanceof LinearLayout) && contentView.getChildAt(1) != null) {
            contentView.getChildAt(1).setPadding(0, getStatusBarHeight(activity), 0, 0);
        }
        // 设置属性
        ViewGroup drawContentView = (ViewGroup) drawerLayout.getChildAt(1);
        drawerLayout.setFitsSystemWindows(false);
        contentView.setFitsSystemWindows(false);
        contentView.setClipToPadding(true);
        drawContentView.setFitsSystemWindows(false);
    }

    @ColorInt
    private static int calculateStatusColor(@ColorInt int color, int alpha) {
        // Multiplies each RGB channel by 1 - alpha/255, rounding half up, and forces full opacity.
        // For example 0xFF3366CC with alpha 128 gives a ≈ 0.498, so 0x33, 0x66 and 0xCC become
        // 0x19, 0x33 and 0x66, giving 0xFF193366. The input color's own alpha byte is dropped.
        float a = 1 - alpha / 255f;
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        red = (int) (red * a + 0.5);
        green = (int) (green * a + 0.5);
        blue = (int) (blue * a + 0.5);
        return 0xff << 24 | red << 16 | green << 8 | blue;
    }
}
