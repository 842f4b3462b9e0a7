/*
 * Holds the shared metric definitions for one source, plus static helpers that turn a definition
 * and a list of field values into a chain of derived names and pass them to Metrics.getMetrics()
 * for counting or timing. Every constant here is built with SOURCE_NAME and the default priority,
 * so two constants differ only by their name string. The recording helpers call
 * getMetricsWithFields first, so one call records the base metric and each longer field
 * combination together. getMetricDefFromCache serves names chosen at run time and hands back one
 * shared definition per name.
 */
package com.amazon.kso.blackbird.metrics;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class containing all the Blackbird metrics.
 */
public class BlackbirdMetrics {
    public static class Blackbird {
        /**
         * Class.getName() on a nested class gives the binary name, with '$' between the enclosing
         * and nested class names. That string is the source of every definition built here,
         * including those made by getMetricDefFromCache and, by copying, the field variants
         * derived from them.
         */
        public static final String SOURCE_NAME = Blackbird.class.getName();
        /**
         * Built with the two-argument constructor, so its priority is MetricDef.DEFAULT_PRIORITY.
         * A definition with the same source and name but another priority would not be equal to
         * this one and would be counted separately.
         */
        public static final MetricDef Startup = new MetricDef(SOURCE_NAME, "Startup");
        public static final MetricDef Destroy = new MetricDef(SOURCE_NAME, "Destroy");
        public static final MetricDef DefaultAdReturned = new MetricDef(SOURCE_NAME, "DefaultAdReturned");
        public static final MetricDef ReportImpression = new MetricDef(SOURCE_NAME, "ReportImpression");
        public static final MetricDef ReportClick = new MetricDef(SOURCE_NAME, "ReportClick");        
        /**
         * The reported name carries a "Time" suffix that the field name lacks, as do GetAd,
         * PreloadAds, DatabaseCleanUpTask and WebviewClickToRender below. Search reports by the
         * string, not by the field name.
         */
        public static final MetricDef BlackbirdOnCreate = new MetricDef(SOURCE_NAME, "BlackbirdOnCreateTime");
        /**
         * Reports as "GetAdTime", while the GetAdTime constant further down reports as
         * "getadtime". MetricDef.equals compares names case-sensitively, so these are two distinct
         * metrics with separate counts in any map keyed by MetricDef.
         */
        public static final MetricDef GetAd = new MetricDef(SOURCE_NAME, "GetAdTime");
        public static final MetricDef PreloadAds = new MetricDef(SOURCE_NAME, "PreloadAdsTime");
        public static final MetricDef DatabaseCleanUpTask = new MetricDef(SOURCE_NAME, "DatabaseCleanUpTaskTime");
        public static final MetricDef WebviewClickToRender = new MetricDef(SOURCE_NAME, "WebviewClickToRenderTime");
        /**
         * Named as their siblings in MinervaBlackbirdMetrics.
         */
        public static final MetricDef APPEND_EMPTY_AVL_TO_AVIARY_REQUEST_BODY = new MetricDef(SOURCE_NAME, "appendemptyavltoaviaryrequestbody");
        /**
         * From this point the names are written in lowercase with the words run together, unlike
         * the mixed-case names of the first group. The reported string, not the field name, is
         * what identifies the metric.
         */
        public static final MetricDef APPEND_EMPTY_GVL_TO_AVIARY_REQUEST_BODY = new MetricDef(SOURCE_NAME, "appendemptygvltoaviaryrequestbody");
        public static final MetricDef APPEND_GDPR_INFO_TO_AVIARY_REQUEST_BODY = new MetricDef(SOURCE_NAME, "appendgdprinfotoaviaryrequestbody");
        /**
         * The screen-state names come in pairs, a plain one and an Hdmi one, for example
         * "adclickreceivedoninvalidscreenstate" and "adclickreceivedoninvalidhdmiscreenstate".
         * They are separate definitions, so a count for one never includes the other.
         */
        public static final MetricDef AdClickReceivedOnInvalidHdmiScreenState = new MetricDef(SOURCE_NAME, "adclickreceivedoninvalidhdmiscreenstate");
        public static final MetricDef AdClickReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "adclickreceivedoninvalidscreenstate");
        public static final MetricDef AdImpressionReceivedOnInvalidHdmiScreenState = new MetricDef(SOURCE_NAME, "adimpressionreceivedoninvalidhdmiscreenstate");
        public static final MetricDef AdImpressionReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "adimpressionreceivedoninvalidscreenstate");
        public static final MetricDef AdRequestToAviary = new MetricDef(SOURCE_NAME, "adrequesttoaviary");
        public static final MetricDef AdSentToAppStore = new MetricDef(SOURCE_NAME, "adsenttoappstore");
        public static final MetricDef AdSentToLauncher = new MetricDef(SOURCE_NAME, "adsenttolauncher");
        public static final MetricDef AdViewableImpressionReceivedOnInvalidHdmiScreenState = new MetricDef(SOURCE_NAME, "adviewableimpressionreceivedoninvalidhdmiscreenstate");
        public static final MetricDef AdViewableImpressionReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "adviewableimpressionreceivedoninvalidscreenstate");
        public static final MetricDef ArcusInitializeLatency = new MetricDef(SOURCE_NAME, "arcusinitializelatency");
        public static final MetricDef ArcusInitializeSqlCantOpenDatabaseException = new MetricDef(SOURCE_NAME, "arcusinitializesqlcantopendatabaseexception");
        /**
         * The six Arcus sync definitions report under an "arcusattempt" prefix. The word "sync"
         * from the field names does not appear in the strings.
         */
        public static final MetricDef ArcusSyncAttempted = new MetricDef(SOURCE_NAME, "arcusattempt");
        public static final MetricDef ArcusSyncFailed = new MetricDef(SOURCE_NAME, "arcusattemptfailed");
        public static final MetricDef ArcusSyncModified = new MetricDef(SOURCE_NAME, "arcusattemptmodified");
        public static final MetricDef ArcusSyncSuccessful = new MetricDef(SOURCE_NAME, "arcusattemptsuccessful");
        public static final MetricDef ArcusSyncThrottled = new MetricDef(SOURCE_NAME, "arcusattemptthrottled");
        public static final MetricDef ArcusSyncUnmodified = new MetricDef(SOURCE_NAME, "arcusattemptunmodified");
        public static final MetricDef AuthTokenTaskCompleted = new MetricDef(SOURCE_NAME, "authtokentaskcompleted");
        public static final MetricDef AuthTokenTaskRequestCount = new MetricDef(SOURCE_NAME, "authtokentaskrequestcount");
        public static final MetricDef AviaryHttpLatency = new MetricDef(SOURCE_NAME, "aviaryhttplatency");
        /**
         * "blackbirdhttpresponsecode" here and "httpresponsecode" further down are different
         * names, so they are different metrics; recording one never touches the other.
         */
        public static final MetricDef BlackbirdHttpResponseCode = new MetricDef(SOURCE_NAME, "blackbirdhttpresponsecode");
        public static final MetricDef BootUp = new MetricDef(SOURCE_NAME, "bootup");
        /**
         * Field names mix UPPER_SNAKE and CamelCase styles. The style carries no meaning: every
         * entry is the same MetricDef type with the same source and priority.
         */
        public static final MetricDef CACHE_RETURNED_NULL_WHEN_SCREEN_IS_ON = new MetricDef(SOURCE_NAME, "cachereturnednullwhenscreenison");
        public static final MetricDef CANCELLED_RUNNING_TASKS = new MetricDef(SOURCE_NAME, "cancelledrunningtasks");
        public static final MetricDef COOKIE_CONSENT_CHANGED_FROM_DPC_BROADCAST = new MetricDef(SOURCE_NAME, "cookieconsentchangedfromdpcbroadcast");
        public static final MetricDef CREATIVE_VARIANT_ENALBED_AD_WITH_ERROR = new MetricDef(SOURCE_NAME, "creativevariantenabledadwitherror");
        public static final MetricDef CREATIVE_VARIANT_ENALBED_VALID_AD = new MetricDef(SOURCE_NAME, "creativevariantenabledvalidad");
        public static final MetricDef CevicheAdClickReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "cevicheadclickreceivedoninvalidscreenstate");
        public static final MetricDef CevicheAdImpressionReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "cevicheadimpressionreceivedoninvalidscreenstate");
        public static final MetricDef CreativeVariantImpressionReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "creativevariantimpressionreceivedoninvalidscreenstate");
        /**
         * The reported name is "deserializeresponseerror", worded differently from the field.
         */
        public static final MetricDef DESERIALIZATION_RESPONSE_ERROR = new MetricDef(SOURCE_NAME, "deserializeresponseerror");
        public static final MetricDef DROPPED_PARKED_EVENT = new MetricDef(SOURCE_NAME, "droppedparkedevent");
        public static final MetricDef DefaultReportingEventReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "defaultreportingeventreceivedoninvalidscreenstate");
        public static final MetricDef DropCevicheEvent = new MetricDef(SOURCE_NAME, "dropcevicheevent");
        public static final MetricDef ERROR_CLEARING_SIS_TIMESTAMPS = new MetricDef(SOURCE_NAME, "errorclearingsistimestamps");
        public static final MetricDef ERROR_MAUI_UPDATE_TIMESTAMP = new MetricDef(SOURCE_NAME, "errormauiupdatetimestamp");
        public static final MetricDef ERROR_SAVING_CHANGED_FIRE_AD_ID = new MetricDef(SOURCE_NAME, "errorsavingchangedfireadid");
        public static final MetricDef ERROR_SIS_UPDATE_TIMESTAMP = new MetricDef(SOURCE_NAME, "errorsisupdatetimestamp");
        /**
         * The reported name drops the word "event" that appears in the field name.
         */
        public static final MetricDef EVENT_REPORTING_NOT_THROUGH_BLACKBIRD = new MetricDef(SOURCE_NAME, "reportingnotthroughblackbird");
        public static final MetricDef EXECUTE_GENERATE_DID = new MetricDef(SOURCE_NAME, "executegeneratedid");
        public static final MetricDef EXECUTE_REGISTER_O_AUTH = new MetricDef(SOURCE_NAME, "executeregisteroauth");
        public static final MetricDef EXECUTE_UPDATE_DEV_INFO = new MetricDef(SOURCE_NAME, "executeupdatedevinfo");
        public static final MetricDef EXECUTOR_PAUSED_NETWORK_DOWN = new MetricDef(SOURCE_NAME, "executorpausednetworkdown");
        public static final MetricDef EventBidIdStringTooLong = new MetricDef(SOURCE_NAME, "eventbidIdstringtoolong");
        public static final MetricDef EventDedupeSharedPrefCleanUpLatency = new MetricDef(SOURCE_NAME, "eventdedupesharedprefcleanuplatency");
        public static final MetricDef EventDeduped = new MetricDef(SOURCE_NAME, "eventdeduped");
        public static final MetricDef EventProcessorExecuted = new MetricDef(SOURCE_NAME, "eventprocessorexecuted");
        public static final MetricDef EventProcessorNoAviaryMetadata = new MetricDef(SOURCE_NAME, "eventprocessornoaviarymetadata");
        public static final MetricDef EventProcessorNoTrackerMetadata = new MetricDef(SOURCE_NAME, "eventprocessornotrackermetadata");
        public static final MetricDef EventProcessorTrackerTypeNotSupported = new MetricDef(SOURCE_NAME, "eventprocessortrackertypenotsupported");
        public static final MetricDef FirstPartyEventNotStarted = new MetricDef(SOURCE_NAME, "firstpartyeventnotstarted");
        public static final MetricDef FirstPartyEventStarted = new MetricDef(SOURCE_NAME, "firstpartyeventstarted");
        public static final MetricDef GDPR_INFO_NOT_APPENDED_TO_AVIARY_REQUEST_BODY = new MetricDef(SOURCE_NAME, "gdprinfonotappendedtoaviaryrequestbody");
        public static final MetricDef GET_AD_REQUEST_RECEIVED_WHEN_SCREEN_IS_OFF = new MetricDef(SOURCE_NAME, "getadrequestreceivedwhenscreenisoff");
        public static final MetricDef GET_APK_VERSION_CODE_FAIL = new MetricDef(SOURCE_NAME, "getapkversioncodefail");
        public static final MetricDef GET_APP_VERSION_NAME_FAIL = new MetricDef(SOURCE_NAME, "getappversionnamefail");
        public static final MetricDef GET_BID_ERROR = new MetricDef(SOURCE_NAME, "getbiderror");
        public static final MetricDef GET_BID_REQUEST_CONNECTION_TIME = new MetricDef(SOURCE_NAME, "getbidrequestconnectiontime");
        public static final MetricDef GET_BID_REQUEST_CREATION_TIME = new MetricDef(SOURCE_NAME, "getbidrequestcreationtime");
        public static final MetricDef GET_BID_REQUEST_GET_RESPONSE_CODE_TIME = new MetricDef(SOURCE_NAME, "getbidrequestgetresponsecodetime");
        public static final MetricDef GET_BID_REQUEST_MISSING_FOREGROUND_FLAG = new MetricDef(SOURCE_NAME, "getbidrequestmissingforegroundflag");
        public static final MetricDef GET_BID_REQUEST_PROCESS_RESPONSE_TIME = new MetricDef(SOURCE_NAME, "getbidrequestprocessresponsetime");
        public static final MetricDef GET_BID_REQUEST_SEND_OUTPUT_TIME = new MetricDef(SOURCE_NAME, "getbidrequestsendoutputtime");
        public static final MetricDef GET_BID_REQUEST_SENT = new MetricDef(SOURCE_NAME, "getbidrequestsent");
        public static final MetricDef GET_BID_REQUEST_TIME = new MetricDef(SOURCE_NAME, "getbidrequesttime");
        /**
         * The name reads "getbidrequesttimetotal", and the task-error variant below keeps that
         * order. The apk-version variant instead uses "totaltime", so a search on one word order
         * will not find all three.
         */
        public static final MetricDef GET_BID_REQUEST_TOTAL_TIME = new MetricDef(SOURCE_NAME, "getbidrequesttimetotal");
        public static final MetricDef GET_BID_REQUEST_TOTAL_TIME_WITH_TASK_ERROR = new MetricDef(SOURCE_NAME, "getbidrequesttimetotalwithtaskerror");
        public static final MetricDef GET_BID_REQUEST_TOTAL_TIME_WITH_TASK_ERROR_APK_VERSION = new MetricDef(SOURCE_NAME, "getbidrequesttotaltimewithtaskerrorapkversion");
        public static final MetricDef GET_BID_RESPONSE_CREATION_TIME = new MetricDef(SOURCE_NAME, "getbidresponsecreationtime");
        public static final MetricDef GET_BID_RESPONSE_RECEIVED = new MetricDef(SOURCE_NAME, "getbidresponsereceived");
        public static final MetricDef GET_BID_RESPONSE_RETURNED_TO_3P = new MetricDef(SOURCE_NAME, "getbidresponsereturnedto3p");
        public static final MetricDef GET_BID_SERVICE_3P_REQUEST_COUNT = new MetricDef(SOURCE_NAME, "getbidservice3prequestcount");
        public static final MetricDef GET_BID_SERVICE_INVALID_3P_REQUEST_COUNT = new MetricDef(SOURCE_NAME, "getbidserviceinvalid3prequestcount");
        public static final MetricDef GET_BID_SERVICE_ON_BIND = new MetricDef(SOURCE_NAME, "getbidserviceonbind");
        public static final MetricDef GET_BID_SERVICE_ON_CREATE_TIME = new MetricDef(SOURCE_NAME, "getbidserviceoncreatetime");
        public static final MetricDef GET_BID_SERVICE_ON_DESTROY = new MetricDef(SOURCE_NAME, "getbidserviceondestroy");
        public static final MetricDef GET_BID_SERVICE_ON_UNBIND = new MetricDef(SOURCE_NAME, "getbidserviceonunbind");
        public static final MetricDef GET_BID_TOTAL_TIMEOUT = new MetricDef(SOURCE_NAME, "getbidtotaltimeout");
        /**
         * These four device-attributes names leave out the "get" that begins their field names.
         */
        public static final MetricDef GET_DEVICE_ATTRIBUTES_SERVICE_ON_BIND = new MetricDef(SOURCE_NAME, "deviceattributesserviceonbind");
        public static final MetricDef GET_DEVICE_ATTRIBUTES_SERVICE_ON_CREATE_TIME = new MetricDef(SOURCE_NAME, "deviceattributesserviceoncreatetime");
        public static final MetricDef GET_DEVICE_ATTRIBUTES_SERVICE_ON_DESTROY = new MetricDef(SOURCE_NAME, "deviceattributesserviceondestroy");
        public static final MetricDef GET_DEVICE_ATTRIBUTES_SERVICE_ON_UNBIND = new MetricDef(SOURCE_NAME, "deviceattributesserviceonunbind");
        public static final MetricDef GET_FR_AD_RECEIVED_ON_SCREENSAVER = new MetricDef(SOURCE_NAME, "getfradreceivedonscreensaver");
        public static final MetricDef GET_NOT_EMPTY_3P_EVENT_FROM_CEVICHE = new MetricDef(SOURCE_NAME, "getnotempty3peventfromceviche");
        public static final MetricDef GET_NULL_BUNDLE_FROM_CEVICHE = new MetricDef(SOURCE_NAME, "getnullbundlefromceviche");
        public static final MetricDef GET_READABLE_DATABASE_ERROR = new MetricDef(SOURCE_NAME, "getreadabledatabaseerror");
        public static final MetricDef GET_UNKNOWN_CEVICHE_EVENT = new MetricDef(SOURCE_NAME, "getunknowncevicheevent");
        public static final MetricDef GET_WRITABLE_DATABASE_ERROR = new MetricDef(SOURCE_NAME, "getwritabledatabaseerror");
        public static final MetricDef GenericReportingEventReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "genericreportingeventreceivedoninvalidscreenstate");
        public static final MetricDef GetAdAttempt = new MetricDef(SOURCE_NAME, "getadattempt");
        public static final MetricDef GetAdLatency = new MetricDef(SOURCE_NAME, "getadlatency");
        /**
         * The reported name has no "getad" prefix, only "receivednulloremptyplacementname".
         */
        public static final MetricDef GetAdReceivedNullOrEmptyPlacementName = new MetricDef(SOURCE_NAME, "receivednulloremptyplacementname");
        /**
         * This is the lowercase counterpart of GetAd above; it is not equal to it because equality
         * is case-sensitive.
         */
        public static final MetricDef GetAdTime = new MetricDef(SOURCE_NAME, "getadtime");
        public static final MetricDef HttpResponseCode = new MetricDef(SOURCE_NAME, "httpresponsecode");
        public static final MetricDef InstrPixelEventFailed = new MetricDef(SOURCE_NAME, "instrpixeleventfailed");
        public static final MetricDef InstrPixelEventSubmitted = new MetricDef(SOURCE_NAME, "instrpixeleventsubmitted");
        public static final MetricDef InstrPixelReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "instrpixelreceivedoninvalidscreenstate");
        public static final MetricDef InvalidHdmiScreenStateOnRetry = new MetricDef(SOURCE_NAME, "invalidhdmiscreenstateonretry");
        public static final MetricDef JavascriptDownloadAttemptCount = new MetricDef(SOURCE_NAME, "javascriptdownloadattemptcount");
        public static final MetricDef JavascriptDownloadEmptyUrl = new MetricDef(SOURCE_NAME, "javascriptdownloademptyurl");
        public static final MetricDef JavascriptDownloadError = new MetricDef(SOURCE_NAME, "javascriptdownloaderror");
        public static final MetricDef JavascriptDownloadSuccess = new MetricDef(SOURCE_NAME, "javascriptdownloadsuccess");
        public static final MetricDef JsReportSucceed = new MetricDef(SOURCE_NAME, "jsreportsucceed");
        public static final MetricDef LOADING_QUEUES_LATENCY = new MetricDef(SOURCE_NAME, "loadingqueueslatency");
        public static final MetricDef MAUI_SIS_FAILURE_WITH_EMPTY_SIS_ID = new MetricDef(SOURCE_NAME, "mauisisfailurewithemptysisid");
        public static final MetricDef MainAdForPartnerDevice = new MetricDef(SOURCE_NAME, "mainadforpartnerdevice");
        public static final MetricDef MeasurableImpressionTrigger = new MetricDef(SOURCE_NAME, "measurableimpressiontrigger");
        public static final MetricDef MeasurablePixelReceivedOnInvalidScreenState = new MetricDef(SOURCE_NAME, "measurablepixelreceivedoninvalidscreenstate");
        public static final MetricDef MerchImpressionDedupeEntryCleanedUp = new MetricDef(SOURCE_NAME, "merchimpressiondedupeentrycleanedUp");
        public static final MetricDef MerchImpressionDeduped = new MetricDef(SOURCE_NAME, "merchimpressiondeduped");
        public static final MetricDef MissingPlacementFromAviary = new MetricDef(SOURCE_NAME, "missingplacementfromaviary");
        public static final MetricDef NETWORK_TASK_DROPPED = new MetricDef(SOURCE_NAME, "networktaskdropped");
        public static final MetricDef NaatyamException = new MetricDef(SOURCE_NAME, "naatyamexception");
        public static final MetricDef NaatyamResponse = new MetricDef(SOURCE_NAME, "naatyamresponse");
        public static final MetricDef NaatyamResponseLatency = new MetricDef(SOURCE_NAME, "naatyamresponselatency");
        public static final MetricDef NumberOfDedupeEntryBeforeCleanedUp = new MetricDef(SOURCE_NAME, "numberofdedupeentrybeforecleanedup");
        public static final MetricDef NumberOfDedupeEntryCleanedUp = new MetricDef(SOURCE_NAME, "numberofdedupeentrycleanedup");
        public static final MetricDef PARKING_QUEUE_SIZE = new MetricDef(SOURCE_NAME, "parkingqueuesize");
        public static final MetricDef PCON_STATE_CHANGED = new MetricDef(SOURCE_NAME, "pconstatechanged");
        public static final MetricDef PERIODIC_WORKER_COMPLETION = new MetricDef(SOURCE_NAME, "periodicworkercompletion");
        public static final MetricDef PERIODIC_WORKER_ERROR = new MetricDef(SOURCE_NAME, "periodicworkererror");
        public static final MetricDef PRIORITY_QUEUE_FULL_ITEM_DROPPED = new MetricDef(SOURCE_NAME, "priorityqueuefullitemdropped");
        public static final MetricDef PRIORITY_QUEUE_SIZE_ON_DESTROY = new MetricDef(SOURCE_NAME, "priorityqueuesizeondestroy");
        /**
         * The PROD and TEST dynamic-refresh miss names are separate definitions, so each keeps its
         * own count.
         */
        public static final MetricDef PROD_IMPRESSION_MISS_FROM_DYNAMIC_REFRESH = new MetricDef(SOURCE_NAME, "prodimpressionmissfromdynamicrefresh");
        public static final MetricDef PmetEventTrackerMalformedPmets = new MetricDef(SOURCE_NAME, "pmeteventtrackermalformedpmets");
        public static final MetricDef PmetEventTrackerNoPmetDefined = new MetricDef(SOURCE_NAME, "pmeteventtrackernopmetdefined");
        public static final MetricDef RealtimeDeserializeAviaryResponseException = new MetricDef(SOURCE_NAME, "realtimedeserializeaviaryresponseexception");
        public static final MetricDef RealtimeNoAdsReturnedFromAviary = new MetricDef(SOURCE_NAME, "realtimenoadsreturnedfromaviary");
        public static final MetricDef RefreshStrategyLatency = new MetricDef(SOURCE_NAME, "refreshstrategylatency");
        public static final MetricDef ReportCevicheEvent = new MetricDef(SOURCE_NAME, "reportcevicheevent");
        public static final MetricDef ReportClickNonmember = new MetricDef(SOURCE_NAME, "reportclicknonmember");
        public static final MetricDef ReportClickTrigger = new MetricDef(SOURCE_NAME, "reportclicktrigger");
        public static final MetricDef ReportClickWithInvalidEts = new MetricDef(SOURCE_NAME, "reportclickwithinvalidets");
        /**
         * getMetricDefFromCache("reportevent") returns a separate instance that still equals this
         * constant, since its source, name and priority all match. Both therefore share one entry
         * in a map keyed by MetricDef.
         */
        public static final MetricDef ReportEvent = new MetricDef(SOURCE_NAME, "reportevent");
        public static final MetricDef ReportEventAfterAdExpire = new MetricDef(SOURCE_NAME, "reporteventafteradexpire");
        public static final MetricDef ReportEventHourWindowAfterAdExpires = new MetricDef(SOURCE_NAME, "reporteventhourwindowafteradexpires");
        public static final MetricDef ReportEventLastFiveMinuteWindow = new MetricDef(SOURCE_NAME, "reporteventlastfiveminutewindow");
        public static final MetricDef ReportImpressionHttpResultCode = new MetricDef(SOURCE_NAME, "reportimpressionhttpresultcode");
        public static final MetricDef ReportImpressionNonmember = new MetricDef(SOURCE_NAME, "reportimpressionnonmember");
        public static final MetricDef ReportImpressionTrigger = new MetricDef(SOURCE_NAME, "reportimpressiontrigger");
        public static final MetricDef ReportImpressionWithInvalidEts = new MetricDef(SOURCE_NAME, "reportimpressionwithinvalidets");
        public static final MetricDef ReportImpressionWithJava = new MetricDef(SOURCE_NAME, "reportimpressionwithjava");
        public static final MetricDef ReportInstrPixelHttpResultCode = new MetricDef(SOURCE_NAME, "reportinstrpixelhttpresultcode");
        public static final MetricDef ReportInstrPixelWithJava = new MetricDef(SOURCE_NAME, "reportinstrpixelwithjava");
        public static final MetricDef ReportMeasurableImpressionWithJava = new MetricDef(SOURCE_NAME, "reportmeasurableimpressionwithjava");
        public static final MetricDef ReportViewabilityWithEts = new MetricDef(SOURCE_NAME, "reportviewabilitywithets");
        public static final MetricDef ReportViewabilityWithInvalidEts = new MetricDef(SOURCE_NAME, "reportviewabilitywithinvalidets");
        public static final MetricDef ReportViewableImpression = new MetricDef(SOURCE_NAME, "reportviewableimpression");
        public static final MetricDef SAVING_QUEUES_LATENCY = new MetricDef(SOURCE_NAME, "savingqueueslatency");
        public static final MetricDef SCREENSAVER_GET_AD_COUNT = new MetricDef(SOURCE_NAME, "screensavergetadcount");
        public static final MetricDef SCREENSAVER_GET_AD_LATENCY = new MetricDef(SOURCE_NAME, "screensavergetadlatency");
        public static final MetricDef SCREENSAVER_INVALID_PLACEMENT = new MetricDef(SOURCE_NAME, "screensaverinvalidplacement");
        public static final MetricDef SCREENSAVER_NULL_ACCOUNT_INFO = new MetricDef(SOURCE_NAME, "screensavernullaccountinfo");
        public static final MetricDef SCREENSAVER_REMOTE_EXCEPTION = new MetricDef(SOURCE_NAME, "screensaverremoteexception");
        public static final MetricDef SCREENSAVER_VALID_AD_RETURNED = new MetricDef(SOURCE_NAME, "screensavervalidadreturned");
        public static final MetricDef SEND_DEVICE_ATTRIBUTES_TO_CEVICHE_FAILED = new MetricDef(SOURCE_NAME, "senddeviceattributestocevichefailed");
        public static final MetricDef SEND_DEVICE_ATTRIBUTES_TO_CEVICHE_SUCCESS = new MetricDef(SOURCE_NAME, "senddeviceattributestocevichesuccess");
        public static final MetricDef SIS_EMPTY_IDFA = new MetricDef(SOURCE_NAME, "sisemptyidfa");
        public static final MetricDef SIS_EMPTY_UDID = new MetricDef(SOURCE_NAME, "sisemptyudid");
        public static final MetricDef SIS_FAILURE_IN_RESPONSE = new MetricDef(SOURCE_NAME, "sisfailureinresponse");
        public static final MetricDef SIS_FAILURE_WITH_EMPTY_SIS_ID = new MetricDef(SOURCE_NAME, "sisfailurewithemptysisid");
        /**
         * The reported name is just "sisidchanged", with no "inresponse" suffix.
         */
        public static final MetricDef SIS_ID_CHANGED_IN_RESPONSE = new MetricDef(SOURCE_NAME, "sisidchanged");
        public static final MetricDef SIS_SUCCESS_IN_RESPONSE = new MetricDef(SOURCE_NAME, "sissuccessinresponse");
        public static final MetricDef SIS_USING_FALLBACK_AUTH_DOMAIN = new MetricDef(SOURCE_NAME, "sisusingfallbackauthdomain");
        public static final MetricDef SQL_ERROR = new MetricDef(SOURCE_NAME, "sqlerror");
        /**
         * The reported name ends at "prime"; the "Videos" part of the field name is not in the
         * string.
         */
        public static final MetricDef ServingNoAdToPrimeVideos = new MetricDef(SOURCE_NAME, "servingnoadtoprime");
        public static final MetricDef SingleScriptDownloadDuration = new MetricDef(SOURCE_NAME, "singlescriptdownloadduration");
        public static final MetricDef TASK_DURATION_IN_PRIORITY_QUEUE = new MetricDef(SOURCE_NAME, "taskdurationinpriorityqueue");
        public static final MetricDef TASK_EXECUTION_TIME = new MetricDef(SOURCE_NAME, "taskexecutiontime");
        public static final MetricDef TEST_IMPRESSION_MISS_FROM_DYNAMIC_REFRESH = new MetricDef(SOURCE_NAME, "testimpressionmissfromdynamicrefresh");
        public static final MetricDef ThirdPartyEventStarted = new MetricDef(SOURCE_NAME, "thirdpartyeventstarted");
        public static final MetricDef TotalScriptDownloadDuration = new MetricDef(SOURCE_NAME, "totalscriptdownloadduration");
        public static final MetricDef UrlEventTrackerMalformedUrls = new MetricDef(SOURCE_NAME, "urleventtrackermalformedurls");
        /**
         * This is the last fixed definition. Any other name can be produced at run time with
         * getMetricDefFromCache or the field helpers below.
         */
        public static final MetricDef UrlEventTrackerNoUrls = new MetricDef(SOURCE_NAME, "urleventtrackernourls");

        /**
         * Separates the metric name from each field in the names built below.
         */
        public static final String FIELD_DELIMITER = ":";

        /**
         * Holds the definitions made by getMetricDefFromCache, keyed by name. Entries are never
         * removed, so the map grows with each distinct name requested. ConcurrentHashMap rejects
         * null keys, so a null name throws NullPointerException on the first get.
         */
        private static final Map<String, MetricDef> metricDefCache = new ConcurrentHashMap<String, MetricDef>();

        /**
         * The metric itself, then one metric per leading run of fields. For example, ReportEvent
         * with ("US", "home") gives "reportevent", "reportevent:US" and "reportevent:US:home".
         */
        public static List<MetricDef> getMetricsWithFields(MetricDef metricDef, String... fields) {
            // The returned list always has fields.length + 1 entries and starts with the passed
            // definition itself, not a copy. With no fields it holds only that definition.
            List<MetricDef> metricDefs = new ArrayList<MetricDef>();
            metricDefs.add(metricDef);
            // The builder keeps growing, so each derived name extends the one before it. A null
            // field appends the text "null". A field that contains ':' produces the same final
            // name as two fields split at that colon.
            StringBuilder name = new StringBuilder(metricDef.mMetricName);
            for (String field : fields) {
                name.append(FIELD_DELIMITER).append(field);
                // Derived definitions copy the input's source and priority instead of using
                // SOURCE_NAME, so this works for definitions from other sources too. Each call
                // makes new instances, which still compare equal to earlier ones with the same
                // name.
                metricDefs.add(new MetricDef(metricDef.mSourceName, name.toString(), metricDef.mPriority));
            }
            return metricDefs;
        }

        /**
         * The metric with all the fields: "name:field1:field2".
         */
        public static MetricDef getMetricWithFields(MetricDef metricDef, String... fields) {
            // Builds the whole chain and keeps only its last entry. ("name", "a", "b") gives
            // "name:a:b"; with no fields the result is the input definition itself.
            List<MetricDef> metricDefs = getMetricsWithFields(metricDef, fields);
            return metricDefs.get(metricDefs.size() - 1);
        }

        /**
         * Joins the parts into one field, e.g. ("_", "home", "3", "MAIN") gives "home_3_MAIN".
         */
        public static String getMetricDimension(String delimiter, String... parts) {
            // commons-lang StringUtils.join renders null elements as empty strings, so ("_",
            // "home", null) gives "home_". A null parts array gives null.
            return StringUtils.join(parts, delimiter);
        }

        /**
         * One definition per metric name, created on first use.
         */
        public static MetricDef getMetricDefFromCache(String metricName) {
            // The first read takes no lock; only a miss takes the lock. The second get inside the
            // lock stops two threads that missed at the same time from storing two different
            // instances, so each name maps to one object.
            MetricDef metricDef = metricDefCache.get(metricName);
            if (metricDef == null) {
                synchronized (metricDefCache) {
                    metricDef = metricDefCache.get(metricName);
                    if (metricDef == null) {
                        // Always uses SOURCE_NAME and the default priority, so a name that matches
                        // a constant above gives an object equal to that constant.
                        metricDef = new MetricDef(SOURCE_NAME, metricName);
                        metricDefCache.put(metricName, metricDef);
                    }
                }
            }
            return metricDef;
        }

        public static void recordCounterMetrics(MetricDef metricDef, String... fields) {
            // Adds 1 to every definition in the chain built from the fields.
            recordCounterMetrics(metricDef, 1, fields);
        }

        public static void recordCounterMetrics(MetricDef metricDef, int count, String... fields) {
            // The count goes to every definition in the chain. recordCounterMetrics(ReportEvent,
            // 5, "US") adds 5 to both "reportevent" and "reportevent:US".
            Metrics.getMetrics().recordCounterMetrics(getMetricsWithFields(metricDef, fields), count);
        }

        /**
         * Counts the metric with the class's simple name as its field, e.g. "a.b.Event" counts
         * "name" and "name:Event".
         */
        public static void recordCounterMetricsWithClassName(MetricDef metricDef, String className) {
            // lastIndexOf returns -1 when there is no dot, so adding 1 gives 0 and the whole name
            // is kept. For a nested class such as "a.b.Outer$Inner" the field is "Outer$Inner". A
            // null className throws NullPointerException.
            recordCounterMetrics(metricDef, className.substring(className.lastIndexOf('.') + 1));
        }

        public static void recordTimerMetrics(MetricDef metricDef, long startTimeNano, String... fields) {
            // The same start time is passed for every definition in the chain, so the base metric
            // and each field variant record the same elapsed span.
            Metrics.getMetrics().recordTimerMetrics(getMetricsWithFields(metricDef, fields), startTimeNano);
        }
    }
}
