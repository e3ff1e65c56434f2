package com.pelronor.hybird.md.engine.entity;

/**
 * An answer to a page: the page's callback id, the result data and the error, passed to
 * md.callByMDNativie. name is the window or frame the answer concerns, where there is one.
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
    public String name;
}
