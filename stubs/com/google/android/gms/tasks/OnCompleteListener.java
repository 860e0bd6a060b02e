package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnCompleteListener (the sign-in service can't be had here).
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
