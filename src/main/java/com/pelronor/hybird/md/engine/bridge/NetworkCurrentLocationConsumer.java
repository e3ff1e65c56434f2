package com.pelronor.hybird.md.engine.bridge;

import android.location.Location;

import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;

public class NetworkCurrentLocationConsumer implements Consumer<Location> {
    public final Set aviableLocops;
    public final LocationPermissionListener permissionListener;
    public final JSONArray results;

    public NetworkCurrentLocationConsumer(LocationPermissionListener locationPermissionListener, JSONArray jsonArray, Set set) {
        this.permissionListener = locationPermissionListener;
        this.results = jsonArray;
        this.aviableLocops = set;
    }

    public void accept(Location location) {
        if (location != null) {
            this.permissionListener.host.sendLocationCallback(this.permissionListener.callbackId, location, this.permissionListener.single, this.permissionListener.coorType, this.permissionListener.locType, this.results, this.aviableLocops);
        }
    }
}
