/*
 * Wraps ViewPager with a canScroll switch: when it is false, onInterceptTouchEvent and
 * onTouchEvent return false without calling the parent logic, so swipes no longer change pages.
 * setCanScroll applies from the next touch event.
 */
package com.pelronor;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可设置是否可滚动的ViewPager
 */
public class ScrollableViewPager extends ViewPager {

    public boolean canScroll = true;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public boolean getCanScroll() {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
