package com.amazon.kso.blackbird.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.kso.blackbird.DTContext;
import com.amazon.kso.blackbird.DTContextBuilder;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.account.IAmazonAccountSyncListener;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.cache.DefaultAdCache;
import com.amazon.kso.blackbird.cache.PersistentAdCache;
import com.amazon.kso.blackbird.http.AdRefreshTask;
import com.amazon.kso.blackbird.http.DadetTransponderHttpUtils;
import com.amazon.kso.blackbird.http.NetworkTaskScheduler;
import com.amazon.kso.blackbird.http.ReportUrlTask;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.receivers.NetworkConnectionReceiver;
import com.amazon.kso.blackbird.receivers.PeriodicAdRefreshReceiver;
import com.amazon.kso.blackbird.receivers.TimeChangeReceiver;
import com.amazon.kso.blackbird.refresh.AllAdsRefreshStrategy;
import com.amazon.kso.blackbird.refresh.AmazonSyncRefreshStrategy;
import com.amazon.kso.blackbird.refresh.PeriodicRefreshStrategy;
import com.amazon.kso.blackbird.refresh.ReactiveRefreshStrategy;
import com.amazon.kso.blackbird.util.NetworkExecutorController;
import com.amazon.kso.blackbird.util.SleepTaskManager;
import com.amazon.kso.blackbird.util.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BlackbirdServiceImpl extends Service {

	private static final String TAG = BlackbirdServiceImpl.class.getSimpleName();
	private static final String APPNAME = "KsoBlackbird";
	private static final int NETWORK_THREAD_POOL_EXECUTOR_CORE_THREADS = 1;
	private static final int NETWORK_THREAD_POOL_EXECUTOR_MAX_THREADS = 1;
	private static final int FIRST_RUN_TIME = -1;
	private static long mLastSuccessfulUpdateTime = FIRST_RUN_TIME;
	private static final long ONE_DAY_IN_MSEC = TimeUnit.DAYS.toMillis(1);
	private static final Executor NON_NETWORK_AWARE_EXEC = Executors.newSingleThreadExecutor();

	private AmazonAccountManager mAmazonAccountManager;
	private NetworkTaskScheduler mNetworkTaskScheduler;
	private DTContext mDtContext;
	private NetworkExecutorController mNetworkController;
	private SleepTaskManager mSleepTaskManager = null;
	private AdCacheContext mCacheContext = null;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	@Override
	public void onCreate() {
		long onCreateNanoTime = System.nanoTime();
		Metrics.setContext(getApplicationContext(), APPNAME);
		Metrics.init();
		mAmazonAccountManager = new AmazonAccountManager(this, NON_NETWORK_AWARE_EXEC);
		mCacheContext = new AdCacheContext(
				new PersistentAdCache(this, mAmazonAccountManager),
				new DefaultAdCache(this));
		mNetworkController = new NetworkExecutorController(this,
				NETWORK_THREAD_POOL_EXECUTOR_CORE_THREADS, NETWORK_THREAD_POOL_EXECUTOR_MAX_THREADS);
		mDtContext = DTContextBuilder.createDefaultValues().setAppContext(this).createDTContext();
		DadetTransponderHttpUtils.initialize(mDtContext);
		mNetworkTaskScheduler = new NetworkTaskScheduler(mAmazonAccountManager, mNetworkController);
		mSleepTaskManager = new SleepTaskManager(this);
		
		// register the database cleanup task with the sleep task manager
		mSleepTaskManager.registerSleepTask(new Runnable() {
			@Override
			public void run() {
				databaseCleanUpTask();
			}
		}, SleepTaskManager.SLEEP_DELAY_MSEC_DEFAULT);

		Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.Startup);
		Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.BlackbirdOnCreate, onCreateNanoTime);
	}

	final IBinder mBinder = new IBlackbirdService.Stub() {
		@Override
		public void getAd(AdRequestContext context, String placement,
				IBlackbirdResponseHandler mHandler) throws RemoteException {
			long getAdNanotime = System.nanoTime();
			if (!Utils.isUserBuild()) {
				Log.i(TAG, "Requesting ad for placement=" + placement);
			}
			Log.i(TAG, "get data.");
			BlackbirdAd retrievedAd = null;
			AmazonAccountInfo accountInfo = convertAdRequestContextToAmazonAccountInfo(context);
			
			try {
				retrievedAd = mCacheContext.getAd(placement, accountInfo);
				if(retrievedAd.getIsDefaultAd()){
					Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.DefaultAdReturned);
				}else{
					Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.DefaultAdReturned, 0);	
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception calling retrieving ad", e);
			}

			if (!Utils.isUserBuild()) {
				Log.i(TAG, "Returning ad=" + retrievedAd);
			}

			mHandler.update(placement, retrievedAd);
			Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.GetAd, getAdNanotime);
		}

		@Override
		public void reportImpression(AdRequestContext context, BlackbirdAd ad)
				throws RemoteException {
			if (!Utils.isUserBuild()) {
				Log.i(TAG, "Impression report attempt, " + ad);
			}
			Log.i(TAG, "report datai");
			AmazonAccountInfo accountInfo = convertAdRequestContextToAmazonAccountInfo(context);
			mNetworkTaskScheduler.executeTask(new ReportUrlTask(ad.getImpressionUrl(), mNetworkTaskScheduler, 
					mNetworkController.getExecutor(), accountInfo, mDtContext));

			if(ad.getAdRole() == AdRole.MAIN){
				mCacheContext.markUsed(ad);
			}

			handleReactiveAdRefreshAction(ad);
			Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.ReportImpression);
		}

		@Override
		public void reportClick(AdRequestContext context, BlackbirdAd ad)
				throws RemoteException {
			if (!Utils.isUserBuild()) {
				Log.i(TAG, "Click report attempt, " + ad);
			}
			Log.i(TAG, "report datac");
			AmazonAccountInfo accountInfo = convertAdRequestContextToAmazonAccountInfo(context);
			mNetworkTaskScheduler.executeTask(new ReportUrlTask(ad.getClickTrackingUrl(), mNetworkTaskScheduler, 
					mNetworkController.getExecutor(), accountInfo, mDtContext));
			Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.ReportClick);
		}
		
		@Override
		public void preloadAds(AdRequestContext context) throws RemoteException {
			long preloadAdsStartTime = System.nanoTime();
			Log.i(TAG, "Preloading ads.");
			AdRefreshTask.IAdRefreshStatusListener listener = new AdRefreshTask.IAdRefreshStatusListener(){
				@Override
				public void onCompleted(long startTime) {
					Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.PreloadAds, startTime);		
				}

				@Override
				public void onAdResponseWithContent() {
				}

			};
			AdRefreshTask refreshTask = createAdRefreshTask(mNetworkController.getExecutor(), listener,
					new AllAdsRefreshStrategy(), preloadAdsStartTime);
			mNetworkTaskScheduler.executeTask(refreshTask);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		mAmazonAccountManager.syncAccountInfo(mNetworkTaskScheduler);
		return mBinder;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		Log.i(TAG, "BlackbirdService started");

		if (intent != null) {
			String action = intent.getAction();
			// Are we a periodic wakeup from alarm
			if ("com.amazon.kso.blackbird.REFRESH_AD".equals(action)) {
				handlePeriodicRefreshAction(intent, startId);
			// check for amazon account added
			} else if ("com.amazon.dcp.sso.action.account.added".equals(action)) {		
				handleAccountAddedAction(startId);
			}else if("com.amazon.dcp.sso.action.account.removed".equals(action)) {
				handleAccountRemoved(startId);
			// check for network connectivity change
			} else if (hasNetworkConnectivityChanged(intent)) {
				handleNetworkConnectivityChange(intent, startId);
			} else if(hasTimeChanged(intent)){
				mNetworkController.resumeIfTimeSane();
				TimeChangeReceiver.completeWakefulIntent(intent);
				stopSelf(startId);
			// check for sync completion
			} else if("com.amazon.intent.SYNC".equals(action)) {
				handleAmazonSync(startId);
			}else{
				Log.e(TAG, "Unrecognized command sent to service. Intent action: " + action);
				return Service.START_NOT_STICKY;
			}
		}
		
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSleepTaskManager.cleanUp();
		mCacheContext.cleanup();
		mNetworkTaskScheduler.cancelAllTasks();
		Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.Destroy);
		Metrics.shutdown();
		Log.i(TAG, "BlackbirdService destroyed");
	}
	
	public void databaseCleanUpTask(){
		long onStartTime = System.nanoTime();
		if (isTimeToRun(mLastSuccessfulUpdateTime)) {
			if (!Utils.isUserBuild()) {
				Log.i(TAG, "Performing database cleanup and reloading ad.");
			}
			Log.i(TAG, "clean data");
			try {
				AdRefreshTask.IAdRefreshStatusListener listener = new AdRefreshTask.IAdRefreshStatusListener(){
					@Override
					public void onCompleted(long startNanoTime) {
						Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.DatabaseCleanUpTask, startNanoTime);			
					}

					@Override
					public void onAdResponseWithContent() {
						mCacheContext.clearCaches();
						mLastSuccessfulUpdateTime = System.currentTimeMillis();
					}				
				};
				AdRefreshTask refreshTask = createAdRefreshTask(NON_NETWORK_AWARE_EXEC, listener,
						new AllAdsRefreshStrategy(), onStartTime);
				mNetworkTaskScheduler.executeTask(refreshTask);
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown in database cleanup task " + e);
			}
		}
	}

	public static boolean isTimeToRun(long lastSuccessfulUpdateTime) {
		return (lastSuccessfulUpdateTime == FIRST_RUN_TIME)
				|| (Math.abs(System.currentTimeMillis() - lastSuccessfulUpdateTime) > ONE_DAY_IN_MSEC);
	}
	
	private void handleAmazonSync(final int startId){
		AdRefreshTask.IAdRefreshStatusListener listener = new AdRefreshTask.IAdRefreshStatusListener(){

			@Override
			public void onCompleted(long TimerMetricStartNanoTime) {
				stopSelf(startId);
			}

			@Override
			public void onAdResponseWithContent() {
			}
		};
		AdRefreshTask refreshTask = createAdRefreshTask(mNetworkController.getExecutor(), listener,
				new AmazonSyncRefreshStrategy(mCacheContext));
		mNetworkTaskScheduler.executeTask(refreshTask);
	}

	private void handleNetworkConnectivityChange(final Intent intent, final int startId) {
		mNetworkController.notifyConnectionChange(intent);
		if (mNetworkController.canMakeNetworkConnections()) {
			AdRefreshTask.IAdRefreshStatusListener listener = new AdRefreshTask.IAdRefreshStatusListener(){

				@Override
				public void onCompleted(long TimerMetricStartNanoTime) {
					NetworkConnectionReceiver.completeWakefulIntent(intent);
					stopSelf(startId);
				}

				@Override
				public void onAdResponseWithContent() {
				}
			
			};
			performPeriodicRefresh(listener);   
		}
	}

	private void handleAccountRemoved(int startId) {
		mAmazonAccountManager.notifyAccountRemoved();
		mNetworkTaskScheduler.cancelCurrentTask();
		stopSelf(startId);
	}
	
	private void handleAccountAddedAction(final int startId) {
		mAmazonAccountManager.syncAccountInfo(new IAmazonAccountSyncListener(){
			
			@Override
			public void onPreSync() {
				mCacheContext.clearCaches();
			}

			@Override
			public void onSyncComplete(boolean exists, AmazonAccountInfo info) {
				if(exists){ 
					AdRefreshTask.IAdRefreshStatusListener listener = new AdRefreshTask.IAdRefreshStatusListener(){
						@Override
						public void onCompleted(long startTime) {
							stopSelf(startId);
						}

						@Override
						public void onAdResponseWithContent() {
						}
					};
					AdRefreshTask refreshTask = createAdRefreshTask(NON_NETWORK_AWARE_EXEC, listener,
							new AllAdsRefreshStrategy());
					mNetworkTaskScheduler.executeTask(refreshTask);
				} 
			}
		});
	}

	private void handlePeriodicRefreshAction(final Intent intent, final int startId) {
		//setup listener to listen for when the refresh is complete.
		AdRefreshTask.IAdRefreshStatusListener listener = new AdRefreshTask.IAdRefreshStatusListener(){

			@Override
			public void onCompleted(long startTime) {
				PeriodicAdRefreshReceiver.completeWakefulIntent(intent);
				stopSelf(startId);
			}

			@Override
			public void onAdResponseWithContent() {
			}
		};

		performPeriodicRefresh(listener);
	}
	
	private void performPeriodicRefresh(AdRefreshTask.IAdRefreshStatusListener listener){
		mAmazonAccountManager.syncAccountInfo(mNetworkTaskScheduler);
		//setup and execute the periodic refresh task
		AdRefreshTask refreshTask = createAdRefreshTask(NON_NETWORK_AWARE_EXEC,
				listener, new PeriodicRefreshStrategy(mCacheContext));
		mNetworkTaskScheduler.executeTask(refreshTask);
		
	}

	private void handleReactiveAdRefreshAction(BlackbirdAd returnedAd) {
		ReactiveRefreshStrategy refreshStrategy = new ReactiveRefreshStrategy(mCacheContext, returnedAd);
		AdRefreshTask refreshTask = createAdRefreshTask(mNetworkController.getExecutor(), null, refreshStrategy);
		mNetworkTaskScheduler.executeTask(refreshTask);
	}

	private AmazonAccountInfo convertAdRequestContextToAmazonAccountInfo(
			AdRequestContext requestContext) {
		return new AmazonAccountInfo(requestContext.getAmazonAccount(),
				requestContext.getPfm(), requestContext.getCor());
	}
	
	private AdRefreshTask createAdRefreshTask(Executor exec, AdRefreshTask.IAdRefreshStatusListener listener, AdRefreshTask.IAdRefreshStrategy refreshStrategy){
		return createAdRefreshTask(exec, listener, refreshStrategy, 0);
	}
	
	private AdRefreshTask createAdRefreshTask(Executor exec, AdRefreshTask.IAdRefreshStatusListener listener, 
			AdRefreshTask.IAdRefreshStrategy refreshStrategy, long OnStartNanoTime){
		return new AdRefreshTask(mNetworkTaskScheduler, exec, mDtContext, 
				mCacheContext, listener, refreshStrategy,OnStartNanoTime);
	}

	private boolean hasNetworkConnectivityChanged(Intent intent){
		return ("com.amazon.tv.networkmonitor.INTERNET_DOWN".equals(intent.getAction()) || 
				"com.amazon.tv.networkmonitor.INTERNET_UP".equals(intent.getAction()));
	}

	private boolean hasTimeChanged(Intent intent){
		return (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || 
				Intent.ACTION_TIMEZONE_CHANGED.equals((intent.getAction())));
	}
}
