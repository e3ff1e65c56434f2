package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;

/**
 * 键盘弹出监听类
 */
public class AndroidWorkaround
{
    private static AndroidWorkaround androidWorkaround;
    private View mChildOfContent;
    private int usableHeightPrevious;
    private int height;
    private Activity activity;
    //构造函数
    private AndroidWorkaround(Activity activity) {
        this.activity = activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                //每当键盘弹出界面布局时  处理 键盘弹出界面变更时 界面布局变化
                possiblyResizeChildOfContent();
            }
        });
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        height = frameLayoutParams.height;
    }


    /**
     * The first call creates the instance. Later calls do nothing while that activity lives; once
     * it is finished or destroyed, as on rotation, the next call makes one for the new activity.
     */
    public static void assistActivity (Activity activity)
    {
        if (androidWorkaround == null || androidWorkaround.activity.isFinishing() || androidWorkaround.activity.isDestroyed())
        {
            synchronized (AndroidWorkaround.class)
            {
                if (androidWorkaround == null || androidWorkaround.activity.isFinishing() || androidWorkaround.activity.isDestroyed())
                {
                    androidWorkaround = new AndroidWorkaround(activity);
                }
            }
        }
    }


    private int computeUsableHeight ()
    {   //测量view中窗口中可见窗口frame大小（ 不包括 StatusBar ActionBar等 界面高度）
        //这里得到的高度是 除去虚拟按键（返回键 主界面 等）的高度
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The visible frame excludes the area covered by the keyboard, so this value shrinks when
        // the keyboard opens.
        return (r.bottom - r.top);
    }

    private void possiblyResizeChildOfContent ()
    {
        // usableHeightPrevious starts at 0, so the first layout pass always takes the branch below
        // and reports a show or a hide.
        int usableHeightSansKeyboard = computeUsableHeight();
        //如果窗口可见窗口高度 变了
        if (usableHeightSansKeyboard != usableHeightPrevious)
        {
            int heightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = heightSansKeyboard - usableHeightSansKeyboard;
            // Example: with a root of 2000 px and 1200 px visible, the difference is 800 > 500, so
            // the keyboard counts as shown with height 800. A 100 px difference from system bars
            // counts as hidden.
            if (heightDifference > (heightSansKeyboard / 4))
            {//键盘高度大于整个窗口的 1/4高度时 键盘弹出
                // keyboard probably just became visible
                height = heightSansKeyboard - heightDifference;
                // Only MDMainActivity is notified; other activities just get the relayout.
                if(activity instanceof MDMainActivity){
                    ((MDMainActivity)activity).getMdFragmentManager().getTopWindowFragment().onKeyBoardChange("keyboardshow",heightDifference);
                }
            } else
            {
                //键盘没弹出 设置高度全屏
                // keyboard probably just became hidden
                height = heightSansKeyboard;
                if(activity instanceof MDMainActivity){
                    ((MDMainActivity)activity).getMdFragmentManager().getTopWindowFragment().onKeyBoardChange("keyboardhide",0);
                }
            }
            //重新布局
            mChildOfContent.requestLayout();
            //记录本次窗口测量高度
            usableHeightPrevious = usableHeightSansKeyboard;
        }
    }

}
