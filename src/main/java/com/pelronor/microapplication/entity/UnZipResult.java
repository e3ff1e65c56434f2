package com.pelronor.microapplication.entity;

/**
 * Outcome of an unzip: errcode 0 with the resource path, or 1004 with a message.
 */
public class UnZipResult {

    private final int errcode;
    private final String msg;
    private final String path;

    public UnZipResult(int errcode, String msg, String path) {
        this.errcode = errcode;
        this.msg = msg;
        this.path = path;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getMsg() {
        return msg;
    }

    public String getPath() {
        return path;
    }
}
