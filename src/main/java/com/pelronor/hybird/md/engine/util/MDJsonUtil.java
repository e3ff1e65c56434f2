/*
 * Thin wrappers around fastjson convert between JSON text, Java beans, maps, JSONObject and
 * JSONArray, and add null-safe getters. The getters accept a null JSONObject and then return a
 * fixed default (false, 0, "" or null) instead of throwing. getString also turns a null value into
 * "".
 */
package com.pelronor.hybird.md.engine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Set;

public class MDJsonUtil {

    //json字符串转为javabean对象
    public static <T> T fromJson(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    //javabean对象转json字符串
    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }

    //解析String数组对象转JSONArray
    public static JSONArray parseStrToJSONArray(String json) {
        return JSON.parseArray(json);
    }

    //解析String对象转JSONObject
    public static JSONObject parseStrToJSONObj(String json) {
        return JSON.parseObject(json);
    }

    //解析Json字符串转集合对象
    public static HashMap<String, String> jsonToMap(String json) {
        // The map is parsed as a raw HashMap, so values may be JSONObject, JSONArray, String,
        // numbers, booleans or null despite the declared String type. The loop below rewrites each
        // value as a String.
        HashMap<String, String> currMap = JSON.parseObject(json, HashMap.class);
        try {
            Set<String> keySet = currMap.keySet();
            // Putting a key that already exists only replaces its value, which is not a structural
            // change. Walking keySet while doing it therefore does not throw
            // ConcurrentModificationException.
            for (String key : keySet) {
                Object value = currMap.get(key);
                if (value instanceof JSONObject) {
                    currMap.put(key, value.toString());
                } else {
                    if (value instanceof String) {
                        currMap.put(key, (String) value);
                    } else {
                        if (value instanceof JSONArray) {
                            currMap.put(key, value.toString());
                        } else {
                            // Objects and arrays have already become JSON text through toString.
                            // Other values go through String.valueOf: 5 becomes "5", true becomes
                            // "true" and null becomes "null".
                            currMap.put(key, String.valueOf(value));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currMap;
    }

    //Map转jsonObject
    public static JSONObject mapToJson(HashMap<String, Object> map) {
        JSONObject json = new JSONObject();
        // A null map gives an empty JSONObject, not null.
        if (map != null) {
            Set<String> set = map.keySet();
            try {
                for (String key : set) {
                    json.put(key, map.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static boolean containsKey(JSONObject obj, String key) {
        if (obj == null) {
            return false;
        } else {
            return obj.containsKey(key);
        }
    }

    public static boolean getBoolean(JSONObject obj, String key) {
        if (obj == null) {
            return false;
        } else {
            // getBooleanValue gives false for a missing or null value.
            return obj.getBooleanValue(key);
        }
    }

    public static double getDouble(JSONObject obj, String key) {
        return getDouble(obj, key, 0);
    }

    public static double getDouble(JSONObject obj, String key, double defaultVal) {
        // The default applies only to a null object or an absent key. A key present with a null
        // value gives 0 from getDoubleValue.
        if (obj == null || !obj.containsKey(key)) {
            return defaultVal;
        } else {
            return obj.getDoubleValue(key);
        }
    }

    public static int getInt(JSONObject obj, String key) {
        if (obj == null) {
            return 0;
        } else {
            return obj.getIntValue(key);
        }
    }

    public static JSONArray getJsonArray(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        } else {
            return obj.getJSONArray(key);
        }
    }

    public static JSONObject getJsonObj(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        } else {
            return obj.getJSONObject(key);
        }
    }

    public static String getString(JSONObject obj, String key) {
        if (obj == null) {
            return "";
        } else {
            // A null result, from a missing key or a JSON null, becomes "" so callers get the same
            // value as for a null object.
            String result = obj.getString(key);
            return result == null ? "" : result;
        }
    }

    public static Object getObj(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        } else {
            return obj.get(key);
        }
    }
}
