/*
 * A curve that Animation reads for position, velocity and acceleration at a time given in seconds.
 */
package com.amazon.kso.blackbird.uilibrary.animation;

public interface IInterpolator {
    public float acceleration(double t);

    public float position(double t);

    public float velocity(double t);
}
