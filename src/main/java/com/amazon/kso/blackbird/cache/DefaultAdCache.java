package com.amazon.kso.blackbird.cache;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.http.HttpManager;
import com.amazon.kso.blackbird.service.AdRole;
import com.amazon.kso.blackbird.service.BlackbirdAd;
import com.amazon.kso.blackbird.service.StaticImageAd;

import java.util.Collections;
import java.util.List;

/**
 * An implementation of IAdCache that does not save or restore any ads. A single default static image ad is returned
 * for any get.
 */
public class DefaultAdCache implements IAdCache {
  private static final String RES_TYPE_STRING_ARRAY = "array";

  static final int ARRAY_INDEX_ACCESSIBILITY_TEXT = 0;
  static final int ARRAY_INDEX_AD_ID = 1;
  static final int ARRAY_INDEX_IMAGE_URL = 2;
  static final int ARRAY_INDEX_INTENT_URL = 3;
  /**
   * Indexes the outer typed array. The other indices address the string array that this element
   * refers to.
   */
  private static final int ARRAY_INDEX_BANNER = 0;

  private final Context mContext;
  private final Resources mResources;

  public DefaultAdCache(final Context context) {
    mContext = context;
    mResources = mContext.getResources();
  }

  @Override
  public BlackbirdAd getAd(final String placementName, final AmazonAccountInfo amazonAccount) {
    // The per-account array name is "default_ad_" plus the lowercased pfm; for example, pfm "XY"
    // gives "default_ad_xy". getIdentifier returns 0 when no such array exists. The account and
    // its pfm must be non-null.
    int id = mResources
            .getIdentifier("default_ad_" + amazonAccount.getPfm().toLowerCase(), RES_TYPE_STRING_ARRAY, mContext.getPackageName());
    if (id == 0) {
      // We did not find a localized ad, so fall back to un-localized ad
      id = mResources.getIdentifier("default_ad", RES_TYPE_STRING_ARRAY, mContext.getPackageName());
    }
    // Load the default defaultAd from resource id
    TypedArray defaultData = mResources.obtainTypedArray(id);
    // If element 0 is not a resource reference, the result is 0 and getStringArray throws
    // Resources.NotFoundException.
    int banner_id = defaultData.getResourceId(ARRAY_INDEX_BANNER, 0);
    // The string array needs at least four entries, at indices 0 to 3.
    String[] defaultAdDataArray = mResources.getStringArray(banner_id);
    StaticImageAd defaultAd = new StaticImageAd(placementName, AdRole.DEFAULT, 0, 0,
            defaultAdDataArray[ARRAY_INDEX_ACCESSIBILITY_TEXT],
            defaultAdDataArray[ARRAY_INDEX_IMAGE_URL],
            defaultAdDataArray[ARRAY_INDEX_INTENT_URL],
            defaultAdDataArray[ARRAY_INDEX_AD_ID],
            "adVersion", "creativeId",
            HttpManager.getDefaultAdClickUri(amazonAccount).toString(),
            HttpManager.getDefaultAdImpressionUri(amazonAccount).toString());
    defaultAd.setIsDefaultAd(true);
    return defaultAd;
  }

  @Override
  public void put(final List<? extends BlackbirdAd> blackbirdAds) {
    // Nothing to do
  }

  @Override
  public void markUsed(final BlackbirdAd ad) {
    // Nothing to do
  }

  @Override
  public List<BlackbirdAd> getUsedAndExpiredAds(final long delay) {
    // Nothing to do
    return Collections.emptyList();
  }

  @Override
  public void clear() {
    // Nothing to do
  }

  @Override
  public void cleanup() {
    // Nothing to do
  }
}
