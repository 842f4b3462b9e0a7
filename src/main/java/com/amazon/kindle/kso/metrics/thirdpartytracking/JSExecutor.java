/*
 * Runs one stored reporting script in a new Rhino context and turns what it returns into a retry
 * status. executeJavascript is the only entry point. It enters a context and limits it to five
 * injected Java objects. It then evaluates the script, calls report, reads the result back through
 * JSON text into a Jackson tree, and leaves the context. Each call that returns records a metric
 * named from the script and the status. A RETRY status stores a new input with the attempt count
 * raised by one. HttpJSAPI is the object behind the http global.
 */
package com.amazon.kindle.kso.metrics.thirdpartytracking;

import com.amazon.kindle.kso.metrics.common.DebugLogger;
import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kindle.kso.metrics.common.TimeSource;
import com.amazon.kindle.kso.metrics.thirdpartytracking.retry.ScriptExecutorRetryOutputStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs a reporting script in Rhino. The script defines report(events, payload, attemptsCount),
 * events and payload being the parsed JSON of the input, and may call the globals
 * deviceAttributes (getDeviceAttribute(key)), timeSource (getTime()), pmetUtil (record,
 * recordCount, recordException), debugLogger (logDebugMessage) and http (get(url), the status).
 * It returns {status: "success" | "ignore" | "retry" | "max_tries", payload: {...}}. On "retry",
 * and when the script fails or returns no known status, the run is saved for another attempt
 * with the returned payload (else its own).
 */
public class JSExecutor {
    private static final String REPORT_FUNCTION = "report";
    private static final String PMET_PREFIX = "JSExecutor";
    private static final String SEPARATOR = "_";

    private final ObjectMapper objectMapper;
    private final MetricsRecorder pmetUtil;
    private final DeviceAttributesJSAPI deviceAttributesJSAPI;
    private final TimeSource timeSource;
    private final ThirdPartyEventsDataSource eventsDataSource;
    private final DebugLogger debugLogger;
    /**
     * One instance per executor, shared by every run of that executor; it has no state of its own.
     */
    private final HttpJSAPI http = new HttpJSAPI();

    public JSExecutor(ObjectMapper objectMapper, MetricsRecorder pmetUtil, DeviceAttributesJSAPI deviceAttributesJSAPI,
                      TimeSource timeSource, ThirdPartyEventsDataSource eventsDataSource, DebugLogger debugLogger) {
        this.objectMapper = objectMapper;
        this.pmetUtil = pmetUtil;
        this.deviceAttributesJSAPI = deviceAttributesJSAPI;
        this.timeSource = timeSource;
        this.eventsDataSource = eventsDataSource;
        this.debugLogger = debugLogger;
    }

