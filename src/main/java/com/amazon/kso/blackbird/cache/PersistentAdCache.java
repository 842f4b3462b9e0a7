/*
 * Stores ads as JSON blobs in a SQLite table so their used and expired state survives process
 * restarts. insertAd runs one transaction per batch: it deletes the used rows of each ad's
 * placement and the rows with the same placement and role, then inserts every ad and writes the
 * new row id back as its cache id. getAds returns the unused, unexpired ads of one placement in
 * role priority order, but only for the account the shared AmazonAccountManager currently holds.
 * markAdUsed flips the used flag by cache id, and getUsedAndExpiredAds collects used rows plus
 * rows that expire within a given delay.
 */
package com.amazon.kso.blackbird.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.NetworkInfo;
import android.util.Log;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.StationContext;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * A {@link com.amazon.kso.blackbird.cache.IAdCache} which tracks used/unused ads across process instances.
 */
public class PersistentAdCache implements IAdCache {
  /**
   * The name deleteCache passes to deleteDatabase; the open connection itself comes from
   * SQLiteDatabaseOpenHelper.
   */
  private static final String DATABASE_NAME = "blackbird.db";

  private static final String TAG = PersistentAdCache.class.getSimpleName();
  private static final boolean ENABLE_DEBUGGING = false;

  /**
   * The shared instance, created once under the class lock in getInstance.
   */
  private static PersistentAdCache instance;

  private final SQLiteDatabase mDatabase;
  private final Context mContext;
  /**
   * Source of the current account that getAds compares each caller's account against.
   */
  private final AmazonAccountManager mAccountManager;

  public PersistentAdCache(final Context context, final AmazonAccountManager amazonAccountManager) {
    mContext = context;

    // Opens or creates the shared database here, which may run onCreate or onUpgrade. It is null
    // when opening fails, and after cleanup() closes it, every method below logs and returns.
    mDatabase = SQLiteDatabaseOpenHelper.getInstance(context).getDatabaseForWriting();
    mAccountManager = amazonAccountManager;
  }

  /**
   * Only the first caller's context is used.
   */
  public static synchronized PersistentAdCache getInstance(final Context context) {
    if (instance == null) {
      instance = new PersistentAdCache(context, AmazonAccountManager.getInstance(context));
    }
    return instance;
  }

  @Override
  public List<BlackbirdAd> getAds(final String placementName, final AmazonAccountInfo amazonAccount) {
    List<BlackbirdAd> ads = null;

    // The caller's account must be non-null, or equals throws here. After notifyAccountRemoved the
    // manager holds null, so every lookup returns null and records the mismatch metric until a new
    // sync completes.
    if (!(amazonAccount.equals(mAccountManager.getAmazonAccountInfo()))) {
      Log.w(TAG, "Attempted to get ad from the persistent cache but the account info did not match");
      MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.AccountInfoMisMatchInPersistentAdCache.getMetricDef());
      return ads;
    }

