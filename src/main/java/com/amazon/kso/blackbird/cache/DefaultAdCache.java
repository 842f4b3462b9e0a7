package com.amazon.kso.blackbird.cache;

import android.content.Context;
import android.content.res.Resources;
import android.net.NetworkInfo;

import com.amazon.kso.blackbird.R;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.http.HttpManager;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.service.StationContext;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * An implementation of IAdCache that does not save or restore any ads. The Pirouette default banner ad and default
 * tile ads of res/raw are returned for any get of a Pirouette placement.
 */
public class DefaultAdCache implements IAdCache {
  private static final String PROP_CLICK_TRACKING_URL = "clickTrackingUrl";
  private static final String PROP_IMPRESSION_URL = "impressionUrl";

  private final Context mContext;
  private final Resources mResources;

  public DefaultAdCache(final Context context) {
    mContext = context;
    mResources = mContext.getResources();
  }

  @Override
  public List<BlackbirdAd> getAds(final String placementName, final AmazonAccountInfo amazonAccount) {
    // Only the Pirouette placements, the values of the Pirouette placement map, have default ads.
    // Any other placement gets null, so its GetAd handler forces a refresh.
    if (!ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getMap(BlackbirdArcusManagedProperty.PIROUETTE_PLACEMENT_MAP)
            .containsValue(placementName)) {
      return null;
    }
    // The banner comes first, then the tiles in the order the file lists them. The files are read
    // on every call, because deserializePirouetteDefaultAd changes the node it is given.
    final List<BlackbirdAd> defaultAds = new ArrayList<BlackbirdAd>();
    defaultAds.add(getDefaultAd(readRawJson(R.raw.pirouette_default_banner_ad), placementName, amazonAccount));
    for (final JsonNode tileAdNode : readRawJson(R.raw.pirouette_default_tile_ads)) {
      defaultAds.add(getDefaultAd(tileAdNode, placementName, amazonAccount));
    }
    return defaultAds;
  }

  @Override
  public List<BlackbirdAd> getEpgAds(final AmazonAccountInfo amazonAccountInfo, final String placementName,
          final NetworkInfo.State state, final List<StationContext> stationContexts, final int currentChannelIndex) {
    // There are no default EPG ads
    return null;
  }

  /**
   * The default ad is tracked through the default ad click and impression uris of the account, so
   * the account and its pfm must be non-null.
   */
  private BlackbirdAd getDefaultAd(final JsonNode defaultAdNode, final String placementName, final AmazonAccountInfo amazonAccount) {
    ((ObjectNode) defaultAdNode).put(PROP_CLICK_TRACKING_URL, HttpManager.getDefaultAdClickUri(amazonAccount).toString());
    ((ObjectNode) defaultAdNode).put(PROP_IMPRESSION_URL, HttpManager.getDefaultAdImpressionUri(amazonAccount).toString());
    final BlackbirdAd defaultAd = BlackbirdJsonProcessor.deserializePirouetteDefaultAd(defaultAdNode, placementName);
    defaultAd.setIsDefaultAd(true);
    return defaultAd;
  }

  @SneakyThrows
  private JsonNode readRawJson(final int rawId) {
    try (InputStream inputStream = mResources.openRawResource(rawId)) {
      return BlackbirdJsonProcessor.getObjectMapper().readTree(inputStream);
    }
  }

  @Override
  public void insertAd(final List<? extends BlackbirdAd> blackbirdAds) {
    // Nothing to do
  }

  @Override
  public void markAdUsed(final BlackbirdAd ad) {
    // Nothing to do
  }

  @Override
  public void removeAd(final String placementName, final AdRole adRole) {
    // Nothing to do
  }

  @Override
  public List<BlackbirdAd> getUsedAndExpiredAds(final long delay) {
    // Nothing to do
    return Collections.emptyList();
  }

  @Override
  public List<BlackbirdAd> getUsedAndExpiredAdsForPeriodicRefresh(final long delay) {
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
