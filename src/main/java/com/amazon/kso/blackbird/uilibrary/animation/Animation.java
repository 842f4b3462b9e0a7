package com.amazon.kso.blackbird.uilibrary.animation;

import android.util.Log;

import com.amazon.kso.blackbird.uilibrary.util.FrameTime;
import com.amazon.kso.blackbird.uilibrary.util.Releasable;

import java.util.concurrent.TimeUnit;

/**
 * An animation consists of an Interpolator and a frame rate.
 * All animations normalize time to seconds.
 *
 * The frame rate is 60fps.
 */
public abstract class Animation implements Releasable
{
    private static final boolean DEBUG = false;
    private static final long NANOS_PER_SEC = TimeUnit.SECONDS.toNanos(1);

    private static final String DROPPED_FRAME_TAG = "DroppedFrames";

    // Constants
    public static final long MAX_UPDATE_TIMESTEP_NS = Math.round(0.1 * NANOS_PER_SEC);
    /**
     * 1e9 / 60 rounds to 16,666,667 ns per frame; the step cap above is 100,000,000 ns, so one
     * update never advances more than 0.1 s.
     */
    public static final long FRAME_UPDATE_TIME_NS = Math.round(1.0 * NANOS_PER_SEC / 60.0);

    /**
     * When true, every animation runs frame-locked.
     */
    public static boolean DEBUG_FORCE_FRAME_LOCK = false;

    // Description
    protected long mDurationNs; // caps the curve
    protected IInterpolator mInterpolator;

    // State
    public long mFrameTimeNs = 0; // For when we are executing in discrete-time frame-locked mode.

    protected boolean mFrameLock; // if true, time advances by fixed frame steps
    private long mAnimTimeNs = 0; // total time consumed into the animation so far
    /**
     * Last reading of rawTimeNs(); update() measures its step from here.
     */
    private long mRawTimeNs = 0; // temporary; used to compare against frame rate clock and update animation appropriately

    /**
     * Counter of dropped frames.
     */
    private static DroppedFrameCounter mDroppedFrameCounter = null;

    public Animation()
    {
    }

    public Animation(IInterpolator interpolator, float duration)
    {
        this(interpolator, duration, false);
    }

    public Animation(IInterpolator interpolator, float duration, boolean setFrameLock)
    {
        mInterpolator = interpolator;
        // Seconds are truncated to whole nanoseconds, e.g. 0.25 gives 250,000,000. A negative
        // duration makes isComplete() always false.
        mDurationNs = (long) (duration * NANOS_PER_SEC);
        mAnimTimeNs = 0;
        mFrameTimeNs = 0;
        mFrameLock = setFrameLock;
        // Starts the rate timer now, so the first update only counts time since construction. In
        // frame-lock mode this reads the frame clock, which is 0.
        mRawTimeNs = rawTimeNs();
    }

    protected static float initialPosition(Animation animation)
    {
        // A null animation counts as resting at position 0.
        return animation == null ? 0 : animation.initialPosition();
    }

    protected static float initialVelocity(Animation animation)
    {
        return animation == null ? 0 : animation.initialVelocity();
    }

    private long rawTimeNs()
    {
        // In frame-locked mode raw time is the synthetic frame clock, so each update sees a step
        // of exactly one frame regardless of real elapsed time.
        return mFrameLock || DEBUG_FORCE_FRAME_LOCK ? mFrameTimeNs : FrameTime.getNanos();
    }

    /**
     * Releases the given animation if it is not null.
     * @param animation the animation to release
     */
    protected static void release(final Animation animation)
    {
        if (animation != null) animation.release();
    }

    public static void init()
    {
    }

    /**
     * This should only be called internally by initial[Position|Velocity]
     * @return the position at the current animation time
     */
    protected float initialPosition()
    {
        // Interpolators take time in seconds: 500,000,000 ns becomes 0.5.
        return mInterpolator.position((double) mAnimTimeNs / NANOS_PER_SEC);
    }

    /**
     * This should only be called internally by initial[Position|Velocity]
     * @return the velocity at the current animation time
     */
    protected float initialVelocity()
    {
        return mInterpolator.velocity((double) mAnimTimeNs / NANOS_PER_SEC);
    }

    /**
     * @return false for an infinite animation, otherwise whether the duration has elapsed
     */
    public boolean isComplete()
    {
        return mDurationNs >= 0 && mAnimTimeNs >= mDurationNs;
    }

    /**
     * Default implementation does nothing.
     * Most subclasses don't need to override.
     */
    public void release()
    {
    }

    /**
     * Resets the animation time to 0.
     * Note: resets the frame time to zero and the rate timer to the current time.
     */
    public void reset()
    {
        mAnimTimeNs = 0;
        mFrameTimeNs = 0;
        // Re-reads the clock so time that passed before the reset is not counted by the next
        // update.
        mRawTimeNs = rawTimeNs();

    }

    public void setDuration(final float durationS)
    {
        mDurationNs = (long) (durationS * NANOS_PER_SEC);
    }

