package com.amazon.kso.blackbird.http;

import android.os.AsyncTask;
import android.util.Log;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.account.IAmazonAccountSyncListener;
import com.amazon.kso.blackbird.util.NetworkExecutorController;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Abstraction used to make sure tasks are serial and are only called after an account has been synced.
 * Most of the methods are synchronized.
 */
public class NetworkTaskScheduler implements IAmazonAccountSyncListener {

    private static final String TAG = "NetworkTaskSched";

    /**
     * Holds only pending tasks. The running or waiting task is held in mActive, which is null when
     * the scheduler is idle.
     */
    private final Queue<NetworkTask> mTasks = new LinkedList<NetworkTask>();
    private final AmazonAccountManager mAccountManager;
    private final NetworkExecutorController mNetworkController;
    private NetworkTask mActive;

    public NetworkTaskScheduler(AmazonAccountManager accountManager, NetworkExecutorController networkController) {
        mAccountManager = accountManager;
        mNetworkController = networkController;
    }

    /**
     * Puts the task onto the execution queue and starts it if no task is active.
     */
    public synchronized void executeTask(NetworkTask task) {
        mTasks.offer(task);
        // Only an idle scheduler starts work here. Otherwise the finishing task's call to
        // scheduleNext picks this task up.
        if (mActive == null) {
            scheduleNext();
        }
    }

    /**
     * Cancels the currently running task.
     */
    public synchronized void cancelCurrentTask() {
        if (mActive != null) {
            mActive.cancelTask();
        }
    }

    /**
     * Abort all tasks including the currently running one
     */
    public synchronized void cancelAllTasks() {

        // cancel any pending tasks
        while (mTasks.size() > 0) {
            // Removed from the queue, so scheduleNext never starts them.
            final NetworkTask task = mTasks.poll();
            if (task != null) {
                task.cancelTask();
            }
        }

        // cancel current task
        cancelCurrentTask();
    }

    private synchronized void scheduleNext() {

        // Null on an empty queue, which leaves the scheduler idle until executeTask is called.
        mActive = mTasks.poll();

        if (mActive != null) {

            // if the task already has account info, simply execute it
            if (!mActive.needsAccountInfo()) {
                // Null makes the task fall back to the account info it was built with.
                mActive.executeTask(null);

            } else {

                // if no sync has occurred, wait for onSyncComplete to start the task
                if (!mAccountManager.hasSyncedAccountInfo()) {
                    // The task stays in mActive unstarted. onSyncComplete later starts it or drops
                    // it.
                    Log.i(TAG, "Waiting for account info");
                } else {

                    // if there is no account, skip the task and move on to the next one.
                    // otherwise, execute with the retrieved info
                    if (!mAccountManager.hasAmazonAccount()) {
                        Log.i(TAG, "Skipping NetworkTask since no account info available");
                        // The skipped task is never executed, so none of its completion callbacks
                        // fire. This recurses once per consecutive skipped task.
                        scheduleNext();
                    } else {
                        AmazonAccountInfo account = mAccountManager.getAmazonAccountInfo();
                        mActive.executeTask(account);
                    }
                }
            }
        }
    }


    @Override
    public void onPreSync() {
        // do not perform any action
     }


    @Override
    public synchronized void onSyncComplete(boolean completed, AmazonAccountInfo ai) {
        // hasStarted stops a task from being executed twice, which AsyncTask rejects with an
        // exception.
        if ((mActive != null) && (mActive.needsAccountInfo()) && !mActive.hasStarted()) {
            if (completed) {
                mActive.executeTask(ai);
            } else {
                // A failed sync drops the waiting task and moves on to the next one.
                scheduleNext();
            }
        }
    }

    private void checkConnectivity() {
        mNetworkController.checkConnectivity();
    }

    private synchronized void onTaskFinished(NetworkTask task) {
        // Only the active task advances the queue, and only once.
        if (mActive == task) {
            scheduleNext();
        }
    }

    public static abstract class NetworkTask extends AsyncTask<AmazonAccountInfo, Void, Void> {

    	private final String TAG = NetworkTask.class.getSimpleName();
        private final NetworkTaskScheduler mScheduler;
        private final AmazonAccountInfo mAccountInfo;
        private boolean mHasStarted = false;
        private final Executor mExecutor;

        public NetworkTask(NetworkTaskScheduler scheduler, Executor executor, AmazonAccountInfo accountInfo) {
            mScheduler = scheduler;
            mExecutor = executor;
            mAccountInfo = accountInfo;
        }

        @Override
        protected Void doInBackground(AmazonAccountInfo... params) {
            try {
                // Exceptions are logged and swallowed so the queue keeps moving.
                performInBackground(params[0]);
            } catch (Exception e) {
                Log.e(TAG, "Exception while running Network Task", e);
            }
            // Runs on the background thread, so the next task may start before this task's
            // onPostExecute.
            mScheduler.onTaskFinished(this);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task must also advance the queue.
            mScheduler.onTaskFinished(this);
        }

        protected abstract Void performInBackground(AmazonAccountInfo params);

        protected void checkConnectivity() {
            mScheduler.checkConnectivity();
        }

        @SuppressWarnings("unchecked")
        private void executeTask(AmazonAccountInfo account) {
            // Set before executing so a later onSyncComplete cannot start the task again.
            mHasStarted = true;
            executeOnExecutor(mExecutor, ((account == null) ? mAccountInfo : account));
        }

        private boolean needsAccountInfo() {
            return (mAccountInfo == null);
        }

        /**
         * Locks the task itself, the same monitor AdRefreshTask.processResponse holds while it
         * updates the cache.
         */
        private synchronized void cancelTask() {
            cancel(true);
        }

        private boolean hasStarted() {
            return mHasStarted;
        }
    }
}
