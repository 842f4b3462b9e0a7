/*
 * Turns ad, metadata and queue-event JSON into model objects with one shared Jackson ObjectMapper,
 * and writes models back out as JSON. Ad payloads are read as trees first, so the code can fill in
 * a missing "type", flatten the aviary metadata object to text, and move pixel URLs of default or
 * empty ads into InstrPixelUrlCache before binding to BlackbirdAd. Metadata readers bind the whole
 * object, then re-read the tree to rebuild the third-party provider list from typed entries. The
 * metadata and list readers log and return null on failure, while the single-ad, queue-event and
 * write methods let exceptions reach the caller.
 */
package com.amazon.kso.blackbird.json;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.cache.InstrPixelUrlCache;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.StaticImageAd;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes Blackbird related JSON.
 */
public class BlackbirdJsonProcessor {
    /**
     * Filled in as the "type" of any ad whose "type" is missing or empty, so every ad tree reaches
     * BlackbirdAd binding with a non-empty type.
     */
    private static final String DEFAULT_AD_TYPE = "LauncherAd";
    private static final String PROP_AD_ID = "adId";
    private static final String PROP_AD_TYPE = "type";
    private static final String PROP_INSTR_PIXEL = "instrPixelUrl";
    private static final String PROP_IS_DEFAULT_AD = "isDefaultAd";
    private static final String PROP_PLACEMENT_NAME = "placementName";
    private static final String PROP_TILE_POSITION = "tilePosition";
    private static final String THIRD_PARTY_PROVIDER_TYPE = "type";
    private static final String TILE_AD = "TileAd";
    static final String PROP_ADS = "ads";
    static final String PROP_AVIARY_METADATA = "additionalAviaryMetadataJsonString";
    static final String PROP_THIRD_PARTY_PROVIDERS = "ThreePProviders";
    private static final Logger LOG = new Logger("kso.BlackbirdJsonProcessor");
    /**
     * Shared by every read and write here and returned by getObjectMapper, so any reconfiguration
     * affects all of them. Unknown fields are ignored, enums are matched by their toString text,
     * and an unrecognised enum value becomes null instead of failing.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

    /**
     * Reads one ad payload, which must be a JSON object because the tree is cast to ObjectNode. It
     * defaults a missing or empty "type" to LauncherAd and binds the result as BlackbirdAd; errors
     * propagate to the caller.
     */
    public static BlackbirdAd deseralizeAdPolymorphically(byte[] adPayLoad) throws IOException {
        final ObjectNode jsonAdNode = (ObjectNode) OBJECT_MAPPER.readTree(adPayLoad);
        if (jsonAdNode.get(PROP_AD_TYPE) == null || StringUtils.isEmpty(jsonAdNode.get(PROP_AD_TYPE).asText())) {
            jsonAdNode.put(PROP_AD_TYPE, DEFAULT_AD_TYPE);
        }
        return OBJECT_MAPPER.treeToValue(jsonAdNode, BlackbirdAd.class);

    }

    public static BlackbirdAd deserializeAd(byte[] adPayLoad) throws IOException {
        return OBJECT_MAPPER.readValue(adPayLoad, StaticImageAd.class);
    }

    /**
     * Returns null for null, empty or literal "null" input, and also when parsing fails, in which
     * case the error is logged.
     */
    public static AdditionalAviaryMetadata deserializeAviaryMetadata(String jsonString) {
        AdditionalAviaryMetadata aviaryMetadata = null;
        if (!StringUtils.isEmpty(jsonString) && !jsonString.equals("null")) {
            try {
                aviaryMetadata = OBJECT_MAPPER.readValue(jsonString, AdditionalAviaryMetadata.class);
                // The string is parsed a second time as a tree so that the providers bound by the
                // constructor can be replaced with the filtered list; if "ThreePProviders" is
                // absent, the list becomes empty.
                final JsonNode node = OBJECT_MAPPER.readTree(jsonString);
                aviaryMetadata.setThirdPartyProviders(deserializeThirdPartyProviders(node.get(PROP_THIRD_PARTY_PROVIDERS)));
            } catch (IOException ioe) {
                LOG.error("deserializeAviaryMetadata", "Error deserializeAviaryMetadata json response: " + ioe.getMessage(), ioe);
                return null;
            }
        }
        return aviaryMetadata;
    }

