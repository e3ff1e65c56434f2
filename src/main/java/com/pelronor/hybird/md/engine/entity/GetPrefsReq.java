/*
 * Request holder pairing a preference key with an integer key type, set and read through plain
 * getters and setters.
 */
package com.pelronor.hybird.md.engine.entity;

public class GetPrefsReq {

    String key;
    int keyType;

    public String getKey() {
        return key;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }
}
