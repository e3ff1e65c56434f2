package com.pelronor;

/**
 * The update and splash servers the code names. When the system property "md.update.host" is set
 * (for example "http://127.0.0.1:8080"), it takes the place of the scheme, host and port of such a
 * url; otherwise the url stays as written.
 */
public class UpdateHost {
    public static final String PROPERTY = "md.update.host";

    public static String of(String url) {
        String host = System.getProperty(PROPERTY);
        if (host == null || host.length() == 0) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return host + (end < 0 ? "" : url.substring(end));
    }
}
