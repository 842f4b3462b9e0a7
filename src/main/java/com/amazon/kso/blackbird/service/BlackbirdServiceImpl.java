/*
 * Runs the long-lived ad service. onCreate brings up the process-wide singletons, then the handler
 * selectors, state managers, consent receiver and sleep task that onDestroy releases. Bound
 * clients call the binder, which hands ad requests and preloads to handlers chosen from the
 * request context. Every report goes through the queue manager's reporting handler selector.
 * onStartCommand sends started intents to the job intent service, the network controller or a
 * periodic refresh. A sleep task runs an all-ads refresh when the static last-success time is
 * unset or more than a day old.
 */
package com.amazon.kso.blackbird.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.account.AsyncIOAccountSyncListenerWrapper;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.selectors.GetAdHandlerSelector;
import com.amazon.kso.blackbird.clientEvents.selectors.PreloadHandlerSelector;
import com.amazon.kso.blackbird.cookieConsnet.CookieConsentManager;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.http.AviaryHttpUtils;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.parentalControl.ParentalControlManager;
import com.amazon.kso.blackbird.receivers.DPCClientSettingsChangeReceiver;
import com.amazon.kso.blackbird.receivers.NetworkConnectionReceiver;
import com.amazon.kso.blackbird.receivers.TimeChangeReceiver;
import com.amazon.kso.blackbird.refresh.AllAdsRefreshStrategy;
import com.amazon.kso.blackbird.refresh.PeriodicRefreshStrategy;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ClickReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.kso.blackbird.sis.SisManager;
import com.amazon.kso.blackbird.util.Constants;
import com.amazon.kso.blackbird.util.NetworkExecutorController;
import com.amazon.kso.blackbird.util.ScreenSaverStateManager;
import com.amazon.kso.blackbird.util.ScreenStateManager;
import com.amazon.kso.blackbird.util.SleepTaskManager;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BlackbirdServiceImpl extends Service {

	private static final String TAG = BlackbirdServiceImpl.class.getSimpleName();
	/**
	 * Capacity given to the ImpressionEventCache singleton that the get-ad handler selector
	 * receives.
	 */
	private static final int IMPRESSION_EVENT_CACHE_CAPACITY = 20;
	/**
	 * Sentinel meaning no cleanup has succeeded in this process yet; isTimeToRun treats it as due.
	 */
	private static final int FIRST_RUN_TIME = -1;
	/**
	 * Static, so it survives across instances of the service within one process. Only the cleanup
	 * listener's onCompleted writes it, and databaseCleanUpTask reads it before each run.
	 */
	private static long mLastSuccessfulUpdateTime = FIRST_RUN_TIME;
	private static final long ONE_DAY_IN_MSEC = TimeUnit.DAYS.toMillis(1);

	private AmazonAccountManager mAmazonAccountManager;
	private BlackbirdQueueManager mBlackbirdQueueManager;
	private WeblabController mWeblabController;
	private AdEventRecorder mAdEventRecorder;
	private AsyncIOAccountSyncListenerWrapper mAccountSyncListener;
	private NetworkExecutorController mNetworkController;
	private SleepTaskManager mSleepTaskManager = null;
	private AdCacheContext mCacheContext = null;
	private GetAdHandlerSelector mGetAdHandlerSelector;
	private PreloadHandlerSelector mPreloadHandlerSelector;
	private ScreenStateManager mScreenStateManager;
	private ScreenSaverStateManager mScreenSaverStateManager;
	private ParentalControlManager mParentalControlManager;
	private DPCClientSettingsChangeReceiver mDPCClientSettingsChangeReceiver;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	@Override
	public void onCreate() {
		// Taken first so the BlackbirdOnCreate timer recorded at the end covers all the setup
		// below.
		long onCreateNanoTime = System.nanoTime();
		Context context = getApplicationContext();
		// The same singletons as BlackbirdJobIntentService, in its order.
		Metrics.init(context);
		MinervaMetrics.init(context);
		for (ArcusManagerType managerType : ArcusManagerType.getAsyncArcusManagerTypes()) {
			ArcusManager.getInstance(managerType).initialize(context);
		}
		for (ArcusManagerType managerType : ArcusManagerType.getSyncArcusManagerTypes()) {
			ArcusManager.getInstance(managerType).initialize(context);
		}
		AviaryHttpUtils.initialize(context);
		mAmazonAccountManager = AmazonAccountManager.getInstance(context);
		mCacheContext = AdCacheContext.getInstance(context);
		mNetworkController = NetworkExecutorController.getInstance(context);
		mNetworkController.checkAndRegisterNetworkCallbacks();
		// The queue manager needs the account manager and network controller built above. The
		// weblab controller, SIS manager and account sync listener below all take it, so this
		// order must hold.
		mBlackbirdQueueManager = BlackbirdQueueManager.getInstance(mAmazonAccountManager, mNetworkController, context);
		mWeblabController = WeblabController.getInstance(context, mBlackbirdQueueManager);
		// The returned instance is not kept; the call only obtains the singleton with this context
		// and queue manager.
		SisManager.getInstance(context, mBlackbirdQueueManager);
		mAdEventRecorder = AdEventRecorder.getInstance(context);
		mAccountSyncListener = AsyncIOAccountSyncListenerWrapper.getInstance(context, mBlackbirdQueueManager);

		// The parts only this long-lived service starts; onDestroy cleans them up.
		mGetAdHandlerSelector = new GetAdHandlerSelector(mCacheContext, mAdEventRecorder, mAmazonAccountManager, context,
				ImpressionEventCache.getInstance(IMPRESSION_EVENT_CACHE_CAPACITY), mBlackbirdQueueManager, mWeblabController);
		mPreloadHandlerSelector = new PreloadHandlerSelector(mBlackbirdQueueManager, context, mCacheContext,
				mWeblabController, mAdEventRecorder);
		mScreenStateManager = new ScreenStateManager(this);
		mScreenSaverStateManager = new ScreenSaverStateManager(this);
		mParentalControlManager = new ParentalControlManager(this);
		mParentalControlManager.setParentalControlManager(mParentalControlManager);
		mDPCClientSettingsChangeReceiver = new DPCClientSettingsChangeReceiver();
		mDPCClientSettingsChangeReceiver.setCookieConsentManager(CookieConsentManager.getInstance(context, mAmazonAccountManager));
		// Only broadcasts from senders holding RECEIVER_PERMISSION reach the receiver, and the
		// null scheduler runs it on the main thread. onDestroy unregisters it.
		registerReceiver(mDPCClientSettingsChangeReceiver, new IntentFilter(DPCClientSettingsChangeReceiver.INTENT_ACTION),
				DPCClientSettingsChangeReceiver.RECEIVER_PERMISSION, null);
		mSleepTaskManager = new SleepTaskManager(this);
		
		// register the database cleanup task with the sleep task manager
		mSleepTaskManager.registerSleepTask(new Runnable() {
			@Override
			public void run() {
				databaseCleanUpTask();
			}
		}, SleepTaskManager.SLEEP_DELAY_MSEC_DEFAULT);

		// Startup counts each creation of the service, and the timer spans from onCreateNanoTime
		// to here.
		Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.Startup);
		Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.BlackbirdOnCreate, onCreateNanoTime);
	}

	/**
	 * Calls from another process arrive on binder threads, not on the main thread that runs
	 * onCreate and onStartCommand.
	 */
	final IBinder mBinder = new IBlackbirdService.Stub() {
		@Override
		public void getAd(AdRequestContext context, String placement,
				IBlackbirdResponseHandler mHandler) throws RemoteException {
			// The placement is logged only outside user builds.
			if (!Logger.isUserBuild()) {
				Log.i(TAG, "Requesting ad for placement=" + placement);
			}
			Log.i(TAG, "get data.");
			// The handler for the context's class looks the ads up, records the metrics and answers through mHandler.
			mGetAdHandlerSelector.getHandler(context).processEvent(context, placement, mHandler);
		}

		@Override
		public void reportImpression(AdRequestContext context, BlackbirdAd ad)
				throws RemoteException {
			if (!Logger.isUserBuild()) {
				Log.i(TAG, "Impression report attempt, " + ad);
			}
			Log.i(TAG, "report datai");
			// The queue's reporting handler sends the impression URL, marks the ad used and refreshes reactively.
			reportEvent(context, new ImpressionReportEvent(ad));
			// The counter is recorded after the report is handed off, so an exception thrown by
			// the handler skips it.
			Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.ReportImpression);
		}

		@Override
		public void reportClick(AdRequestContext context, BlackbirdAd ad)
				throws RemoteException {
			if (!Logger.isUserBuild()) {
				Log.i(TAG, "Click report attempt, " + ad);
			}
			Log.i(TAG, "report datac");
			reportEvent(context, new ClickReportEvent(ad));
			Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.ReportClick);
		}
		
		@Override
		public void preloadAds(AdRequestContext context) throws RemoteException {
			Log.i(TAG, "Preloading ads.");
			// Preloading takes no placement or response handler; the handler chosen for the
			// context does all the work.
			mPreloadHandlerSelector.getHandler(context).processEvent(context);
		}

		@Override
		public void reportEvents(AdRequestContext context, List<BaseEvent> events) throws RemoteException {
			// Events that Utils.shouldProceedReporting rejects are dropped without a reply. The
			// rest go one by one, in list order, through the same path as impressions and clicks.
			for (BaseEvent event : events) {
				if (Utils.shouldProceedReporting(event, getApplicationContext())) {
					reportEvent(context, event);
				}
			}
		}

		// The reporting handler of the context and event checks the event, does its side work and queues it.
		private void reportEvent(AdRequestContext context, BaseEvent event) {
			// The handler is chosen from both the context and the event, and it is given the queue
			// manager so it can enqueue the event.
			mBlackbirdQueueManager.getReportingHandlerSelector().getHandler(context, event)
					.processEvent(context, event, mBlackbirdQueueManager);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind starts an account sync with the shared listener before returning the single
		// binder instance.
		mAmazonAccountManager.syncAccountInfo(mAccountSyncListener);
		return mBinder;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		Log.i(TAG, "BlackbirdService started");

		// With a null intent nothing is dispatched and stopSelf is not called; the method falls
		// through to START_REDELIVER_INTENT.
		if (intent != null) {
			String action = intent.getAction();
			// A periodic wakeup, an amazon account added or removed, or a sync completion: the
			// job intent service handles these.
			if ("com.amazon.kso.blackbird.REFRESH_AD".equals(action)
					|| "com.amazon.dcp.sso.action.account.added".equals(action)
					|| "com.amazon.dcp.sso.action.account.removed".equals(action)
					|| "com.amazon.intent.SYNC".equals(action)) {
				// stopSelf(startId) stops the service only if no newer start has arrived, so a
				// later command keeps it running.
				BlackbirdJobIntentService.enqueueWork(this, intent);
				stopSelf(startId);
			// check for network connectivity change
			} else if (hasNetworkConnectivityChanged(intent)) {
				// The handler releases the wakeful intent and stops the service itself, possibly
				// only after a refresh finishes.
				handleNetworkConnectivityChange(intent, startId);
			} else if(hasTimeChanged(intent)){
				// Resumes the network controller if the new clock passes its sanity check, then
				// releases the wake lock taken by TimeChangeReceiver.
				mNetworkController.resumeIfTimeSane();
				TimeChangeReceiver.completeWakefulIntent(intent);
				stopSelf(startId);
			}else{
				Log.e(TAG, "Unrecognized command sent to service. Intent action: " + action);
				// START_NOT_STICKY means the system does not redeliver this intent if the process
				// is killed.
				return Service.START_NOT_STICKY;
			}
		}
		
		// For handled actions, START_REDELIVER_INTENT makes the system redeliver the intent if the
		// process dies before stopSelf(startId).
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each cleanUp pairs with a manager created in onCreate, and unregisterReceiver pairs with
		// the registerReceiver call there.
		mSleepTaskManager.cleanUp();
		mScreenStateManager.cleanUp();
		mScreenSaverStateManager.cleanUp();
		mParentalControlManager.cleanUp();
		unregisterReceiver(mDPCClientSettingsChangeReceiver);
		// The cache and the queue are process-wide singletons that other components keep using,
		// so they are neither closed nor cancelled here.
		Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.Destroy);
		// Flushed after the Destroy counter is recorded, so that counter is included.
		Metrics.flush();
		MinervaMetrics.flush();
		Log.i(TAG, "BlackbirdService destroyed");
	}
	
	/**
	 * Runs from the sleep task and returns at once while the last success is under a day old.
	 * Otherwise it starts an all-ads refresh on NON_NETWORK_AWARE_EXEC. Its listener records the
	 * DatabaseCleanUpTask timer from onStartTime and stores the new success time. A refresh that
	 * never reaches onCompleted leaves the old time, so the next sleep run tries again.
	 */
	public void databaseCleanUpTask(){
		long onStartTime = System.nanoTime();
		if (isTimeToRun(mLastSuccessfulUpdateTime)) {
			if (!Logger.isUserBuild()) {
				Log.i(TAG, "Performing database cleanup and reloading ad.");
			}
			Log.i(TAG, "clean data");
			try {
				// The refreshed ads replace the stored ones of their placements (PersistentAdCache.insertAd).
				AdRefreshTask.IAdRefreshStatusListener listener = new AdRefreshTask.IAdRefreshStatusListener(){
					@Override
					public void onCompleted(long startNanoTime) {
						Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.DatabaseCleanUpTask, startNanoTime);
						mLastSuccessfulUpdateTime = System.currentTimeMillis();
					}
				};
				AdRefreshTask refreshTask = createAdRefreshTask(listener, new AllAdsRefreshStrategy(), onStartTime);
				refreshTask.executeOnExecutor(Constants.NON_NETWORK_AWARE_EXEC);
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown in database cleanup task " + e);
			}
		}
	}

	/**
	 * Example: a last success at 1,000 ms with now at 86,401,001 ms gives a gap of 86,400,001,
	 * which is greater than 86,400,000, so the result is true; a gap of exactly one day gives
	 * false. Math.abs makes a clock set back by more than a day also count as due, and
	 * FIRST_RUN_TIME is always due.
	 */
	public static boolean isTimeToRun(long lastSuccessfulUpdateTime) {
		return (lastSuccessfulUpdateTime == FIRST_RUN_TIME)
				|| (Math.abs(System.currentTimeMillis() - lastSuccessfulUpdateTime) > ONE_DAY_IN_MSEC);
	}

	private void handleNetworkConnectivityChange(final Intent intent, final int startId) {
		// The controller hears about both up and down before anything else happens.
		mNetworkController.notifyConnectionChange(intent);
		if ("com.amazon.tv.networkmonitor.INTERNET_UP".equals(intent.getAction())) {
			// On INTERNET_UP the wake lock and the service are held until the periodic refresh
			// calls onCompleted. INTERNET_DOWN releases both at once.
			AdRefreshTask.IAdRefreshStatusListener listener = new AdRefreshTask.IAdRefreshStatusListener(){

				@Override
				public void onCompleted(long TimerMetricStartNanoTime) {
					NetworkConnectionReceiver.completeWakefulIntent(intent);
					stopSelf(startId);
				}
			};
			performPeriodicRefresh(listener);   
		} else {
			NetworkConnectionReceiver.completeWakefulIntent(intent);
			stopSelf(startId);
		}
	}

	private void performPeriodicRefresh(AdRefreshTask.IAdRefreshStatusListener listener){
		// Account info is synced before the periodic refresh task is started.
		mAmazonAccountManager.syncAccountInfo(mAccountSyncListener);
		//setup and execute the periodic refresh task
		AdRefreshTask refreshTask = createAdRefreshTask(listener,
				PeriodicRefreshStrategy.getInstance(getApplicationContext()));
		refreshTask.executeOnExecutor(Constants.NON_NETWORK_AWARE_EXEC);
		
	}

	/**
	 * Passes a start time of 0, for listeners that ignore the start time, as the network-change
	 * listener does.
	 */
	private AdRefreshTask createAdRefreshTask(AdRefreshTask.IAdRefreshStatusListener listener, AdRefreshTask.IAdRefreshStrategy refreshStrategy){
		return createAdRefreshTask(listener, refreshStrategy, 0);
	}
	
	private AdRefreshTask createAdRefreshTask(AdRefreshTask.IAdRefreshStatusListener listener, 
			AdRefreshTask.IAdRefreshStrategy refreshStrategy, long OnStartNanoTime){
		return new AdRefreshTask(mBlackbirdQueueManager, this, mCacheContext, listener, refreshStrategy,
				OnStartNanoTime, mWeblabController, mAdEventRecorder);
	}

	private boolean hasNetworkConnectivityChanged(Intent intent){
		// getAction may be null; the constant-first equals then simply returns false.
		return ("com.amazon.tv.networkmonitor.INTERNET_DOWN".equals(intent.getAction()) || 
				"com.amazon.tv.networkmonitor.INTERNET_UP".equals(intent.getAction()));
	}

	private boolean hasTimeChanged(Intent intent){
		// A null action matches neither time action.
		return (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || 
				Intent.ACTION_TIMEZONE_CHANGED.equals((intent.getAction())));
	}
}
