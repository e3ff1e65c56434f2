/*
 * Stores string key-value pairs in MMKV files, encrypting each value with SafeAESTool before
 * writing and decrypting it on read. Every store is opened through getSharedPreference. The first
 * time a store is opened, it copies the same-named legacy SharedPreferences file into MMKV,
 * empties that file and writes an "isImportFromSP" flag so the copy happens once per store. The
 * KeyValueStore methods and the two-argument helpers use the "md.properties" store. The
 * perActivity overloads use a widget's id when the context is a MobActivity loading a
 * WidgetUpdateManager, and "mainApp" otherwise. The static preferences field is shared by all
 * instances and reassigned by both constructors and init.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.pelronor.KeyValueStore;
import com.pelronor.LaunchModel;
import com.pelronor.WidgetUpdateManager;
import com.pelronor.hybird.md.engine.ui.mob.MobActivity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MDSharedPreference implements KeyValueStore {
    @Override
    public String get(Context context, String key) {
        return getDataByEncrypt(context, key);
    }

    @Override
    public boolean put(Context context, String key, String value) {
        return saveDataByEncrypt(context, key, value);
    }

    @Override
    public Map<String, String> getAll(Context context) {
        Map<String, String> map = new ConcurrentHashMap<>();
        init(context);
        MMKV sp = getSharedPreference(context, resolveStoreName(context, false));
        String[] keys = sp.allKeys();
        if (keys != null && keys.length > 0) {
            for (String k : keys) {
                String v = String.valueOf(getObjectValue(sp, k));
                String decrypted = SafeAESTool.decrypt(mContext, true, k, v); //k不作decrypted返回
                map.put(k, decrypted);
            }
        }
        return map;
    }

    @Override
    public boolean remove(Context context, String key) {
        return removeData(context, key);
    }


    @Override
    public boolean removeAll(Context context) {
        return removeAllData(context);
    }

    /**
     * Reads the raw entry under several types and picks one: a non-empty string, or a string set
     * when that string starts with the char whose code is 1. Otherwise it returns a float or
     * double when decodeStringSet gives an empty set, and an int or long in every other case.
     */
    private Object getObjectValue(MMKV mmkv, String key) {
        String tempValue = mmkv.decodeString(key);
        if (!TextUtils.isEmpty(tempValue)) {
            char a = 1;
            if (tempValue.charAt(0) == a) {
                Set<String> stringSet = mmkv.decodeStringSet(key);
                return stringSet;
            }
            return tempValue;
        }
        Set<String> stringSet = mmkv.decodeStringSet(key);
        // An empty, non-null set selects the floating-point branch; a null or non-empty set falls
        // to the integer branch.
        if (stringSet != null && stringSet.size() == 0) {
            Float floatValue = mmkv.decodeFloat(key);
            Double doubleValue = mmkv.decodeDouble(key);
            // A float reading of 0 or NaN (Float.compare against NaN is 0 only for NaN itself)
            // returns the double reading; any other float reading is returned as a Float.
            if (Float.compare(floatValue, 0) == 0 || Float.compare(floatValue, Float.NaN) == 0) {
                return doubleValue;
            } else {
                return floatValue;
            }
        } else {
            int intValue = mmkv.decodeInt(key);
            long longValue = mmkv.decodeLong(key);
            // When the int and long readings disagree the long one wins, so equal readings of 42
            // come back as the Integer 42.
            if (intValue != longValue) {
                return longValue;
            }
            return intValue;
        }
    }


    /**
     * Opens the main store "md.properties" once per process and runs the legacy import if its flag
     * is missing. It registers that store in mdspCacheMap under the key "mainApp" and keeps the
     * application context for decrypt calls in getAll.
     */
    public MDSharedPreference(Context context) {
        if (preferences == null) {
            preferences = MMKV.mmkvWithID(SHNAME);
        }
        if (!preferences.decodeBool("isImportFromSP")) {
            SharedPreferences legacyPreferences = context.getSharedPreferences(SHNAME, Context.MODE_PRIVATE);
            preferences.importFromSharedPreferences(legacyPreferences);
            legacyPreferences.edit().clear().commit();
            preferences.encode("isImportFromSP", true);
        }

        if (mdspCacheMap == null) {
            mdspCacheMap = new ConcurrentHashMap<>();
        }
        mdspCacheMap.put("mainApp", preferences);

        mContext = context.getApplicationContext();
    }

    /**
     * Chooses the store the same way resolveStoreName does for perActivity true and makes it the
     * static preferences for every instance. When mdspCacheMap does not exist yet it is created
     * empty here. Otherwise the store is added only if its name is not already mapped, so an
     * existing entry is never replaced.
     */
    public MDSharedPreference(Context context, boolean perActivity) {
        String storeName;
        if (context instanceof MobActivity) {
            LaunchModel launchModel = ((MobActivity) context).getAppLoader();
            if (launchModel instanceof WidgetUpdateManager) {
                storeName = ((WidgetUpdateManager) launchModel).getWidgetId();
            }else{
                storeName = "mainApp";
            }
        } else {
            storeName = "mainApp";
        }
        preferences = MMKV.mmkvWithID(storeName);
        if (!preferences.decodeBool("isImportFromSP")) {
            SharedPreferences legacyPreferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
            preferences.importFromSharedPreferences(legacyPreferences);
            legacyPreferences.edit().clear().commit();
            preferences.encode("isImportFromSP", true);
        }
        if (mdspCacheMap == null) {
            mdspCacheMap = new ConcurrentHashMap<>();
        } else if (!mdspCacheMap.containsKey(storeName)) {
            mdspCacheMap.put(storeName, preferences);
        }
        mContext = context.getApplicationContext();
    }

    /**
     * Name of the main store; it also names the legacy SharedPreferences file imported into it.
     */
    private static String SHNAME = "md.properties";
    /**
     * Store name used for the widget-version store held in preferencesWgt.
     */
    private static String SHNAME_WIDGET = "";

    Context mContext;

    /**
     * Open stores by name, shared across instances and reachable from the package.
     */
    static ConcurrentHashMap<String, MMKV> mdspCacheMap;
    /**
     * Last store assigned by a constructor, init or getSharedPreferences; the static accessors do
     * not read it and reopen their store on each call.
     */
    private static MMKV preferences;
    /**
     * Widget-version store, opened lazily by getWgtSharedPreferences and then reused for the life
     * of the process.
     */
    private static MMKV preferencesWgt;

    /**
     * Same open-and-import steps as getSharedPreference, but the main store is cached in the
     * static field and reused on later calls.
     */
    private MMKV getSharedPreferences(Context context) {
        if (preferences == null)
            preferences = MMKV.mmkvWithID(SHNAME);
        if (!preferences.decodeBool("isImportFromSP")) {
            SharedPreferences legacyPreferences = context.getSharedPreferences(SHNAME, Context.MODE_PRIVATE);
            preferences.importFromSharedPreferences(legacyPreferences);
            legacyPreferences.edit().clear().commit();
            preferences.encode("isImportFromSP", true);
        }
        return preferences;
    }

    private MMKV getWgtSharedPreferences(Context context) {
        if (preferencesWgt == null)
            preferencesWgt = MMKV.mmkvWithID(SHNAME_WIDGET);
        if (!preferencesWgt.decodeBool("isImportFromSP")) {
            SharedPreferences legacyPreferences = context.getSharedPreferences(SHNAME_WIDGET, Context.MODE_PRIVATE);
            preferencesWgt.importFromSharedPreferences(legacyPreferences);
            legacyPreferences.edit().clear().commit();
            preferencesWgt.encode("isImportFromSP", true);
        }
        return preferencesWgt;
    }


    /**
     * Points the static preferences at the main store, which resolveStoreName gives for
     * perActivity false.
     */
    private static void init(Context context) {
            preferences = getSharedPreference(context, resolveStoreName(context, false));
    }

    /**
     * Flag false always gives SHNAME. Flag true gives a widget id or "mainApp", so data written
     * with true from a plain Activity lands in the "mainApp" store and is not seen by reads with
     * false, which use "md.properties".
     */
    private static String resolveStoreName(Context context, boolean perActivity) {
        String storeName;
        if (!perActivity) {
            storeName = SHNAME;
        } else {
            if (context instanceof MobActivity) {
                LaunchModel launchModel = ((MobActivity) context).getAppLoader();
                if (launchModel instanceof WidgetUpdateManager) {
                    storeName = ((WidgetUpdateManager) launchModel).getWidgetId();
                } else {
                    storeName = "mainApp";
                }
            } else {
                storeName = "mainApp";
            }
        }
        return storeName;
    }

    // 首次打开某个存储时，将旧的 SharedPreferences 数据迁移到 MMKV
    public static MMKV getSharedPreference(Context context, String storeName) {
        // A null or empty name falls back to the main store.
        if (MDTextUtil.isEmpty(storeName)) {
            storeName = SHNAME;
        }
        MMKV mmkv = MMKV.mmkvWithID(storeName);
        // Import, clear and flag write run in this order, so the flag exists only after the legacy
        // data has been copied; commit empties the legacy file synchronously before the flag is
        // set.
        if (!mmkv.decodeBool("isImportFromSP")) {
            SharedPreferences legacyPreferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
            mmkv.importFromSharedPreferences(legacyPreferences);
            legacyPreferences.edit().clear().commit();
            mmkv.encode("isImportFromSP", true);
        }
        return mmkv;
    }

    /**
     * Returns the stored text still encrypted, or null when the key is absent.
     */
    public static String getData(Context context, String key) {
        return getSharedPreference(context, resolveStoreName(context, false)).getString(key, null);
    }

    public boolean saveData(Context context, String key, String value) {
        return getSharedPreference(context, resolveStoreName(context, false)).encode(key, value);
    }

    public String getDataByEncrypt(Context context, String key) {
        String result = getData(context, key);
        // Null and empty values skip decrypt and are returned as they are; this covers both
        // missing keys and entries saved as the empty string.
        if (TextUtils.isEmpty(result)) {
            return result;
        } else {
            return SafeAESTool.decrypt(context, key, result);
        }
    }

    public boolean saveDataByEncrypt(Context context, String key, String value) {
        String encryptStr = "";
        // A null value is encrypted as the empty string. If encrypt throws, the phone-permission
        // message is logged and the empty string is saved unencrypted, which getDataByEncrypt then
        // returns as empty.
        if (value == null) {
            value = "";
        }
        try {
            encryptStr = SafeAESTool.encrypt(context, value);
        } catch (Exception e) {
            MDModlueUtil.log("手机权限未获取！！");
        }
        return saveData(context, key, encryptStr);
    }

    public boolean removeData(Context context, String key) {
        return getSharedPreference(context, resolveStoreName(context, false)).remove(key).commit();
    }

    public boolean removeAllData(Context context) {
        // Clearing also deletes the isImportFromSP flag, so the next open of this store runs the
        // legacy import again on the already emptied file.
        return getSharedPreference(context, resolveStoreName(context, false)).clear().commit();
    }


    public String getWidgetVersion(Context context) {
        // If the widget store is not open yet, a throwaway instance is built first; its
        // constructor also reassigns the static main store and its mdspCacheMap entry before the
        // widget store is opened.
        if (preferencesWgt == null) {
            MDSharedPreference mdSP = new MDSharedPreference(context);
            mdSP.getWgtSharedPreferences(context);
        }
        String result = preferencesWgt.getString("wdgVersion", null);
        if (TextUtils.isEmpty(result)) {
            return result;
        } else {
            return SafeAESTool.decrypt(context, "wdgVersion", result);
        }
    }

    public boolean saveWidgetVersion(Context context, String value) {
        // Empty or null versions return false and nothing is written. Unlike saveDataByEncrypt, an
        // exception from encrypt is not caught here.
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String encryptStr = SafeAESTool.encrypt(context, value);
        if (preferencesWgt == null) {
            getWgtSharedPreferences(context);
        }
        return preferencesWgt.encode("wdgVersion", encryptStr);
    }


    /**
     * The perActivity overloads mirror the methods above but pass the flag to resolveStoreName, so
     * true targets the widget or "mainApp" store.
     */
    public String get(Context context, String key, boolean perActivity) {
        return getDataByEncrypt(context, key, perActivity);
    }

    public boolean put(Context context, String key, String value, boolean perActivity) {
        return saveDataByEncrypt(context, key, value, perActivity);
    }

    public boolean remove(Context context, String key, boolean perActivity) {
        return removeData(context, key, perActivity);
    }

    public boolean removeAll(Context context, boolean perActivity) {
        return removeAllData(context, perActivity);
    }

    /**
     * Same as init(Context) but the store follows the perActivity flag.
     */
    private static void init(Context context, boolean perActivity) {
            preferences = getSharedPreference(context, resolveStoreName(context, perActivity));
    }

    public String getData(Context context, String key, boolean perActivity) {
        return getSharedPreference(context, resolveStoreName(context, perActivity)).getString(key, null);
    }

    public static boolean saveData(Context context, String key, String value, boolean perActivity) {
        return getSharedPreference(context, resolveStoreName(context, perActivity)).encode(key, value);
    }

    public String getDataByEncrypt(Context context, String key, boolean perActivity) {
        String result = getData(context, key, perActivity);
        if (TextUtils.isEmpty(result)) {
            return result;
        } else {
            return SafeAESTool.decrypt(context, key, result);
        }
    }

    /**
     * Same null handling and encryption fallback as the two-argument saveDataByEncrypt, applied to
     * the store chosen by perActivity.
     */
    public static boolean saveDataByEncrypt(Context context, String key, String value, boolean perActivity) {
        String encryptStr = "";
        if (value == null) {
            value = "";
        }
        try {
            encryptStr = SafeAESTool.encrypt(context, value);
        } catch (Exception e) {
            MDModlueUtil.log("手机权限未获取！！");
        }
        return saveData(context, key, encryptStr, perActivity);
    }

    public static boolean removeData(Context context, String key, boolean perActivity) {
        return getSharedPreference(context, resolveStoreName(context, perActivity)).remove(key).commit();
    }

    public boolean removeAllData(Context context, boolean perActivity) {
        return getSharedPreference(context, resolveStoreName(context, perActivity)).clear().commit();
    }


    /**
     * Reads the same widget store and key as the instance getWidgetVersion, whatever the int
     * argument.
     */
    public static String getWidgetVersion(Context context, int perActivity) {
        if (preferencesWgt == null) {
            MDSharedPreference mdSP = new MDSharedPreference(context);
            mdSP.getWgtSharedPreferences(context);
        }
        String result = preferencesWgt.getString("wdgVersion", null);
        if (TextUtils.isEmpty(result)) {
            return result;
        } else {
            return SafeAESTool.decrypt(context, "wdgVersion", result);
        }
    }

    public boolean saveWidgetVersion(Context context, String value, int perActivity) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String encryptStr = SafeAESTool.encrypt(context, value);
        if (preferencesWgt == null) {
            getWgtSharedPreferences(context);
        }
        return preferencesWgt.encode("wdgVersion", encryptStr);
    }
}
