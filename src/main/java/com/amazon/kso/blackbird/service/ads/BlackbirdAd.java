/*
 * Abstract ad model shared by the ad types Jackson reads from responses. Placement, role, ids,
 * tracking URLs, time window, metadata and the creative-variant flag are bound to fixed JSON
 * names. Expiration is derived from expTime or ttlMinutes through private setters, while the cache
 * id and default-ad flag are handled only through JsonIgnore accessors. Lombok equals and hashCode
 * cover all these fields plus the superclass's, whereas isCreativelyEqual compares only ad id,
 * version and creative id.
 */
package com.amazon.kso.blackbird.service.ads;

import android.os.Parcelable;
import android.text.TextUtils;

import com.amazon.kso.blackbird.cevicheEvent.CevicheAd;
import com.amazon.kso.blackbird.service.BlackbirdCommonBase;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;

/**
 * Jackson picks the subclass from the "type" property, both in ad responses and in the JSON the
 * ad is parcelled and queued as. Fields are set by Jackson through the no-arg constructor.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		// The type name is not always the class name: "LauncherAd" reads as StaticImageAd.
		// Renaming a name here breaks reading JSON already written with it.
		@JsonSubTypes.Type(value = StaticImageAd.class, name = "LauncherAd"),
		@JsonSubTypes.Type(value = FeaturedRotatorAd.class, name = "FeaturedRotatorAd"),
		@JsonSubTypes.Type(value = TileAd.class, name = "TileAd"),
		@JsonSubTypes.Type(value = CevicheAd.class, name = "CevicheAd")
})
@EqualsAndHashCode(callSuper = true)
public abstract class BlackbirdAd extends BlackbirdCommonBase {

	//Ad Response JsonProperty names
	static final String PROP_PLACEMENT_NAME = "placementName";
	static final String PROP_CLICK_TRACKING_URL_NAME = "clickTrackingUrl";
	static final String PROP_IMPRESSION_URL_NAME = "impressionUrl";
	// Binds mAdRole under the JSON name "adRole".
	static final String PROP_AD_TYPE = "adRole";
	// ttlMinutes is read by setTtl and written by getTtl, not bound to the field directly.
	static final String PROP_TTL = "ttlMinutes";
	static final String PROP_AD_ID = "adId";
	static final String PROP_AD_VERSION = "adVersion";
	static final String PROP_CREATIVE_ID = "creativeId";
	static final String PROP_EXP_TIME = "expTime";
	static final String PROP_START_TIME = "startTime";
	static final String PROP_END_TIME = "endTime";
	static final String PROP_AD_SLOT = "adSlot";
	static final String PROP_AD_VARIANT = "adVariant";
	static final String PROP_AD_FORMAT = "adFormat";
	// Only the aviary metadata string is set by the full constructor; the blackbird one comes from
	// JSON alone.
	static final String PROP_AVIARY_METADATA = "additionalAviaryMetadataJsonString";
	static final String PROP_BLACKBIRD_METADATA = "additionalBlackbirdMetadataJsonString";
	static final String PROP_ADDITIONAL_INFO = "additionalInfo";
	static final String PROP_IS_CREATIVE_VARIANT_ENABLED = "isCreativeVariantEnabled";

	/**
	 * Reads any subclass: the "type" property in the parcelled JSON picks it.
	 */
	public static final Parcelable.Creator<BlackbirdAd> CREATOR = getCreator(BlackbirdAd.class);

	// Marks an ad that setCacheId has not yet given a cache id.
	private static final int UNKNOWN_CACHE_ID = -1;
	// Starts true and changes only through setIsDefaultAd; both of its accessors are JsonIgnore.
	protected boolean mIsDefaultAd = true;
	@JsonProperty(PROP_PLACEMENT_NAME)
	protected String mPlacementName;
	@JsonProperty(PROP_AD_TYPE)
	protected AdRole mAdRole;
	protected long mTtl;
	@JsonProperty(PROP_AD_ID)
	protected String mAdId;
	@JsonProperty(PROP_AD_VERSION)
	protected String mAdVersion;
	@JsonProperty(PROP_CREATIVE_ID)
	protected String mCreativeId;
	// Absolute time in epoch milliseconds, set only by setTtl or setExpirationTime. It stays 0
	// when neither property is present and positive.
	protected long mExpirationTime;
	@JsonProperty(PROP_CLICK_TRACKING_URL_NAME)
	protected String mClickTrackingUrl;
	@JsonProperty(PROP_IMPRESSION_URL_NAME)
	protected String mImpressionUrl;
	@JsonProperty(PROP_START_TIME)
	protected long mStartTime;
	@JsonProperty(PROP_END_TIME)
	protected long mEndTime;
	@JsonProperty(PROP_AD_SLOT)
	protected String mAdSlot;
	@JsonProperty(PROP_AD_VARIANT)
	protected String mAdVariant;
	@JsonProperty(PROP_AD_FORMAT)
	protected String mAdFormat;
	@JsonProperty(PROP_AVIARY_METADATA)
	protected String mAdditionalAviaryMetadataJsonString;
	@JsonProperty(PROP_BLACKBIRD_METADATA)
	protected String mAdditionalBlackbirdMetadataJsonString;
	@JsonProperty(PROP_ADDITIONAL_INFO)
	protected String mAdditionalInfo;
	@JsonProperty(PROP_IS_CREATIVE_VARIANT_ENABLED)
	protected boolean mIsCreativeVariantEnabled;
	protected long mCacheId = UNKNOWN_CACHE_ID;

	/**
	 * For Jackson, which then sets the fields from the JSON properties.
	 */
	protected BlackbirdAd() {
	}

	// Leaves ttl, expiration, version, tracking URLs and blackbird metadata unset, so an ad built
	// here has expiration 0 and null URLs.
	public BlackbirdAd(String placementName, AdRole adRole, long startTime, long endTime,
			String adId, String adSlot, String creativeId, String adVariant, String adFormat,
			String additionalAviaryMetadataJsonString, String additionalInfo) {
		mPlacementName = placementName;
		mAdRole = adRole;
		mStartTime = startTime;
		mEndTime = endTime;
		mAdId = adId;
		mAdSlot = adSlot;
		mCreativeId = creativeId;
		mAdVariant = adVariant;
		mAdFormat = adFormat;
		mAdditionalAviaryMetadataJsonString = additionalAviaryMetadataJsonString;
		mAdditionalInfo = additionalInfo;
	}

	/**
	 * With setExpirationTime, keeps the rule that an ad without a positive expTime expires
	 * ttlMinutes after it is read, whichever of the two properties comes first. An ad with neither
	 * (such as a CevicheAd) keeps expTime 0, so it reads back unchanged.
	 */
	@JsonProperty(PROP_TTL)
	private void setTtl(long timeToLive) {
		mTtl = timeToLive;
		// Example: ttlMinutes 30 read at 1,000,000 ms with no expTime yet gives 1,000,000 +
		// 1,800,000 = 2,800,000. A positive expTime read earlier is kept, and a ttl of 0 or less
		// never sets an expiration.
		if(mExpirationTime <= 0 && timeToLive > 0){
			mExpirationTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(mTtl);
		}
	}

	@JsonProperty(PROP_EXP_TIME)
	private void setExpirationTime(long expTime) {
		// A zero or negative expTime is ignored, so it never clears a ttl-derived time. When an ad
		// written with both properties is read back, the stored expTime wins in either order. If
		// it is read first, ttl then leaves it alone; if it is read second, it overwrites the
		// fresh ttl value.
		if(expTime > 0){
			mExpirationTime = expTime;
		}
	}
	
	// Two null ids, versions or creative ids count as equal through TextUtils.equals. Unlike
	// Lombok equals, placement, role, times and URLs are not compared.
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

	// Writes mTtl back under ttlMinutes, which the private setTtl reads.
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
	
	@JsonIgnore
	public boolean getIsDefaultAd(){
		return mIsDefaultAd;
	}
	
	public String getAdditionalAviaryMetadataJsonString() {
		return mAdditionalAviaryMetadataJsonString;
	}

	public String getAdditionalBlackbirdMetadataJsonString() {
		return mAdditionalBlackbirdMetadataJsonString;
	}

	@JsonProperty(PROP_IS_CREATIVE_VARIANT_ENABLED)
	public boolean isCreativeVariantEnabled() {
		return mIsCreativeVariantEnabled;
	}

	@Override
	public String toString(){
		// Lists only ids, placement and role; the service's impression and click logs print ads
		// through this.
		return "id=" + getAdId() +
				", v=" + getAdVersion() +
				", creative=" + getCreativeId() +
				", placement=" + getPlacementName() +
				", role=" + getAdRole();
	}
}
