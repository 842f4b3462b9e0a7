package com.amazon.kso.blackbird.uilibrary.util;

import android.view.Choreographer;

import java.lang.reflect.Field;

/**
 * Instrument application frame times.
 */
public final class FrameTime {

    /** Maximum frame duration in nanoseconds, 30 FPS ~~> 33.3 ms. */
    private static final int MAX_FRAME_DURATION_NS = 1000 * 1000 * 1000 / 30;

    /** Choreographer that is responsible for providing VSYNC signals. */
    private static Choreographer mChoreographer = null;

    /**
     * Last frame time.
     *
     * <p>This is a private Choreographer field and might not be available.
     */
    private static Field mFrameTime = null;

    /** Retrieve the time of the current or last frame in nanoseconds. */
    public static long getNanos() {
        final long now = System.nanoTime();
        // Initialization runs only on the first call. Choreographer.getInstance() is per thread,
        // so the cached instance belongs to the thread that first calls this method.
        if (mChoreographer == null) {
            mChoreographer = Choreographer.getInstance();

            try {
                // Use the frame time if private API was found and API is enabled.
                Field useFrameTime =
                        mChoreographer.getClass().getDeclaredField("USE_FRAME_TIME");
                useFrameTime.setAccessible(true);
                // mFrameTime stays null when the flag is false or either field is missing, so
                // every later call returns System.nanoTime().
                if (useFrameTime.getBoolean(mChoreographer)) {
                    mFrameTime = mChoreographer.getClass().getDeclaredField("mLastFrameTimeNanos");
                    mFrameTime.setAccessible(true);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Use private API if available.
        if (mFrameTime != null) {
            try {
                final long frameTime = mFrameTime.getLong(mChoreographer);

                // The frame time is used only when it is set and at most 33,333,333 ns old;
                // otherwise the current time is returned instead of a stale frame time.
                if (frameTime > 0 && (now - frameTime) <= MAX_FRAME_DURATION_NS) {
                    return frameTime;
                }

                return now;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return now;
    }
}
