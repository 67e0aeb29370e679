/*
 * Calls a named server-side custom method for the signed-in user with a JSON body tagged with
 * client platform and version, and reports the outcome on the UI thread. Each outcome is either a
 * result object or an error code with an optional detail and a retry hint, so callers can tell
 * passing failures from final ones.
 */
package org.telegram.messenger;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;

final class WangpaiWpx {
    interface Callback {
        void complete(JSONObject result, String error, boolean transientError);
    }

    interface DetailedCallback {
        void complete(JSONObject result, String code, String detail, boolean retryable);
    }

    private WangpaiWpx() {}

    static void request(
        int account,
        String method,
        JSONObject body,
        Callback callback
    ) {
        // Adapts to the detailed form, dropping the detail text.
        request(account, method, body, (result, code, detail, retryable) ->
            callback.complete(result, code, retryable));
    }

    /**
     * Every branch ends in one complete call carrying either a result or a code, never both.
     */
    static void request(int account, String method, JSONObject body, DetailedCallback callback) {
        UserConfig config = UserConfig.getInstance(account);
        long user = config.getClientUserId();
        if (user == 0 || !config.isClientActivated()) {
            callback.complete(null, "NO_ACCOUNT", null, false);
            return;
        }
        TL_bots.invokeWebViewCustomMethod request = new TL_bots.invokeWebViewCustomMethod();
        request.bot = new TLRPC.TL_inputUserSelf();
        request.custom_method = method;
        request.params = new TLRPC.TL_dataJSON();
        try {
            // The body is copied through its string form, so adding _client leaves the caller's
            // object as it was; a caller key named _client is overwritten.
            JSONObject params = new JSONObject(body.toString());
            JSONObject client = new JSONObject();
            client.put("platform", "android");
            client.put("version", BuildVars.BUILD_VERSION_STRING.replaceAll("[^0-9.]", ""));
            params.put("_client", client);
            request.params.data = params.toString();
        } catch (JSONException error) {
            callback.complete(null, "INVALID_PARAMS", null, false);
            return;
        }
        ConnectionsManager.getInstance(account).sendRequest(
            request,
            (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                // Besides a changed user id, an account signed out while waiting also reports
                // ACCOUNT_CHANGED.
                if (config.getClientUserId() != user || !config.isClientActivated()) {
                    callback.complete(null, "ACCOUNT_CHANGED", null, false);
                    return;
                }
                if (error != null || !(response instanceof TLRPC.TL_dataJSON)) {
                    // A missing error with a wrong reply type, code 0 or any 5xx counts as
                    // transient: 503 gives NO_RESPONSE retryable, 400 gives RPC_FAILED not
                    // retryable.
                    boolean transientError = error == null || error.code == 0 || error.code >= 500;
                    callback.complete(
                        null,
                        transientError ? "NO_RESPONSE" : "RPC_FAILED",
                        null,
                        transientError
                    );
                    return;
                }
                try {
                    JSONObject data = new JSONObject(((TLRPC.TL_dataJSON) response).data);
                    JSONObject result = data.optJSONObject("result");
                    // A bare array result is wrapped as {"items":[...]} so callers always get an
                    // object.
                    if (result == null && data.optJSONArray("result") != null) {
                        result = new JSONObject();
                        result.put("items", data.optJSONArray("result"));
                    }
                    // ok true without a result still fails, using the error key or
                    // INVALID_RESPONSE. Only OP_IN_PROGRESS, FLOOD and RATE_LIMITED are marked
                    // retryable.
                    if (!data.optBoolean("ok") || result == null) {
                        String code = data.optString("error", "INVALID_RESPONSE");
                        String detail = data.optString("message", null);
                        callback.complete(
                            null,
                            code,
                            detail,
                            "OP_IN_PROGRESS".equals(code)
                                || "FLOOD".equals(code)
                                || "RATE_LIMITED".equals(code)
                        );
                        return;
                    }
                    callback.complete(result, null, null, false);
                } catch (JSONException ignored) {
                    callback.complete(null, "INVALID_RESPONSE", null, false);
                }
            })
        );
    }
}
