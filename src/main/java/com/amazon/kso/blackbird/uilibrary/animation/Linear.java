package com.amazon.kso.blackbird.uilibrary.animation;

/**
 * Motion at constant velocity: position = offset + velocity * t.
 */
public class Linear implements IInterpolator
{
    private final float mVelocity;
    private final float mOffset;

    /**
     * @param velocity the constant velocity, per second
     * @param offset the position at t = 0
     */
    public Linear(float velocity, float offset)
    {
        mVelocity = velocity;
        mOffset = offset;
    }

    public float acceleration(double t)
    {
        return 0;
    }

    public float position(double t)
    {
        return (float) (mOffset + mVelocity * t);
    }

    public float velocity(double t)
    {
        return mVelocity;
    }
}
