package com.google.firebase.iid;

import java.io.IOException;

/**
 * Stand-in for Firebase's instance id (the push server can't be had here): there is no server
 * to delete the id on, so deleting it only returns.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public void deleteInstanceId() throws IOException {
    }
}
