/*
 * Keeps one in-memory DeviceAttributes built from a COR, a PFM and a directed id. It saves that
 * record as JSON in shared preferences and broadcasts it to a fixed list of client packages when
 * it changes. Values come first from the account info, then from the held attributes, then from
 * separate COR, PFM and ACCOUNT preference entries. getDeviceAttributes rebuilds from an ad
 * request context, getOrUpdateDeviceAttributes builds only when nothing is held, and
 * updateClientConfigs rebuilds from the account and broadcasts only on a difference. All three
 * share mDeviceAttributes, so whichever ran last decides what updateClientConfigs compares
 * against.
 */
package com.amazon.kso.blackbird.clientConfigs;

import android.content.Context;
import android.content.Intent;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.http.AviaryHttpUtils;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.AppStoreClientContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.utils.JacksonUtil;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeviceAttributesManager {
    private static final Logger logger = new Logger("kso.DeviceAttributesManager");
    /**
     * Created by the first getInstance call and then returned by every later call.
     */
    private static DeviceAttributesManager instance = null;
    private Context mContext;
    /**
     * Last attributes built or loaded, or null until a public method or the stored-preference load
     * fills it; getCorPfmAndDirectedId reads it as its second source.
     */
    private DeviceAttributes mDeviceAttributes;
    /**
     * Each package here gets its own broadcast from sendClientBroadcast, in list order.
     */
    private static final List<String> pkgList = new ArrayList<String>() {
        {
            add("com.amazon.tv.launcher");
            add("com.amazon.venezia");
            add("com.amazon.ceviche");
        }
    };
    /**
     * Action and extra key of the config broadcast; the extra carries the attributes serialized as
     * JSON.
     */
    private static final String INTENT_ACTION = "com.amazon.kso.CONFIG_SYNC_ACTION";
    private static final String DEVICE_ATTRIBUTES = "deviceAttributes";
    private AmazonAccountManager mAmazonAccountManager;
    /**
     * Keys of the map built by getCorPfmAndDirectedId and read back by its callers in this class.
     */
    private static final String corKey = "cor";
    private static final String pfmKey = "pfm";
    private static final String directedIdKey = "directedId";

    /**
     * Singleton constructor
     *
     * @param mContext - application context object used for shared preferences
     */
    private DeviceAttributesManager(Context mContext, AmazonAccountManager amazonAccountManager) {
        this.mContext = mContext;
        mAmazonAccountManager = amazonAccountManager;
    }

    private DeviceAttributes createNewDeviceAttributes(String cor, String pfm, String directedId) {
        return AviaryHttpUtils.createDeviceAttributes(mContext, cor, pfm, directedId);
    }

    /**
     * Identify which COR, PFM, and directedId should be sent in the device attributes struct It's
     * obtained in this order of priority: 1. From AmazonAccountInfo 2. From current device config
     * object 3. Default empty value
     */
    private HashMap<String, String> getCorPfmAndDirectedId() {
        HashMap<String, String> ret = new HashMap<String, String>();
        AmazonAccountInfo amazonAccountInfo = mAmazonAccountManager.getAmazonAccountInfo();
        // The account counts only when its COR is non-empty, and then its PFM and account are
        // taken as they are, even if empty, with no per-field mixing from the held attributes. For
        // example, an account COR that is empty while nothing is held yields three empty strings,
        // which callers may then replace from preferences.
        if (amazonAccountInfo != null && StringUtils.isNotEmpty(amazonAccountInfo.getCor())) {
            ret.put(corKey, amazonAccountInfo.getCor());
            ret.put(pfmKey, amazonAccountInfo.getPfm());
            ret.put(directedIdKey, amazonAccountInfo.getAccount());
        } else {
            if (mDeviceAttributes != null) {
                ret.put(corKey, mDeviceAttributes.getCor());
                ret.put(pfmKey, mDeviceAttributes.getPfm());
                ret.put(directedIdKey, mDeviceAttributes.getDirectedId());
            } else {
                ret.put(corKey, "");
                ret.put(pfmKey, "");
                ret.put(directedIdKey, "");
            }
        }
        return ret;
    }

    public static DeviceAttributesManager getInstance(Context context,
            AmazonAccountManager amazonAccountManager) {
        // Later calls return the existing instance and ignore both arguments.
        if (instance == null) {
            instance = new DeviceAttributesManager(context, amazonAccountManager);
        }
        return instance;
    }

    private String getJson(DeviceAttributes deviceAttributes) {
        // This stays empty when serialization fails, so callers get an empty string instead of an
        // exception.
        String json = "";
        ObjectMapper mapper = JacksonUtil.getObjectMapper();

        try {
            json = mapper.writeValueAsString(deviceAttributes);
        } catch (JsonProcessingException e) {
            // On user builds only the exception class name is logged, not the full exception.
            if (Logger.isUserBuild()) {
                logger.error("getJson", "Received exception while serializing DeviceAttributes",
                        e.getClass().getName());
            } else {
                logger.error("getJson", "Received exception while serializing DeviceAttributes", e);
            }

        }
        return json;
    }

    /**
     * Get the device attributes from shared preferences
     */
    private DeviceAttributes getSharedPrefDeviceAttributes() {
        String json = SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                SharedPrefKey.DEVICE_ATTR);
        ObjectMapper mapper = JacksonUtil.getObjectMapper();
        DeviceAttributes deviceAttributes = null;

        try {
            // An absent or empty stored value, including the empty string saved after a
            // serialization failure, yields null instead of a parse error.
            if (!StringUtils.isEmpty(json)) {
                deviceAttributes = mapper.readValue(json, DeviceAttributes.class);
            }
        } catch (IOException e) {
            if (Logger.isUserBuild()) {
                logger.error(
                        "getSharedPrefDeviceAttributes",
                        "Received exception while de-serializing DeviceAttributes",
                        e.getClass().getName());
            } else {
                logger.error("getSharedPrefDeviceAttributes",
                        "Received exception while de-serializing DeviceAttributes", e);
            }

        }
        // Null when nothing is stored or parsing failed.
        return deviceAttributes;
    }

    private void sendClientBroadcast(DeviceAttributes deviceAttributes) {
        String json = getJson(deviceAttributes);
        logger.debug("sendClientBroadcast", "Device attributes sent to client is :" + json);
        // Empty JSON means serialization failed, so no package is sent anything.
        if (!(StringUtils.isEmpty(json))) {
            for (String pkg : pkgList) {
                sendClientBroadcastForPackage(pkg, json);
            }
        }
    }

    private void sendClientBroadcastForPackage(String pkg, String json) {
        Intent intent = new Intent(INTENT_ACTION);
        intent.setPackage(pkg);
        intent.putExtra(DEVICE_ATTRIBUTES, json);
        logger.debug("sendClientBroadcast", "Sending device attributes broadcast to " + pkg);
        // Only receivers in the target package that hold this permission get the intent.
        mContext.sendBroadcast(intent, "com.amazon.kso.blackbird.permission.RECEIVE_CONFIG_UPDATE");
    }

    private void updateSharedPrefDeviceAttributes(DeviceAttributes deviceAttributes) {
        // A serialization failure stores an empty string, which getSharedPrefDeviceAttributes
        // later treats as no stored attributes.
        String json = getJson(deviceAttributes);
        SharedPreferencesUtils
                .putStringSharedPrefValue(mContext, SharedPrefKey.DEVICE_ATTR, json);
    }

    /**
     * Computes device attributes from the given ad request context. This also updates shared
     * preferences with the device attributes computed from the context.
     */
    public DeviceAttributes getDeviceAttributes(AdRequestContext adRequestContext) {
        String cor = null;
        String pfm = null;
        String directedId = null;
        // Launcher contexts supply all three values. App store contexts supply no directed id, so
        // it always comes from the ACCOUNT preference. Any other context type leaves all three
        // null, so every value comes from preferences.
        if (adRequestContext instanceof LauncherAdRequestContext) {
            LauncherAdRequestContext launcherAdRequestContext = (LauncherAdRequestContext) adRequestContext;
            cor = launcherAdRequestContext.getCor();
            pfm = launcherAdRequestContext.getPfm();
            directedId = launcherAdRequestContext.getAccount();
        } else if (adRequestContext instanceof AppStoreClientContext) {
            AppStoreClientContext appStoreClientContext = (AppStoreClientContext) adRequestContext;
            cor = appStoreClientContext.getCor();
            pfm = appStoreClientContext.getPfm();
            directedId = null;
        }

        // Fall back to the values stored in shared preferences
        if (StringUtils.isEmpty(cor)) {
            cor = SharedPreferencesUtils.getStringSharedPrefValue(mContext, SharedPrefKey.COR);
        }
        if (StringUtils.isEmpty(pfm)) {
            pfm = SharedPreferencesUtils.getStringSharedPrefValue(mContext, SharedPrefKey.PFM);
        }
        if (StringUtils.isEmpty(directedId)) {
            directedId = SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                    SharedPrefKey.ACCOUNT);
        }

        DeviceAttributes deviceAttributes = createNewDeviceAttributes(cor, pfm, directedId);
        // Replacing the held attributes here without a broadcast means the next
        // updateClientConfigs compares against these values, not against what clients last
        // received.
        mDeviceAttributes = deviceAttributes;
        updateSharedPrefDeviceAttributes(deviceAttributes);
        return mDeviceAttributes;
    }

    /**
     * Returns the current device attributes as JSON, creating and storing them if not yet present.
     */
    public String getOrUpdateDeviceAttributes() {
        // A build happens only while nothing is held; otherwise the call just serializes the held
        // attributes. With nothing held, getCorPfmAndDirectedId returns the account values or
        // empty strings, and each empty value is then replaced from its own preference entry.
        if (mDeviceAttributes == null) {
            DeviceAttributes deviceAttributes;
            HashMap<String, String> corPfmDirectedIdMap = getCorPfmAndDirectedId();
            String currentCor = corPfmDirectedIdMap.get(corKey);
            String currentPfm = corPfmDirectedIdMap.get(pfmKey);
            String currentDirectedId = corPfmDirectedIdMap.get(directedIdKey);

            // Fall back to the values stored in shared preferences
            if (StringUtils.isEmpty(currentCor)) {
                currentCor = SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                        SharedPrefKey.COR);
                corPfmDirectedIdMap.put(corKey, currentCor);
            }
            if (StringUtils.isEmpty(currentPfm)) {
                currentPfm = SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                        SharedPrefKey.PFM);
                corPfmDirectedIdMap.put(pfmKey, currentPfm);
            }
            if (StringUtils.isEmpty(currentDirectedId)) {
                currentDirectedId = SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                        SharedPrefKey.ACCOUNT);
                corPfmDirectedIdMap.put(directedIdKey, currentDirectedId);
            }

            deviceAttributes = createNewDeviceAttributes(currentCor, currentPfm, currentDirectedId);
            mDeviceAttributes = deviceAttributes;
            updateSharedPrefDeviceAttributes(deviceAttributes);
        }
        // May return an empty string if serialization fails.
        return getJson(mDeviceAttributes);
    }

    /**
     * Recomputes the device attributes and, if they changed, stores them and broadcasts them to
     * the client packages.
     */
    public void updateClientConfigs() {
        // Loading the stored attributes first means that with no account COR a fresh instance
        // keeps their values, and a restart with unchanged values does not rebroadcast.
        if (mDeviceAttributes == null) {
            mDeviceAttributes = getSharedPrefDeviceAttributes();
        }

        // With no account COR this returns the held attributes' values, so the rebuilt attributes
        // repeat them.
        HashMap<String, String> corPfmDirectedIdMap = getCorPfmAndDirectedId();
        String currentCor = corPfmDirectedIdMap.get(corKey);
        String currentPfm = corPfmDirectedIdMap.get(pfmKey);
        String currentDirectedId = corPfmDirectedIdMap.get(directedIdKey);

        DeviceAttributes deviceAttributesToBeUpdated = createNewDeviceAttributes(currentCor,
                currentPfm, currentDirectedId);

        // A change is detected with DeviceAttributes.equals, and a null result from
        // createNewDeviceAttributes leaves the held attributes in place. For example, if the
        // stored COR, PFM and directed id are loaded and the account has no COR, the same three
        // values are rebuilt, so nothing is stored or sent.
        if (deviceAttributesToBeUpdated != null
                && !deviceAttributesToBeUpdated.equals(mDeviceAttributes)) {
            mDeviceAttributes = deviceAttributesToBeUpdated;
            // Storing before broadcasting keeps the preference copy in step with what clients are
            // told.
            updateSharedPrefDeviceAttributes(mDeviceAttributes);
            sendClientBroadcast(mDeviceAttributes);
        }
    }
}
