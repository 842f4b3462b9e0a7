/*
 * Collects shared string constants for the managed-property code: sync intent actions, version
 * parsing helpers, fallback texts for the persistent store, the JSON encoding name, group tags and
 * default URLs. The protected fields are reachable only from this package and subclasses.
 */
package com.amazon.kso.blackbird.arcus;

import java.util.regex.Pattern;

public class ArcusConstants {
	public static final String ACTION_SYNC = "com.amazon.kso.blackbird.arcus.action.ACTION_SYNC";
	public static final String ARCUS_SYNC_INTENT_ACTION = "com.amazon.kso.blackbird.arcus.action.ARCUS_SYNC";

	protected static final String VERSION_SPLITTER = "-";
	/**
	 * Group 1 captures the leading digits-dot-digits and ignores the rest, so "5.12-beta" yields
	 * "5.12". With matches, a bare "5" fails because a dot and a second run of digits are
	 * required.
	 */
	protected static final Pattern VERSION_REGEX = Pattern.compile("(\\d+\\.\\d+).*");

	protected static final String DEFAULT = "default";
	/**
	 * Text for a value that the persistent store could not supply.
	 */
	protected static final String NOT_AVAILABLE = "Not Available from persistent store.";

	/**
	 * Charset name for JSON bodies, in the form that Java charset lookups accept.
	 */
	public static final String ENCODING_DEFAULT_JSON = "utf-8";

	/**
	 * These group names are tags that a managed property may list in its groups; no
	 * ApsArcusManagedProperty constant lists any of them.
	 */
	public static final String GROUP_1P_JS_REPORT_RELATED = "1pJsReportRelated";

	public static final String GROUP_AD_REFRESH_RELATED = "adRefreshRelated";

	public static final String GROUP_AVIARY = "aviary";

	public static final String GROUP_BLACKBIRD_QUEUES = "blackbirdQueueRelated";

	public static final String GROUP_ATTRIBUTION = "attribution";

	public static final String GROUP_DFA3P = "dfa3p";

	public static final String GROUP_TIMESTAMP_RELATED = "timestampRelated";

	public static final String GROUP_DNA_SERVICE = "dnaService";

	public static final String GROUP_ARCUS_SYNC_RELATED = "arcusSyncRelated";

	public static final String GROUP_HTTP_CONNECTION_RELATED = "httpConnectionRelated";

	public static final String GROUP_METRIC_CONTROL_RELATED = "metricControlRelated";

	public static final String GROUP_REPORTING_RELATED = "reportingRelated";

	public static final String GROUP_MINERVA_RELATED = "miervaRelated";

	public static final String GROUP_SCREENSAVER_RELATED = "screensaverRelated";

	public static final String GROUP_SIS_RELATED = "sisRelated";

	public static final String GROUP_FEATURE_EXPERIMENT_RELATED = "featureExperimentRelated";

	public static final String GROUP_PIROUETTE_RELATED = "pirouetteRelated";

	public static final String GROUP_EVENT_DEDUPE_RELATED = "eventDedupeRelated";

	public static final String SCREEN_STATUS_RELATED = "screenRelated";

	public static final String GROUP_MARKETPLACE_CONFIGURATION_RELATED = "marketplaceConfigurationRelated";

	public static final String POWDER_METRIC_FLOW_RELATED = "powderMetricFlowRelated";

	/**
	 * Separator for values that pack several placement ad roles into one string.
	 */
	public static final String PLACEMENT_AD_ROLE_DELIMITER = ",";

	public static final String DEFAULT_1P_JS_URL =
			"https://cdn-reporting.example/v2.1/firstPartyReporting.min.js";

	public static final String DEFAULT_3P_JS_URL = "https://cdn-tracking.example/v1.0/dfa_like.min.js";

	/**
	 * Used as the default of ApsArcusManagedProperty.GET_BID_ENDPOINT.
	 */
	public static final String DEFAULT_GET_BID_URL = "https://aax-us.amazon-adsystem.com/e/vsdk/ads";

	public static final String COOKIE_CONSENT_RELATED = "cookieConsentRelated";

}
