/*
 * Receives accelerometer samples once register has run and calls the listener's onShake when the
 * magnitude of the acceleration, less standard gravity, passes 12. At most one shake is reported
 * per 1000 ms. The only state is the listener and the time of the last reported shake.
 */
package com.pelronor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells its listener when the device is shaken: the acceleration, less gravity, passes a threshold,
 * at most once per second.
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    /**
     * Compared after gravity is taken off: a magnitude of 22 gives about 22 − 9.81 = 12.19, which
     * counts as a shake.
     */
    public static final float SHAKE_THRESHOLD = 12f;
    public static final long MIN_INTERVAL_MS = 1000;

    private final SensorManager sensorManager;
    private ShakeListener listener;
    /**
     * Starts at 0, so the first strong enough sample always passes the interval check.
     */
    private long lastShake;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void register(ShakeListener listener) {
        this.listener = listener;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered and the listener never fires.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // A strong sample within 1000 ms of the last reported shake is dropped and does not move
        // lastShake.
        if (acceleration > SHAKE_THRESHOLD && now - lastShake > MIN_INTERVAL_MS) {
            lastShake = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
