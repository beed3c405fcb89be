// Stand-in for the CymeVia ad server (an ad service, not to be had here): a small HTTP server on
// 127.0.0.1 and a free port. It answers the SDK's init with the configuration of its data file
// (stubs/ad-server/ads.json) and the waterfall with that file's items for the asked widget type,
// 204 when it has none, after checking the request's hash against the publisher's token the way
// the SDK makes it. It also serves the ad pages (pages/) and files for downloads (files/).
package com.cymevia.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class StandInAdServer implements AutoCloseable {

    private final HttpServer server;
    private final File folder;
    private final JSONObject data;

    /**
     * @param folder - the server's own files: ads.json, pages/ and files/
     */
    public StandInAdServer(File folder) throws IOException, JSONException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String text = new String(Files.readAllBytes(new File(folder, "ads.json").toPath()), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{server}", getUrl()));
        server.createContext("/sdk/init", this::answerInit);
        server.createContext("/sdk/waterfall", this::answerWaterfall);
        server.createContext("/pages/", exchange -> sendFile(exchange, "text/html"));
        server.createContext("/files/", exchange -> sendFile(exchange, "application/octet-stream"));
        server.start();
    }

    /** The address that the SDK's TestUtils setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                params.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** The hex SHA-1 of the values in their names' order, then the timestamp, then the token. */
    private static String hash(Map<String, String> params, String token) {
        StringBuilder signed = new StringBuilder();
        for (String value : params.values()) {
            signed.append(value);
        }
        signed.append(params.get("ts")).append(token);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signed.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private String token(Map<String, String> params) {
        return data.optJSONObject("publishers").optString(params.get("publisher_id"), null);
    }

    private void answerInit(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String token = token(params);
        try {
            if (token != null && token.equals(params.get("access_token"))) {
                sendJson(exchange, 200, new JSONObject().put("success", true).put("data", data.getJSONObject("config")));
            } else {
                sendJson(exchange, 200, new JSONObject().put("success", false).put("error_code", "UNKNOWN_PUBLISHER"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answerWaterfall(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String token = token(params);
        String hash = params.remove("hash");
        params.remove("User-Agent");
        try {
            if (token == null || !hash(params, token).equals(hash)) {
                sendJson(exchange, 403, new JSONObject().put("success", false).put("error_code", "BAD_HASH"));
                return;
            }
            JSONObject waterfall = data.getJSONObject("waterfall");
            JSONArray items = waterfall.optJSONArray(params.get("widget_type"));
            if (items == null || items.length() == 0) {
                send(exchange, 204, new byte[0], "application/json");
                return;
            }
            sendJson(exchange, 200, new JSONObject().put("keys", waterfall.getJSONArray("keys")).put("items", items));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void sendFile(HttpExchange exchange, String contentType) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()), contentType);
        } else {
            send(exchange, 404, new byte[0], contentType);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
