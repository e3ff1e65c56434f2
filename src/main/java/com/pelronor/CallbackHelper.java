package com.pelronor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelronor.hybird.md.engine.bridge.MDModule;

/**
 * Continuous location for startLocation/stopLocation: asks the best provider for the chosen
 * accuracy for updates and passes each fix to the callback. With autoStop (the default) it stops
 * after the first fix.
 */
public class CallbackHelper implements LocationListener {
    public static final int ACCURACY_FINE = 1;
    public static final int ACCURACY_COARSE = 2;
    public static final long MIN_TIME_MS = 1000L;

    public final LocationCallback callback;
    public boolean autoStop = true;
    /** Least distance in metres between two updates. */
    public float filter = 0f;
    public int accuracy = ACCURACY_FINE;
    public LocationManager locationManager;

    public CallbackHelper(LocationCallback callback) {
        this.callback = callback;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public void setFilter(float filter) {
        this.filter = filter;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Starts updates; when no provider is enabled or location is not permitted, the page's
     * callback gets the error.
     */
    @SuppressLint("MissingPermission")
    public void start(Context context, MDModule module, String callbackId) {
        stop();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy == ACCURACY_COARSE ? Criteria.ACCURACY_COARSE : Criteria.ACCURACY_FINE);
        String provider = locationManager == null ? null : locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            if (module != null) module.excuteCallback(callbackId, null, "定位服务不可用");
            return;
        }
        try {
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, filter, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            if (module != null) module.excuteCallback(callbackId, null, "没有定位权限");
        }
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (autoStop) {
            stop();
        }
        callback.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
