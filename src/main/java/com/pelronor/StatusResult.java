/*
 * Pairs an int status code, such as one of the CODE_ constants, with a message.
 */
package com.pelronor;

public class StatusResult {
    public static final int CODE_NONE = 0;

    public static final int CODE_ONE = 1;

    public static final int CODE_TWO = 2;

    public int code;

    public String message;

    public StatusResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
