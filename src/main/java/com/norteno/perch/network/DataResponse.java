/*
 * Response variant that carries a data payload, printed after the base fields by toString.
 */
package com.norteno.perch.network;

public class DataResponse extends Response {
    public Payload data;

    public class Payload {

    }

    @Override
    public String toString() {
        return String.format("%s Data(%s)", super.toString(), data);
    }
}
