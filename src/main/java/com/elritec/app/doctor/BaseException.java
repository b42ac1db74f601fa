package com.elritec.app.doctor;

/**
 * A failed server call: an HTTP status, the reply's non-zero "error" code, or -1001 when no reply
 * came back.
 */
public class BaseException extends Exception {

    private int statusCode;

    public BaseException(int statusCode) {
        super("status code " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
