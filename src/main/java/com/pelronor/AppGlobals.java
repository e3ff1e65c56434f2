package com.pelronor;

/**
 * Process-wide objects the update code shares. MDMainActivity sets logListener at start; AppUpdater
 * hands its requests to it.
 */
public class AppGlobals {
    public static LogListener logListener;
}
