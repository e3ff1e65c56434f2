package com.pelronor.hybird.module.filemanager.model;

/**
 * The page's exist request: the path to look at.
 */
public class FileExistReq {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
