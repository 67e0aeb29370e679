package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.TestWorld.calls;
import static org.telegram.messenger.TestWorld.idle;
import static org.telegram.messenger.TestWorld.obj;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The privacy read model, the custom-call wrapper and the TOTP calls. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyWpxTest {
    static final JSONObject ALL_ON = obj("{\"privacy\":true,\"chat_lock\":true,\"folder_lock\":true,\"private_space\":true,"
            + "\"msg_requests\":true,\"typing_privacy\":true,\"notify_privacy\":true}");

    static TestWorld privacy(String... answers) {
        JSONArray list = new JSONArray();
        for (String answer : answers) list.put(obj(answer));
        return new TestWorld().put("wpx.wpx_privacy_get", list).load();
    }

    @Test
    public void flagsPendingFailClosedAndStaleVersions() {
        privacy("{\"ok\":true,\"result\":{\"version\":5,\"privacy\":{\"lock_chats\":[\"2001\"],\"typing_hidden\":true}}}",
                "{\"ok\":true,\"result\":{\"version\":3,\"privacy\":{\"lock_chats\":[]}}}");
        WangpaiPrivacy.refresh(0, obj("{\"privacy\":false,\"chat_lock\":true}"));
        assertFalse(WangpaiPrivacy.pending(0));
        assertFalse(WangpaiPrivacy.enabled(0, WangpaiPrivacy.Scope.CHAT));
        assertTrue(calls("wpx_privacy_get").isEmpty());

        WangpaiPrivacy.refresh(0, ALL_ON);
        assertTrue(WangpaiPrivacy.pending(0));
        assertFalse(WangpaiPrivacy.canOpenChat(0, 2002));
        assertFalse(WangpaiPrivacy.canOpenFolder(0, 2));
        assertTrue(WangpaiPrivacy.typingHidden(0));
        idle();
        assertFalse(WangpaiPrivacy.pending(0));
        assertEquals(WangpaiPrivacy.Scope.CHAT, WangpaiPrivacy.chatBarrier(0, 2001));
        assertTrue(WangpaiPrivacy.canOpenChat(0, 2002));
        WangpaiPrivacy.refresh(0, ALL_ON);
        idle();
        assertEquals(WangpaiPrivacy.Scope.CHAT, WangpaiPrivacy.chatBarrier(0, 2001));
        assertTrue(WangpaiPrivacy.typingHidden(0));
        WangpaiPrivacy.configurationUnavailable(0);
        assertTrue(WangpaiPrivacy.pending(0));
        assertFalse(WangpaiPrivacy.canShowChatContent(0, 2002));
    }

    @Test
    public void badIdsRejectTheDocumentAndUnlocksExpireOrEndWithTheUser() {
        privacy("{\"ok\":true,\"result\":{\"version\":1,\"privacy\":{\"lock_chats\":[\"2001\"],\"lock_folders\":[\"-2\"]}}}",
                "{\"ok\":true,\"result\":{\"version\":2,\"privacy\":{\"lock_chats\":[\"2001\"],\"private_chats\":[\"-3001\"],\"lock_folders\":[2],\"lock_auto_s\":30}}}");
        WangpaiPrivacy.refresh(0, ALL_ON);
        idle();
        assertTrue(WangpaiPrivacy.pending(0));
        WangpaiPrivacy.refresh(0, ALL_ON);
        idle();
        assertFalse(WangpaiPrivacy.pending(0));
        assertEquals(WangpaiPrivacy.Scope.SPACE, WangpaiPrivacy.chatBarrier(0, -3001));
        WangpaiPrivacy.unlock(0, WangpaiPrivacy.Scope.CHAT, 2001);
        WangpaiPrivacy.unlock(0, WangpaiPrivacy.Scope.FOLDER, 2);
        assertNull(WangpaiPrivacy.chatBarrier(0, 2001));
        assertTrue(WangpaiPrivacy.canOpenFolder(0, 2));
        assertFalse(WangpaiPrivacy.canShowChatContent(0, 2001));
        TestWorld.idleFor(Duration.ofSeconds(31));
        assertEquals(WangpaiPrivacy.Scope.CHAT, WangpaiPrivacy.chatBarrier(0, 2001));
        assertFalse(WangpaiPrivacy.canOpenFolder(0, 2));

        WangpaiPrivacy.unlock(0, WangpaiPrivacy.Scope.CHAT, 2001);
        WangpaiPrivacy.lockOnBackground(0);
        assertEquals(WangpaiPrivacy.Scope.CHAT, WangpaiPrivacy.chatBarrier(0, 2001));
        UserConfig.getInstance(0).clearConfig();
        assertFalse(WangpaiPrivacy.pending(0));
        assertNull(WangpaiPrivacy.chatBarrier(0, 2001));
        new TestWorld().load();
        assertTrue(WangpaiPrivacy.pending(0));
    }

    static List<String> results(String... methods) {
        List<String> out = new ArrayList<>();
        for (String method : methods) {
            WangpaiWpx.request(0, method, new JSONObject(), (result, code, detail, retryable) ->
                    out.add(result != null ? result.toString() : code + "|" + detail + "|" + retryable));
        }
        idle();
        return out;
    }

    @Test
    public void customCallsTellRetryableFromFinalErrorsAndWrapArrays() throws Exception {
        new TestWorld().put("wpx.flood", obj("{\"ok\":false,\"error\":\"FLOOD\"}"))
                .put("wpx.denied", obj("{\"ok\":false,\"error\":\"FORBIDDEN\",\"message\":\"not yours\"}"))
                .put("wpx.down", obj("{\"rpc_error\":{\"code\":502,\"text\":\"BAD_GATEWAY\"}}"))
                .put("wpx.empty", obj("{\"ok\":true}"))
                .ok("items", new JSONArray("[1,2]")).load();
        assertEquals(List.of("FLOOD|null|true", "FORBIDDEN|not yours|false", "NO_RESPONSE|null|true",
                "RPC_FAILED|null|false", "INVALID_RESPONSE|null|false", "{\"items\":[1,2]}"),
                results("flood", "denied", "down", "unknown", "empty", "items"));
        JSONObject body = new JSONObject();
        WangpaiWpx.request(0, "items", body, (result, error, retryable) -> {
        });
        assertFalse(body.has("_client"));
        String[] changed = new String[1];
        WangpaiWpx.request(0, "items", body, (result, error, retryable) -> changed[0] = error);
        UserConfig.getInstance(0).setClientActivated(false);
        idle();
        assertEquals("ACCOUNT_CHANGED", changed[0]);
        WangpaiWpx.request(0, "items", body, (result, error, retryable) -> changed[0] = error);
        assertEquals("NO_ACCOUNT", changed[0]);
    }

    @Test
    public void totpRecoveryOnlyWhileSigningInWithTheRecoveryFlag() throws Exception {
        new TestWorld().put("wpx.wpx_user_totp_login_verify", obj("{\"verified\":true}")).put("wpx.wpx_user_totp_confirm", obj("{}")).load();
        String[] error = new String[1];
        WangpaiUserTotp.request(0, "login_verify", "123456", (response, e) -> error[0] = e);
        assertEquals("ACCOUNT_CHANGED", error[0]);
        WangpaiUserTotp.request(0, "confirm", "0123456789abcdef0123456789abcdef", (response, e) -> error[0] = e);
        idle();
        assertNull(error[0]);
        assertEquals("{\"proof\":\"0123456789abcdef0123456789abcdef\",\"recovery\":false}", calls("wpx_user_totp_confirm").get(0));
        UserConfig.getInstance(0).setClientActivated(false);
        WangpaiUserTotp.request(0, "confirm", "123456", (response, e) -> error[0] = e);
        assertEquals("ACCOUNT_CHANGED", error[0]);
        JSONObject[] verified = new JSONObject[1];
        WangpaiUserTotp.request(0, "login_verify", "0123456789ABCDEF0123456789abcdef", (response, e) -> verified[0] = response);
        WangpaiUserTotp.request(0, "login_verify", "0123456789abcdef0123456789abcde", (response, e) -> {
        });
        idle();
        assertTrue(verified[0].optBoolean("verified"));
        assertEquals("{\"proof\":\"0123456789ABCDEF0123456789abcdef\",\"recovery\":true}", calls("wpx_user_totp_login_verify").get(0));
        assertTrue(calls("wpx_user_totp_login_verify").get(1).endsWith("\"recovery\":false}"));
    }
}
