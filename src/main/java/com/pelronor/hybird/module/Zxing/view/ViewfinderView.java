package com.pelronor.hybird.module.Zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.pelronor.hybird.module.Zxing.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview. While no result bitmap is shown it
 * keeps repainting the framing rectangle area.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 100L;

    private Bitmap resultBitmap;
    private Collection<ResultPoint> possibleResultPoints = new HashSet<ResultPoint>(5);

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        CameraManager cameraManager = CameraManager.get();
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            return;
        }
        if (resultBitmap == null) {
            // Request another repaint of the framing area while decoding is active
            postInvalidateDelayed(ANIMATION_DELAY,
                    frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }

    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

}
