package com.pelronor;

/**
 * An activity that can run a micro-app as a single page instead of a stack of windows.
 */
public interface SinglePageAware {
    boolean isSinglePage();
}
