/*
 * Wraps one shared Gson instance for converting between objects and JSON, and offers static
 * helpers that convert between org.json objects and HashMaps. The Gson field is static but only
 * the private constructor assigns it, so fromJson and toJson work through the instance from
 * getInstance(), which builds it once with double-checked locking.
 */
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FileName: MDGsonUtil
 */
public class MDGsonUtil {
    private static MDGsonUtil instance;
    private static Gson gson;

    private MDGsonUtil() {
        GsonBuilder builder = new GsonBuilder();
        gson = builder.create();
    }

    public static MDGsonUtil getInstance() {
        if (instance == null) {
            synchronized (MDGsonUtil.class) {
                if (instance == null) {
                    instance = new MDGsonUtil();
                }
            }
        }
        return instance;
    }

    // 解析JSON字符串
    public static HashMap<String, String> jsonToMap(String jsonStr) {
        // Nested objects and arrays become their JSON text, strings are stored as they are, and
        // numbers, booleans and JSONObject.NULL go through String.valueOf. For example,
        // {"a":1,"b":{"c":true}} yields a="1" and b={"c":true}. On a parse failure the stack trace
        // is printed, and the map holds whatever entries were added, which is none if the string
        // did not parse.
        JSONObject json = null;
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            json = new JSONObject(jsonStr);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String jsonKey = it.next();
                Object value = json.get(jsonKey);
                if (value instanceof JSONObject) {
                    map.put(jsonKey, value.toString());
                } else if (value instanceof String) {
                    map.put(jsonKey, (String) value);
                } else if (value instanceof JSONArray) {
                    map.put(jsonKey, value.toString());
                } else {
                    map.put(jsonKey, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    // 将HashMap转换为JSON对象
    public static JSONObject mapToJson(HashMap<String, Object> map) {
        Set<String> keys;
        JSONObject object = new JSONObject();
        // A null map yields an empty JSONObject. An exception from put stops the loop but keeps
        // the keys already added, and a null value leaves its key out because JSONObject.put
        // removes the mapping on null.
        if (map != null) {
            keys = map.keySet();
            try {
                for (String key : keys) {
                    object.put(key, map.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
