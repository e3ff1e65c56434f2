/*
 * Receives the continuous updates registered on devices before Android 11, logs each fix's
 * provider and coordinates, and forwards it to sendLocationCallback using the owning
 * LocationPermissionListener's settings and the array and set created with it.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.location.Location;
import android.location.LocationListener;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.util.Set;

import org.json.JSONArray;

public class LocationUpdateListener implements LocationListener {
    public final Set locationSet;
    public final LocationPermissionListener permissionListener;
    public final JSONArray results;

    public LocationUpdateListener(LocationPermissionListener permissionListener, JSONArray results, Set locationSet) {
        this.permissionListener = permissionListener;
        this.results = results;
        this.locationSet = locationSet;
    }

    public void onLocationChanged(Location location) {
        StringBuilder sb = new StringBuilder().append("位置更新：-------");
        sb.append(location.getProvider());
        sb.append(" : ").append(location.getLongitude()).append(" : ").append(location.getLatitude());
        MDModlueUtil.log(sb.toString());
        this.permissionListener.host.sendLocationCallback(this.permissionListener.callbackId, location, this.permissionListener.isEncryptLoc,
                this.permissionListener.coorType, this.permissionListener.maxCount, this.results, this.locationSet);
        // With autoStop set the listener unregisters itself after forwarding, so only the first
        // update is delivered; the null check skips removal when the host has no manager.
        if (this.permissionListener.autoStop && this.permissionListener.host.locationManager != null) {
            this.permissionListener.host.locationManager.removeUpdates(this);
        }
    }
}
