/*
 * True for null or zero-length text; whitespace alone counts as non-empty.
 */
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
