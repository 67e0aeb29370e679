/*
 * Launches TestWorld worlds with queued server answers and drives the reminder and automation-rule
 * dialogs by clicking rows and dialog buttons. fields() gathers a dialog's text inputs in
 * view-tree order so the tests can fill them by index. button() presses a dialog button and lets
 * queued work run before the asserts. The reminder test checks the advance calls made at launch,
 * creates a reminder from a chat row and cancels another; the rule test creates a rule, edits one
 * into a conflict and deletes it, reading each request back with lastCall.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.TestWorld.click;
import static org.telegram.messenger.TestWorld.dialog;
import static org.telegram.messenger.TestWorld.lastCall;
import static org.telegram.messenger.TestWorld.obj;
import static org.telegram.messenger.TestWorld.texts;
import static org.telegram.messenger.TestWorld.type;
import static org.telegram.ui.ModulesTest.answers;
import static org.telegram.ui.ModulesTest.root;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.TestWorld;
import org.telegram.ui.ActionBar.AlertDialog;

/** Reminders from the chat list, due reminders advancing, and the automation rule editor. */
@RunWith(RobolectricTestRunner.class)
public class RemindersRulesTest {
    /**
     * Fixed time in seconds, given to the world as "time"; a reminder 30 minutes later is expected
     * at TIME + 1800.
     */
    static final int TIME = 1_765_000_000;

    /**
     * Walks depth-first, parent before children, so indexes follow layout order: in the reminder
     * form 0 is the text and 1 the minutes, and in the rule form 0 is the name and 2 the
     * conditions.
     */
    static List<EditText> fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static void button(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Runs pending posted work so the request and any dialog change are finished before the
        // caller asserts.
        TestWorld.idle();
    }

