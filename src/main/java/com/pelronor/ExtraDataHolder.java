/*
 * Holds a lazily created map of named extras, plus an enabled flag and a count that put() does not
 * change.
 */
package com.pelronor;

import java.util.HashMap;

/**
 * 额外数据
 */
public class ExtraDataHolder {
    public HashMap<String,Object> extras;
    public boolean enabled;
    public int extraCount;

    public void put(String key,Object extra){
        if (extras==null){
            extras = new HashMap<>();
        }
        extras.put(key,extra);
    }

}
