package com.pelronor;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Colours of the engine's own controls: the theme colour (the navigation bar's default #03a9f4),
 * its pressed shade, and text colours per state.
 */
public class ColorUtils {

    public static final int THEME_COLOR = 0xFF03A9F4;

    public static int getThemeColor() {
        return THEME_COLOR;
    }

    /** The colour 20% darker, for the pressed state. */
    public static int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Text colours: pressedColor while pressed, normalColor otherwise. */
    public static ColorStateList createTextColors(int pressedColor, int normalColor) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{pressedColor, normalColor});
    }

    /** True when dark text reads better than white on this colour. */
    public static boolean isLightColor(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5;
    }
}
