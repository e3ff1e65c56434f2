/*
 * Waits on a MicroApplication operation for a widget. On success it passes newDirName,
 * resourcePath and the real file path of zipPath to unzipResourceFile, after which
 * UnzipResponseListener either opens the widget window or shows the missing-resource dialog.
 * Failure shows that dialog at once; start and progress notifications are ignored.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;

import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.microapplication.MicroApplication;

public class UnzipResultCallback implements MicroApplication.ResultCallback {
    public final MicroApplication application;
    public final JSBridge host;
    public final WidgetParams widgetParams;
    public final String paramsJson;
    public final String callbackId;
    public final String resourcePath;
    public final String newDirName;
    public final String zipPath;

    public UnzipResultCallback(JSBridge host, MicroApplication application, String newDirName, String resourcePath, String zipPath, String paramsJson, String callbackId, WidgetParams widgetParams) {
        this.host = host;
        this.application = application;
        this.newDirName = newDirName;
        this.resourcePath = resourcePath;
        this.zipPath = zipPath;
        this.paramsJson = paramsJson;
        this.callbackId = callbackId;
        this.widgetParams = widgetParams;
    }

    public void onStart() {
    }

    public void onFail(int errcode, String errMessage) {
        // As in UnzipResponseListener, host.mContext must be an Activity for this cast; no script
        // callback is sent on failure.
        this.host.showMissingResourceDialog((Activity) this.host.mContext);
    }

    public void onSuccess() {
        // zipPath is converted with MDModlueUtil.getRealFilePath against the host context before
        // it reaches the unzip call.
        this.application.unzipResourceFile(
                this.newDirName,
                this.resourcePath,
                MDModlueUtil.getRealFilePath(this.zipPath, this.host.mContext),
                new UnzipResponseListener(this));
    }

    public void onUpdating(int state, Object data) {
    }
}
