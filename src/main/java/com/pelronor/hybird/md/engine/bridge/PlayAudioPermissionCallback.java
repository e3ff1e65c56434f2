/*
 * Plays an audio file once permission is granted: it stores the "repeats" parameter in host.mode,
 * checks that the path opens, stops any recording and starts a new host MediaPlayer whose
 * completions go to PlaybackCompletionListener. Setup errors are reported here through
 * excuteCallback.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.pelronor.LogUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAudioPermissionCallback implements IPermission {
    public final String callbackId;
    public final JSBridge host;
    public final String params;

    public PlayAudioPermissionCallback(JSBridge host, String callbackId,
            String params) {
        this.host = host;
        this.callbackId = callbackId;
        this.params = params;
    }

    public void onPermissionGranted() {
        // An empty resolved path ends the call without any callback from this class.
        String path = this.host.resolveFilePath(this.callbackId, this.params);
        if (!TextUtils.isEmpty(path)) {
            HashMap<String, String> stringMap = MDGsonUtil.jsonToMap(this.params);
            try {
                JSONObject jsonObject = new JSONObject(this.params);
                // A missing "repeats" gives mode 0, a single play; PlaybackCompletionListener
                // reads and decrements this shared field.
                this.host.mode = jsonObject.optInt("repeats", 0);
                // The stream comes from the raw "path" parameter and is closed at once, only to
                // prove it opens; playback uses the resolved path.
                InputStream pathStream = MDModlueUtil.getPathStream(stringMap.get("path"), this.host.mContext);
                if (pathStream == null) {
                    this.host.excuteCallback(this.callbackId, null,
                            "参数不能为空 ");
                    return;
                }
                try {
                    pathStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.host.stopRecord(null, null);
                this.host.mediaPlayer = new MediaPlayer();
                try {
                    this.host.mediaPlayer.setDataSource(path);
                    this.host.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.log("", 2, "播放文件出错", 0);
                    this.host.excuteCallback(this.callbackId, null, "播放文件出错");
                    return;
                }
                this.host.mediaPlayer.start();
                this.host.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
