/*
 * Defines the catalogue of metrics as enum constants, each pairing a lowercase metric name with a
 * schema id, and builds MinervaMetricDef objects from them. Definitions can also come from
 * colon-delimited strings such as the PMET_ constants. The parser splits these into a name, a
 * schema id, string dimensions and predefined keys, and caches the result by input string in a
 * shared concurrent map. The getMetricsWithDimensions overloads then attach dimensions or
 * predefined keys to an existing definition in place. The nested PREDEFINED table resolves short
 * names to Predefined values while parsing.
 */
package com.amazon.kso.blackbird.minerva;

import com.amazon.minerva.client.api.Predefined;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;

/**
 * Enumeration of {Metric:Schema} Objects to represent how they appear in
 * METRICS.
 */
public enum MinervaBlackbirdMetrics {

	/**
	 * Each constant stores a metric name and a schema id, and only the instance getMetricDef reads
	 * them, wrapping them in a new definition. The same pair written as "name:schemaId" is the
	 * form the string parser accepts, so both paths produce a definition from the same two values.
	 */
	Startup("startup", "6oqf/2/02330400"),
	BootUp("bootup", "jsiv/2/02330400"),
	Destroy("destroy", "rpzk/2/04330400"),
	ServingNoAdToPrimeVideos("servingnoadtoprime", "4mek/2/02330400"),
	AdRequestToAviary("adrequesttoaviary", "nmco/2/03330400"),
	DeserializeAviaryResponseException("deserializeaviaryresponseexception", "ofg2/2/02330400"),
	NoAdsReturnedFromAviary("noadsreturnedfromaviary", "uxlu/2/03330400"),
	MissingPlacementFromAviary("missingplacementfromaviary", "xknx/2/02330400"),
	AviaryHttpLatency("aviaryhttplatency", "sa6h/2/03330400"),
	GetAdReceivedNullOrEmptyPlacementName("receivednulloremptyplacementname", "t3zi/2/02330400"),
	AccountInfoMisMatchInPersistentAdCache("accountinfomismatchinpersistentadcache", "l0g5/2/02330400"),
	AdSentToLauncher("adsenttolauncher", "qw12/2/02330400"),
	AdSentToAppStore("adsenttoappstore", "nbye/2/02330400"),
	ReportEvent("reportevent", "19pg/2/02330400"),
	ReportCevicheEvent("reportcevicheevent", "iuik/2/02330400"),
	DropCevicheEvent("dropcevicheevent", "pq9t/2/05330400"),
	ReportImpression("reportimpression", "n46n/2/03330400"),
	ReportImpressionTrigger("reportimpressiontrigger", "30vj/2/04330400"),
	MeasurableImpressionTrigger("measurableimpressiontrigger", "ep90/2/02330400"),
	InstrPixelEventFailed("instrpixeleventfailed", "wum6/2/02330400"),
	ReportImpressionHttpResultCode("reportimpressionhttpresultcode", "yo3f/2/04330400"),
	ReportInstrPixelHttpResultCode("reportinstrpixelhttpresultcode", "etcv/2/02330400"),
	ReportImpressionNonmember("reportimpressionnonmember", "lo5t/2/02330400"),
	FrImpressionReceivedOnInvalidScreenState("frimpressionreceivedoninvalidscreenstate", "8nas/2/02330400"),
	AdImpressionReceivedOnInvalidScreenState("adimpressionreceivedoninvalidscreenstate", "l1pw/2/03330400"),
	AdClickReceivedOnInvalidScreenState("adclickreceivedoninvalidscreenstate", "mv0a/2/03330400"),
	AdViewableImpressionReceivedOnInvalidScreenState("adviewableimpressionreceivedoninvalidscreenstate", "nmxu/2/03330400"),
	AdImpressionReceivedOnInvalidHdmiScreenState("adimpressionreceivedoninvalidhdmiscreenstate", "57j5/2/03330400"),
	InvalidHdmiScreenStateOnRetry("invalidhdmiscreenstateonretry", "45j7/2/03330400"),
	AdClickReceivedOnInvalidHdmiScreenState("adclickreceivedoninvalidhdmiscreenstate", "1323/2/04330400"),
	AdViewableImpressionReceivedOnInvalidHdmiScreenState("adviewableimpressionreceivedoninvalidhdmiscreenstate", "m03q/2/03330400"),
	ReportViewableImpression("reportviewableimpression", "3s14/2/03330400"),
	ReportViewableImpressionWithType("reportviewableimpressionwithtype", "crm4/2/02330400"),
	ReportClick("reportclick", "93y2/2/04330400"),
	ReportClickTrigger("reportclicktrigger", "hzle/2/02330400"),
	ReportClickNonmember("reportclicknonmember", "hwxc/2/02330400"),
	ReportEventAfterAdExpire("reporteventafteradexpire", "b83k/2/02330400"),
	ReportEventHourWindowAfterAdExpires("reporteventhourwindowafteradexpires", "0gvp/2/02330400"),
	ReportEventLastFiveMinuteWindow("reporteventlastfiveminutewindow", "mqjl/2/02330400"),
	BlackbirdOnCreateTime("blackbirdoncreatetime", "gauh/2/02330400"),
	PreloadAds("preloadadstime", "37e3/2/02330400"),
	RefreshStrategyLatency("refreshstrategylatency", "kwmt/2/02330400"),
	ImpressionToRefreshRequestTimeDifference("impressiontorefreshrequesttimedifference", "uvby/2/04330400"),
	ArcusInitializeLatency("arcusinitializelatency", "yfsy/2/02330400"),
	ArcusInitializeSqlCantOpenDatabaseException("arcusinitializesqlcantopendatabaseexception", "omft/2/02330400"),
	NaatyamResponseLatency("naatyamresponselatency", "qthv/2/02330400"),
	NaatyamResponse("naatyamresponse", "2azb/2/02330400"),
	NaatyamException("naatyamexception", "kzo0/2/02330400"),
	OnSleepPeriodicRefreshDelayedTime("onsleepperiodicrefreshdelayedtime", "p6md/2/01330400"),
	InvalidRotationalAds("invalidrotationalads", "80sg/2/02330400"),
	GET_UNKNOWN_CEVICHE_EVENT("getunknowncevicheevent", "y463/2/02330400"),
	JavascriptDownloadEmptyUrl("javascriptdownloademptyurl", "9ttg/2/03330400"),
	JavascriptDownloadError("javascriptdownloaderror", "0spp/2/02330400"),
	JavascriptDownloadSuccess("javascriptdownloadsuccess", "tld5/2/02330400"),
	SingleScriptDownloadDuration("singlescriptdownloadduration", "qp7i/2/02330400"),
	TotalScriptDownloadDuration("totalscriptdownloadduration", "l61y/2/02330400"), 
	JsReportSucceed("jsreportsucceed", "ct9z/2/02330400"),
	ThirdPartyEventStarted("thirdpartyeventstarted", "sc50/2/02330400"),
	FirstPartyEventStarted("firstpartyeventstarted", "wdkm/2/02330400"),
	FirstPartyEventNotStarted("firstpartyeventnotstarted", "hkhu/2/02330400"),
	GetAd("getad", "1y0e/2/02330400"),
	CACHE_RETURNED_NULL_WHEN_SCREEN_IS_ON("cachereturnednullwhenscreenison", "sgsy/2/02330400"),
	GET_AD_REQUEST_RECEIVED_WHEN_SCREEN_IS_OFF("getadrequestreceivedwhenscreenisoff", "sdro/2/02330400"),
	GET_FR_AD_RECEIVED_ON_SCREENSAVER("getfradreceivedonscreensaver", "z6ev/2/02330400"),
	GetAdTime("getadtime", "oj7g/2/02330400"),
	EventProcessorNoAviaryMetadata("eventprocessornoaviarymetadata", "6a5k/2/02330400"),
	EventProcessorNoTrackerMetadata("eventprocessornotrackermetadata", "mpqq/2/02330400"),
	EventProcessorTrackerTypeNotSupported("eventprocessortrackertypenotsupported", "7kn6/2/02330400"),
	EventProcessorExecuted("eventprocessorexecuted", "7dbo/2/02330400"),
	UrlEventTrackerNoUrls("urleventtrackernourls", "uxsi/2/03330400"),
	UrlEventTrackerMalformedUrls("urleventtrackermalformedurls", "wq2n/2/03330400"),
	PmetEventTrackerNoPmetDefined("pmeteventtrackernopmetdefined", "4bys/2/03330400"),
	PmetEventTrackerMalformedPmets("pmeteventtrackermalformedpmets", "snvx/2/02330400"),
	GetAdAttempt("getadattempt", "jg7x/2/04330400"),
	GetAdLatency("getadlatency", "eb5l/2/04330400"),
	HttpResponseCode("httpresponsecode", "u0b8/2/02330400"),
	WebviewClickToRender("webviewclicktorendertime", "qpd1/2/03330400"),
	WebviewLoadingError("webviewloadingerror", "7jcz/2/02330400"),
	AuthTokenTaskCompleted("authtokentaskcompleted", "qly9/2/03330400"),
	ArcusSyncAttempted("arcusattempt", "eyqn/2/02330400"),
	ArcusSyncSuccessful("arcusattemptsuccessful", "gpzo/2/02330400"),
	ArcusSyncUnmodified("arcusattemptunmodified", "q5tv/2/02330400"),
	ArcusSyncModified("arcusattemptmodified", "q5tv/2/02330400"),
	ArcusSyncFailed("arcusattemptfailed", "3jnt/2/02330400"),
	ArcusSyncThrottled("arcusattemptthrottled", "0ue9/2/03330400"),
	ERROR_MAUI_UPDATE_TIMESTAMP("errormauiupdatetimestamp", "tmmz/2/02330400"),
	ERROR_SIS_UPDATE_TIMESTAMP("errorsisupdatetimestamp", "isg3/2/02330400"),
	SIS_FAILURE_IN_RESPONSE("sisfailureinresponse", "yqtd/2/02330400"),
	SIS_FAILURE_WITH_EMPTY_SIS_ID("sisfailurewithemptysisid", "429f/2/02330400"),
	MAUI_SIS_FAILURE_WITH_EMPTY_SIS_ID("mauisisfailurewithemptysisid", "qxwm/2/02330400"),
	SIS_SUCCESS_IN_RESPONSE("sissuccessinresponse", "ev9m/2/03330400"),
	SIS_ID_CHANGED_IN_RESPONSE("sisidchanged", "a520/2/01330400"),
	ERROR_SAVING_CHANGED_FIRE_AD_ID("errorsavingchangedfireadid", "vik4/2/02330400"),
	ERROR_CLEARING_SIS_TIMESTAMPS("errorclearingsistimestamps", "objt/2/02330400"),
	EXECUTE_GENERATE_DID("executegeneratedid", "reqr/2/02330400"),
	EXECUTE_REGISTER_O_AUTH("executeregisteroauth", "s9e8/2/03330400"),
	EXECUTE_UPDATE_DEV_INFO("executeupdatedevinfo", "ly2y/2/02330400"),
	SIS_USING_FALLBACK_AUTH_DOMAIN("sisusingfallbackauthdomain", "j4x1/2/02330400"),
	SIS_EMPTY_IDFA("sisemptyidfa", "03os/2/03330400"),
	SIS_EMPTY_UDID("sisemptyudid", "r6rz/2/03330400"),
	COOKIE_CONSENT_CHANGED_FROM_DPC_BROADCAST ("cookieconsentchangedfromdpcbroadcast", "vw63/2/03330400"),
	APPEND_GDPR_INFO_TO_AVIARY_REQUEST_BODY ("appendgdprinfotoaviaryrequestbody", "0gv0/2/03330400"),
	APPEND_EMPTY_AVL_TO_AVIARY_REQUEST_BODY ("appendemptyavltoaviaryrequestbody", "9cgj/2/03330400"),
	APPEND_EMPTY_GVL_TO_AVIARY_REQUEST_BODY ("appendemptygvltoaviaryrequestbody", "e030/2/03330400"),
	GDPR_INFO_NOT_APPENDED_TO_AVIARY_REQUEST_BODY ("gdprinfonotappendedtoaviaryrequestbody", "r10o/2/03330400"),
	ACCOUNT_INFORMATION_EQUAL_NULL("numberofaccountinfoequalnull", "wcbz/2/02330400"),
	GET_BID_SERVICE_ON_CREATE_TIME("getbidserviceoncreatetime", "afoz/2/02330400"),
	GET_BID_REQUEST_TIME("getbidrequesttime", "kxq7/2/02330400"),
	GET_BID_REQUEST_TOTAL_TIME("getbidrequesttimetotal", "ut6c/2/02330400"),
	GET_BID_REQUEST_TOTAL_TIME_WITH_TASK_ERROR("getbidrequesttimetotalwithtaskerror", "tpvw/2/02330400"),
	ERROR_PARSING_APS_CUSTOM_JSON("errorparsingapscustomjson", "b8qo/2/02330400"),
	GET_BID_REQUEST_CREATION_TIME("getbidrequestcreationtime", "v0d7/2/03330400"),
	GET_BID_REQUEST_CONNECTION_TIME("getbidrequestconnectiontime", "ies6/2/02330400"),
	GET_BID_REQUEST_SEND_OUTPUT_TIME("getbidrequestsendoutputtime", "wlfp/2/02330400"),
	GET_BID_REQUEST_GET_RESPONSE_CODE_TIME("getbidrequestgetresponsecodetime", "43z8/2/02330400"),
	GET_BID_REQUEST_PROCESS_RESPONSE_TIME("getbidrequestprocessresponsetime", "kcpw/2/02330400"),
	GET_BID_RESPONSE_CREATION_TIME("getbidresponsecreationtime", "wjrg/2/02330400"),
	GET_BID_SERVICE_ON_DESTROY("getbidserviceondestroy", "009r/2/03330400"),
	GET_BID_SERVICE_ON_BIND("getbidserviceonbind", "cyw4/2/02330400"),
	GET_BID_SERVICE_ON_UNBIND("getbidserviceonunbind", "t0yv/2/02330400"),
	GET_BID_SERVICE_3P_REQUEST_COUNT("getbidservice3prequestcount", "dj9d/2/02330400"),
	GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT("getbidserviceinvalid3prequestcount", "iele/2/02330400"),
	GET_BID_REQUEST_MISSING_FOREGROUND_FLAG("getbidrequestmissingforegroundflag", "6gbk/2/02330400"),
	GET_BID_REQUEST_SENT("getbidrequestsent", "uogb/2/02330400"),
	GET_BID_RESPONSE_RECEIVED("getbidresponsereceived", "tjks/2/02330400"),
	GET_BID_RESPONSE_RETURNED_TO_3P("getbidresponsereturnedto3p", "zoqf/2/02330400"),
	GET_BID_ERROR("getbiderror", "70zx/2/02330400"),
	GET_DEVICE_ATTRIBUTES_SERVICE_ON_BIND("deviceattributesserviceonbind", "y9eu/2/02330400"),
	GET_DEVICE_ATTRIBUTES_SERVICE_ON_UNBIND("deviceattributesserviceonunbind", "pxpt/2/02330400"),
	GET_DEVICE_ATTRIBUTES_SERVICE_ON_CREATE_TIME("deviceattributesserviceoncreatetime", "gzj9/2/02330400"),
	GET_DEVICE_ATTRIBUTES_SERVICE_ON_DESTROY("deviceattributesserviceondestroy", "j2p0/2/02330400"),
	SEND_DEVICE_ATTRIBUTES_TO_CEVICHE_SUCCESS("senddeviceattributestocevichesuccess", "19n2/2/02330400"),
	SEND_DEVICE_ATTRIBUTES_TO_CEVICHE_FAILED("senddeviceattributestocevichefailed", "hhqs/2/02330400"),
	GET_NULL_BUNDLE_FROM_CEVICHE("getnullbundlefromceviche", "69pl/2/02330400"),
	GET_NOT_EMPTY_3P_EVENT_FROM_CEVICHE("getnotempty3peventfromceviche", "tayw/2/02330400"),
	NETWORK_TASK_DROPPED("networktaskdropped", "5m6s/2/02330400"),
	PRIORITY_QUEUE_FULL_ITEM_DROPPED("priorityqueuefullitemdropped", "b6kk/2/02330400"),
	EXECUTOR_PAUSED_NETWORK_DOWN("executorpausednetworkdown", "e5eu/2/02330400"),
	DROPPED_PARKED_EVENT("droppedparkedevent", "m1if/2/02330400"),
	PERIODIC_WORKER_ERROR("periodicworkererror", "muzo/2/02330400"),
	PERIODIC_WORKER_COMPLETION("periodicworkercompletion", "flv4/2/02330400"),
	SCREENSAVER_GET_AD_LATENCY("screensavergetadlatency", "fr8b/2/02330400"),
	SCREENSAVER_GET_AD_COUNT("screensavergetadcount", "hwu1/2/02330400"),
	SCREENSAVER_VALID_AD_RETURNED("screensavervalidadreturned", "lg5c/2/02330400"),
	SCREENSAVER_NULL_ACCOUNT_INFO("screensavernullaccountinfo", "yogf/2/02330400"),
	SCREENSAVER_INVALID_PLACEMENT("screensaverinvalidplacement", "131d/2/02330400"),
	SCREENSAVER_REMOTE_EXCEPTION("screensaverremoteexception", "04y2/2/02330400"),
	RealtimeDeserializeAviaryResponseException("realtimedeserializeaviaryresponseexception","dwjs/2/02330400"),
	RealtimeNoAdsReturnedFromAviary("realtimenoadsreturnedfromaviary","62cm/2/02330400"),
	EventDeduped("eventdeduped", "mykt/2/02330400"),
	EventDedupeSharedPrefCleanUpLatency("eventdedupesharedprefcleanuplatency", "72r9/2/02330400"),
	EventBidIdStringTooLong("eventbidIdstringtoolong", "285v/2/02330400"),
	MerchImpressionDeduped("merchimpressiondeduped", "ha4b/2/02330400"),
	MerchImpressionDedupeEntryCleanedUp("merchimpressiondedupeentrycleanedUp", "ebin/2/02330400"),
	GET_WRITABLE_DATABASE_ERROR("getwritabledatabaseerror", "af86/2/02330400"),
	GET_READABLE_DATABASE_ERROR("getreadabledatabaseerror", "9fgg/2/02330400"),
	SQL_ERROR("sqlerror", "0ak6/2/02330400"),
	CREATIVE_VARIANT_ENALBED_VALID_AD("creativevariantenabledvalidad", "kkb5/2/02330400"),
	CREATIVE_VARIANT_ENALBED_AD_WITH_ERROR("creativevariantenabledadwitherror",	"33un/2/02330400"),
	PCON_STATE_CHANGED("pconstatechanged", "g3op/2/02330400"),
	DESERIALIZATION_RESPONSE_ERROR("deserializeresponseerror", "fixo/2/02330400"),
	LOCAL_IP_ADDRESS_ERROR("localipaddresserror", "ekp0/2/02330400"),
	AD_REFRESH_REQUEST_BUILD_COUNT("adrefreshrequestbuildcount", "5d29/2/02330400"),
	AD_REFRESH_REQUEST_BUILD_SUCCESS("adrefreshrequestbuildsucess", "bxbz/2/02330400"),
	REALTIME_REFRESH_REQUEST_BUILD_COUNT("realtimerefreshrequestbuildcount", "gvt6/2/02330400"),
	REALTIME_REFRESH_REQUEST_BUILD_SUCCESS("realtimerefreshrequestbuildsucess", "cr9r/2/02330400"),
	UNKNOWN_AD_TYPE_IN_GETUNIFIEDRESPONSE("unknownadtypeingetunifiedresponse", "f8hl/2/02330400"),
	GETUNIFIEDRESPONSE_BID_EXCEPTION("getunifiedadresponsebidexception", "qrsc/2/02330400"),
	EVENT_REPORTING_NOT_THROUGH_BLACKBIRD("reportingnotthroughblackbird","3o2y/2/03330400"),
	Error("error", "nqud/2/02330400");
	
