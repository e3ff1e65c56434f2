/*
 * Forwards the "gps" fix from LocationManager.getCurrentLocation, used on Android 11 and later, to
 * the host's sendLocationCallback. It uses the owning LocationPermissionListener's settings and
 * the array and set it shares with the network and passive consumers.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.location.Location;

import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;

public class GpsCurrentLocationConsumer implements Consumer<Location> {
    public final Set locationSet;
    public final LocationPermissionListener permissionListener;
    public final JSONArray results;

    public GpsCurrentLocationConsumer(LocationPermissionListener permissionListener, JSONArray results, Set locationSet) {
        this.permissionListener = permissionListener;
        this.results = results;
        this.locationSet = locationSet;
    }

    /**
     * getCurrentLocation hands over null when no fix could be found; that case is dropped, so this
     * provider then sends nothing.
     */
    public void accept(Location location) {
        if (location != null) {
            this.permissionListener.host.sendLocationCallback(this.permissionListener.callbackId, location, this.permissionListener.isEncryptLoc, this.permissionListener.coorType, this.permissionListener.maxCount, this.results, this.locationSet);
        }
    }
}
