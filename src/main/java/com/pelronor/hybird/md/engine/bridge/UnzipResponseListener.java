/*
 * Handles the result of unzipping a widget's resource package: errcode 0 opens the widget window
 * with the request data kept in UnzipResultCallback, and any other code shows the host's
 * missing-resource dialog.
 */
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
            this.resultCallback.host.openWidgetWindow(this.resultCallback.paramsJson, this.resultCallback.callbackId, this.resultCallback.widgetParams);
        } else {
            // Requires host.mContext to be an Activity, since it is cast for the dialog.
            this.resultCallback.host.showMissingResourceDialog((Activity) this.resultCallback.host.mContext);
        }
    }
}
