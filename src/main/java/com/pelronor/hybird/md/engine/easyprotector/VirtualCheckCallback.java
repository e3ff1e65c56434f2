package com.pelronor.hybird.md.engine.easyprotector;

/**
 * Hears that the app runs inside a virtual-app host.
 */
public interface VirtualCheckCallback {
    void findSuspect();
}
