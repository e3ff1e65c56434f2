package com.pelronor.hybird.module.Zxing.camera;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * The scanner's geometry: where on the screen the framing square lies. The camera device itself is
 * driven by the system, not by this class.
 */
public final class CameraManager {

    private static CameraManager cameraManager;
    private Rect framingRect;

    public static CameraManager get() {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        return cameraManager;
    }

    /** A square of 5/8 of the screen's shorter side, centred on the screen. */
    public Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics dm = MDApplication.getContext().getResources().getDisplayMetrics();
            int size = Math.min(dm.widthPixels, dm.heightPixels) * 5 / 8;
            int left = (dm.widthPixels - size) / 2;
            int top = (dm.heightPixels - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }
}
