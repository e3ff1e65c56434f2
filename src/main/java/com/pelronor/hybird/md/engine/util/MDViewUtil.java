package com.pelronor.hybird.md.engine.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Colours and backgrounds given by pages: "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)",
 * "rgba(r,g,b,a)" with a from 0 to 1, or a colour name; a background that is no colour is an image
 * path (fs://, wgt://, cache://, file:// or a plain file).
 */
public class MDViewUtil {

    /** The colour, or transparent when the text is no colour. */
    public static int parseColor(String color) {
        if (MDTextUtil.isEmpty(color)) {
            return Color.TRANSPARENT;
        }
        String c = color.trim();
        try {
            if (c.startsWith("rgb")) {
                String[] parts = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            if (c.length() == 4 && c.charAt(0) == '#') {
                c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
            }
            return Color.parseColor(c);
        } catch (RuntimeException e) {
            return Color.TRANSPARENT;
        }
    }

    private static boolean isColor(String value) {
        return value.startsWith("#") || value.startsWith("rgb") || !value.contains("/") && !value.contains(".");
    }

    public static void setViewBackground(View view, String background) {
        if (view == null || MDTextUtil.isEmpty(background)) {
            return;
        }
        if (isColor(background.trim())) {
            view.setBackgroundColor(parseColor(background));
            return;
        }
        InputStream in = MDModlueUtil.getPathStream(background, view.getContext());
        if (in == null) {
            return;
        }
        try {
            view.setBackground(Drawable.createFromStream(in, background));
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
