/*
 * Converts an ad request context into the account details used for ad lookups. Launcher and App
 * Store contexts each carry account, pfm and cor values, and these are copied in that order into a
 * new AmazonAccountInfo.
 */
package com.amazon.kso.blackbird.clientEvents.handlers;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.AppStoreAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;

public abstract class BaseHandler {

  public AmazonAccountInfo convertAdRequestContextToAmazonAccountInfo(AdRequestContext adRequestContext) {
    if (adRequestContext instanceof LauncherAdRequestContext) {
      LauncherAdRequestContext launcherAdRequestContext = (LauncherAdRequestContext) adRequestContext;
      return new AmazonAccountInfo(launcherAdRequestContext.getAccount(), launcherAdRequestContext.getPfm(), launcherAdRequestContext.getCor());
    } else if (adRequestContext instanceof AppStoreAdRequestContext) {
      AppStoreAdRequestContext appStoreAdRequestContext = (AppStoreAdRequestContext) adRequestContext;
      return new AmazonAccountInfo(appStoreAdRequestContext.getAccount(), appStoreAdRequestContext.getPfm(), appStoreAdRequestContext.getCor());
    } else {
      // Any other context subtype gives null rather than an exception, and so does a null context,
      // because instanceof is false for null.
      return null;
    }
  }

}
