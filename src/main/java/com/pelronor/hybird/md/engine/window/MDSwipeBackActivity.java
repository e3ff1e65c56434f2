/*
 * Activity base that wraps its content in a SwipeBackLayout with gestures enabled. onCreate builds
 * the layout after the superclass has run and clears the window and decor backgrounds;
 * onPostCreate attaches the layout to the activity once onCreate has finished. findViewById
 * searches the activity first and then the layout.
 */
package com.pelronor.hybird.md.engine.window;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.widget.SwipeBackLayout;

public abstract class MDSwipeBackActivity extends MDActivity {

    private SwipeBackLayout mSwipeBackLayout;
    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // Falls back to the swipe layout when the normal lookup fails and the layout exists.
        if (v == null && mSwipeBackLayout != null)
            return mSwipeBackLayout.findViewById(id);
        return v;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    private void onActivityCreate() {
        getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundDrawable(null);
        mSwipeBackLayout = new SwipeBackLayout(getApplicationContext());
        mSwipeBackLayout.setEnableGesture(true);
        mSwipeBackLayout.setId(65537);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeBackLayout.setLayoutParams(params);
    }

    private void onActivityPostCreate() {
        mSwipeBackLayout.attachToActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onActivityCreate();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onActivityPostCreate();
    }

    /**
     * mSwipeBackLayout is created in onCreate, so this must not be called before then.
     */
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnableGesture(enable);
    }
}
