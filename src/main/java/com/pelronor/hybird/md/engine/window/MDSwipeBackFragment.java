package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.widget.SwipeBackLayout;

/**
 * Window fragment whose view sits in its own SwipeBackLayout, made in onCreate so the gesture can
 * be set before the view exists.
 */
public class MDSwipeBackFragment extends MDFragment {
    protected SwipeBackLayout mSwipeBackLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeBackLayout = new SwipeBackLayout(getActivity());
        mSwipeBackLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts view into the swipe layout, which swipes fragment away; returns the layout.
     */
    public View attachToSwipeBack(MDFragment fragment, View view) {
        mSwipeBackLayout.attachToFragment(fragment, view);
        return mSwipeBackLayout;
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnableGesture(enable);
    }
}