    System.nanoTime();

    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to getAd on a closed DB");
      return null;
    }

    Cursor cursor = null;
    try {
      // Expiration is a millisecond timestamp compared strictly: with now = 1000, a row expiring
      // at 1001 is returned and one expiring at 1000 is not. Only rows stored with used = false by
      // put qualify.
      String[] args = {placementName, "" + System.currentTimeMillis()};
      cursor = mDatabase
              .query(SQLiteHelper.TABLE_CACHE, SQLiteHelper.ALL_COLUMNS, SQLiteHelper.COLUMN_PLACEMENT_NAME
                      + " = ? AND " + SQLiteHelper.COLUMN_EXPIRATION + " > ? AND " + SQLiteHelper.COLUMN_AD_USED + " = '0'",
                      args, null, null, SQLiteHelper.COLUMN_AD_ROLE_PRIORITY);

      // Every unused, unexpired ad of the placement, in role priority order. null when there is
      // none, so AdCacheContext asks the next cache.
      while (cursor.moveToNext()) {
        final BlackbirdAd ad = getObjectFromCursor(cursor);
        if (ad != null) {
          ad.setIsDefaultAd(false);
          if (ads == null) {
            ads = new ArrayList<BlackbirdAd>();
          }
          ads.add(ad);
        }
      }
    }
    catch (IllegalStateException e) {
      Log.e(TAG, "IllegalStateException in get " + e.toString());
    }
    catch (IOException e) {
      Log.e(TAG, "IOException in get " + e.toString());
    }
    finally {
      // The cursor is still null if query threw before assigning it, which closeQuietly accepts.
      IOUtils.closeQuietly(cursor);
    }

    return ads;
  }

  @Override
  public List<BlackbirdAd> getEpgAds(final AmazonAccountInfo amazonAccountInfo, final String placementName,
          final NetworkInfo.State state, final List<StationContext> stationContexts, final int currentChannelIndex) {
    // EPG lookups use only the placement; network state, stations and channel index are ignored.
    return getAds(placementName, amazonAccountInfo);
  }

  @Override
  public List<BlackbirdAd> getUsedAndExpiredAds(final long time) {
    // Starts as an empty list, so a closed database or a read failure gives an empty result, never
    // null.
    List<BlackbirdAd> ads = Collections.emptyList();
    Cursor cursor = null;

    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to getUsedAndExpiredAd on a closed DB");
      return ads;
    }

    try {
      List<BlackbirdAd> expiredAndUsedAds = new ArrayList<BlackbirdAd>();
      BlackbirdAd ad = null;
      // The delay pushes the cutoff forward: with delay 60000, a row expiring 30 seconds from now
      // already counts as expired. Used rows match regardless of expiration, across every
      // placement and account.
      long checkTime = System.currentTimeMillis() + time;

      String[] args = {"" + checkTime};
      cursor = mDatabase
              .query(SQLiteHelper.TABLE_CACHE, SQLiteHelper.ALL_COLUMNS, SQLiteHelper.COLUMN_EXPIRATION
                      + " <= ? OR " + SQLiteHelper.COLUMN_AD_USED + " = '1'", args, null, null, null);

      while (cursor.moveToNext()) {
        ad = getObjectFromCursor(cursor);

        if (ad != null) {
          expiredAndUsedAds.add(ad);
        }
      }
      // Assigned only after the loop completes, so an exception partway through returns the empty
      // list and drops the ads read so far.
      ads = expiredAndUsedAds;
    }
    catch (IllegalStateException e) {
      Log.e(TAG, "IllegalStateException in getUsedAndExpiredAds " + e.toString());
    }
    catch (IOException e) {
      Log.e(TAG, "IOException in getUsedAndExpiredAds " + e.toString());
    }
    finally {
      IOUtils.closeQuietly(cursor);
    }

    return ads;
  }

  @Override
  public List<BlackbirdAd> getUsedAndExpiredAdsForPeriodicRefresh(final long time) {
    return getUsedAndExpiredAds(time);
  }

  @Override
  public void insertAd(final List<? extends BlackbirdAd> blackbirdAds) {
    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to put on a closed DB");
      return;
    }

    // Returns before opening a transaction, so nothing is deleted for an empty batch.
    if (blackbirdAds == null || blackbirdAds.isEmpty()) {
      Log.e(TAG, "No ads to write to DB");
      return;
    }

    System.nanoTime();

    // Groups all deletes and inserts so the batch commits or rolls back as a whole.
    mDatabase.beginTransactionNonExclusive();

    try {
      for (int i = 0; i < blackbirdAds.size(); i++) {
        BlackbirdAd ad = blackbirdAds.get(i);

        // remove old ads for placement name
        removeUsed(ad);
        // Order matters: used rows are deleted first, then the rows for the same placement and
        // role. All deletes run before the inserts, so ads of the same batch with the same
        // placement and role (such as the tiles of one placement) are all kept.
        removeAd(ad.getPlacementName(), ad.getAdRole());
      }
      for (int i = 0; i < blackbirdAds.size(); i++) {
        put(blackbirdAds.get(i));
      }

      // Reached only if no exception escaped. put catches its own IOException, so one ad failing
      // to serialize still commits the deletes and the other inserts.
      mDatabase.setTransactionSuccessful();
    }
    finally {
      // Commits if the transaction was marked successful, otherwise rolls back.
      tryEndTransaction();
    }
  }

  @Override
  public void markAdUsed(final BlackbirdAd ad) {
    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to markUsed on a closed DB");
      return;
    }

    final ContentValues values = new ContentValues(1);
    // Stored as 1, which the used = '1' queries match.
    values.put(SQLiteHelper.COLUMN_AD_USED, true);
    // The cache id is the row id set by put or read back in getObjectFromCursor.
    final String where = SQLiteHelper.COLUMN_ID + " = '" + ad.getCacheId() + "'";

    mDatabase.update(SQLiteHelper.TABLE_CACHE, values, where, null);
  }

  @Override
  public void clear() {
    Log.i(TAG, "Clearing Persistent Ad Cache");

    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to clear on a closed DB");
      return;
    }

    // Deletes every row but leaves the table and the connection open.
    mDatabase.delete(SQLiteHelper.TABLE_CACHE, null, null);
  }

  @Override
  public void cleanup() {
    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to cleanup on a closed DB");
      return;
    }

    // After this, isDatabaseOpen is false for the cached instance, so every later call on it logs
    // and returns.
    mDatabase.close();
  }

  /**
   * Deletes entire overlay ad persistent cache database.
   */
  public void deleteCache() {
    // Removes the file by name without checking or closing mDatabase.
    mContext.deleteDatabase(DATABASE_NAME);
  }

  public long getSize() {
    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to getSize on a closed DB");
      return 0;
    }

    // Counts every row, used and expired ones included.
    return DatabaseUtils.queryNumEntries(mDatabase, SQLiteHelper.TABLE_CACHE);
  }

  /**
   * Puts {@link BlackbirdAd} in the database.
   *
   * @param blackbirdAd the ad to write
   */
  private void put(final BlackbirdAd blackbirdAd) {
    System.nanoTime();

    // A rejected ad is skipped without a cache id while the rest of the batch continues.
    if (!CacheUtils.isValidAd(blackbirdAd)) {
      Log.e(TAG, "Attempted to write null ad, ad with no placement info or featured default inline tile ad to DB");
      return;
    }

    try {
      ContentValues values = new ContentValues(4);

      values.put(SQLiteHelper.COLUMN_EXPIRATION, blackbirdAd.getExpirationTime());
      // This priority is both the ordering key in getAds and the role key in removeAd.
      values.put(SQLiteHelper.COLUMN_AD_ROLE_PRIORITY, blackbirdAd.getAdRole().getPriority());
      values.put(SQLiteHelper.COLUMN_PLACEMENT_NAME, blackbirdAd.getPlacementName());
      values.put(SQLiteHelper.COLUMN_AD_USED, false);

      byte[] obj = BlackbirdJsonProcessor.writeJson(blackbirdAd);

      values.put(SQLiteHelper.COLUMN_DATA, obj);

      // insert returns the new row id, or -1 when the insert fails, and either value becomes the
      // ad's cache id.
      final long id = mDatabase.insert(SQLiteHelper.TABLE_CACHE, null, values);

      blackbirdAd.setCacheId(id);
    }
    catch (IOException e) {
      Log.e(TAG, "IOException in put " + e.toString());
    }
  }

  /**
   * Removes an ad from the database by `placementName` and `priority`.
   */
  @Override
  public void removeAd(final String placementName, final AdRole role) {
    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to remove on a closed DB");
      return;
    }

    // String.valueOf turns a null placement into the text "null", and the priority is bound as
    // text, so both arguments are strings.
    mDatabase.delete(SQLiteHelper.TABLE_CACHE, SQLiteHelper.COLUMN_PLACEMENT_NAME + " = ? AND "
            + SQLiteHelper.COLUMN_AD_ROLE_PRIORITY + " = ?",
            new String[] {String.valueOf(placementName), "" + role.getPriority()});
  }

  /**
   * Removes all used ads with the same placement name as the given {@link BlackbirdAd}.
   *
   * @param blackbirdAd A {@link BlackbirdAd} which contains the placement name of the placements to check
   */
  private void removeUsed(final BlackbirdAd blackbirdAd) {
    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to removeUsed on a closed DB");
      return;
    }

    // Deletes only rows flagged used for this placement; unused rows of other roles stay.
    mDatabase.delete(SQLiteHelper.TABLE_CACHE,
            SQLiteHelper.COLUMN_PLACEMENT_NAME + " = ? AND "
                    + SQLiteHelper.COLUMN_AD_USED + " = '1'",
            new String[] {String.valueOf(blackbirdAd.getPlacementName())});
  }

  private BlackbirdAd getObjectFromCursor(final Cursor cursor) throws IOException, IllegalStateException {
    BlackbirdAd blackbirdAd = null;
    // The indexes rely on the order of ALL_COLUMNS passed to every query: index 4 is data and
    // index 0 is _id.
    final byte[] bytes = cursor.getBlob(SQLiteHelper.COLUMN_DATA_INDEX);
    final long id = cursor.getLong(SQLiteHelper.COLUMN_ID_INDEX);

    try {
      // On a parse failure this returns null and the row stays in the table; both read loops skip
      // nulls.
      blackbirdAd = BlackbirdJsonProcessor.deseralizeAdPolymorphically(bytes);
      blackbirdAd.setCacheId(id);
    }
    catch (IOException e) {
      // Log the error but don't delete the cached entry in case it's a parsing error
      Log.e(TAG, "Exception in getObjectFromCursor " + e.toString());
    }

    return blackbirdAd;
  }

  private void tryEndTransaction() {
    // When the connection is already closed, endTransaction is skipped, so the transaction is
    // neither committed nor rolled back here.
    if (!isDatabaseOpen()) {
      Log.w(TAG, "Database Closed: attempted to tryEndTransaction on a closed DB");
      return;
    }

    try {
      mDatabase.endTransaction();
    }
    catch (SQLiteException e) {
      Log.e(TAG, "SQLiteException ending transaction " + e.toString());
    }
  }

  private boolean isDatabaseOpen() {
    return mDatabase != null && mDatabase.isOpen();
  }

  /**
   * Names of the cache table that SQLiteDatabaseOpenHelper creates.
   */
  private static class SQLiteHelper {
    /**
     * Column names and positions of the cache table; each _INDEX must match that column's position
     * in ALL_COLUMNS.
     */
    private static final String TABLE_CACHE = "cache";

    private static final String COLUMN_ID = "_id";
    private static final int COLUMN_ID_INDEX = 0;

    private static final String COLUMN_EXPIRATION = "expiration";
    private static final int COLUMN_EXPIRATION_INDEX = 1;

    private static final String COLUMN_PLACEMENT_NAME = "placementName";
    private static final int COLUMN_PLACEMENT_NAME_INDEX = 2;

    private static final String COLUMN_AD_ROLE_PRIORITY = "adRolePriority";
    private static final int COLUMN_AD_ROLE_PRIORITY_INDEX = 3;

    private static final String COLUMN_DATA = "data";
    private static final int COLUMN_DATA_INDEX = 4;

    private static final String COLUMN_AD_USED = "used";
    private static final int COLUMN_USED_INDEX = 5;

    /**
     * This order defines the cursor positions that getObjectFromCursor reads, so reordering it
     * breaks the index constants.
     */
    private static final String[] ALL_COLUMNS =
            {COLUMN_ID, COLUMN_EXPIRATION, COLUMN_PLACEMENT_NAME, COLUMN_AD_ROLE_PRIORITY, COLUMN_DATA, COLUMN_AD_USED};
  }
}
