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

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.TestWorld;

/** The modules hub and each module screen, opened from the chat list as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    static View root(LaunchActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static LaunchActivity hub(TestWorld world) {
        LaunchActivity activity = world.launch();
        click(root(activity), "Modules");
        return activity;
    }

    static JSONArray answers(String... json) {
        JSONArray array = new JSONArray();
        for (String item : json) array.put(obj(item));
        return array;
    }

    @Test
    public void hubRowsFollowTheFlagsAndTheFooterTellsLoadingNoneAndFailed() {
        String failed = "{\"rpc_error\":{\"code\":500,\"text\":\"INTERNAL\"}}";
        TestWorld world = new TestWorld().put("wpx.wpx_config", answers(failed, failed,
                "{\"ok\":true,\"result\":{\"flags\":{\"smart_chat\":true}}}",
                "{\"ok\":true,\"result\":{\"flags\":{\"meetings\":true,\"crm\":true}}}"));
        LaunchActivity activity = hub(world);
        assertTrue(texts(root(activity)), texts(root(activity)).contains("Could not load the modules."));
        TestWorld.tap(root(activity), "Retry");
        assertTrue(texts(root(activity)).contains("Loading modules…"));
        TestWorld.idle();
        assertTrue(texts(root(activity)).contains("No modules are enabled for your account yet."));
        click(root(activity), "Retry");
        String shown = texts(root(activity));
        assertTrue(shown, shown.contains("Meetings") && shown.contains("Business verification"));
        assertFalse(shown.contains("Market") || shown.contains("Retry"));
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.getTopFragment().getFragmentView().getParent()).getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertTrue(texts(dialog("How it works")).contains("Each module opens its own screen."));
    }

    @Test
    public void meetingsListScheduleDetailRsvpOccurrencesEditCancelLinksAndJoin() {
        long start = System.currentTimeMillis() + 86_400_000L * 2;
        TestWorld world = new TestWorld();
        String me = String.valueOf(world.self);
        JSONObject meeting = obj("{\"id\":\"m1\",\"title\":\"Standup\",\"startsAt\":" + start + ",\"durationMin\":30,\"version\":4,"
                + "\"owner\":\"" + me + "\",\"participants\":[\"" + me + "\",\"2001\"],\"rsvps\":{\"2001\":\"yes\"},"
                + "\"recurrence\":{\"freq\":\"weekly\",\"count\":3}}");
        world.ok("wpx_meeting_list", obj("{\"meetings\":[" + meeting + ",{\"id\":\"m0\",\"title\":\"Review\",\"startsAt\":1,\"cancelled\":true}]}"))
                .ok("wpx_meeting_get", obj("{\"meeting\":" + meeting + "}"))
                .ok("wpx_meeting_schedule", obj("{\"meeting\":{\"id\":\"m1\"}}"))
                .ok("wpx_meeting_rsvp", new JSONObject()).ok("wpx_meeting_update", new JSONObject())
                .ok("wpx_meeting_cancel", new JSONObject())
                .ok("wpx_meeting_occurrences", obj("{\"occurrences\":[" + start + ",{\"startsAt\":" + (start + 604_800_000L) + "}]}"))
                .ok("wpx_meeting_links", obj("{\"links\":[{\"id\":\"l1\",\"uses\":3,\"maxUses\":10,\"expiresAt\":" + start + "}]}"))
                .ok("wpx_meeting_link_create", obj("{\"link\":{\"token\":\"tok-9\"}}"))
                .ok("wpx_meeting_link_resolve", obj("{\"status\":\"pending\"}"));
        LaunchActivity activity = hub(world);
        click(root(activity), "Meetings");
        Dialog list = dialog("New meeting");
        String rows = texts(list);
        assertTrue(rows, rows.indexOf("Review") < rows.indexOf("Standup") && rows.contains("cancelled"));
        click(list, "New meeting");
        click(dialog("Duration in minutes"), "OK");
        click(dialog("Some values are not valid. Check the fields and try again."), "OK");
        click(root(activity), "Meetings");
        click(dialog("Join by link"), "New meeting");
        Dialog form = dialog("Duration in minutes");
        type(form, "Title", "Planning");
        type(form, "User ids", "2001, 2001，x 3003");
        click(form, "OK");
        click(dialog("Video"), "Voice");
        click(dialog("Does not repeat"), "Weekly");
        type(dialog("How many times"), "How many times", "3");
        click(dialog("How many times"), "OK");
        JSONObject scheduled = lastCall("wpx_meeting_schedule").optJSONObject("meeting");
        assertEquals("[\"" + me + "\",\"2001\",\"3003\"]", scheduled.optJSONArray("participants").toString());
        assertEquals("voice", scheduled.optString("kind"));
        assertEquals(3, scheduled.optJSONObject("recurrence").optInt("count"));
        assertEquals("Meeting scheduled", ShadowToast.getTextOfLatestToast());

        Dialog detail = dialog("Answer invitation");
        assertTrue(texts(detail), texts(detail).contains("Yes 1 · Maybe 0 · No 0") && texts(detail).contains("You host this meeting."));
        click(detail, "Answer invitation");
        click(dialog("Maybe"), "Maybe");
        assertEquals("maybe", lastCall("wpx_meeting_rsvp").optString("response"));
        click(dialog("Answer invitation"), "Occurrences");
        assertEquals(2, texts(dialog("Occurrences")).split("\n").length - 2);
        Runnable detailAgain = () -> {
            click(root(activity), "Meetings");
            click(dialog("Join by link"), "Standup");
        };
        detailAgain.run();
        click(dialog("Answer invitation"), "Edit meeting");
        type(dialog("Duration in minutes"), "Title", "Standup 2");
        click(dialog("Duration in minutes"), "OK");
        assertEquals("Standup 2", lastCall("wpx_meeting_update").optJSONObject("patch").optString("title"));
        assertEquals(4, lastCall("wpx_meeting_update").optInt("base_version"));
        click(dialog("Answer invitation"), "Join links");
        assertTrue(texts(dialog("Join links")).contains("Uses 3/10"));
        detailAgain.run();
        click(dialog("Answer invitation"), "New join link");
        click(dialog("Valid for hours"), "OK");
        click(dialog("Who may join?"), "needs approval");
        assertTrue(lastCall("wpx_meeting_link_create").optBoolean("require_approval"));
        assertFalse(lastCall("wpx_meeting_link_create").has("max_uses"));
        assertTrue(texts(dialog("Join link created")).contains("tok-9"));
        detailAgain.run();
        click(dialog("Answer invitation"), "Cancel meeting");
        click(dialog("Cancel this meeting for everyone?"), "OK");
        assertEquals("m1", lastCall("wpx_meeting_cancel").optString("id"));

        click(root(activity), "Meetings");
        click(dialog("New meeting"), "Join by link");
        type(dialog("Link or token"), "Link or token", "https://meet/join/abc123?src=chat");
        click(dialog("Link or token"), "OK");
        assertEquals("abc123", lastCall("wpx_meeting_link_resolve").optString("token"));
        assertTrue(texts(dialog("Your request to join waits for the host.")).length() > 0);
    }
}
