/*
 * UI tests for a blocked account, privacy locks, message requests, notification and typing
 * privacy, and two-step verification, each driven by tapping visible text in a Robolectric app.
 * Each test scripts the wpx server answers in a fresh TestWorld, launches LaunchActivity and
 * steers it with click, type and dialog, which find views and dialogs by their shown text or hint.
 * Passcode prompts are answered through unlock, which types into the newest "Enter your passcode"
 * dialog and taps Unlock. Results are checked in three places: the last recorded custom call,
 * field errors and toasts, and which screens or dialogs remain showing.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.messenger.TestWorld.click;
import static org.telegram.messenger.TestWorld.dialog;
import static org.telegram.messenger.TestWorld.lastCall;
import static org.telegram.messenger.TestWorld.obj;
import static org.telegram.messenger.TestWorld.texts;
import static org.telegram.messenger.TestWorld.type;
import static org.telegram.ui.ModulesTest.answers;
import static org.telegram.ui.ModulesTest.root;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.TestWorld;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.WangpaiBlockedState;

/** Blocked account, privacy locks, requests, notification and typing privacy, and two-step login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** Waits for the appeal service's answer to reach the screen. */
    static void await(View root, String text) throws InterruptedException {
        // Polls at most 250 times with 20 ms pauses, about five seconds, idling the main looper
        // each round so posted answers can reach the screen.
        for (int i = 0; i < 250 && !texts(root).contains(text); i++) {
            Thread.sleep(20);
            TestWorld.idle();
        }
        // On failure the message prints all visible text.
        assertTrue(texts(root), texts(root).contains(text));
    }

    static WangpaiAccountBlockedActivity blocked(TestWorld world) {
        LaunchActivity launch = world.launch();
        // The launch is expected to redirect to the blocked screen; its intent is reused to build
        // that activity.
        Intent intent = shadowOf(launch).getNextStartedActivity();
        assertEquals(WangpaiAccountBlockedActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WangpaiAccountBlockedActivity.class, intent).setup().get();
    }

    @Test
    public void blockedAccountShowsStatusRefusesShortAppealSubmitsAndExits() throws Exception {
        // The token uses the id of another fresh TestWorld, which takes the next user id, so each
        // run gets a token of its own.
        TestWorld world = new TestWorld().put("blocked", obj("{\"account\":0,\"kind\":\"frozen\",\"token\":\"t-" + new TestWorld().self + "\"}"));
        // The appeal answer is keyed by that same token; until 0 is expected to read as "no end
        // date".
        world.put("appeal", new JSONObject().put(world.json.getJSONObject("blocked").getString("token"),
                obj("{\"kind\":\"frozen\",\"until\":0,\"can_submit\":true,\"reason\":\"spam reports\",\"appeal\":{\"status\":\"none\"}}")));
        WangpaiAccountBlockedActivity activity = blocked(world);
        View root = activity.getWindow().getDecorView();
        await(root, "Send appeal");
        String shown = texts(root);
        assertTrue(shown, shown.contains("Your account is frozen\nReason: spam reports\nUntil: no end date\nAppeal"));
        EditText explanation = (EditText) TestWorld.find(root, "Explain why");
        // "not spam " is 9 characters, below the 10 to 1000 range, so sending sets an error on the
        // field.
        explanation.setText("not spam ");
        click(root, "Send appeal");
        assertEquals("Write between 10 and 1000 characters.", explanation.getError().toString());
        explanation.setText("I only sent my own shop's price list");
        ((EditText) TestWorld.find(root, "How can we reach you?")).setText("ada@example.org");
        click(root, "Send appeal");
        await(root, "Your appeal is being reviewed.");
        assertTrue(texts(root).contains("Sent "));
        // Logging out removes the blocked state, returns to LaunchActivity and leaves the account
        // not activated.
        click(root, "Log out");
        assertFalse(WangpaiBlockedState.exists(activity));
        assertEquals(LaunchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserConfig.getInstance(0).isClientActivated());
    }

    private static void unlock(String passcode) {
        Dialog prompt = dialog("Enter your passcode");
        type(prompt, "Enter your passcode", passcode);
        click(prompt, "Unlock");
    }

    @Test
    public void privacyLocksAskThePasscodeLockOutAndManageMembers() {
        // Chat 2001 and folder 2 start locked; the set answer returns both chats locked at version
        // 2.
        TestWorld world = new TestWorld()
                .ok("wpx_privacy_get", obj("{\"version\":1,\"privacy\":{\"lock_chats\":[\"2001\"],\"lock_folders\":[2],\"private_chats\":[]}}"))
                .ok("wpx_privacy_set", obj("{\"applied\":true,\"version\":2,\"privacy\":{\"lock_chats\":[\"2001\",\"-3001\"],\"lock_folders\":[2]}}"));
        ActivityController<LaunchActivity> app = world.start();
        LaunchActivity activity = app.get();
        click(root(activity), "Bob");
        // A wrong passcode keeps the prompt open with an error; the correct one, 1234, opens the
        // chat.
        unlock("0000");
        assertEquals("Passcode does not match. Try again.", ((EditText) TestWorld.find(dialog("Chat lock").getWindow().getDecorView(), "Enter your passcode")).getError().toString());
        unlock("1234");
        assertTrue(activity.getTopFragment() instanceof ChatActivity);
        activity.onBackPressed();
        // The locked folder asks the passcode too before its chat list is shown.
        click(root(activity), "\uD83D\uDCC1 Work");
        unlock("1234");
        assertTrue(texts(root(activity)), texts(root(activity)).startsWith("Chats\nWork\nBob\n"));

        click(root(activity), "Privacy locks");
        click(dialog("Private space"), "Chat lock");
        unlock("1234");
        Dialog members = dialog("Add");
        assertTrue(texts(members).contains("Add\nBob"));
        click(members, "Add");
        // Cleo is picked from the member dialog, and adding her needs the passcode again.
        click(dialog("Cleo"), "Team");
        unlock("1234");
        JSONObject set = lastCall("wpx_privacy_set");
        // The write is based on version 1 from wpx_privacy_get and sends two locked chats.
        assertEquals(1, set.optInt("base"));
        assertTrue(set.optJSONObject("privacy").optJSONArray("lock_chats").toString(), set.optJSONObject("privacy").optJSONArray("lock_chats").length() == 2);

        click(root(activity), "Privacy locks");
        click(dialog("Private space"), "Chat lock");
        unlock("1234");
        Dialog sensitive = dialog("Add");
        // Pausing closes the sensitive dialog, and resuming does not reopen it.
        app.pause();
        assertFalse(sensitive.isShowing());
        app.resume();
        assertFalse(sensitive.isShowing());

        click(root(activity), "Privacy locks");
        click(dialog("Private space"), "Chat lock");
        // Five wrong passcodes start a 30-second lockout.
        for (int i = 0; i < 5; i++) unlock("9999");
        assertEquals("Too many wrong attempts. Wait 30 seconds.", ((EditText) TestWorld.find(dialog("Chat lock").getWindow().getDecorView(), "Enter your passcode")).getError().toString());
        unlock("1234");
        // During the lockout even the correct passcode is refused with a toast, and the prompt
        // stays open.
        assertEquals("Too many wrong attempts. Wait 30 seconds.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("Chat lock").isShowing());
    }

    @Test
    public void messageRequestsAcceptAndTurnOff() {
        TestWorld world = new TestWorld().ok("wpx_privacy_set",
                obj("{\"applied\":true,\"version\":2,\"privacy\":{\"requests\":{\"enabled\":true,\"accepted\":[\"2002\"]}}}"));
        LaunchActivity activity = world.launch();
        click(root(activity), "Message requests");
        Dialog requests = dialog("Turn message requests off");
        assertTrue(texts(requests), texts(requests).contains("Turn message requests off\nCleo\nCancel"));
        // Only Cleo is listed as a pending request; Bob is absent.
        assertFalse(texts(requests).contains("Bob"));
        click(requests, "Cleo");
        click(dialog("Accept request"), "Accept request");
        JSONObject accepted = lastCall("wpx_privacy_set").optJSONObject("privacy").optJSONObject("requests");
        assertTrue(accepted.optBoolean("enabled"));
        assertEquals("[\"2002\"]", accepted.optJSONArray("accepted").toString());
        click(root(activity), "Message requests");
        click(dialog("Turn message requests off"), "Turn message requests off");
        // Turning requests off sends enabled false.
        assertFalse(lastCall("wpx_privacy_set").optJSONObject("privacy").optJSONObject("requests").optBoolean("enabled"));
    }

    @Test
    public void notificationAndTypingPrivacyAreSavedOrReportFailure() {
        // The first privacy write succeeds and the second fails with PRIVACY_CONFLICT.
        TestWorld world = new TestWorld().put("wpx.wpx_privacy_set", answers("{\"ok\":true,\"result\":{\"applied\":true,\"version\":2,\"privacy\":{}}}",
                "{\"ok\":false,\"error\":\"PRIVACY_CONFLICT\"}"));
        LaunchActivity activity = world.launch();
        click(root(activity), "Protected notifications");
        click(dialog("Disable"), "Show only \"New message\"");
        // Choosing the generic text sets both locked and private notifications to "generic".
        assertEquals("{\"locked\":\"generic\",\"private\":\"generic\"}", lastCall("wpx_privacy_set").optJSONObject("privacy").optJSONObject("notify_privacy").toString());
        click(root(activity), "Typing privacy");
        assertTrue(lastCall("wpx_privacy_set").optJSONObject("privacy").optBoolean("typing_hidden"));
        // The failed typing-privacy write is reported by a toast.
        assertEquals("Privacy settings are not available right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoStepSetupWithBadCodeThenPendingCancelAndDisable() {
        TestWorld world = new TestWorld()
                .put("wpx.wpx_user_totp_status", answers("{\"enabled\":false}", "{\"pending\":true}", "{\"enabled\":true}"))
                .put("wpx.wpx_user_totp_begin", obj("{\"seed\":\"JBSWY3DPEHPK3PXP\"}"))
                .put("wpx.wpx_user_totp_confirm", obj("{\"recoveryCodes\":[\"0123456789abcdef0123456789abcdef\",\"fedcba98765432100123456789abcdef\"]}"))
                .put("wpx.wpx_user_totp_cancel", obj("{}"))
                .put("wpx.wpx_user_totp_disable", obj("{}"));
        LaunchActivity activity = world.launch();
        click(root(activity), "Two-step verification");
        click(dialog("Protect your account"), "Set up");
        Dialog confirm = dialog("JBSWY3DPEHPK3PXP");
        type(confirm, "Code", "12ab");
        click(confirm, "Verify");
        // "12ab" is refused with an error on the field, and the dialog stays open.
        assertEquals("The code is not valid.", ((EditText) TestWorld.find(confirm.getWindow().getDecorView(), "Code")).getError().toString());
        type(confirm, "Code", "123456");
        click(confirm, "Verify");
        assertFalse(confirm.isShowing());
        // A six-digit code is sent with recovery false.
        assertEquals("{\"proof\":\"123456\",\"recovery\":false}", lastCall("wpx_user_totp_confirm").toString());
        assertTrue(texts(dialog("Keep these recovery codes")).contains("0123456789abcdef0123456789abcdef\nfedcba98765432100123456789abcdef"));
        click(root(activity), "Two-step verification");
        click(dialog("Setup was started but not confirmed."), "Cancel setup");
        // After the cancel the next status answer is enabled, so the disable dialog follows.
        assertEquals(1, TestWorld.calls("wpx_user_totp_cancel").size());
        Dialog disable = dialog("turn two-step verification off");
        type(disable, "Code", "654321");
        click(disable, "Turn off");
        assertEquals("654321", lastCall("wpx_user_totp_disable").optString("proof"));
    }

    @Test
    public void signingInAsksTheSecondFactorThenShowsTheChats() {
        TestWorld world = new TestWorld().put("self.activated", false)
                .put("wpx.wpx_user_totp_login_verify", answers("{\"verified\":false}", "{\"verified\":true}"));
        LaunchActivity activity = world.launch();
        Dialog login = dialog("or a recovery code");
        type(login, "Code", "0123456789ABCDEF0123456789abcdef");
        click(login, "Verify");
        // A 32-character code is sent as typed, with recovery true.
        assertEquals("{\"proof\":\"0123456789ABCDEF0123456789abcdef\",\"recovery\":true}", lastCall("wpx_user_totp_login_verify").toString());
        // After the failed verify the login prompt stays open.
        assertTrue(login.isShowing());
        type(login, "Code", "123456");
        click(login, "Verify");
        assertFalse(login.isShowing());
        assertTrue(UserConfig.getInstance(0).isClientActivated());
        assertTrue(activity.getTopFragment() instanceof DialogsActivity);
        // After sign-in the app requests its config and shows the chat list with no "Signing in"
        // text.
        assertTrue(TestWorld.calls("wpx_config").size() > 0);
        assertNull(TestWorld.find(root(activity), "Signing in"));
    }
}
