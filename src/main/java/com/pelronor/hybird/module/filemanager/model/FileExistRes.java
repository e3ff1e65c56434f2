/*
 * Answer to an exist query: whether the path exists, whether it is a directory, and its resolved
 * path. toString serialises these through MDGsonUtil's Gson for the page.
 */
package com.pelronor.hybird.module.filemanager.model;

import com.pelronor.hybird.md.engine.util.MDGsonUtil;

/**
 * The answer to exist; toString gives the JSON the page receives.
 */
public class FileExistRes {
    private boolean exist;
    private boolean directory;
    private String realpath;

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setRealpath(String realpath) {
        this.realpath = realpath;
    }

    @Override
    public String toString() {
        return MDGsonUtil.getInstance().toJson(this);
    }
}
