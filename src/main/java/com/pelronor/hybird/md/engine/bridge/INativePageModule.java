package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;

import com.pelronor.hybird.md.engine.window.IFrameGroupNativePage;
import com.pelronor.hybird.md.engine.window.IFramePage;

/**
 * A module that supplies native pages for frames and frame groups (WindowParam.isNativePage):
 * type is the page type the module knows, data its parameter.
 */
public interface INativePageModule {
    IFramePage createFramePage(Context context, String type, String data);

    IFrameGroupNativePage createFrameGroupPage(Context context, String type, String data);
}
