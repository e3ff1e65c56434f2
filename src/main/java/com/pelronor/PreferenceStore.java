package com.pelronor;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.util.MDSharedPreference;

/**
 * Typed settings (flags such as "notFirstPermission", server parameters) kept as text in the
 * app's encrypted key-value store.
 */
public class PreferenceStore {
    public final Context context;
    public final KeyValueStore store;

    public PreferenceStore(Context context) {
        this.context = context;
        this.store = new MDSharedPreference(context);
    }

    public String getString(String key, String defValue) {
        String value = store.get(context, key);
        return value == null ? defValue : value;
    }

    public boolean putString(String key, String value) {
        return store.put(context, key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = store.get(context, key);
        return TextUtils.isEmpty(value) ? defValue : Boolean.parseBoolean(value);
    }

    public boolean putBoolean(String key, boolean value) {
        return store.put(context, key, String.valueOf(value));
    }

    /**
     * The stored value in the type of defValue (Boolean or String), or defValue when none is
     * stored.
     */
    public Object getValue(String key, Object defValue) {
        if (defValue instanceof Boolean) {
            return getBoolean(key, (Boolean) defValue);
        }
        return getString(key, defValue == null ? null : String.valueOf(defValue));
    }
}
