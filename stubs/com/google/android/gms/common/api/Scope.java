package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope (the sign-in service can't be had here): an OAuth
 * scope by its name.
 */
public class Scope {
    final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
