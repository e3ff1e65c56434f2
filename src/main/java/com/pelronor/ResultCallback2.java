/*
 * Callback that receives an UpdateInfo result.
 */
package com.pelronor;

public interface ResultCallback2 {
    void onResult(UpdateInfo itemInfo);
}
