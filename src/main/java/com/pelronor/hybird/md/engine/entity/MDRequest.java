/*
 * Options for one network request; the constructor presets method "get", timeout 30, json data and
 * utf-8, while tag and url stay null and the other flags false.
 */
package com.pelronor.hybird.md.engine.entity;

public class MDRequest {
    public String tag;
    public String url;
    public String method;
    public int timeout;
    public boolean returnAll;
    public String dataType;
    public String charset;
    public boolean cache;
    public boolean report;
    public boolean ignore_cert;
    public boolean dnsV4First;

    public MDRequest() {
        this.method = "get";
        this.timeout = 30;
        this.dataType = "json";
        this.charset = "utf-8";
        this.dnsV4First = false;

    }
}
