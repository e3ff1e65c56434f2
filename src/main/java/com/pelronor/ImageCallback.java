package com.pelronor;

import android.graphics.Bitmap;

import okhttp3.Response;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

/**
 * 加载网络图片 Bitmap回调接口
 *   两个方法
 *      1、callback to success
 *      2、callback to fail
 */
public interface ImageCallback {
    /**
     * Receives the response together with the bitmap decoded from it.
     */
    void onBitmapLoaded(Response response, Bitmap bitmap);

    /**
     * Called instead when loading fails.
     */
    void onError(ANError error);
}
