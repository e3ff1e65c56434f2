/*
 * Creates filled rounded-rectangle ShapeDrawables in fixed colours and renders drawables into
 * bitmaps. The rounded shapes use one corner radius for every radius slot. getBitmapFromDrawable
 * handles three cases: it returns a BitmapDrawable's own bitmap, paints a ColorDrawable into a 2x2
 * bitmap, or draws any other drawable at its intrinsic size.
 */
package com.pelronor.hybird.md.engine.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class MDBitmapUtil {

    /* Bitmap size used when drawing a ColorDrawable. */
    private static final int COLORDRAWABLE_DIMENSION = 2;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    public static ShapeDrawable createRoundCornerShapeDrawable() {
        return createRoundCornerShapeDrawable(5, 5, Color.parseColor("#dab866"));
    }

    public static ShapeDrawable createRoundDisableDrawable() {
        return createRoundCornerShapeDrawable(5, 5, Color.parseColor("#CCCCCC"));
    }

    /**
     * RoundRectShape expects eight outer radii, an x and a y for each corner, and every slot here
     * gets xRadius. The null inset means the shape has no inner hole.
     */
    public static ShapeDrawable createRoundCornerShapeDrawable(float xRadius, float yRadius, int color) {
        float outerR[] = new float[8];
        float innerR[] = new float[8];
        for (int i = 0; i < 8; i++) {
            outerR[i] = xRadius;
            innerR[i] = xRadius;
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        shapeDrawable.getPaint().setColor(color);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        return shapeDrawable;
    }

    public static ShapeDrawable createShadowDrawable() {
        // With null radii the shape is a plain filled rectangle.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(null, null, null));
        shapeDrawable.getPaint().setColor(Color.parseColor("#999CA1"));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        return shapeDrawable;
    }

    public static Bitmap createCornerBitmap(final String color, final int r) {
        return null;
    }


    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                // A ColorDrawable fills whatever bounds it is given, so a 2x2 ARGB_8888 bitmap is
                // enough to hold its colour.
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION,
                        BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                        .getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            // The bounds are set to the whole bitmap so that draw covers it exactly. This also
            // replaces the drawable's previous bounds.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            // A drawable with no intrinsic size, such as the ShapeDrawables above, has no bitmap.
            return null;
        }
    }
}
