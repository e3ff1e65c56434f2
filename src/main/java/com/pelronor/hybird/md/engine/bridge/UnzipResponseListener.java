package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;

import com.pelronor.microapplication.MicroApplication;
import com.pelronor.microapplication.entity.UnZipResult;

public class UnzipResponseListener implements MicroApplication.ZipListener {
    public final UnzipResultCallback resultCallback;

    public UnzipResponseListener(UnzipResultCallback unzipResultCallback) {
        this.resultCallback = unzipResultCallback;
    }

    public void onZipResponse(UnZipResult result) {
        if (result.getErrcode() == 0) {
            this.resultCallback.host.openWindow2(this.resultCallback.nextWindowId, this.resultCallback.nextWindowUrl, this.resultCallback.nextWidgetParams);
        } else {
            this.resultCallback.host.showMissingResourceDialog((Activity) this.resultCallback.host.mContext);
        }
    }
}
