package com.amazon.kso.blackbird.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Automatically runs a set of registered tasks in the background when the screen goes off. Tasks are cancelled when the screen goes on. The lifecycle of the task
 * manager is tied to the instantiating component, which must call {@link #cleanUp()} to release the screen broadcast receiver.
 */
public class SleepTaskManager
{
    private final static String TAG = SleepTaskManager.class.getSimpleName();

    /** A representation a registered task. */
    private class TaskHolder
    {
        /** The task to run. */
        private final Runnable mCallback;

        /** The amount of time to delay before running the task. */
        private final long mDelay;

        /** The amount of time to delay after the last run of the task before re-running it. */
        private final long mPeriod;

        /** Future used for scheduling and canceling the task run. Cleared when a non-recurring task starts running. */
        private ScheduledFuture mFuture;

        /**
         * TaskHolder constructor.
         * 
         * @param callback
         *        The task to run during sleep.
         * @param delay
         *        The delay before running the task in msecs.
         * @param period
         *        The delay between recurring runs in msecs, or a non-positive value for a non-recurring task.
         */
        public TaskHolder(final Runnable callback, final long delay, final long period)
        {
            mCallback = callback;
            mDelay = delay;
            mPeriod = period;
        }

        /**
         * Removes the current task from the set of running tasks.
         */
        void removeRunningTask()
        {
            synchronized (SleepTaskManager.this)
            {
                if (mPeriod <= 0) mFuture = null;
            }
        }
    }

    private static final long NOT_RECURRING = -1l;

    /** The amount of time waited to run a sleep task (5 seconds). */
    public static final long SLEEP_DELAY_MSEC_DEFAULT = TimeUnit.SECONDS.toMillis(5);

    /**
     * The width of the random variance band used for randomizing sleep task execution times, as a fraction of the scheduled execution time. The resulting variance is
     * about +/- half of this value.
     */
    private static final double RANDOM_VARIANCE_PCT_MAX = 0.2;

    /** ScreenBroadcastReceiver registered with the system for on/off screen events. */
    private ScreenBroadcastReceiver mReceiver;

    /** Set of tasks to run during sleep. */
    private final List<TaskHolder> mRegisteredTasks;

    /** Random number generator. */
    private final Random mRandom;

    /** The executer service used to run tasks. */
    private ScheduledThreadPoolExecutor mExecutor;

    private Context mContext;

    // --------------------------------------------------------------------------
    // APIs
    // --------------------------------------------------------------------------

    /**
     * SleepTaskManager constructor
     * 
     * @param context
     *        A context.
     */
    public SleepTaskManager(final Context context)
    {
        mReceiver = null;

        mRegisteredTasks = new ArrayList<TaskHolder>();
        mRandom = new Random();
        mExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(TAG, Thread.MIN_PRIORITY));

        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenBroadcastReceiver();
        context.registerReceiver(mReceiver, filter);

        mContext = context;
    }

    /**
     * Registers a non-recurring callback to run on sleep, scheduled to run the given delay after the screen goes off.
     * 
     * @param callback
     *        The task to run during sleep.
     * @param delay
     *        The amount of time to wait before running the task.
     */
    public synchronized void registerSleepTask(final Runnable callback, final long delay)
    {
        registerSleepTask(callback, delay, NOT_RECURRING);
    }

    /**
     * Registers a callback to run on sleep after a given delay. If the period is positive, the task is re-run after waiting that period following each run.
     * 
     * @param callback
     *        The task to run during sleep.
     * @param delay
     *        The amount of to wait before running the task.
     * @param period
     *        The amount of time to delay after the last run of the task before re-running it.
     */
    public synchronized void registerSleepTask(final Runnable callback, final long delay, final long period)
    {
        mRegisteredTasks.add(new TaskHolder(callback, delay, period));
    }

    /**
     * Removes the last registered instance of the callback from the registry if it exists.
     * 
     * @param callback
     *        The task to remove.
     */
    public synchronized void deregisterSleepTask(final Runnable callback)
    {
        for (int i = mRegisteredTasks.size() - 1; i >= 0; i--)
        {
            final TaskHolder holder = mRegisteredTasks.get(i);
            if (callback == holder.mCallback)
            {
                mRegisteredTasks.remove(i);
                break;
            }
        }
    }

    /**
     * Removes all registered tasks.
     */
    public synchronized void clearSleepTask()
    {
        mRegisteredTasks.clear();
    }

    /**
     * Retrieves the amount of registered sleep tasks.
     * 
     * @return The number of tasks registered.
     */
    public int getRegisteredSleepTaskCount()
    {
        return mRegisteredTasks.size();
    }

    /**
     * Destroys the object. The application must call this method for the system to free the related system resources.
     */
    public void cleanUp()
    {
        cancelSleepTasks();
        clearSleepTask();

        if (null != mReceiver)
        {
            mContext.unregisterReceiver(mReceiver);
        }

        mExecutor.shutdown();
    }

    // --------------------------------------------------------------------------
    // Private
    // --------------------------------------------------------------------------

    /**
     * Schedules the registered tasks that are not already scheduled.
     */
    private synchronized void scheduleSleepTasks()
    {
        for (final TaskHolder holder : mRegisteredTasks)
        {
            if (holder.mFuture == null && holder.mDelay > 0)
            {
                final SleepRunnable sleepRunnable = new SleepRunnable(holder);
                if (holder.mPeriod > 0)
                {
                    holder.mFuture = mExecutor.scheduleWithFixedDelay(sleepRunnable, randomize(holder.mDelay), randomize(holder.mPeriod), TimeUnit.MILLISECONDS);
                }
                else
                {
                    holder.mFuture = mExecutor.schedule(sleepRunnable, randomize(holder.mDelay), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Cancels all scheduled tasks.
     */
    private synchronized void cancelSleepTasks()
    {
        for (final TaskHolder holder : mRegisteredTasks)
        {
            if (holder.mFuture != null)
            {
                holder.mFuture.cancel(false);
                holder.mFuture = null;
            }
        }

        mExecutor.purge();
    }

    /**
     * Creates a randomized value where the magnitude is changed by a random amount of up to about +/- (RANDOM_VARIANCE_PCT_MAX / 2) * magnitude.
     * 
     * @param magnitude
     *        Value which needs a random variance. Must be greater than 0.
     * @return Randomized value, at least 1.
     */
    private long randomize(final long magnitude)
    {
        final long rand = (long) (mRandom.nextInt((int) Math.ceil(magnitude * RANDOM_VARIANCE_PCT_MAX)) - Math.ceil(magnitude * 0.1));
        return Math.max(1, magnitude + rand);
    }

    /** Simple task to log and catch the completion of each task. */
    private class SleepRunnable implements Runnable
    {
        private final TaskHolder mHolder;

        public SleepRunnable(final TaskHolder holder)
        {
            mHolder = holder;
        }

        @Override
        public void run()
        {
            mHolder.removeRunningTask();

            if (Utils.isSafeLoggable(TAG, Log.DEBUG))
            {
                Log.d(TAG, "Executing background task " + mHolder.mCallback);
            }

            try
            {
                mHolder.mCallback.run();

                if (Utils.isSafeLoggable(TAG, Log.DEBUG))
                {
                    Log.d(TAG, "Background task " + mHolder.mCallback + " completed successfully");
                }
            }
            catch (final Exception exception)
            {
                Log.e(TAG, "Exception thrown in background task " + mHolder.mCallback + " " + exception);
            }
        }
    }

    /** BroadcastReceiver used to manager tasks running on a screen sleep. */
    private class ScreenBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                Log.i(TAG, "Screen went off. Scheduling background tasks");
                scheduleSleepTasks();

            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                Log.i(TAG, "Screen went on.  Cancelling background tasks.");
                cancelSleepTasks();
            }
        }
    }
}
