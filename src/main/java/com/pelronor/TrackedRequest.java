/*
 * Holds five request fields that are set once in the constructor, and reads them through public
 * final fields or getters. It defines no equals or hashCode, so two instances with equal fields
 * are still distinct map or set keys.
 */
package com.pelronor;

/**
 * What RequestDeduplicator compares of a request: host, path, port, method and body text.
 */
public class TrackedRequest {
    public final String host;
    public final String path;
    public final int port;
    public final String method;
    public final String body;

    public TrackedRequest(String host, String path, int port, String method, String body) {
        this.host = host;
        this.path = path;
        this.port = port;
        this.method = method;
        this.body = body;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }
}
