/*
 * Plain holder of a status code and body text, which toString prints on one line.
 */
package com.norteno.perch.network;

public class Response {
    public int code;
    public String body;

    @Override
    public String toString() {
        return String.format("Response(Code=%s/response=%s)", code, body);
    }
}
