package com.pelronor.hybird.md.engine.entity;

/**
 * The newer version the update server offers (AppUpdater).
 */
public class MDAppVersion {
    public Data data;

    public static class Data {
        public String version;
        public String message;
        public boolean isForce;
        /**
         * Download url given by the server; when empty AppUpdater builds one.
         */
        public String customUrl;
        public String md5;
    }
}
