package com.pelronor.hybird.md.engine.bridge;

import android.location.Location;
import android.location.LocationListener;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.util.Set;

import org.json.JSONArray;

public class LocationUpdateListener implements LocationListener {
    public final Set aviableLocops;
    public final LocationPermissionListener permissionListener;
    public final JSONArray results;

    public LocationUpdateListener(LocationPermissionListener locationPermissionListener, JSONArray jsonArray, Set set) {
        this.permissionListener = locationPermissionListener;
        this.results = jsonArray;
        this.aviableLocops = set;
    }

    public void onLocationChanged(Location location) {
        StringBuilder sb = new StringBuilder().append("位置更新：-------");
        sb.append(location.getProvider());
        sb.append(" : ").append(location.getLongitude()).append(" : ").append(location.getLatitude());
        MDModlueUtil.log(sb.toString());
        this.permissionListener.host.sendLocationCallback(this.permissionListener.callbackId, location, this.permissionListener.single,
                this.permissionListener.coorType, this.permissionListener.locType, this.results, this.aviableLocops);
        if (this.permissionListener.isOnTime && this.permissionListener.host.locationManager != null) {
            this.permissionListener.host.locationManager.removeUpdates(this);
        }
    }
}
