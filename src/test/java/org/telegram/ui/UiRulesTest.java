/*
 * Checks WangpaiModuleUi.errorText on its own, then opens the blocked-account screen for four
 * tokens and waits for each status text. blockedScreen() writes appeal records keyed by a prefix
 * plus the world's self id and points the blocked session at one of them. The appeal server then
 * answers with that record, while the token "bad" matches none.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.TestWorld.obj;
import static org.telegram.messenger.TestWorld.texts;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.TestWorld;

/** Error texts of module calls and the blocked screen's rendering of each status. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    @Test
    public void moduleErrorTextsMapKnownCodesAndKeepUnknownDetail() {
        // Null gives an empty text, and a known code is mapped even when detail follows the bar.
        assertEquals("", WangpaiModuleUi.errorText(null));
        assertEquals("The AI is busy. Try again in a moment.", WangpaiModuleUi.errorText("AI_BUSY|queue full"));
        assertEquals("It no longer exists.", WangpaiModuleUi.errorText("MEETING_NOT_FOUND"));
        assertEquals("No connection to the server. Try again.", WangpaiModuleUi.errorText("NO_RESPONSE"));
        // An unknown code keeps everything after the first bar as detail, later bars included, and
        // shows the code in parentheses; an empty detail is left out.
        assertEquals("Something went wrong.\ndisk full|again\n(X_FAIL)", WangpaiModuleUi.errorText("X_FAIL|disk full|again"));
        assertEquals("Something went wrong.\n(X_FAIL)", WangpaiModuleUi.errorText("X_FAIL|"));
    }

    static View blockedScreen(String token, String expected) throws Exception {
        TestWorld world = new TestWorld().put("blocked", obj("{\"kind\":\"banned\",\"token\":\"" + token + "\"}"));
        // A day ahead in seconds, used both as the ban's end and as the earliest time to appeal
        // again.
        long later = System.currentTimeMillis() / 1000 + 86_400;
        world.put("appeal", obj("{\"perm-" + world.self + "\":{\"kind\":\"banned\",\"permanent\":true,\"can_submit\":true,\"until\":0},"
                + "\"rej-" + world.self + "\":{\"kind\":\"banned\",\"until\":" + later + ",\"can_submit\":true,"
                + "\"appeal\":{\"status\":\"rejected\",\"decision_reason\":\"repeated spam\",\"can_resubmit_at\":" + later + "}},"
                + "\"free-" + world.self + "\":{\"kind\":\"none\",\"appeal\":{\"status\":\"approved\"}}}"));
        // "bad" is used as it stands and matches no record, so the appeal server answers
        // TOKEN_INVALID.
        world.put("blocked.token", token.equals("bad") ? "bad" : token + "-" + world.self);
        View root = AccountTest.blocked(world).getWindow().getDecorView();
        // Waits for the expected status text before the caller reads the screen.
        AccountTest.await(root, expected);
        return root;
    }

    @Test
    public void blockedScreenRendersPermanentRejectedReleasedAndInvalid() throws Exception {
        String permanent = texts(blockedScreen("perm", "This ban is permanent."));
        // A permanent ban shows no end date.
        assertTrue(permanent, permanent.startsWith("Your account is banned\nThis ban is permanent.\nUntil: no end date\nLog out"));
        View rejected = blockedScreen("rej", "Your appeal was rejected.");
        assertTrue(texts(rejected), texts(rejected).contains("Reason: repeated spam\nYou can appeal again after "));
        Button again = (Button) TestWorld.find(rejected, "Appeal again");
        // With can_resubmit_at still a day ahead, "Appeal again" is disabled and no explanation
        // field is offered.
        assertFalse(again.isEnabled());
        assertFalse(texts(rejected).contains("Explain why"));
        assertTrue(texts(blockedScreen("free", "Your account is released.")).contains("Log in again"));
        View invalid = blockedScreen("bad", "This request is not valid.");
        // An invalid token offers a retry next to log out.
        assertTrue(texts(invalid).contains("Try again\nLog out"));
    }
}
