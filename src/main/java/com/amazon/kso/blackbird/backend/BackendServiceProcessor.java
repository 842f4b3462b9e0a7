/*
 * Turns auth-token requests into AuthTokenTasks and runs them on the shared queue manager. The
 * constructor syncs account info and obtains the BlackbirdQueueManager singleton from the account
 * manager, network controller and context, so it must finish before getAuthToken is called.
 * Results reach the caller only through the AuthCallback.
 */
package com.amazon.kso.blackbird.backend;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.util.NetworkExecutorController;

/**
 * BackendServiceProcessor queues AuthTokenTasks
 *
 */
public class BackendServiceProcessor {

    private Context context;
    private BlackbirdQueueManager blackbirdQueueManager;

    public BackendServiceProcessor(Context context) {
        this.context = context;

        AmazonAccountManager amazonAccountManager = AmazonAccountManager.getInstance(this.context);
        amazonAccountManager.syncAccountInfo();
        NetworkExecutorController networkController = NetworkExecutorController.getInstance(this.context);
        blackbirdQueueManager = BlackbirdQueueManager.getInstance(amazonAccountManager, networkController, this.context);
    }

    /**
     * Get the auth token from identity service and return it via callback.
     */
    public void getAuthToken(final AuthCallback authCallback) {
        // Taken before the task is built so the completion timers include the time spent waiting
        // in the queue.
        long mStartOnCreateNano = System.nanoTime();
        final AuthTokenTask task = new AuthTokenTask(blackbirdQueueManager, context, authCallback, mStartOnCreateNano);

        // Submitted as a P0 task; this method returns without waiting, and the token or error code
        // arrives later through authCallback.
        blackbirdQueueManager.executeP0Task(task);
    }
}
