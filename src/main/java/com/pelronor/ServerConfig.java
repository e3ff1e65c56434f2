package com.pelronor;

/**
 * Where ParameterFetcher reaches its server. Empty until the app (or a test) sets it.
 */
public class ServerConfig {
    public static String baseUrl = "";
}
