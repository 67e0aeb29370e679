/*
 * Sends one-time-password operations to the server as custom methods addressed to the user's own
 * account, and hands the parsed JSON reply back on the UI thread. request() checks the account
 * state, builds the call and, when the reply comes, discards it as ACCOUNT_CHANGED if the user id
 * moved. containsCredential() recognises requests built this way.
 */
package org.telegram.messenger;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;

public final class WangpaiUserTotp {
    public static final String LOGIN_REQUIRED = "SESSION_TOTP_NEEDED";
    private static final String PREFIX = "wpx_user_totp_";

    public interface Callback {
        void complete(JSONObject response, String error);
    }

    private WangpaiUserTotp() {}

    public static boolean containsCredential(TLObject object) {
        return object instanceof TL_bots.invokeWebViewCustomMethod
            && ((TL_bots.invokeWebViewCustomMethod) object).custom_method != null
            && ((TL_bots.invokeWebViewCustomMethod) object).custom_method.startsWith(PREFIX);
    }

    public static void request(
        int account,
        String operation,
        String proof,
        Callback callback
    ) {
        // login_status and login_verify are recovery operations and need a client that is not
        // activated; every other operation needs an activated client with a nonzero user id.
        boolean recovery = "login_status".equals(operation) || "login_verify".equals(operation);
        UserConfig config = UserConfig.getInstance(account);
        long user = config.getClientUserId();
        if (recovery ? config.isClientActivated() : user == 0 || !config.isClientActivated()) {
            callback.complete(null, "ACCOUNT_CHANGED");
            return;
        }
        TL_bots.invokeWebViewCustomMethod request =
            new TL_bots.invokeWebViewCustomMethod();
        request.bot = new TLRPC.TL_inputUserSelf();
        request.custom_method = PREFIX + operation;
        request.params = new TLRPC.TL_dataJSON();
        try {
            JSONObject body = new JSONObject();
            if (proof != null) {
                body.put("proof", proof);
                // recovery is true only for a recovery operation whose proof is exactly 32 hex
                // digits; with no proof the body is just {}.
                body.put("recovery", recovery && proof.matches("[0-9a-fA-F]{32}"));
            }
            request.params.data = body.toString();
        } catch (JSONException error) {
            callback.complete(null, "INVALID_PARAMS");
            return;
        }
        ConnectionsManager.getInstance(account).sendRequest(
            request,
            (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                // user was read at send time, so a client user id that changed while waiting
                // reports ACCOUNT_CHANGED on either path.
                if (config.getClientUserId() != user) {
                    callback.complete(null, "ACCOUNT_CHANGED");
                    return;
                }
                try {
                    if (error != null || !(response instanceof TLRPC.TL_dataJSON)) {
                        callback.complete(null, error != null ? error.text : "INVALID_RESPONSE");
                        return;
                    }
                    callback.complete(new JSONObject(((TLRPC.TL_dataJSON) response).data), null);
                } catch (JSONException unused) {
                    callback.complete(null, "INVALID_RESPONSE");
                }
            }),
            2 | (recovery ? 8 : 0)
        );
    }
}
