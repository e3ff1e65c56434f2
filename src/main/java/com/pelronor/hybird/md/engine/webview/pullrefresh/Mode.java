package com.pelronor.hybird.md.engine.webview.pullrefresh;

/**
 * Whether an MDBrowser's page bounces when pulled past its ends: NONE or BOTH ends.
 */
public enum Mode {
    NONE,
    BOTH
}