	/**
	 * These constants already have the "name:schemaId" form, so they fit
	 * getMetricDefFromDelimitedString rather than the enum path. For example,
	 * PMET_WEBLAB_TREATMENT_INVOKED parses to the name "weblabtreatmentinvoked" and the schema id
	 * "1u6f/2/02330400", with no dimensions.
	 */
	public static final String PMET_WEBLAB_TREATMENT_INVOKED = "weblabtreatmentinvoked:1u6f/2/02330400";
	public static final String PMET_WEBLAB_TREATMENT_SUCCESS = "weblabtreatmentsuccess:yeq9/2/02330400";
	public static final String PMET_WEBLAB_TREATMENT_FAILURE = "weblabtreatmentfailure:0682/2/02330400";
	public static final String PMET_WEBLAB_TREATMENT_NULL_WEBLAB = "weblabtreatmentnullweblab:0ghp/2/02330400";
	public static final String PMET_WEBLAB_TREATMENT_NO_TRIGGER = "weblabtreatmentnotrigger:6ij7/2/02330400";
	public static final String PMET_WEBLAB_TREATMENT_AND_RECORD_TRIGGER = "weblabtreatmentrecordtrigger:ei71/2/02330400";
	public static final String PMET_WEBLAB_TREATMENT_ARCUS_OVERRIDEN = "weblabtreatmentoverridenbyarcus:nnmx/2/02330400";
	public static final String PMET_REFRESH_NULL_ACCOUNT = "weblabrefreshnullaccount:utfb/2/02330400";
	public static final String PMET_REFRESH_NULL_WEBLAB_CLIENT = "weblabrefreshnullweblabclient:jfz2/2/02330400";
	public static final String PMET_ACCOUNT_SYNC_LISTENER_ASYNC_ON_ERROR = "accountsynclistenerasynconerror:i3al/2/02330400";
	public static final String PMET_WEBLAB_CLIENT_INITIALIZATION = "weblabclientinitialization:nuks/2/02330400";
	/**
	 * The parser compares this against the left side of each "key@value" segment. On a match the
	 * right side goes through PREDEFINED instead of into the string dimensions. The comparison is
	 * exact, so "Predefined@cor" becomes an ordinary string dimension.
	 */
	public static final String PREDEFINED_STR = "predefined";

