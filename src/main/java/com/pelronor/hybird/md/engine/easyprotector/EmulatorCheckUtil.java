package com.pelronor.hybird.md.engine.easyprotector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

/**
 * Tells an emulator from a device by the build's system properties and the hardware it lacks.
 */
public class EmulatorCheckUtil {

    private static final EmulatorCheckUtil INSTANCE = new EmulatorCheckUtil();

    public static EmulatorCheckUtil getSingleInstance() {
        return INSTANCE;
    }

    public boolean isEmulator(Context context) {
        return readSysProperty(context, null);
    }

    /**
     * Counts the signs of an emulator (emulator builds, no light sensor, no camera flash); two or
     * more make it one, and the callback hears what was read.
     */
    public boolean readSysProperty(Context context, EmulatorCheckCallback callback) {
        int suspects = 0;
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase();
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase();
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
        if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox")) {
            suspects++;
        }
        if (fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("sdk") || model.contains("emulator")) {
            suspects++;
        }
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null || sm.getDefaultSensor(Sensor.TYPE_LIGHT) == null) {
            suspects++;
        }
        if (!context.getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
            suspects++;
        }
        if (callback != null) {
            callback.findEmulator("hardware=" + hardware + ";fingerprint=" + fingerprint
                    + ";model=" + model + ";suspects=" + suspects);
        }
        return suspects >= 2;
    }
}
