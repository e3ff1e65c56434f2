package com.pelronor;

/**
 * Both values are long, so totals beyond the int range fit.
 */
public interface ProgressListener2 extends ProgressCallback {
    /**
     * 进度回调
     * @param progress  进度值
     * @param total     进度最大值
     */
    void onProgress(long progress, long total);
}