    @Test
    public void remindersAdvanceWhenDueAreCreatedFromAChatAndCancelled() {
        // A day ahead in seconds, so reminder 7 is not yet due.
        long future = System.currentTimeMillis() / 1000 + 86_400;
        // The first sync lists 7 (future, weekly), 8 (due 1000) and 9 (due 500); the second sync
        // marks 8 and 9 done.
        TestWorld world = new TestWorld().put("time", TIME)
                .put("wpx.wpx_sync", answers("{\"ok\":true,\"result\":{\"version\":3,\"reminders\":["
                        + "{\"id\":7,\"peer\":\"2001\",\"text\":\"Call Bob\",\"due_at\":" + future + ",\"repeat\":\"weekly\",\"status\":\"active\",\"msg_id\":0,\"version\":2},"
                        + "{\"id\":8,\"peer\":\"-3001\",\"text\":\"Report\",\"due_at\":1000,\"status\":\"active\",\"msg_id\":4,\"version\":1},"
                        + "{\"id\":9,\"peer\":\"-3001\",\"text\":\"Plan\",\"due_at\":500,\"status\":\"active\",\"msg_id\":5,\"version\":1}]}}",
                        "{\"ok\":true,\"result\":{\"version\":4,\"reminders\":[{\"id\":8,\"status\":\"done\"},{\"id\":9,\"status\":\"done\"}]}}"))
                .ok("wpx_reminder_advance", obj("{\"advanced\":false}"))
                .ok("wpx_reminder_create", obj("{\"reminder\":{\"id\":11,\"due_at\":" + (TIME + 1800) + ",\"text\":\"Pay rent\"}}"))
                .ok("wpx_reminder_set_msg", obj("{\"reminder\":{\"msg_id\":1}}"))
                .ok("wpx_reminder_cancel", obj("{\"msg_id\":0}"));
        LaunchActivity activity = world.launch();
        List<String> advanced = TestWorld.calls("wpx_reminder_advance");
        // Only the two past-due reminders are advanced, earliest due first: 9 at 500, then 8 at
        // 1000, each with the due time it expects.
        assertEquals(2, advanced.size());
        assertTrue(advanced.get(0).startsWith("{\"id\":9,\"expect_due\":500"));
        assertTrue(advanced.get(1).startsWith("{\"id\":8,\"expect_due\":1000"));

        View bob = TestWorld.find(root(activity), "Bob");
        while (!bob.isLongClickable()) bob = (View) bob.getParent();
        bob.performLongClick();
        Dialog create = dialog("Add reminder");
        List<EditText> inputs = fields(create.getWindow().getDecorView(), new ArrayList<>());
        // 3 minutes is under the minimum of 5, so the minutes field gets the range error.
        inputs.get(1).setText("3");
        button(create, AlertDialog.BUTTON_POSITIVE);
        assertEquals("In minutes (5–525600)", inputs.get(1).getError().toString());
        inputs.get(0).setText("Pay rent");
        // 30 minutes gives due_at TIME + 30 * 60 = TIME + 1800, for Bob's peer 2001 with no
        // repeat.
        inputs.get(1).setText("30");
        button(create, AlertDialog.BUTTON_POSITIVE);
        JSONObject created = lastCall("wpx_reminder_create");
        assertEquals("2001", created.optString("peer"));
        assertEquals(TIME + 1800, created.optInt("due_at"));
        assertEquals("none", created.optString("repeat"));
        // The message id is then attached to reminder 11 from the create reply, with the due time
        // it expects; the trailing client fields are cut off before comparing.
        assertEquals("{\"id\":11,\"msg_id\":1,\"expect_due\":" + (TIME + 1800), lastCall("wpx_reminder_set_msg").toString().replaceAll(",\"_client.*", ""));
        assertFalse(create.isShowing());

        click(root(activity), "Reminders");
        Dialog list = dialog("Call Bob");
        // Reminder 7 is listed as "Bob · Call Bob" with its weekly repeat and the not-confirmed
        // note.
        assertTrue(texts(list), texts(list).contains("Bob · Call Bob\n") && texts(list).contains("Every week\nNot confirmed yet"));
        click(list, "Bob · Call Bob");
        button(dialog("Cancel reminder"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, lastCall("wpx_reminder_cancel").optInt("id"));
    }

    @Test
    public void rulesAreListedCreatedWithCheckEditedWithConflictAndDeleted() {
        TestWorld world = new TestWorld()
                .ok("wpx_sync", obj("{\"version\":3,\"rules\":[{\"id\":3,\"name\":\"Archive bots\",\"kind\":\"automation\",\"enabled\":true,"
                        + "\"priority\":5,\"version\":2,\"conditions\":[{\"f\":\"chat_type\",\"op\":\"eq\",\"v\":\"bot\"}],\"actions\":[{\"type\":\"archive\"}]},"
                        + "{\"id\":4,\"name\":\"Unread\",\"kind\":\"filter\",\"enabled\":true}]}"))
                .put("wpx.wpx_rule_upsert", answers("{\"ok\":true,\"result\":{}}", "{\"ok\":true,\"result\":{\"conflict\":true}}"))
                .ok("wpx_rule_delete", new JSONObject());
        LaunchActivity activity = world.launch();
        click(root(activity), "Automation rules");
        Dialog list = dialog("New rule");
        // Only the automation rule appears between New rule and Cancel; the filter rule Unread is
        // not listed.
        assertTrue(texts(list), texts(list).contains("New rule\nArchive bots\nCancel"));
        click(list, "New rule");
        Dialog form = dialog("Conditions (JSON)");
        List<EditText> inputs = fields(form.getWindow().getDecorView(), new ArrayList<>());
        inputs.get(0).setText("Mute shops");
        // Truncated JSON keeps the form open with the invalid message. No upsert is expected here,
        // since the two queued answers are meant for the create and the edit below.
        inputs.get(2).setText("[{\"f\":\"contact\"");
        button(form, AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts(form).contains("The rule is not valid."));
        inputs.get(2).setText("[{\"f\":\"contact\",\"op\":\"eq\",\"v\":false}]");
        button(form, AlertDialog.BUTTON_POSITIVE);
        JSONObject rule = lastCall("wpx_rule_upsert").optJSONObject("rule");
        assertEquals("Mute shops", rule.optString("name"));
        // Although only the name and conditions were filled, the request has enabled false and an
        // archive action.
        assertFalse(rule.optBoolean("enabled"));
        assertEquals("archive", rule.optJSONArray("actions").optJSONObject(0).optString("type"));
        assertFalse(form.isShowing());

        click(root(activity), "Automation rules");
        click(dialog("New rule"), "Archive bots");
        form = dialog("Edit rule");
        fields(form.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Archive all bots");
        button(form, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, lastCall("wpx_rule_upsert").optInt("id"));
        // The edit sends rule 3 with base 2, the version it was loaded at. The conflict answer
        // keeps the form open with a message and its save button disabled.
        assertEquals(2, lastCall("wpx_rule_upsert").optInt("base"));
        assertTrue(texts(form).contains("The rule was changed elsewhere."));
        assertFalse(((AlertDialog) form).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        click(root(activity), "Automation rules");
        click(dialog("New rule"), "Archive bots");
        // The edit form's neutral button asks to delete; the confirm dialog is titled with the
        // rule's name.
        button(dialog("Edit rule"), AlertDialog.BUTTON_NEUTRAL);
        button(dialog("Archive bots"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, lastCall("wpx_rule_delete").optInt("id"));
        // Delete sends only the id, with no rule body.
        assertFalse(lastCall("wpx_rule_delete").has("rule"));
    }
}
