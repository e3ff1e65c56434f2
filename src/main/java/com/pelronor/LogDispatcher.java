package com.pelronor;

import android.app.Activity;

import com.pelronor.hybird.md.engine.entity.MDAppVersion;

import java.util.Map;

/**
 * Sends AppUpdater's request (through LogForwarder) and acts on the reply: the params go as query
 * parameters, UpdateResponseParser reads the reply, and a newer version is offered through
 * AppUpdater's dialog. The host hears onEvent(0, reply, url) when a version is offered, 1 when
 * none is, and -1 with the error when the request failed; onComplete() when the offer is cancelled.
 */
public class LogDispatcher {
    public static LogDispatcher instance;

    public static LogDispatcher getInstance() {
        if (instance == null) {
            synchronized (LogDispatcher.class) {
                if (instance == null) {
                    instance = new LogDispatcher();
                }
            }
        }
        return instance;
    }

    public void dispatch(final ActivityHost host, boolean isSuccess, final String url, Map<String, String> params) {
        final Activity activity = host.getActivity();
        UpdateClient client = new ApkUpdateClient(activity);
        UpdateClient.ResponseCallback callback = new UpdateClient.ResponseCallback() {
            @Override
            public void onSuccess(String body) {
                UpdateInfo updateInfo = new UpdateResponseParser().parseUpdateInfo(body);
                MDAppVersion version = new MDAppVersion();
                version.data = new MDAppVersion.Data();
                version.data.version = updateInfo.version;
                version.data.message = updateInfo.message;
                version.data.isForce = updateInfo.force;
                version.data.customUrl = updateInfo.downloadUrl;
                version.data.md5 = updateInfo.md5;
                AppUpdater appUpdater = new AppUpdater(activity, url);
                appUpdater.host = host;
                // A status url is <releaseBaseUrl><suffix>/status?...: the download url uses the same suffix.
                int end = url.indexOf("/" + appUpdater.statusPath);
                if (url.startsWith(appUpdater.releaseBaseUrl) && end > appUpdater.releaseBaseUrl.length()) {
                    appUpdater.pathSuffix = url.substring(appUpdater.releaseBaseUrl.length(), end);
                }
                if (updateInfo.hasUpdate && updateInfo.version != null && appUpdater.isNewerVersion(activity, version)) {
                    appUpdater.showUpdateDialog(activity, version);
                    host.onEvent(0, body, url);
                } else {
                    host.onEvent(1, body, url);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                host.onEvent(-1, message, url);
            }
        };
        if (params != null && !params.isEmpty()) {
            client.requestWithParams(url, params, callback);
        } else {
            client.request(url, null, callback);
        }
    }
}
