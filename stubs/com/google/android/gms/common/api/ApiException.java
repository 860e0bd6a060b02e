package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ApiException (the sign-in service can't be had here): a
 * failed call with its status code.
 */
public class ApiException extends Exception {
    private final int statusCode;

    /**
     * The real constructor takes a Status instead.
     */
    public ApiException(int statusCode) {
        super(statusCode + ": sign-in failed");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
