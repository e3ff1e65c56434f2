/*
 * Holds a save-image request: Base64 data, target path, format, quality and callback id. Once
 * permission is granted it runs SaveImageRunnable on a new thread, so decoding and writing stay
 * off the caller's thread.
 */
package com.pelronor.hybird.md.engine.bridge;

import com.pelronor.hybird.md.engine.util.PermissionUtils;

public class SaveImagePermissionListener implements PermissionUtils.OnPermissionListener {
    public final String callbackId;
    public final String filePath;
    public final JSBridge host;
    public final String imageData;
    public final String imageFormat;
    public final int quality;

    public SaveImagePermissionListener(JSBridge host, String imageData,
            String filePath, String imageFormat, String callbackId, int quality) {
        this.host = host;
        this.imageData = imageData;
        this.filePath = filePath;
        this.imageFormat = imageFormat;
        this.callbackId = callbackId;
        this.quality = quality;
    }

    public void onPermissionGranted() {
        new Thread(new SaveImageRunnable(this)).start();
    }

    /**
     * Denial does nothing, so no callback reaches the script side.
     */
    public void onPermissionDenied(String[] noPermissions) {
    }
}
