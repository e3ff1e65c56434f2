/*
 * Carries one location request's settings and, when permission is granted, gathers fixes from the
 * gps, network and passive providers and hands each to JSBridge.sendLocationCallback; on denial it
 * reports a null fix. The consumer and update-listener classes read the settings back through this
 * object. On Android 11 and later it issues three one-shot getCurrentLocation requests; earlier
 * versions send the first last known fix found and then subscribe to updates. With neither gps nor
 * network enabled it shows the host's location service dialog instead.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;

import java.util.HashSet;

import org.json.JSONArray;

public class LocationPermissionListener implements PermissionUtils.OnPermissionListener {
    public final String callbackId;
    public final String coorType;
    public final JSBridge host;
    public final boolean autoStop;
    public final int maxCount;
    public final boolean isEncryptLoc;

    public LocationPermissionListener(JSBridge host, String callbackId, boolean isEncryptLoc, String coorType, int maxCount, boolean autoStop) {
        this.host = host;
        this.callbackId = callbackId;
        this.isEncryptLoc = isEncryptLoc;
        this.coorType = coorType;
        this.maxCount = maxCount;
        this.autoStop = autoStop;
    }

    public void onPermissionGranted() {
        // One array and one set per grant are passed to every consumer and to the update listener,
        // so each sendLocationCallback for this request sees the same collections.
        JSONArray results=new JSONArray();
        HashSet<String> locationSet=new HashSet<>();
        // The manager and the update listener are created together, only on the first grant for
        // this host; later grants reuse the listener built then, which holds the first grant's
        // settings, array and set.
        if (this.host.locationManager == null) {
            this.host.locationManager = (LocationManager) this.host.mContext.getSystemService(Context.LOCATION_SERVICE);
            this.host.locationListener = new LocationUpdateListener(this,results,locationSet);
        }
        if (this.host.locationManager.isProviderEnabled("gps") || this.host.locationManager.isProviderEnabled("network")) {
            String provider = "gps";
            Location lastKnownLocation;
            // Any exception from removing the gps and network test providers is only logged, so
            // the request still goes ahead.
            try {
                this.host.locationManager.removeTestProvider("gps");
                this.host.locationManager.removeTestProvider("network");
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("模拟位置异常-----");
                sb.append(e.getLocalizedMessage());
                MDModlueUtil.log(sb.toString());
            }
            // Returns right after issuing the three one-shot requests, so on these versions no
            // continuous updates are registered and autoStop has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.host.locationManager.getCurrentLocation("gps", null, this.host.mContext.getMainExecutor(), new GpsCurrentLocationConsumer(this,results,locationSet));
                this.host.locationManager.getCurrentLocation("network", null, this.host.mContext.getMainExecutor(), new NetworkCurrentLocationConsumer(this,results,locationSet));
                this.host.locationManager.getCurrentLocation("passive", null, this.host.mContext.getMainExecutor(), new PassiveCurrentLocationConsumer(this,results,locationSet));
                return;
            }
            // Falls back gps, then network, then passive: provider ends as the first one with a
            // last known fix, or "passive" when none has one, in which case nothing is sent now.
            this.host.locationManager.sendExtraCommand("gps", "delete_aiding_data", null);
            lastKnownLocation = this.host.locationManager.getLastKnownLocation("gps");
            if (lastKnownLocation != null) {
                this.host.sendLocationCallback(this.callbackId, lastKnownLocation, this.isEncryptLoc, this.coorType, this.maxCount,results,locationSet);
            } else {
                provider = "network";
                this.host.locationManager.sendExtraCommand("network", "delete_aiding_data", null);
                lastKnownLocation = this.host.locationManager.getLastKnownLocation("network");
                if (lastKnownLocation != null) {
                    this.host.sendLocationCallback(this.callbackId, lastKnownLocation, this.isEncryptLoc, this.coorType, this.maxCount,results,locationSet);
                } else {
                    provider = "passive";
                    this.host.locationManager.sendExtraCommand("passive", "delete_aiding_data", null);
                    lastKnownLocation = this.host.locationManager.getLastKnownLocation("passive");
                    if (lastKnownLocation != null) {
                        this.host.sendLocationCallback(this.callbackId, lastKnownLocation, this.isEncryptLoc, this.coorType, this.maxCount,results,locationSet);
                    }
                }
            }
            // Minimum interval 500 ms and minimum distance 5 m; each later update reaches
            // LocationUpdateListener.
            this.host.locationManager.requestLocationUpdates(provider, 500L, 5.0f, this.host.locationListener);
            return;
        }
        this.host.showLocationServiceDialog();
    }

    /**
     * Denial passes a null fix and null collections, so the callback goes out without any
     * location.
     */
    public void onPermissionDenied(String[] noPermissions) {
        this.host.sendLocationCallback(this.callbackId, null, this.isEncryptLoc, this.coorType, this.maxCount, null, null);
    }
}
