/*
 * Holds one resource package the server describes, as a plain serializable bean. Values are stored
 * as given and nothing here checks or converts them.
 */
package com.pelronor.microapplication.entity;

import java.io.Serializable;

/**
 * A resource package the server offers: its id, version, download url and how to update it
 * (updateMode 1 forced, 2 optional, 3 silent).
 */
public class MicResource implements Serializable {

    /**
     * Fixing the serial version stops Java serialization from computing one from the class shape,
     * so changes to the fields do not by themselves make older serialized data unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String appletId;
    private String version;
    private String downloadUrl;
    private int loadType;
    private boolean updateFlag;
    /**
     * Kept as a long, so values above Integer.MAX_VALUE fit.
     */
    private long size;
    private int updateMode;
    private String content;

    public String getAppletId() {
        return appletId;
    }

    public void setAppletId(String appletId) {
        this.appletId = appletId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public boolean isUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(boolean updateFlag) {
        this.updateFlag = updateFlag;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(int updateMode) {
        this.updateMode = updateMode;
    }

    public String getContent() {
        return content;
    }
}
