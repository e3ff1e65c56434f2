// Stand-in for the Android-OAID library's DeviceID (com.github.gzuliyujiang.oaid, served by no reachable
// registry): the device's identifiers, read from the device itself. The OAID comes from the device's
// advertising-id service (Google Play services' identifier service) when the device has one.
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public final class DeviceID {

    private static final String AD_ID_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String AD_ID_PACKAGE = "com.google.android.gms";
    private static final String AD_ID_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private static volatile Application application;
    private static volatile String oaid = "";

    private DeviceID() {
    }

    /** Keeps the application and, where the device has an advertising-id service, reads the OAID from it. */
    public static void register(Application app) {
        if (app == null) {
            return;
        }
        application = app;
        if (!supportedOAID(app)) {
            return;
        }
        final Context context = app.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder service) {
                final ServiceConnection self = this;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            data.writeInterfaceToken(AD_ID_DESCRIPTOR);
                            service.transact(1, data, reply, 0);
                            reply.readException();
                            String id = reply.readString();
                            oaid = id == null ? "" : id;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            data.recycle();
                            reply.recycle();
                            try {
                                context.unbindService(self);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            context.bindService(adIdIntent(), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Whether the device has an advertising-id service to ask. */
    public static boolean supportedOAID(Context context) {
        try {
            return context != null && context.getPackageManager().resolveService(adIdIntent(), 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** The OAID read after register, or "" while none has been read. */
    public static String getOAID() {
        return oaid;
    }

    /** MD5 (hex) of the first identifier the device gives: OAID, Android ID, Widevine ID, else GUID; "" if none. */
    public static String getClientIdMD5() {
        String id = oaid;
        Application app = application;
        if (TextUtils.isEmpty(id) && app != null) {
            id = getAndroidID(app);
        }
        if (TextUtils.isEmpty(id)) {
            id = getWidevineID();
        }
        if (TextUtils.isEmpty(id) && app != null) {
            id = getGUID(app);
        }
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
            return hex(digest);
        } catch (Exception e) {
            return "";
        }
    }

    /** Settings.Secure.ANDROID_ID, or "". */
    public static String getAndroidID(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /** The Widevine DRM device-unique id (hex), or "" where the device has no Widevine. */
    public static String getWidevineID() {
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return id == null ? "" : hex(id);
        } catch (Throwable e) {
            return "";
        } finally {
            if (drm != null) {
                try {
                    drm.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** The phone's IMEI/MEID, else the hardware serial, where permissions allow; else "". */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getUniqueID(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = Build.VERSION.SDK_INT >= 26 ? tm.getImei() : tm.getDeviceId();
                if (TextUtils.isEmpty(id) && Build.VERSION.SDK_INT >= 26) {
                    id = tm.getMeid();
                }
            }
        } catch (Exception ignored) {
            // Not allowed for this app.
        }
        if (TextUtils.isEmpty(id)) {
            try {
                id = Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
            } catch (Exception ignored) {
                // Not allowed for this app.
            }
        }
        return TextUtils.isEmpty(id) || Build.UNKNOWN.equals(id) ? "" : id;
    }

    /** A random id made once on this device and kept in the app's preferences. */
    public static String getGUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("device_guid", Context.MODE_PRIVATE);
        String guid = sp.getString("guid", null);
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            sp.edit().putString("guid", guid).apply();
        }
        return guid;
    }

    private static Intent adIdIntent() {
        Intent intent = new Intent(AD_ID_ACTION);
        intent.setPackage(AD_ID_PACKAGE);
        return intent;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
