package com.pelronor.hybird.md.engine.bridge;

/**
 * A module that dispatches its own methods by name instead of through reflection.
 */
public interface INativieMethod {

    /**
     * Runs the named method with the page's parameters and callback id; returns its result for
     * synchronous methods, otherwise null.
     */
    String callNative(String methodName, String params, String callbackId);

    /**
     * 1: run on the calling (bridge) thread and return the result; any other value: posted to
     * the UI thread.
     */
    int threadModel(String methodName);
}
