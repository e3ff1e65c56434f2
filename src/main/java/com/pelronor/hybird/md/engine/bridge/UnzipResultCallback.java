package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;

import com.pelronor.hybird.md.engine.ui.mob.lunch.widget.WidgetParams;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.microapplication.MicroApplication;

public class UnzipResultCallback implements MicroApplication.ResultCallback {
    public final MicroApplication application;
    public final JSBridge host;
    public final WidgetParams nextWidgetParams;
    public final String nextWindowId;
    public final String nextWindowUrl;
    public final String resourcePath;
    public final String resourceUrl;
    public final String targetPath;

    public UnzipResultCallback(JSBridge host, MicroApplication application, String resourceUrl, String resourcePath, String targetPath, String nextWindowId, String nextWindowUrl, WidgetParams nextWidgetParams) {
        this.host = host;
        this.application = application;
        this.resourceUrl = resourceUrl;
        this.resourcePath = resourcePath;
        this.targetPath = targetPath;
        this.nextWindowId = nextWindowId;
        this.nextWindowUrl = nextWindowUrl;
        this.nextWidgetParams = nextWidgetParams;
    }

    public void onStart() {
    }

    public void onFail(int i, String s) {
        this.host.showMissingResourceDialog((Activity) this.host.mContext);
    }

    public void onSuccess() {
        this.application.unzipResourceFile(
                this.resourceUrl,
                this.resourcePath,
                MDModlueUtil.getRealFilePath(this.targetPath, this.host.mContext),
                new UnzipResponseListener(this));
    }

    public void onUpdating(int state, Object data) {
    }
}