    public void setInterpolator(final IInterpolator interpolator)
    {
        mInterpolator = interpolator;
    }


    /**
     * Advances the animation by one frame.
     * @return the latest position
     */
    public float update()
    {
        // Advance the frame clock.
        // This will be a constant value (~16.7ms).
        mFrameTimeNs += FRAME_UPDATE_TIME_NS;

        // Update the raw timer.
        // In frame-locked mode, this will be a constant value (16.7ms).
        // In non-frame-locked mode, this will be whatever time passed since the last update.
        final long now = rawTimeNs();
        final long dt = now - mRawTimeNs;
        // Same as setting mRawTimeNs to now.
        mRawTimeNs += dt;

        // Advance the animation time.
        // This will be a constant value (16.7ms) in frame-locked mode.
        // In non-frame-locked mode, it will be whatever the delta in ns was, up to a maximum value.
        mAnimTimeNs += Math.min(dt, MAX_UPDATE_TIMESTEP_NS);
        // Clamp the time to the duration, unless the animation is infinite.
        if (mDurationNs >= 0) mAnimTimeNs = Math.min(mAnimTimeNs, mDurationNs);

        // Reads the curve at the clamped time, so once complete the final position repeats.
        return mInterpolator.position((double) mAnimTimeNs / NANOS_PER_SEC);
    }

    /**
     * Counts frames that took longer than the threshold and logs the statistics periodically.
     */
    static class DroppedFrameCounter
    {
        /**
         * Set above one 60fps frame of 16.67 ms, so small timing jitter is not counted as a drop.
         */
        private static final float sDroppedFrameThresholdMillis = 20f; // 1000/60 fps = 16.6667ms

        private static final int sLogIntervalSecs = 10;

        private static final float sMillisPerFrame = 1000f / 60;

        private long mLastFrameTimeNanos;
        private long mLastLogTimeNanos;

        private int mDroppedFrames;
        private float mLongestFrameDurationMillis;
        private final int[] mPerSecondDroppedFrames;

        private DroppedFrameCounter()
        {
            mPerSecondDroppedFrames = new int[sLogIntervalSecs];
            mDroppedFrames = 0;
            mLongestFrameDurationMillis = -1f;
            mLastFrameTimeNanos = -1;
            mLastLogTimeNanos = -1;
        }

        private void logStats(float seconds)
        {
            int consecutiveDropped = 0;
            if (mLongestFrameDurationMillis > sDroppedFrameThresholdMillis)
            {
                // A 50 ms longest frame gives 50 / 16.67 = 3 consecutive frames.
                consecutiveDropped = (int) (mLongestFrameDurationMillis / sMillisPerFrame);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mPerSecondDroppedFrames.length; ++i)
            {
                sb.append(mPerSecondDroppedFrames[i]).append(' ');
            }
            // Total frames expected over the interval, e.g. 10.0 s gives 600.
            Log.i(DROPPED_FRAME_TAG, String.format("Dropped frames over %.1f seconds, %d dropped / %d total, consecutive: %d, per second: %s",
                    seconds, mDroppedFrames, (int) ((seconds * 1000) / sMillisPerFrame), consecutiveDropped, sb));

            mDroppedFrames = 0;
            mLongestFrameDurationMillis = -1;
            for (int i = 0; i < mPerSecondDroppedFrames.length; ++i)
            {
                mPerSecondDroppedFrames[i] = 0;
            }
        }

        public void update(long now)
        {
            if (mLastLogTimeNanos < 0) mLastLogTimeNanos = now;

            // NANOS_PER_SEC is a long, so this is integer division: 10.9 s gives 10, and logging
            // waits until 11 whole seconds have passed.
            float secondsSinceLastLog = (now - mLastLogTimeNanos) / NANOS_PER_SEC;
            // Skipped on the first call, while mLastFrameTimeNanos is still -1, because there is
            // no previous frame to measure.
            if (mLastFrameTimeNanos > 0)
            {
                float deltaFrameTimeMillis = (now - mLastFrameTimeNanos) / 1000000f;
                if (deltaFrameTimeMillis > sDroppedFrameThresholdMillis)
                {
                    // A 50 ms gap counts as 3 dropped frames; truncation means 20 to 33 ms counts
                    // as 1.
                    int dropped = (int) (deltaFrameTimeMillis / sMillisPerFrame);
                    mDroppedFrames += dropped;
                    // Seconds past the end of the array all land in the last bucket.
                    mPerSecondDroppedFrames[Math.min((int) secondsSinceLastLog, mPerSecondDroppedFrames.length - 1)] += dropped;
                }
                mLongestFrameDurationMillis = Math.max(mLongestFrameDurationMillis, deltaFrameTimeMillis);
            }

            if (secondsSinceLastLog > sLogIntervalSecs)
            {
                mLastLogTimeNanos = now;
                logStats(secondsSinceLastLog);
            }

            mLastFrameTimeNanos = now;
        }
    }
}
