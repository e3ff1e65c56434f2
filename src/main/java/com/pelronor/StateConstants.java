/*
 * Integer constants for a none, loading and ready state.
 */
package com.pelronor;

public interface StateConstants {
    int STATE_NONE = 0;
    int STATE_LOADING = 1;
    int STATE_READY = 2;
}
