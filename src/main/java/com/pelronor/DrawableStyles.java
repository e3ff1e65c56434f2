/*
 * Builds rounded GradientDrawable backgrounds and pressed, normal and disabled StateListDrawables,
 * and styles TextViews with them. Every state drawable goes through buildStateDrawable, so all of
 * them share the same state order and a gray disabled fallback. The convenience overloads only
 * fill in a radius of 10, stroke widths of 4 or 6, and colors from ColorUtils, whose theme color
 * is read on each call. The apply methods replace a view's background, set matching text colors
 * and add fake bold to the paint.
 */
package com.pelronor;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

public class DrawableStyles {

    public DrawableStyles() {
        // The class holds only static helpers, and this constructor throws so that no instance can
        // exist.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static StateListDrawable buildStateDrawable(Drawable pressed, Drawable normal) {
        // StateListDrawable uses the first state set that matches, so the pressed entry must come
        // before the enabled-only one. The empty set matches anything, so it goes last and is what
        // a disabled view shows.
        StateListDrawable result = new StateListDrawable();
        result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressed);
        result.addState(new int[]{android.R.attr.state_enabled}, normal);
        GradientDrawable defaultColor = buildSolidDrawable(10, Color.GRAY);
        result.addState(new int[]{}, defaultColor);
        return result;
    }

    public static GradientDrawable buildSolidDrawable(int radius, int color) {
        GradientDrawable result = new GradientDrawable();
        result.setCornerRadius(radius);
        result.setColor(color);
        result.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        return result;
    }

    public static StateListDrawable buildOutlinedStateDrawable(int radius, int width, int borderColor, int pressedColor) {
        // Pressed shows a solid fill of borderColor. Normal shows a border of borderColor at the
        // given width around a fill of pressedColor. For example, the default below gives a
        // 4-pixel theme-colored ring over a transparent fill.
        return buildStateDrawable(buildSolidDrawable(radius, borderColor),
                buildStrokedDrawable(radius, pressedColor, borderColor, width));
    }

    public static StateListDrawable buildDefaultOutlinedStateDrawable() {
        return buildOutlinedStateDrawable(10, 4, ColorUtils.getThemeColor(), Color.TRANSPARENT);
    }

    public static StateListDrawable buildPlainStateDrawable(int radius, int pressedColor, int normalColor) {
        return buildStateDrawable(buildSolidDrawable(radius, pressedColor),
                buildSolidDrawable(radius, normalColor));
    }

    public static StateListDrawable buildStateDrawableWithColor(int radius, int color) {
        // The pressed state uses a shade that ColorUtils derives from color, and the normal state
        // uses color itself.
        return buildPlainStateDrawable(radius, ColorUtils.getPressedColor(color), color);
    }

    public static StateListDrawable buildThemedDrawable(int radius) {
        // Both states get the theme color, so pressing does not change the look, unlike
        // buildThemedStateDrawable.
        return buildPlainStateDrawable(radius, ColorUtils.getThemeColor(), ColorUtils.getThemeColor());
    }

    public static StateListDrawable buildThemedStateDrawable(int radius) {
        return buildStateDrawableWithColor(radius, ColorUtils.getThemeColor());
    }

    public static StateListDrawable buildDefaultThemedDrawable() {
        return buildThemedDrawable(10);
    }

    public static StateListDrawable buildDefaultThemedStateDrawable() {
        return buildThemedStateDrawable(10);
    }

    public static GradientDrawable buildStrokedDrawable(int radius, int solidColor, int strokeColor, int strokeWidth) {
        GradientDrawable result = new GradientDrawable();
        result.setStroke(strokeWidth, strokeColor);
        result.setColor(solidColor);
        result.setCornerRadius(radius);
        result.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        return result;
    }

    public static StateListDrawable buildStrokedStateDrawable(int radius, int strokeWidth, int normalSolidColor, int pressedSolidColor) {
        // Pressed shows normalSolidColor inside a pressedSolidColor border, and normal is a solid
        // pressedSolidColor fill.
        return buildStateDrawable(buildStrokedDrawable(radius, normalSolidColor, pressedSolidColor, strokeWidth),
                buildSolidDrawable(radius, pressedSolidColor));
    }

    public static void applyOutlineStyle(TextView target, int strokeWidth, int radius, int color) {
        // In the normal state the view gets a white fill with a color border of strokeWidth, and
        // when pressed it gets a solid color fill.
        target.setBackgroundDrawable(buildOutlinedStateDrawable(radius, strokeWidth, color, Color.WHITE));
        target.setTextColor(ColorUtils.createTextColors(Color.WHITE, color));
        // OR-ing into the current flags keeps whatever paint flags are already set.
        target.getPaint().setFlags(target.getPaint().getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }

    public static void applyOutlineStyleWithColor(TextView target, int color) {
        applyOutlineStyle(target, 6, 10, color);
    }

    public static void applyFilledStyle(TextView target, int strokeWidth, int radius, int color) {
        // This is the inverse of the outline style: normal is a solid color fill, and pressed is a
        // white fill inside a color border.
        target.setBackgroundDrawable(buildStrokedStateDrawable(radius, strokeWidth, Color.WHITE, color));
        target.setTextColor(ColorUtils.createTextColors(color, Color.WHITE));
        target.getPaint().setFlags(target.getPaint().getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }

    public static void applyOutlineStyleWithTextColor(TextView target, int strokeWidth, int radius) {
        applyOutlineStyle(target, strokeWidth, radius, ColorUtils.getThemeColor());
    }

    public static void applyDefaultOutlineStyle(TextView target) {
        applyOutlineStyleWithTextColor(target, 6, 10);
    }

    public static void applyFilledStyleWithTextColor(TextView target, int strokeWidth, int radius) {
        applyFilledStyle(target, strokeWidth, radius, ColorUtils.getThemeColor());
    }

    public static void applyDefaultFilledStyle(TextView target) {
        applyFilledStyleWithTextColor(target, 6, 10);
    }
}
