package com.pelronor;

import android.location.Location;

/**
 * Receives the fixes a CallbackHelper gets.
 */
public interface LocationCallback {
    void onLocationChanged(Location location);
}
