/*
 * Base window fragment that wraps its view in a SwipeBackLayout, tracks whether it is shown, and
 * routes opening, closing and results through the activity's MDFragmentManager. onActivityCreated
 * must run first, because it builds the swipe layout and the no-op animation and fetches the
 * manager that every navigation method then uses. popForSwipeBack sets mLocking around a close so
 * that onCreateAnimation swaps in the no-op animation. Closing drops this window's cached
 * browsers, keyed by the name below the top of the stack paired with this fragment's tag. When a
 * window is destroyed, the activity can re-apply the orientation registered for the window name
 * that is then on top.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.pelronor.hybird.md.engine.bridge.OrientationSubmit;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.webview.MDBrowserCache;
import com.pelronor.hybird.md.engine.widget.SwipeBackLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import me.yokeyword.fragmentation.ExtraTransaction;
import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragmentDelegate;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class MDFragment extends BaseFragment implements ISwipeBackFragment, ISupportFragment {
    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCELED = 0;
    private SwipeBackLayout mSwipeBackLayout;
    /**
     * While true, onCreateAnimation returns mNoAnim instead of the normal transition; setLockable,
     * setmLocking and popForSwipeBack all write this field.
     */
    public boolean mLocking = false;
    private Animation mNoAnim;
    private int mRequestCode = 0;

    private int mResultCode = 0;
    private Bundle mResultBundle;
    private Bundle mNewBundle;
    protected MDFragmentManager mdFragmentManager;
    protected boolean fragmentIsShow = false;
    private boolean pauseFlag = false;
    private OrientationSubmit submit = null;

    /**
     * Launch modes passed to startWindow; MDFragmentManager only treats SINGLETOP specially,
     * delivering a new bundle when the named window is already on top.
     */
    public static final int STANDARD = 0;
    public static final int SINGLETOP = 1;
    public static final int SINGLETASK = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LaunchMode {
    }

    public MDFragment() {
        super();
    }

    /**
     * Compares by identity with the fragment found under the manager's last window name, so a
     * window hidden lower in the stack answers false.
     */
    private boolean isTopFragment() {
        return mActivity.getMdFragmentManager().getTopWindowFragment() == this;
    }

    /**
     * Called from onActivityCreated; attachToSwipeBack and setSwipeBackEnable read
     * mSwipeBackLayout, so they only work after this has run.
     */
    private void onFragmentCreate() {
        mNoAnim = AnimationUtils.loadAnimation(getActivity(), MDResourcesUtil.getResAnimID("loading_no_anim"));
        mSwipeBackLayout = new SwipeBackLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeBackLayout.setLayoutParams(params);
    }

    /**
     * The returned SwipeBackLayout, now holding the given view, is what should be used as the
     * fragment's view.
     */
    public View attachToSwipeBack(View view) {
        mSwipeBackLayout.attachToFragment(this, view);
        return mSwipeBackLayout;
    }

    public void popTo(String tagName) {
    }

    public MDFragment findFragment(String tag) {
        return mdFragmentManager.findWindowFragment(tag);
    }

    public Bundle getNewBundle() {
        return mNewBundle;
    }

    @Override
    public ISwipeBackFragment getPreFragment() {
        List<Fragment> frags = getFragmentManager().getFragments();
        if (frags == null || frags.size() <= 1) {
            return null;
        }
        // 这里在pop的时候需要拿到上一次的fragment，而fragments.get(fragments.size() - 2)有可能查到的不是上一次的fragment
        // 因为hide和show在列表中并没有移动fragment的顺序，所以这里根据当前的index往前取找跟它相邻的可见的fragment
        int currentIndex = frags.indexOf(this);
        // If this fragment is not in the list, indexOf gives -1 and the loop is skipped, so null
        // is returned. With [root, a, this] where a has no view, root is returned. The match is
        // cast, so it must implement ISwipeBackFragment.
        for (int i = currentIndex - 1; i >= 0; i--) {
            Fragment fragment = frags.get(i);
            if (fragment != null && fragment.getView() != null) {
                return (ISwipeBackFragment) fragment;
            }
        }
        return null;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public Bundle getResultBundle() {
        return mResultBundle;
    }

    public int getResultCode() {
        return mResultCode;
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    /**
     * Resolves the theme's android:windowBackground to a resource id, or 0 when the attribute is
     * not a resource; the TypedArray is recycled because the framework pools them.
     */
    public int getWindowBackground() {
        TypedArray a = mActivity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        return background;
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftInput() {
        // Acts only when the whole softInputMode equals STATE_UNSPECIFIED, so a mode carrying
        // adjust flags or an explicit state is left as it is.
        if (mActivity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }


    /**
     * Gives a view without a background the theme's window background, so the window is opaque
     * over earlier windows in the same container; a resolved id of 0 leaves it without one.
     */
    public void initFragmentBackground(View view) {
        if (view == null) {
            return;
        }

        if (view.getBackground() == null) {
            int background = getWindowBackground();
            view.setBackgroundResource(background);
        }
    }

    @Override
    public boolean isLocking() {
        return mLocking;
    }


    public boolean ismLocking() {
        return mLocking;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            // A clickable root consumes touches, so taps on its empty areas do not fall through to
            // views beneath it in the container.
            view.setClickable(true);
        }
        initFragmentBackground(view);
        onFragmentCreate();
        if (view != null) {
            view.setClickable(true);
        }

        // Assigned only here, so findFragment, pop, startWindow and the cache methods need
        // onActivityCreated to have run first.
        mdFragmentManager = mActivity.getMdFragmentManager();
        // submit stays null unless the activity implements OrientationSubmit, and a null submit
        // switches off the orientation step in onDestroy.
        if (getActivity() instanceof OrientationSubmit) {
            submit = (OrientationSubmit) getActivity();
        }

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (isLocking()) {
            return mNoAnim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs only when the ORIENTATION flag is set, submit exists and the current top window
        // name has an entry in orientationMap; the looked-up value is handed to the activity.
        if (MDConstants.ORIENTATION && submit != null && MDConstants.orientationMap.containsKey(mdFragmentManager.getTopWindowName())) {
            //当页面销毁后，activity横竖显示是由下一个页面决定
            int nextOrientition = MDConstants.orientationMap.get(mdFragmentManager.getTopWindowName());
            submit.submit(nextOrientition);
        }
    }

    public void onFragmentShow() {
        fragmentIsShow = true;
    }

    public void onHidden() {
        fragmentIsShow = false;
    }

    /**
     * Hide and show calls made by the manager's transactions arrive here and keep fragmentIsShow
     * in step with visibility.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onHidden();
        } else {
            onFragmentShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard as this window pauses, so it is not left open over the next window.
        hideSoftInput();
    }

    @Override
    public void onResume() {
        super.onResume();
        getTag();

        // Only the top window is marked shown on resume; windows hidden beneath it stay not shown.
        if (isTopFragment()) {
            onFragmentShow();
        }

    }

    /**
     * Stores the param's animation globally for the next transition, then opens the window in
     * STANDARD mode.
     */
    public void openWindow(WindowParam param) {
        MDAnimation.currentWindowAnimation = param.animation;
        startWindow(param, STANDARD);
    }

    public void pop() {
        mdFragmentManager.back();

    }

    public void popForSwipeBack() {
        // Locking first makes the close use the no-op animation, because the swipe has already
        // moved the view. Cache removal runs before the close, while this window is still the top
        // name. The lock is cleared afterwards.
        mLocking = true;
        remvoeMDBrowserCache();
        mdFragmentManager.closeCurrentWindow();
        mLocking = false;
    }

    public void popFragmentName() {
        mdFragmentManager.removeTopWindowName();
    }

    public void putNewbundle(Bundle bundle) {
        this.mNewBundle = bundle;
    }

    /**
     * Drops the cached browsers keyed by the name below the top of the stack and this fragment's
     * tag. With names [root, a, b] the key is (a, this tag); with a single name it is (this tag,
     * this tag).
     */
    public void remvoeMDBrowserCache() {
        String windowName = this.getTag();//需要删除的页面名
        String preWindowName = mdFragmentManager.getPreWindowName();
        if (null != preWindowName) {
            windowName = mdFragmentManager.getPreWindowName();
        }
        //处理页面销毁
        handleViewDisapper();
        //清除被关闭的MDBrowser
        MDBrowserCache.removeCahceMDBrowser(windowName, this.getTag());
    }

    /**
     * Uses the same pairing as the overload without arguments, but the caller supplies the page
     * name to drop.
     */
    public void remvoeMDBrowserCache(String removePageName) {
        String windowName = this.getTag();
        String preWindowName = mdFragmentManager.getPreWindowName();
        if (null != preWindowName) {
            windowName = mdFragmentManager.getPreWindowName();
        }
        //清除被关闭的MDBrowser
        handleViewDisapper();
        MDBrowserCache.removeCahceMDBrowser(windowName, removePageName);
    }

    /**
     * Keeps the result in fields and writes it under MDFragmentManager's ARG_RESULT_CODE and
     * ARG_RESULT_BUNDLE keys.
     */
    public void setFramgentResult(int resultCode, Bundle bundle) {
        this.mResultCode = resultCode;
        this.mResultBundle = bundle;
        Bundle arg = getArguments();
        if (arg == null) {
            arg = new Bundle();
        }
        arg.putInt(MDFragmentManager.ARG_RESULT_CODE, mResultCode);
        arg.putBundle(MDFragmentManager.ARG_RESULT_BUNDLE, mResultBundle);
    }

    @Override
    public void setLockable(boolean locking) {
        mLocking = locking;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnableGesture(enable);
    }

    public void setmLocking(boolean mLocking) {
        this.mLocking = mLocking;
    }

    public void startWindow(final WindowParam param) {
        MDAnimation.currentWindowAnimation = param.animation;
        startWindow(param, STANDARD);
    }

    public void handleViewDisapper() {

    }

    /**
     * Passes transit type 0; the manager drops the call if another open was accepted less than 400
     * ms earlier.
     */
    public void startWindow(WindowParam param, @LaunchMode int launchMode) {
        mdFragmentManager.dispathcTranscation(param, 0, launchMode);
    }

    public void startWindowForResult(WindowParam param) {
    }

    @Override
    public void putNewBundle(Bundle newBundle) {

    }

    @Override
    public SupportFragmentDelegate getSupportDelegate() {
        return null;
    }

    @Override
    public ExtraTransaction extraTransaction() {
        return null;
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {

    }

    @Override
    public void setFragmentResult(int resultCode, Bundle bundle) {
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {

    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return null;
    }

    @Override
    public void onNewBundle(Bundle args) {

    }

    @Override
    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {

    }

    @Override
    public FragmentAnimator getFragmentAnimator() {
        return null;
    }

    @Override
    public void onSupportVisible() {

    }

    @Override
    public void onSupportInvisible() {

    }

    @Override
    public boolean isSupportVisible() {
        return false;
    }

    @Override
    public void post(Runnable runnable) {

    }
}