	/**
	 * "@" separates key from value inside a dimension segment, and ":" separates segments. "@" is
	 * passed to String.split, which takes a regular expression, but "@" has no special meaning
	 * there, so it splits literally.
	 */
	public static final String DIMENSION_DELIMITER = "@";
	public static final String MINERVA_DELIMITER = ":";

	private String metricName;
	private String schemaId;

	/**
	 * Maps each full input string to the definition built from it, so repeated calls with an
	 * identical string return the same instance. Entries are added only after a successful parse,
	 * and nothing here removes them. The get and put are separate calls, so two threads parsing a
	 * new string at once can each build a definition, and the later put replaces the earlier one.
	 */
	private static final Map<String, MinervaMetricDef> minervaMetricDefCache = new ConcurrentHashMap<String, MinervaMetricDef>();

	MinervaBlackbirdMetrics(String metricName, String schemaId) {
		this.metricName = metricName;
		this.schemaId = schemaId;
	}

	/**
	 * Builds an uncached definition from a separate name and schema id, with no parsing and no
	 * dimensions; each call returns a new object.
	 */
	public static MinervaMetricDef getMetricDef(String metricName, String schemaId) {
		return new MinervaMetricDef(metricName, schemaId);
	}

	// Parses "name:schemaId[:key@value...]"; a "predefined@key" entry adds a predefined dimension.
	public static MinervaMetricDef getMetricDefFromDelimitedString(String delimitedString) {
		String name;
		// Commons-lang split drops empty tokens, so a run of ":" counts as one separator. For
		// example, "a::b" gives ["a","b"] and "b" becomes the schema id, while a string made only
		// of colons yields an empty array.
		String[] nameMetricDefList = StringUtils.split(delimitedString,MINERVA_DELIMITER);
		if (nameMetricDefList.length==0) {
			name = delimitedString;
		} else {
			name = nameMetricDefList[0];
		}

		// The lookup runs after splitting but before the schema check, and is keyed by the whole
		// input string.
		MinervaMetricDef cachedMetricDef = minervaMetricDefCache.get(delimitedString);
		if (cachedMetricDef != null) {
			return cachedMetricDef;
		}

		// Without a schema id no definition is built, so "startup" alone returns null.
		if (nameMetricDefList.length < 2) {
			return null;
		}
		// The second token is the schema id; every token from index 2 onward is treated as an
		// optional dimension segment.
		String schemaId = nameMetricDefList[1];
		MinervaMetricDef metricDef = new MinervaMetricDef(name, schemaId);
		// Collects plain key/value dimensions. The map is assigned to stringDimensions as a whole
		// at the end, even when no segment produced an entry.
		HashMap<String, String> myMap = new HashMap<String, String> ();
		for (int index = 2; index < nameMetricDefList.length; index++) {
		    // String.split drops trailing empty parts, so "region@" yields one part and the length
		    // check skips it. Anything past the second "@" is ignored, so "a@b@c" records key "a"
		    // with value "b".
		    String[] keyVal = nameMetricDefList[index].split(DIMENSION_DELIMITER);
		    if (keyVal.length >= 2) {
		    	// For "predefined@cor", getPredefined returns COUNTRY_OF_RESIDENCE. An
		    	// unrecognised name such as "predefined@zip" gets null from the map lookup, and
		    	// that null is what is added to predefinedKeys.
		    	if (keyVal[0].equals(PREDEFINED_STR)) {
		    		metricDef.predefinedKeys.add(PREDEFINED.getPredefined(keyVal[1]));
		    	} else {
		    		// A repeated key keeps its last value because HashMap.put overwrites, so
		    		// "m:s:k@1:k@2" leaves k mapped to "2".
		    		myMap.put(keyVal[0], keyVal[1]);
		    	}
		    }
		}
		metricDef.stringDimensions = myMap;
		// Worked example: "getad:1y0e/2/02330400:predefined@cor:region@eu" caches a definition
		// named "getad" with that schema id, COUNTRY_OF_RESIDENCE among its predefined keys, and
		// stringDimensions {region=eu}. The cached object is shared, so a later change to it, for
		// instance through getMetricsWithDimensions, is seen by every caller that parses the same
		// string.
		minervaMetricDefCache.put(delimitedString, metricDef);
		return metricDef;
	}

