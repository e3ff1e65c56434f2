/*
 * Passes dp to DensityUtil.dip2px with the context first, returning pixels.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.util.DensityUtil;

public class DensityUtils {

    public static int dp2px(float dp, Context context) {
        return DensityUtil.dip2px(context, dp);
    }
}
