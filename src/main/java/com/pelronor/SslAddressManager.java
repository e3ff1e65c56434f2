/*
 * Keeps a global ignore-SSL flag and per-host ignore entries as encrypted values through
 * MDSharedPreference. Values are stored as "1" or "0", and only "1" reads as true, so a missing
 * entry means not ignored.
 */
package com.pelronor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.MDSharedPreference;

public class SslAddressManager {

    public static final String SSL_ADDRESS_PREFIX = "SSLADDRESS";
    public static final String IGNORE_SSL_KEY = "ISIGNORESSL";
    /**
     * Created lazily by getInstance with a double check inside a class lock.
     */
    public static SslAddressManager instance;

    public static SslAddressManager getInstance() {
        if (instance == null) {
            synchronized (SslAddressManager.class) {
                if (instance == null) {
                    instance = new SslAddressManager();
                }
            }
        }

        return instance;
    }

    public void removeAddress(Context context, String address) {
        String key = buildKey(address);
        // After removal, isAddressIgnored reads the entry as not ignored.
        new MDSharedPreference(context).removeData(context, key);
    }

    public void addAddress(Context context, String address) {
        String key = buildKey(address);
        new MDSharedPreference(context).saveDataByEncrypt(context, key, "1");
    }

    public boolean isIgnoreSsl(Context context){
        new MDSharedPreference(context);
        String value = new MDSharedPreference(context).getDataByEncrypt(context, IGNORE_SSL_KEY);
        if(TextUtils.equals(value, "1")){
            return true;
        }
        return false;
    }

    public void setIgnoreSsl(Context context, boolean flag){
        // false stores "0" rather than removing the key.
        new MDSharedPreference(context).saveDataByEncrypt(context, IGNORE_SSL_KEY, flag?"1":"0");
    }

    public boolean isAddressIgnored(Context context, String address){
        String key = buildKey(address);
        new MDSharedPreference(context);
        String value = new MDSharedPreference(context).getDataByEncrypt(context, key);
        if(TextUtils.equals(value, "1")){
            return true;
        }
        return false;
    }

    public final String buildKey(String address) {
        Uri uri = Uri.parse(address);
        return SSL_ADDRESS_PREFIX + "&" + uri.getScheme() + "://" + uri.getAuthority();
    }
}
