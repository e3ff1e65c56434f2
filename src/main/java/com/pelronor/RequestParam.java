package com.pelronor;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A page's request as MDHttpUtil.createRequestParam reads it: data.values (sent in the query of a
 * GET, PUT, DELETE or HEAD and as form fields of a POST), data.body, data.files (field -> file
 * paths), headers and certificate {path, bksPath, password}.
 */
public class RequestParam {

    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, Set<String>> files = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Map<String, String> certificate;
    private String body;

    public void addValue(String key, String value) {
        values.put(key, value);
    }

    public void addParam(String key, String value) {
        addValue(key, value);
    }

    public void addFile(String field, String path) {
        if (path == null) {
            return;
        }
        Set<String> paths = files.get(field);
        if (paths == null) {
            paths = new LinkedHashSet<>();
            files.put(field, paths);
        }
        paths.add(path);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addCertificate(String key, String value) {
        if (certificate == null) {
            certificate = new LinkedHashMap<>();
        }
        certificate.put(key, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getQueryParams() {
        return values;
    }

    public Map<String, String> getFormParams() {
        return values;
    }

    public Map<String, String> getParams() {
        return values;
    }

    public Map<String, Set<String>> getFileParams() {
        return files;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Null when the page sent no certificate.
     */
    public Map<String, String> getCertificate() {
        return certificate;
    }

    public String getBody() {
        return body;
    }

    public String getRequestBody() {
        return body;
    }

    public String getBodyContent() {
        return body;
    }
}
