package com.pelronor.hybird.md.engine.entity;

/**
 * A page's download request: the file at url is saved to savePath; report asks for progress
 * callbacks, allowUrlEncode for the url to be encoded first.
 */
public class MDDownload {
    public String url;
    public String savePath;
    public boolean report;
    public boolean allowUrlEncode;
}
