package com.pelronor;

/**
 * The status code and text body of an HttpClient call; code -1 with an empty body when the call
 * failed before an answer came.
 */
public class HttpResponse {
    public final int code;
    public final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
