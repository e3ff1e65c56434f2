/*
 * Decides what happens each time the host's MediaPlayer finishes, based on the repeat count
 * PlayAudioPermissionCallback stored in host.mode. It reports completion to the script side
 * through excuteCallback as {"status": true}.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.media.MediaPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlayAudioPermissionCallback permissionCallback;

    public PlaybackCompletionListener(PlayAudioPermissionCallback playAudioPermissionCallback) {
        this.permissionCallback = playAudioPermissionCallback;
    }

    // mode -1 loops, 0 and 1 report completion, larger values replay and count down
    public void onCompletion(MediaPlayer mp) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (this.permissionCallback.host.mode == 0) {
                jsonObject.put("status", true);
                this.permissionCallback.host.excuteCallback(this.permissionCallback.callbackId,
                        jsonObject.toString(), null);
            } else if (this.permissionCallback.host.mode == -1) {
                this.permissionCallback.host.mediaPlayer.setLooping(true);
                this.permissionCallback.host.mediaPlayer.start();
            } else if (this.permissionCallback.host.mode == 1) {
                jsonObject.put("status", true);
                this.permissionCallback.host.excuteCallback(this.permissionCallback.callbackId,
                        jsonObject.toString(), null);
            } else {
                // Example: repeats 3 replays and drops to 2, replays and drops to 1, then reports,
                // giving three plays in all; values below -1 also land here and keep replaying
                // because they never reach 1.
                this.permissionCallback.host.mediaPlayer.start();
                this.permissionCallback.host.mode--;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
