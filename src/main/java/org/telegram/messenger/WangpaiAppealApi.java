package org.telegram.messenger;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Calls the appeal service of a blocked account, off the main thread, and answers on it with the
 * HTTP status (0 when no answer came) and the JSON body (null when there is none). The service's
 * base URL is the setting "wangpai.appeal_url".
 */
public final class WangpaiAppealApi {
    public interface Callback {
        void complete(int code, JSONObject payload);
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private WangpaiAppealApi() {
    }

    public static void status(Context context, String token, Callback callback) {
        post("/status", WangpaiModules.params("token", token), callback);
    }

    public static void submit(Context context, String token, String explanation, String contact, Callback callback) {
        post("/submit", WangpaiModules.params("token", token, "explanation", explanation, "contact", contact), callback);
    }

    private static void post(String path, JSONObject body, Callback callback) {
        EXECUTOR.execute(() -> {
            int code = 0;
            JSONObject payload = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(System.getProperty("wangpai.appeal_url", "") + path).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    payload = text.isEmpty() ? null : new JSONObject(text);
                }
            } catch (Exception ignored) {
                // No answer, or no JSON body: the code stays 0 or the payload null.
            } finally {
                if (connection != null) connection.disconnect();
            }
            int status = code;
            JSONObject result = payload;
            AndroidUtilities.runOnUIThread(() -> callback.complete(status, result));
        });
    }
}
