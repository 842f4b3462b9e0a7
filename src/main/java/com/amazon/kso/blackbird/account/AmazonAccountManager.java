package com.amazon.kso.blackbird.account;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.MAPInit;

import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * A wrapper around {@link com.amazon.identity.auth.device.api.MAPAccountManager} and
 * {@link com.amazon.identity.auth.device.api.CustomerAttributeStore} to handle all sync and async callbacks for getting
 * Amazon account info.
 */
public class AmazonAccountManager {
  private static final String TAG = AmazonAccountManager.class.getSimpleName();

  private static AmazonAccountManager sInstance;

  private final Context mContext;
  private final Executor mExecutor;
  private final MAPAccountManager mAcctManager;
  private AmazonAccountInfo mAmazonAccountInfo;
  /**
   * Non-null only while a sync is in flight. It is cleared in onPostExecute or onCancelled, so
   * notifyAccountRemoved has something to cancel only during a sync.
   */
  private AmazonAccountSyncTask mCurrentSyncTask;
  /**
   * Becomes true after the first sync finishes, even when no account was found. A cancelled sync
   * never sets it.
   */
  private boolean mHasSyncedAccountInfo = false;

  public AmazonAccountManager(final Context context, final Executor executor) {
    // MAP is initialized before any MAP object is created below.
    MAPInit.getInstance(context).initialize();
    mContext = context;
    mExecutor = executor;
    mAcctManager = new MAPAccountManager(context);
  }

  /**
   * The shared instance, created on the first call with the application context; syncs run one at
   * a time on AsyncTask's serial executor.
   */
  public static synchronized AmazonAccountManager getInstance(final Context context) {
    if (sInstance == null) {
      sInstance = new AmazonAccountManager(context.getApplicationContext(), AsyncTask.SERIAL_EXECUTOR);
    }
    return sInstance;
  }

  /**
   * Gets the amazon account info, or null if the account info has not been retrieved.
   *
   * @return the amazon account info
   */
  public AmazonAccountInfo getAmazonAccountInfo() {
    return mAmazonAccountInfo;
  }

  /**
   * Returns whether a sync has been attempted.
   *
   * @return true if a sync has been attempted, false otherwise.
   */
  public boolean hasSyncedAccountInfo() {
    return mHasSyncedAccountInfo;
  }

  /**
   * Returns whether no sync has finished yet.
   */
  public boolean hasNeverSynced() {
    return !mHasSyncedAccountInfo;
  }

  /**
   * Returns whether there is an Amazon account signed in on the device.
   *
   * @return true if an account is signed in on the device, false otherwise.
   */
  public boolean hasAmazonAccount() {
    return mAmazonAccountInfo != null;
  }

  /**
   * Retrieves the account info. After the account info is retrieved, the callback will be notified.
   *
   * @param amazonAccountSyncCompleteListener a callback to notify when the account info sync is complete
   */
  public void syncAccountInfo(final IAmazonAccountSyncListener amazonAccountSyncCompleteListener) {
    Log.i(TAG, "Syncing account info");
    // Starting a second sync overwrites the reference. An earlier task that is still running can
    // then no longer be cancelled by notifyAccountRemoved.
    mCurrentSyncTask = new AmazonAccountSyncTask(amazonAccountSyncCompleteListener);
    mCurrentSyncTask.executeOnExecutor(mExecutor);
  }

  /**
   * Retrieves the account info without notifying anyone when it is done.
   */
  public void syncAccountInfo() {
    syncAccountInfo(null);
  }

  /**
   * Notifies the manager that the Amazon account info has been removed. Cancels the in flight sync task if one is
   * running.
   */
  public void notifyAccountRemoved() {
    Log.i(TAG, "Account info removed");
    mAmazonAccountInfo = null;
    if (mCurrentSyncTask != null) {
      // A cancelled AsyncTask does not run onPostExecute. Its onCancelled tells the listener and
      // clears mCurrentSyncTask instead.
      mCurrentSyncTask.cancel(true);
    }
  }

  private class AmazonAccountSyncTask extends AsyncTask<Void, Void, AmazonAccountInfo> {
    private static final int NUM_RETRIES = 2;

    private final IAmazonAccountSyncListener mListener;

    public AmazonAccountSyncTask(final IAmazonAccountSyncListener listener) {
      mListener = listener;
    }

    @Override
    protected AmazonAccountInfo doInBackground(final Void... unused) {
      // Called on the executor's background thread, not the UI thread.
      if (mListener != null) {
        mListener.onPreSync();
      }

      // MAP callback errors and execution errors count towards the retry limit
      int numRetries = 0;
      while (true) {
        try {
          return getInfo();
        }
        catch (final MAPCallbackErrorException mapEx) {
          // With NUM_RETRIES = 2, getInfo runs at most three times when every attempt fails with a
          // MAP callback error. After that the task yields null.
          if (numRetries == NUM_RETRIES) {
            Log.e(TAG, "Exceeded number of retries trying to get account info from MAP");
            break;
          } else {
            numRetries++;
            final int error_code = mapEx.getErrorBundle().getInt("error_code_key");
            // Error codes 1 and 4 are still retried and counted, only without logging.
            switch (error_code) {
              case 1:
              case 4:
                // Ignore
              break;
              default:
                Log.e(TAG, "Exception retrieving info from Map", mapEx);
            }
          }
        }
        catch (final InterruptedException e) {
          Log.e(TAG, "Exception retrieving info from Map", e);
          break;
        }
        catch (final ExecutionException e) {
          Log.e(TAG, "Exception retrieving info from Map", e);
          if (numRetries == NUM_RETRIES) {
            break;
          }
          numRetries++;
        }
      }

      return null;
    }

    /**
     * Blocks on each attribute future in turn. Returns null unless the account, country and pfm
     * are all non-null.
     */
    private AmazonAccountInfo getInfo() throws MAPCallbackErrorException, InterruptedException, ExecutionException {
      long startTime = System.currentTimeMillis();
      final String account = mAcctManager.getAccount();
      final CustomerAttributeStore attrStore = CustomerAttributeStore.getInstance(mContext);

      final MAPFuture<Bundle> coFuture = attrStore.getAttribute(account, "COR", null,
              EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class));
      final String country = CustomerAttributeStore.getValueOrAttributeDefault(coFuture.get());

      final MAPFuture<Bundle> pfmFuture = attrStore.getAttribute(account, "PFM", null,
          EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class));
      final String pfm = CustomerAttributeStore.getValueOrAttributeDefault(pfmFuture.get());

      Log.i(TAG, "Time taken to retrieve account info: " + (System.currentTimeMillis() - startTime) + "ms");

      return account != null && pfm != null && country != null
              ? new AmazonAccountInfo(account, pfm, country) : null;
    }

    @Override
    protected void onPostExecute(final AmazonAccountInfo amazonAccount) {
      // Runs on the UI thread, so the manager's fields are written there.
      mAmazonAccountInfo = amazonAccount;
      Log.i(TAG, "Syncing account info complete");
      if (amazonAccount == null) {
        Log.w(TAG, "synced amazon account but no account found");
      }
      mHasSyncedAccountInfo = true;
      if (mListener != null) {
        mListener.onSyncComplete(amazonAccount != null, amazonAccount);
      }
      mCurrentSyncTask = null;
    }

    @Override
    protected void onCancelled() {
      Log.i(TAG, "Syncing account info cancelled");
      if (mListener != null) {
        mListener.onSyncComplete(false, null);
      }
      if (mCurrentSyncTask == this) {
        mCurrentSyncTask = null;
      }
    }
  }
}