    public ScriptExecutorRetryOutputStatus executeJavascript(ScriptExecutorInput input) {
        debugLogger.logDebugMessage("Executing " + input.getScriptName() + ", attempt " + input.getAttemptsCount());
        // Set only when report's output was read back; any exception before that leaves it null,
        // which is turned into RETRY further down.
        ScriptExecutorRetryOutputStatus status = null;
        // Starts as the input's own payload, so a run that fails, or returns no payload, is saved
        // with its payload unchanged.
        String payload = input.getPayload();
        // Binds a context to the current thread; the finally block exits it on every path, so the
        // thread is never left holding a context.
        Context cx = Context.enter();
        try {
            // Interpreted mode: Android cannot load the classes the compiler would generate.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // With wrapping off, Java strings and numbers returned by the globals reach the script
            // as JS primitives, not wrapped Java objects; for example, typeof
            // deviceAttributes.getDeviceAttribute("pfm") gives "string" when the value is a
            // String.
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            // Uses the runtime classes of the injected objects, so a subclass is matched by its
            // own name; any class not in this set cannot be reached from the script.
            final Set<String> visibleClasses = new HashSet<>(Arrays.asList(deviceAttributesJSAPI.getClass().getName(),
                    timeSource.getClass().getName(), pmetUtil.getClass().getName(), debugLogger.getClass().getName(),
                    http.getClass().getName()));
            cx.setClassShutter(new ClassShutter() {
                @Override
                public boolean visibleToScripts(String fullClassName) {
                    return visibleClasses.contains(fullClassName);
                }
            });
            // Standard JS objects without the java and Packages globals, so the globals added
            // below are the script's only route to Java.
            Scriptable scope = cx.initSafeStandardObjects();
            ScriptableObject.putProperty(scope, "deviceAttributes", Context.javaToJS(deviceAttributesJSAPI, scope));
            ScriptableObject.putProperty(scope, "timeSource", Context.javaToJS(timeSource, scope));
            ScriptableObject.putProperty(scope, "pmetUtil", Context.javaToJS(pmetUtil, scope));
            ScriptableObject.putProperty(scope, "debugLogger", Context.javaToJS(debugLogger, scope));
            ScriptableObject.putProperty(scope, "http", Context.javaToJS(http, scope));
            // Checked after the scope is built; the throw goes to the catch below, so a missing
            // script ends as RETRY like any other failure.
            if (input.getScriptContents() == null) {
                throw new IOException("No script");
            }
            // Evaluating the script defines report in scope, which callMethod needs; a script that
            // never defines report makes callMethod throw.
            cx.evaluateString(scope, input.getScriptContents(), input.getScriptName(), 1, null);
            JsonParser jsonParser = new JsonParser(cx, scope);
            // Events and payload are parsed from JSON text into JS values first; malformed text
            // throws ParseException, which is caught below.
            Object result = ScriptableObject.callMethod(cx, scope, REPORT_FUNCTION, new Object[]{
                    jsonParser.parseValue(input.getEventsJson()), jsonParser.parseValue(input.getPayload()),
                    input.getAttemptsCount()});
            // Stringifying and reparsing turns whatever JS value report returned into a Jackson
            // tree; text that is not JSON makes readTree throw an IOException.
            JsonNode output = objectMapper.readTree(String.valueOf(NativeJSON.stringify(cx, scope, result, null, null)));
            // A missing status gives a missing node, whose text is the empty string.
            status = ScriptExecutorRetryOutputStatus.fromString(output.path("status").asText());
            // For output {"status":"retry","payload":{"num_tries":2}}, the payload saved is the
            // text {"num_tries":2}.
            if (output.has("payload")) {
                payload = objectMapper.writeValueAsString(output.get("payload"));
            }
        } catch (RuntimeException | IOException | JsonParser.ParseException e) {
            debugLogger.logDebugMessage("Script " + input.getScriptName() + " failed: " + e);
            pmetUtil.recordException(e, PMET_PREFIX + SEPARATOR + input.getScriptName());
        } finally {
            Context.exit();
        }
        if (status == null) {
            status = ScriptExecutorRetryOutputStatus.RETRY;
        }
        pmetUtil.record(PMET_PREFIX + SEPARATOR + input.getScriptName() + SEPARATOR + status.getName());
        debugLogger.logDebugMessage("Script " + input.getScriptName() + " returned " + status.getName());
        // Only RETRY stores anything: the new input has firstAttempt false, the same enqueue time
        // and scripts, and attempt 2 becomes attempt 3.
        if (status == ScriptExecutorRetryOutputStatus.RETRY) {
            eventsDataSource.saveThirdPartyEvents(new ScriptExecutorInput(input.getScriptName(), input.getScriptContents(),
                    input.getEventsJson(), payload, false, input.getEnqueueTime(), input.getAttemptsCount() + 1),
                    payload, input.getEnqueueTime());
        }
        return status;
    }

    /**
     * What a script calls, as http, to request a URL of its events.
     */
    public static final class HttpJSAPI {
        /**
         * GET of the URL; returns the response status.
         */
        public int get(String url) throws IOException {
            // Opening sends nothing; getResponseCode performs the request with the default GET
            // method. The finally block frees the connection even when reading the code throws.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        }
    }
}
