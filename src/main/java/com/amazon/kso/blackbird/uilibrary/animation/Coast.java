package com.amazon.kso.blackbird.uilibrary.animation;

/**
 * Constructors are private; instances come only from the static factories, always with a Linear
 * interpolator.
 */
public class Coast extends Animation
{
    /**
     * @param interpolator the curve to follow
     * @param frameDuration how long the animation should last, in seconds
     */
    private Coast(IInterpolator interpolator, float frameDuration)
    {
        super(interpolator, frameDuration);
    }

    private Coast(IInterpolator interpolator, float frameDuration, boolean useLock)
    {
        super(interpolator, frameDuration, useLock);
    }

    public static Coast coast(float frameDuration, float initialVelocity)
    {
        return coast(frameDuration, initialVelocity, 0);
    }

    public static Coast coast(final float frameDuration, final float initialVelocity, final float acceleration)
    {
        return new Coast(new Linear(initialVelocity, acceleration), frameDuration);
    }

    public static Coast coast(final float frameDuration, final float initialVelocity, final float acceleration, boolean useLock)
    {
        return new Coast(new Linear(initialVelocity, acceleration), frameDuration, useLock);
    }

    public static Coast coast(float frameDuration, float initialVelocity, boolean useLock)
    {
        return coast(frameDuration, initialVelocity, 0, useLock);
    }

    public static Coast transition(float dx, float initialVelocity)
    {
        // The duration is the time to cover dx at that speed, e.g. dx 300 at velocity -600 gives
        // 0.5 s.
        return transition(Math.abs(dx / initialVelocity), initialVelocity, null);
    }

    /**
     * Creates a linear coast that continues from the current position of another animation.
     * @param duration the duration of the animation, in seconds
     * @param initialVelocity the velocity of the coast
     * @param animation the animation whose current position is the starting point, may be null
     * @return the resulting Coast animation
     */
    public static Coast transition(final float duration, final float initialVelocity, Animation animation)
    {
        // Starts from the other animation's current position; a null animation starts from 0.
        return new Coast(new Linear(initialVelocity, initialPosition(animation)), duration);
    }

    public static Coast transition(float duration, Animation animation)
    {
        // Takes both velocity and position from the given animation, so motion carries on without
        // a jump.
        return transition(duration, initialVelocity(animation), animation);
    }
}
