/*
 * A single signal that some work has finished, with no result.
 */
package com.pelronor;

public interface UpdateCallback {
    void onComplete();
}
