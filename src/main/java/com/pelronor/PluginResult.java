package com.pelronor;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity result handed to a background task: the request code and the values it needs.
 */
public class PluginResult {
    public int requestCode;
    public Map<String, Object> data = new HashMap<>();

    public void put(String key, Object value) {
        data.put(key, value);
    }
}
