/*
 * Turns the splash image download outcome into {"code": 0} for success or {"code": -1} for
 * failure. It sends this through excuteCallback under the callback id captured by
 * SplashDownloadPermissionCallback.
 */
package com.pelronor.hybird.md.engine.bridge;

import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashDownloadResultCallback implements SplashDownloadUtil.DownloadResultCallback {
    public final SplashDownloadPermissionCallback permissionCallback;

    public SplashDownloadResultCallback(SplashDownloadPermissionCallback splashDownloadPermissionCallback) {
        this.permissionCallback = splashDownloadPermissionCallback;
    }

    /**
     * A JSONException here is only printed and no callback is sent.
     */
    public void onResult(boolean success) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", success ? 0 : -1);
            this.permissionCallback.host.excuteCallback(this.permissionCallback.callbackId,
                    jsonObject.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
