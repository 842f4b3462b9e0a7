// Stands in for the outside servers the app talks to: the ad server (GetAds, dac), SIS
// (generate_did, update_dev_info), MAUI RegisterOAuth, the APS bid endpoint, the host of the
// reporting scripts and the tracking pixels. A plain JDK HTTP server on 127.0.0.1, port from the
// system property blackbird.stub.port (default 18089; 0 takes a free port and sets the property).
// It records every request it receives. Routes, by the last segment of the path:
//   GetAds                       the file <dataDir>/ads/<strategy>.json, where <strategy> is the
//                                request's x-amzn-blackbird-refresh-strategy header (RealTime,
//                                Periodic, Forced, ...), else <dataDir>/ads/GetAds.json; served as
//                                written, ${name} replaced by system properties (see expand)
//   generate_did, update_dev_info  SIS reply {rcode, msg, adId}: rcode 1 and an adId derived from
//                                the query's appId, idfa and sha1_udid; rcode 101 when app, appId
//                                or dt is missing
//   RegisterOAuth                MAUI reply to the JSON body: {rcode 1, msg, adId} as SIS, or
//                                400 with rcode 101 when the body lacks app, appId or dt
//   bid                          APS bid reply built from the JSON body's "slots": one ad per
//                                slot with kvp {slot, sz, ps, bidId}, errorCode "200"; "204" when
//                                there are no slots, "400" without appId; extras appId, requestId
//   /scripts/<file>              the file <dataDir>/scripts/<file>
//   anything else (dac, pixels, callbacks)  200 with an empty body
// <dataDir> is the system property blackbird.stub.dataDir, default stubs/data.
package com.amazon.kso.blackbird.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    public static final String PORT = "blackbird.stub.port";
    public static final int DEFAULT_PORT = 18089;
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");
    private static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer sServer;

    /** One received request; header names are lower case, each with its first value. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> headers;

        Request(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private StubServer() {
    }

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger(PORT, DEFAULT_PORT)), 0);
        sServer.createContext("/", StubServer::handle);
        sServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        sServer.start();
        System.setProperty(PORT, String.valueOf(sServer.getAddress().getPort()));
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    public static List<Request> requests() {
        return new ArrayList<>(REQUESTS);
    }

    public static void clearRequests() {
        REQUESTS.clear();
    }

    /** Replaces each ${name} with the system property name (blackbird.stub.port defaults to 18089). */
    public static String expand(String text) {
        return PROPERTY.matcher(text).replaceAll(m -> Matcher.quoteReplacement(System.getProperty(m.group(1),
                m.group(1).equals(PORT) ? String.valueOf(DEFAULT_PORT) : m.group())));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        REQUESTS.add(new Request(exchange.getRequestMethod(), path, query, body, headers));

        String dataDir = System.getProperty("blackbird.stub.dataDir", "stubs/data");
        int status = 200;
        String reply = "";
        String type = "application/json";
        try {
            if (path.startsWith("/scripts/")) {
                type = "application/javascript";
                reply = read(new File(dataDir + "/scripts", new File(path).getName()));
            } else {
                switch (path.substring(path.lastIndexOf('/') + 1)) {
                    case "GetAds":
                        String strategy = headers.get("x-amzn-blackbird-refresh-strategy");
                        File file = new File(dataDir + "/ads", (strategy == null ? "GetAds" : strategy) + ".json");
                        reply = expand(read(file.isFile() ? file : new File(dataDir + "/ads", "GetAds.json")));
                        break;
                    case "generate_did":
                    case "update_dev_info":
                        reply = sis(params(query)).toString();
                        break;
                    case "RegisterOAuth":
                        JSONObject register = sis(params(new JSONObject(body)));
                        status = register.getInt("rcode") == 1 ? 200 : 400;
                        reply = register.toString();
                        break;
                    case "bid":
                        reply = bid(new JSONObject(body), headers.get("x-amzn-requestid")).toString();
                        break;
                    default:
                        type = "text/plain";
                }
            }
        } catch (IOException e) {
            status = 404;
            type = "text/plain";
            reply = e.toString();
        } catch (JSONException e) {
            status = 400;
            type = "text/plain";
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Map<String, String> params(JSONObject json) {
        Map<String, String> params = new HashMap<>();
        for (String key : (Iterable<String>) json::keys) {
            params.put(key, json.optString(key));
        }
        return params;
    }

    /** SIS and MAUI answer: the device's advertising id, the same for the same app, idfa and udid. */
    private static JSONObject sis(Map<String, String> params) throws JSONException {
        JSONObject reply = new JSONObject();
        if (params.get("app") == null || params.get("appId") == null || params.get("dt") == null) {
            return reply.put("rcode", 101).put("msg", "parameters missing: app, appId and dt are required");
        }
        String device = params.get("appId") + "|" + params.get("idfa") + "|"
                + params.getOrDefault("sha1_udid", params.get("shaudid"));
        return reply.put("rcode", 1).put("msg", "success")
                .put("adId", UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString());
    }

    private static JSONObject bid(JSONObject request, String requestId) throws JSONException {
        JSONObject reply = new JSONObject();
        if (request.optString("appId").isEmpty()) {
            return reply.put("status", "error").put("errorCode", "400").put("errorMessage", "appId missing");
        }
        JSONArray slots = request.optJSONArray("slots");
        if (slots == null || slots.length() == 0) {
            return reply.put("status", "no bid").put("errorCode", "204");
        }
        requestId = requestId == null ? UUID.randomUUID().toString() : requestId;
        JSONArray ads = new JSONArray();
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            ads.put(new JSONObject().put("kvp", new JSONObject()
                    .put("slot", slot.optString("slot"))
                    .put("sz", slot.optString("sz"))
                    .put("ps", slot.optString("ps"))
                    .put("bidId", requestId + "-" + i)));
        }
        return reply.put("status", "ok").put("errorCode", "200").put("ads", ads)
                .put("instrPixelURL", "http://127.0.0.1:" + System.getProperty(PORT) + "/instr?b=" + requestId)
                .put("appId", request.getString("appId")).put("requestId", requestId);
    }
}
