/*
 * Wraps another interpolator and mirrors its output, so a curve running from 0 to 1 runs from 1 to
 * 0.
 */
package com.norteno.perch.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator that inverts the motion of the delegate
 */

public class InvertedInterpolator implements Interpolator {
    private final Interpolator delegate;

    public InvertedInterpolator(Interpolator delegate) {
        this.delegate = delegate;
    }

    @Override
    public float getInterpolation(float input) {
        // For example, a delegate output of 0.25 becomes 0.75.
        return 1.0f - delegate.getInterpolation(input);
    }
}
