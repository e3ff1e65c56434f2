package com.pelronor.hybird.md.engine.util;

/**
 * One reusable StringBuilder per thread, emptied on each call.
 */
public class MDBufferUtil {

    private static final ThreadLocal<StringBuilder> BUILDER = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder(256);
        }
    };

    public static StringBuilder getThreadSafeStringBuilder() {
        StringBuilder builder = BUILDER.get();
        builder.setLength(0);
        return builder;
    }
}
