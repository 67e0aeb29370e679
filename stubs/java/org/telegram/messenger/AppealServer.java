// Host stand-in: the appeal service a blocked account talks to, a small HTTP server on 127.0.0.1
// (a free port) serving the world's "appeal" records. The setting "wangpai.appeal_url" is pointed
// at it. POST /status {"token"} answers the token's record; POST /submit {"token", "explanation",
// "contact"} marks the token's appeal pending with its submit time.
package org.telegram.messenger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AppealServer {
    private static HttpServer server;
    private static JSONObject records;

    private AppealServer() {
    }

    static synchronized void start(JSONObject appeal) {
        records = appeal;
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/status", exchange -> answer(exchange, false));
        server.createContext("/submit", exchange -> answer(exchange, true));
        server.start();
        System.setProperty("wangpai.appeal_url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, boolean submit) throws IOException {
        int code;
        JSONObject body;
        synchronized (AppealServer.class) {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject record = records.optJSONObject(request.optString("token"));
                if (!"POST".equals(exchange.getRequestMethod()) || record == null) {
                    code = 400;
                    body = new JSONObject().put("error", "TOKEN_INVALID");
                } else if (!submit) {
                    code = 200;
                    body = record;
                } else {
                    String explanation = request.optString("explanation").trim();
                    int length = explanation.codePointCount(0, explanation.length());
                    JSONObject appeal = record.optJSONObject("appeal");
                    if (length < 10 || length > 1000) {
                        code = 400;
                        body = new JSONObject().put("error", "EXPLANATION_LENGTH");
                    } else if (record.optBoolean("permanent") || !record.optBoolean("can_submit")) {
                        code = 403;
                        body = new JSONObject().put("permanent", record.optBoolean("permanent"));
                    } else if (appeal != null && "pending".equals(appeal.optString("status"))) {
                        code = 409;
                        body = new JSONObject().put("error", "APPEAL_PENDING");
                    } else {
                        record.put("appeal", new JSONObject().put("status", "pending")
                                .put("submitted_at", System.currentTimeMillis() / 1000L)
                                .put("explanation", explanation).put("contact", request.optString("contact")));
                        code = 200;
                        body = new JSONObject().put("ok", true);
                    }
                }
            } catch (Exception e) {
                code = 400;
                body = new JSONObject();
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
