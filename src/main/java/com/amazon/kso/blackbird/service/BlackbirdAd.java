package com.amazon.kso.blackbird.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

public abstract class BlackbirdAd implements Parcelable {

	//Ad Response JsonProperty names
	static final String PROP_PLACEMENT_NAME = "placementName";
	static final String PROP_CLICK_TRACKING_URL_NAME = "clickTrackingUrl";
	static final String PROP_IMPRESSION_URL_NAME = "impressionUrl";
	static final String PROP_AD_TYPE = "adRole";
	static final String PROP_TTL = "ttlMinutes";
	static final String PROP_AD_ID = "adId";
	static final String PROP_AD_VERSION = "adVersion";
	static final String PROP_CREATIVE_ID = "creativeId";
	static final String PROP_EXP_TIME = "expTime";
	
	public static final Parcelable.Creator<BlackbirdAd> CREATOR = new Parcelable.Creator<BlackbirdAd>() {
		@Override
		public BlackbirdAd createFromParcel(Parcel in) {
			return in.readParcelable(BlackbirdAd.class.getClassLoader());
		}

		@Override
		public StaticImageAd[] newArray(int size) {
			return new StaticImageAd[size];
		}
	};

	private static final int UNKNOWN_CACHE_ID = -1;
	protected boolean mIsDefaultAd = true;
	protected final String mPlacementName;
	protected final AdRole mAdRole;
	protected final long mTtl;
	protected final String mAdId;
	protected final String mAdVersion;
	protected final String mCreativeId;
	protected final long mExpirationTime;
	protected final String mClickTrackingUrl;
	protected final String mImpressionUrl;
	protected long mCacheId;

	public BlackbirdAd(String placementName, AdRole adRole, long timeToLive,
			long expTime, String adId, String adVersion, String creativeId,
			String clickTrackingUrl, String impressionUrl) {
		mPlacementName = placementName;
		mAdRole = adRole;
		mTtl = timeToLive;
		mAdId = adId;
		mAdVersion = adVersion;
		mCreativeId = creativeId;
		mClickTrackingUrl = clickTrackingUrl;
		mImpressionUrl = impressionUrl;
		if(expTime <= 0){
			mExpirationTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(mTtl);
		}else{
			mExpirationTime = expTime;
		}
		mCacheId = UNKNOWN_CACHE_ID;
	}
	
	public boolean isCreativelyEqual(BlackbirdAd other){
		if(this == other){
			return true;
		}
		
		if(other == null){
			return false;
		}
		
		if(!TextUtils.equals(mAdId, other.mAdId) 
				|| !TextUtils.equals(mAdVersion, other.mAdVersion)
				|| !TextUtils.equals(mCreativeId, other.mCreativeId)){
			return false;
		}
		
		return true;
	}

	@JsonIgnore
	public long getCacheId() {
		return mCacheId;
	}

	@JsonIgnore
	public void setCacheId(long cacheId) {
		mCacheId = cacheId;
	}

	public String getPlacementName() {
		return mPlacementName;
	}

	public AdRole getAdRole() {
		return mAdRole;
	}

	@JsonProperty(PROP_TTL)
	public long getTtl() {
		return mTtl;
	}

	public String getAdId() {
		return mAdId;
	}

	public String getAdVersion() {
		return mAdVersion;
	}

	public String getCreativeId() {
		return mCreativeId;
	}

	@JsonProperty(PROP_EXP_TIME)
	public long getExpirationTime() {
		return mExpirationTime;
	}

	public String getClickTrackingUrl() {
		return mClickTrackingUrl;
	}

	public String getImpressionUrl() {
		return mImpressionUrl;
	}
	
	@JsonIgnore
	public void setIsDefaultAd(boolean isDefaultAd){
		mIsDefaultAd = isDefaultAd;
	}
	
	public boolean getIsDefaultAd(){
		return mIsDefaultAd;
	}
	
	protected abstract void writeToParcelImpl(Parcel parcel, int flags);
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// store class name before delegating to derived class
		String className = getClass().getName();
		parcel.writeString(className);
		writeToParcelImpl(parcel, flags);
	}
	
	@Override
	public String toString(){
		return "id=" + getAdId() +
				", v=" + getAdVersion() +
				", creative=" + getCreativeId() +
				", placement=" + getPlacementName() +
				", role=" + getAdRole();
	}
}