	/**
	 * Unlike the string parser, this creates a fresh definition on every call. Callers can
	 * therefore attach dimensions to the result without affecting other users of the same
	 * constant.
	 */
	public final MinervaMetricDef getMetricDef() {
		return new MinervaMetricDef(this.metricName, this.schemaId);
	}

	/**
	 * Replaces the definition's dimensions field with the given map and returns the same object,
	 * not a copy; predefinedKeys is left as it was.
	 */
	public static MinervaMetricDef getMetricsWithDimensions(MinervaMetricDef minervaMetricDef, HashMap<MinervaMetricDimensions, Object> dimensions) {
		minervaMetricDef.dimensions = dimensions;
		return minervaMetricDef;
	}

	/**
	 * Replaces both dimensions and predefinedKeys in place. The previous values are discarded, not
	 * merged, so callers must pass the complete sets.
	 */
	public static MinervaMetricDef getMetricsWithDimensions(MinervaMetricDef minervaMetricDef, HashMap<MinervaMetricDimensions, Object> dimensions, HashSet<Predefined> predefined) {
		minervaMetricDef.dimensions = dimensions;
		minervaMetricDef.predefinedKeys = predefined;
		return minervaMetricDef;
	}

	public static MinervaMetricDef getMetricsWithDimensions(@NonNull MinervaMetricDef minervaMetricDef, HashSet<Predefined> predefined) {
		minervaMetricDef.predefinedKeys = predefined;
		return minervaMetricDef;
	}


	/**
	 * Translates the short names that follow "predefined@" in delimited strings into Predefined
	 * values; only the two keys put below resolve.
	 */
	public static class PREDEFINED {
		/**
		 * Filled once at class initialisation through an anonymous HashMap subclass, and only read
		 * afterwards, through getPredefined.
		 */
		private static HashMap<String, Predefined> hashMap = new HashMap<String, Predefined>() {
			{
				put("marketplaceid", Predefined.MARKETPLACE_ID);
				put("cor", Predefined.COUNTRY_OF_RESIDENCE);
			}
		};
		/**
		 * The lookup is case-sensitive and returns null for any name other than "marketplaceid" or
		 * "cor". The method is private but still reachable from the enclosing enum's parser,
		 * because a nested class shares access with its enclosing type.
		 */
		private static Predefined getPredefined(String key) {
			return hashMap.get(key);
		}
	}
}