    /**
     * Unlike the aviary reader, this method gives the text "null" no special treatment; a parse
     * failure is logged and yields null through the unset variable.
     */
    public static AdditionalBlackbirdMetadata deserializeBlackbirdMetadata(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }

        AdditionalBlackbirdMetadata metadata = null;
        try {
            metadata = OBJECT_MAPPER.readValue(jsonString, AdditionalBlackbirdMetadata.class);
        } catch (IOException ioe) {
            LOG.error("deserializeBlackbirdMetadata", "Error deserializeBlackbirdMetadata json response: " + ioe.getMessage(), ioe);
        }
        return metadata;
    }

    public static BlackbirdQueueEvent deserializeBlackbirdQueueEvent(byte[] queueEventPayload) throws IOException {
        final ObjectNode jsonQueueEventNode = (ObjectNode) OBJECT_MAPPER.readTree(queueEventPayload);
        return OBJECT_MAPPER.treeToValue(jsonQueueEventNode, BlackbirdQueueEvent.class);
    }

    @SneakyThrows
    public static BlackbirdAd deserializePirouetteDefaultAd(JsonNode jsonAdNode, String iventoryName) {
        final ObjectNode defaultAdNode = (ObjectNode) jsonAdNode;

        defaultAdNode.put(PROP_PLACEMENT_NAME, iventoryName);
        // Expiry is 30 minutes ahead in epoch milliseconds; at now = 1000000 it is 2800000.
        defaultAdNode.put("expTime", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30));
        return OBJECT_MAPPER.treeToValue(defaultAdNode, BlackbirdAd.class);
    }

    /**
     * Returns null for null, empty or "null" input and on any parse error, which is logged.
     */
    public static ReportMetadata deserializeReportMetadata(String jsonString) {
        if (StringUtils.isEmpty(jsonString) || jsonString.equals("null")) {
            return null;
        }

        ReportMetadata metadata = null;
        try {
            metadata = OBJECT_MAPPER.readValue(jsonString, ReportMetadata.class);
            final JsonNode node = OBJECT_MAPPER.readTree(jsonString);
            // As in deserializeAviaryMetadata, the tree is re-read so that the bound providers are
            // replaced by the type-filtered list, which is empty if the key is absent.
            metadata.setThirdPartyProviders(deserializeThirdPartyProviders(node.get("threePProviders")));
        } catch (IOException ioe) {
            LOG.error("deserializeReportMetadata", "Error deserializeReportMetadata json response: " + ioe.getMessage(), ioe);
            return null;
        }
        return metadata;
    }

    /**
     * Expects the ad list wrapped under an "ads" field and binds every element as StaticImageAd,
     * with no type defaulting or pixel handling. An IOException is logged with its message only,
     * and null is returned.
     */
    public static List<BlackbirdAd> deserializeResponse(InputStream adResponsePayload) {
        try {
            return OBJECT_MAPPER
                    .reader(new TypeReference<List<StaticImageAd>>() {})
                    .<List<BlackbirdAd>>withRootName(PROP_ADS)
                    .readValue(adResponsePayload);
        } catch (IOException e) {
            LOG.error("deserializeResponse", "Error deserializing json response: " + e.getMessage());
        }
        return null;
    }

    /**
     * Main ad response path: each element of "ads" is checked for pixel-only cases, normalised,
     * then bound as BlackbirdAd. It returns null when "ads" is not an array. A missing "ads"
     * field, or a field that getInstrPixelMap needs, raises NullPointerException; that and
     * IOException are counted in both metrics recorders under "GetAdsResponse", logged, and also
     * end in null.
     */
    public static List<BlackbirdAd> deserializeResponsePolymorphically(InputStream adResponsePayload, Context context) {
        try {
            JsonNode rootNode = OBJECT_MAPPER.readTree(adResponsePayload);
            final JsonNode adsNode = rootNode.get(PROP_ADS);
            if (adsNode.isArray()) {
                final List<BlackbirdAd> ads = new ArrayList<>();
                for (final ObjectNode jsonAdNode : (Iterable<ObjectNode>) (Iterable) adsNode) {
                    // A default TileAd that has a pixel URL has the URL cached under the placement
                    // and tile position and removed from the node, but the ad itself is still
                    // bound and returned.
                    if (isDefaultTileAdWithInstrPixelUrl(jsonAdNode)) {
                        insertInstrPixelUrlForDefaultAd(getInstrPixelMap(jsonAdNode, true), context);
                        jsonAdNode.remove(PROP_INSTR_PIXEL);
                    }
                    // An element whose adId is explicitly null but which has a pixel URL is cached
                    // under its plain placement name and skipped, so it never appears in the
                    // result. A tile ad from the previous step cannot match here, because its adId
                    // is non-null and its pixel field was just removed.
                    if (isEmptyInlineAdWithInstrPixelUrl(jsonAdNode)) {
                        insertInstrPixelUrlForDefaultAd(getInstrPixelMap(jsonAdNode, false), context);
                        continue;
                    }
                    if (jsonAdNode.get(PROP_AD_TYPE) == null || StringUtils.isEmpty(jsonAdNode.get(PROP_AD_TYPE).asText())) {
                        jsonAdNode.put(PROP_AD_TYPE, DEFAULT_AD_TYPE);
                    }
                    // Replaces the nested aviary metadata object with its JSON text, which
                    // deserializeAviaryMetadata can parse back later.
                    if (jsonAdNode.get(PROP_AVIARY_METADATA) != null) {
                        jsonAdNode.put(PROP_AVIARY_METADATA, jsonAdNode.get(PROP_AVIARY_METADATA).toString());
                    }
                    final BlackbirdAd ad = OBJECT_MAPPER.treeToValue(jsonAdNode, BlackbirdAd.class);
                    ads.add(ad);
                }
                return ads;
            }
        } catch (IOException | NullPointerException e) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.DESERIALIZATION_RESPONSE_ERROR, new String[]{"GetAdsResponse"});
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.DESERIALIZATION_RESPONSE_ERROR.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                put(MinervaMetricDimensions.SOURCE, "GetAdsResponse");
            }}));
            LOG.error("deserializeResponsePolymorphically", "Error in deserializeResponsePolymorphically. Json response is: " + e.getMessage(), e);
        }
        return null;
    }

    @SneakyThrows
    private static List<ThirdPartyProvider> deserializeThirdPartyProviders(final JsonNode node) {
        final List<ThirdPartyProvider> thirdPartyProviders = new ArrayList<>();
        // Providers without a type are skipped.
        if (node != null && node.isArray()) {
            for (final ObjectNode jsonThirdPartyProviderNode : (Iterable<ObjectNode>) (Iterable) node) {
                if (jsonThirdPartyProviderNode.get(THIRD_PARTY_PROVIDER_TYPE) != null && !StringUtils.isEmpty(jsonThirdPartyProviderNode.get(THIRD_PARTY_PROVIDER_TYPE).asText())) {
                    thirdPartyProviders.add(OBJECT_MAPPER.treeToValue(jsonThirdPartyProviderNode, ThirdPartyProvider.class));
                }
            }
        }
        return thirdPartyProviders;
    }

    /**
     * Returns a one-entry map from placement key to the ad's pixel URL. Tile ads join
     * placementName, an underscore and the JSON text of tilePosition, so placement "home" with
     * position 2 gives "home_2". A missing pixel, placementName or tile position field throws
     * NullPointerException.
     */
    public static HashMap<String, String> getInstrPixelMap(ObjectNode jsonAdNode, boolean isTileAd) {
        final String instrPixel = jsonAdNode.get(PROP_INSTR_PIXEL).asText();
        String placement;
        if (isTileAd) {
            placement = jsonAdNode.get(PROP_PLACEMENT_NAME).asText() + "_" + jsonAdNode.get(PROP_TILE_POSITION).toString();
        } else {
            placement = jsonAdNode.get(PROP_PLACEMENT_NAME).asText();
        }
        final HashMap<String, String> insertionMap = new HashMap<String, String>() {{
            put(placement, instrPixel);
        }};
        return insertionMap;
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * Writes the placement-to-URL entries into the InstrPixelUrlCache instance returned by
     * getInstance for this context.
     */
    public static void insertInstrPixelUrlForDefaultAd(HashMap<String, String> insertionMap, Context context) {
        final InstrPixelUrlCache instrPixelUrlCache = InstrPixelUrlCache.getInstance(context);
        instrPixelUrlCache.insertInstrPixelUrl(insertionMap);
    }

    /**
     * path() yields a missing node for absent fields, so an absent type or isDefaultAd just fails
     * the test instead of throwing.
     */
    public static boolean isDefaultTileAdWithInstrPixelUrl(ObjectNode jsonAdNode) {
        return jsonAdNode.hasNonNull(PROP_AD_ID) && TILE_AD.equals(jsonAdNode.path(PROP_AD_TYPE).asText()) && jsonAdNode.path(PROP_IS_DEFAULT_AD).asBoolean() && jsonAdNode.hasNonNull(PROP_INSTR_PIXEL);
    }

    /**
     * Only an adId that is present with an explicit JSON null counts; an absent adId does not.
     */
    public static boolean isEmptyInlineAdWithInstrPixelUrl(ObjectNode jsonAdNode) {
        return jsonAdNode.has(PROP_AD_ID) && jsonAdNode.get(PROP_AD_ID).isNull() && jsonAdNode.hasNonNull(PROP_INSTR_PIXEL);
    }

    /**
     * Scans every index and treats any element that cannot be read as an int as defaultValue. With
     * value 0 and defaultValue 0, the array ["a", 5] returns true because "a" reads as 0; a null
     * array returns false.
     */
    public static boolean jsonArrayContainsInt(JSONArray data, int value, int defaultValue) {
        if (data == null) {
            return false;
        }

        for (int i = 0; i < data.length(); i++) {
            if (data.optInt(i, defaultValue) == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null and empty strings are skipped, so the key is left untouched rather than written with an
     * empty value.
     */
    public static void putNonEmptyValueInJSON(JSONObject jsonObject, String key, String value) {
        if (StringUtils.isNotEmpty(value)) {
            putValueInJSON(jsonObject, key, value);
        }
    }

    /**
     * Put failures are logged and swallowed, so the caller carries on with that key unchanged.
     */
    public static void putValueInJSON(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            LOG.error("putValueInJSON", "Error putting string in json object");
        }
    }

    public static void putValueInJSON(JSONObject jsonObject, String key, boolean value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            LOG.error("putValueInJSON", "Error putting boolean in json object");
        }
    }

    /**
     * Returns an empty string rather than null when serialisation fails, after logging the error.
     */
    public static String serializeBlackbirdMetadata(AdditionalBlackbirdMetadata additionalMetadata) {
        String metadataJSONString = "";
        try {
            metadataJSONString = OBJECT_MAPPER.writer().writeValueAsString(additionalMetadata);
        } catch (IOException ioe) {
            LOG.error("serializeBlackbirdMetadata", "Error serializeBlackbirdMetadata json response: " + ioe.getMessage(), ioe);
        }
        return metadataJSONString;
    }

    @SneakyThrows
    public static byte[] writeJson(Object source) throws IOException {
        return OBJECT_MAPPER
                .writer()
                .writeValueAsBytes(source);
    }

    @SneakyThrows
    public static String writeJsonAsString(Object source) throws IOException {
        return OBJECT_MAPPER
                .writer()
                .writeValueAsString(source);
    }
}
