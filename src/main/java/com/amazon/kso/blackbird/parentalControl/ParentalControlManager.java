/*
 * Keeps parental-control values in shared preferences. A lazily created singleton registers a
 * RestrictionsChangedReceiver for application-restriction changes when it is constructed. That
 * receiver calls syncRestrictions, which reads the video playback restriction on a background
 * thread and stores it as a string. getViewingRestrictions and getPconState read the stored
 * strings back, and cleanUp removes the registration made by the same instance.
 */
package com.amazon.kso.blackbird.parentalControl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.receivers.RestrictionsChangedReceiver;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.math.NumberUtils;

public class ParentalControlManager {
	private static final Logger log = new Logger("kso.ParentalControlManager");
	private RestrictionsChangedReceiver mRestrictionsChangedReceiver;
	private Context mContext;
	private static ParentalControlManager parentalControlManager;

	/**
	 * Construction registers the receiver immediately, so every instance built directly, and not
	 * through getInstance, adds another registration. cleanUp undoes only that instance's
	 * registration.
	 */
	public ParentalControlManager(final Context context) {
		final IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
		mRestrictionsChangedReceiver = new RestrictionsChangedReceiver();
		context.registerReceiver(mRestrictionsChangedReceiver, filter);
		mContext = context;
	}

	/**
	 * Not synchronized. The context passed on any call after the first is ignored.
	 */
	public static ParentalControlManager getInstance(final Context context) {
		if (parentalControlManager == null) {
			parentalControlManager = new ParentalControlManager(context);
		}
		return parentalControlManager;
	}

	public static String getViewingRestrictions(final Context context) {
		final String restrictionValue = SharedPreferencesUtils.getStringSharedPrefValue(context,
				SharedPrefKey.PCON_VIEWING_RESTRICTIONS);
		// String.valueOf turns a missing preference into the text "null" rather than returning
		// null.
		return String.valueOf(restrictionValue);
	}

	public static void syncRestrictions(final Context context) {
		// A new single-thread executor is created on each call. shutdown lets the submitted task
		// finish and then ends the thread, so the method returns before the value has been
		// written.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// -1 is stored when there is no restrictions bundle or when the key is absent from
				// it.
				int mRestriction = -1;
				final RestrictionsManager manager =
						(RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
				final Bundle bundle = manager.getApplicationRestrictions();
				// No restrictions set: keep the default value
				if (bundle != null) {
					mRestriction = bundle.getInt("PASSWORD_PROTECT_VIDEO_PLAYBACK", -1);
				}
				log.debug("syncRestrictions", "Video viewing restrictions value is " + mRestriction);
				SharedPreferencesUtils.putStringSharedPrefValue(context,
						SharedPrefKey.PCON_VIEWING_RESTRICTIONS, String.valueOf(mRestriction));
			}
		});
		executor.shutdown();
	}

	public void cleanUp() {
		try {
			mContext.unregisterReceiver(mRestrictionsChangedReceiver);
		} catch (final IllegalArgumentException iae) {
			log.error("cleanUp", "Error in unregistering RestrictionsChangedReceiver", iae);
		}
	}

	public int getPconState() {
		final String pconState = String.valueOf(SharedPreferencesUtils.getStringSharedPrefValue(mContext, SharedPrefKey.PCON_STATE));
		// A missing or non-numeric stored value, including "null", maps to the default -1.
		return NumberUtils.toInt(pconState, -1);
	}

	public void setPconState(final int pconState) {
		SharedPreferencesUtils.putStringSharedPrefValue(mContext, SharedPrefKey.PCON_STATE, String.valueOf(pconState));
	}

	/**
	 * This instance method overwrites the static instance that getInstance returns to every
	 * caller.
	 */
	public void setParentalControlManager(final ParentalControlManager parentalControlManager){
		ParentalControlManager.parentalControlManager = parentalControlManager;
	}
}
