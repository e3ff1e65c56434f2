package com.pelronor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the SIM's subscriber id (IMSI) for getDeviceInfo. Needs READ_PHONE_STATE; where the
 * system refuses it, the SecurityException reaches the caller.
 */
public class DeviceInfoHelper {
    public static TelephonyManager telephonyManager;

    public static void init(Context context) {
        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi() {
        if (telephonyManager == null) {
            return "";
        }
        String imsi = telephonyManager.getSubscriberId();
        return imsi == null ? "" : imsi;
    }
}
