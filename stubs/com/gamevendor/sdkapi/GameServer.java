/*
 * Stand-in for the game's server (https://sdkapi.gamevendor.example/<gameId>/v1/...): it answers
 * each endpoint the SDK calls from what the request carries, and keeps every request it saw. It
 * listens on 127.0.0.1:443; the JVM's hosts file points the server's name there, and its key pair
 * is the PKCS12 file named by the system property gameserver.keystore (password changeit).
 */
package com.gamevendor.sdkapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is recorded before anything else, then its path is split into game id and endpoint,
 * and answer checks that the X-Game-Id header equals the path's game id before switching on the
 * endpoint. Known endpoints, including refusals such as a 403 mismatch, a 401 empty sid or a 400
 * unparsable body, come back as HTTP 200 with a JSON body of code, message and data, while any
 * other path gets HTTP 404. pay/status reports an order as "success" only after markPaid has added
 * its trade number, and "pending" until then.
 */
public class GameServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final List<Request> sRequests = new CopyOnWriteArrayList<>();
    private static final Set<String> sPaidOrders = ConcurrentHashMap.newKeySet();
    private static HttpsServer sServer = null;

    /** One request as the server saw it. */
    public static final class Request {
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * Starts the server once per process; later calls do nothing.
     */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gameserver.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", GameServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        sServer = server;
    }

    public static List<Request> requests() {
        return sRequests;
    }

    /** The game's payment backend reports that the order was paid. */
    public static void markPaid(String tradeNo) {
        sPaidOrders.add(tradeNo);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        sRequests.add(new Request(path, exchange.getRequestHeaders(), body));
        // /<gameId>/v1/<endpoint>
        String[] parts = path.split("/", 4);
        JSONObject reply = null;
        try {
            if (parts.length == 4 && "v1".equals(parts[2])) {
                reply = answer(parts[1], parts[3], exchange.getRequestHeaders(), body);
            }
        } catch (JSONException e) {
            reply = result(400, "invalid request: " + e.getMessage(), null);
        }
        byte[] out = (reply == null ? "not found" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The reply to one endpoint, or null for an unknown one.
     */
    private static JSONObject answer(String gameId, String endpoint, Headers headers, String body)
            throws JSONException {
        if (!gameId.equals(headers.getFirst("X-Game-Id"))) {
            return result(403, "X-Game-Id does not match " + gameId, null);
        }
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject data = new JSONObject();
        switch (endpoint) {
            case "log/client":
            case "log/activation":
            case "log/data":
                return result(200, "ok", null);
            case "login/jiuyou": {
                String sid = request.optString("sid");
                if (sid.isEmpty()) {
                    return result(401, "sid is empty", null);
                }
                data.put("user_id", "jy" + md5(sid).substring(0, 16));
                data.put("token", md5(gameId + ":" + sid));
                return result(200, "ok", data);
            }
            case "pay/jiuyou": {
                String price = request.optString("price");
                if (price.isEmpty()) {
                    return result(400, "price is required", null);
                }
                String notifyUrl = "https://sdkapi.gamevendor.example/" + gameId + "/v1/pay/notify/jiuyou";
                data.put("price", price);
                data.put("notify_url", notifyUrl);
                // The channel's pay sign: the sorted order fields, then the game's key.
                data.put("sign", md5("accountId=" + request.optString("userId")
                        + "amount=" + price
                        + "callbackInfo=" + request.optString("context")
                        + "cpOrderId=" + request.optString("cpOrderId")
                        + "notifyUrl=" + notifyUrl + gameId));
                return result(200, "ok", data);
            }
            case "pay/status": {
                String tradeNo = request.getString("trade_no");
                JSONObject status = new JSONObject();
                status.put(tradeNo, sPaidOrders.contains(tradeNo) ? "success" : "pending");
                data.put("status", status);
                return result(200, "ok", data);
            }
            case "qq/group_key":
                data.put("key", md5("qq_group:" + gameId));
                return result(200, "ok", data);
            default:
                return null;
        }
    }

    private static JSONObject result(int code, String message, JSONObject data) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", code);
            reply.put("message", message);
            reply.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
