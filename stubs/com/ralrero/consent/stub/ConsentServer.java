/*
 * Stand-in for the consent server, which can't be had here: this project's own small replacement,
 * run in-process on 127.0.0.1 by the tests and the example. POST /consent/check takes the gzip JSON
 * request that ConsentManager sends and works its answer out from it: an empty app key gets 403;
 * the zone comes from the device locale's country; status and strings carry over from the
 * request's consent when it is in that zone. GET /consent/form serves the consent form page.
 */
package com.ralrero.consent.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsentServer implements Closeable {
    /** EU and EEA countries: their users are in zone GDPR. */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS",
            "LI", "NO"));

    private static final String FORM_PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
            + "<title>Consent</title></head>\n"
            + "<body style=\"font-family:sans-serif;background:#fff;color:#222\">\n"
            + "<h2><img id=\"icon\" width=\"32\" height=\"32\" alt=\"\"> <span id=\"app\"></span></h2>\n"
            + "<p>This app and the partners below ask for your consent to use your data for"
            + " personalised ads.</p>\n"
            + "<ul id=\"vendors\"></ul>\n"
            + "<button onclick=\"answer(true)\">Accept</button>\n"
            + "<button onclick=\"answer(false)\">Decline</button>\n"
            + "<script>\n"
            + "var consent = {}, vendors = [];\n"
            + "function showConsentDialog(consentJson, appName, icon, vendorList) {\n"
            + "  consent = JSON.parse(consentJson); vendors = vendorList;\n"
            + "  document.getElementById('app').textContent = appName;\n"
            + "  document.getElementById('icon').src = icon;\n"
            + "  var list = document.getElementById('vendors');\n"
            + "  vendors.forEach(function (v) {\n"
            + "    var a = document.createElement('a'); a.href = v.policyUrl; a.textContent = v.name;\n"
            + "    var li = document.createElement('li'); li.appendChild(a); list.appendChild(li);\n"
            + "  });\n"
            + "}\n"
            + "function answer(accepted) {\n"
            + "  consent.status = accepted ? 'PERSONALIZED' : 'NON_PERSONALIZED';\n"
            + "  consent.acceptedVendors = accepted ? vendors.map(function (v) { return v.bundle; }) : [];\n"
            + "  if (consent.zone === 'CCPA') consent.usPrivacyString = accepted ? '1YNN' : '1YYN';\n"
            + "  ConsentManager.send(JSON.stringify(consent));\n"
            + "}\n"
            + "function closeConsentDialog() { ConsentManager.send(JSON.stringify(consent)); }\n"
            + "</script></body></html>\n";

    private final HttpServer server;
    private volatile JSONObject lastRequest;

    /** Starts the server on 127.0.0.1, on a free port. */
    public ConsentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/consent/check", this::check);
        server.createContext("/consent/form", exchange -> {
            readBody(exchange);
            respond(exchange, 200, "text/html; charset=utf-8", FORM_PAGE);
        });
        server.start();
    }

    /** The URL that ConsentManager.requestConsentInfoUpdate takes. */
    public String checkUrl() {
        return baseUrl() + "/consent/check";
    }

    /** The consent form page that the answers hand out. */
    public String formUrl() {
        return baseUrl() + "/consent/form";
    }

    /** The body of the last consent check request, as it arrived. */
    public JSONObject lastRequest() {
        return lastRequest;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void check(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(readBody(exchange));
        } catch (JSONException e) {
            respond(exchange, 400, "text/plain", "");
            return;
        }
        lastRequest = request;
        JSONObject app = request.optJSONObject("app");
        if (app == null || app.optString("key").isEmpty()) {
            respond(exchange, 403, "text/plain", "");
            return;
        }
        try {
            respond(exchange, 200, "application/json", answer(request).toString());
        } catch (JSONException e) {
            respond(exchange, 500, "text/plain", "");
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        JSONObject device = request.optJSONObject("device");
        String locale = device == null ? "" : device.optString("locale");
        String country = locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "";
        String zone = GDPR_COUNTRIES.contains(country) ? "GDPR" : "US".equals(country) ? "CCPA" : "NONE";

        JSONObject given = request.optJSONObject("consent");
        JSONObject consent = new JSONObject().put("zone", zone);
        if (given != null && zone.equals(given.optString("zone"))) {
            for (String key : new String[]{"status", "iabConsentString", "usPrivacyString", "acceptedVendors"}) {
                consent.putOpt(key, given.opt(key));
            }
        }
        if (!consent.has("status")) {
            consent.put("status", "NONE".equals(zone) ? "PERSONALIZED" : "UNKNOWN");
        }
        boolean regulated = !"NONE".equals(zone);
        consent.put("shouldShow", regulated && "UNKNOWN".equals(consent.getString("status")));
        if (regulated) {
            consent.put("formUrl", formUrl());
        }
        return consent;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        return body.toString(StandardCharsets.UTF_8.name());
    }

    /** Answers gzip when the client accepts it, as ConsentManager does. */
    private static void respond(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && bytes.length > 0) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
