/*
 * Creates FrameLayouts with a transparent background and plain ViewGroup layout parameters.
 */
package com.pelronor;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Usage:
 *    生产透明背景的帧布局
 */

public class ViewFactory {
    /**
     * 创建一个FrameLayout
     */
    public static FrameLayout createFrameLayout(Context context, int width, int height) {
        FrameLayout frameLayout = new FrameLayout(context);
        // The width and height may be pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        frameLayout.setLayoutParams(params);
        frameLayout.setBackgroundColor(Color.TRANSPARENT);
        return frameLayout;
    }

    /**
     * Fills the parent in both directions.
     */
    public static FrameLayout createFrameLayout(Context context) {
        return createFrameLayout(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


}
