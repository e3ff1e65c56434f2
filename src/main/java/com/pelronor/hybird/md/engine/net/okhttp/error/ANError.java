package com.pelronor.hybird.md.engine.net.okhttp.error;

import okhttp3.Response;

/**
 * The failure of a RequestCall: a network or parse error (code 0, the cause as message), an
 * answer of the server with status 400 or more (code = status, the reason phrase as message and
 * the answer's text as error body), or a cancelled request.
 */
public class ANError extends Exception {

    private String errorBody;
    private int errorCode = 0;
    private String errorDetail;

    public ANError() {
    }

    public ANError(String message) {
        super(message);
        this.errorDetail = message;
    }

    public ANError(Throwable throwable) {
        super(throwable);
        this.errorDetail = "connectionError";
    }

    public ANError(Response response) {
        super(response.message());
        this.errorCode = response.code();
        this.errorDetail = "responseFromServerError";
    }

    public String getErrorBody() {
        return errorBody;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
