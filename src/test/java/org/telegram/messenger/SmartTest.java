/*
 * Drives the WangpaiSmart entry points against a scripted server world. Each test queues one or
 * more wpx_sync results with syncs, launches the app, calls the static API and then runs the main
 * looper with idle so the queued answers arrive. Assertions check the local state the API returns
 * and the JSON of the custom calls that ConnectionsManager records, read through calls and
 * lastCall. Writes carry the synced version as base; in the first test, data from the second sync
 * result only appears after a write has been answered and the looper idled.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.TestWorld.calls;
import static org.telegram.messenger.TestWorld.idle;
import static org.telegram.messenger.TestWorld.lastCall;
import static org.telegram.messenger.TestWorld.obj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public WangpaiSmart calls the host makes, after the start has loaded the account's state. */
@RunWith(RobolectricTestRunner.class)
public class SmartTest {
    /**
     * Fixed clock in seconds, stored in the world as "time"; expected times are derived from it,
     * e.g. TIME + 3600 for a 60-minute snooze and TIME + 1800 for a 30-minute reminder.
     */
    static final int TIME = 1_765_000_000;

    /**
     * Wraps each raw result as {"ok":true,"result":...} and stores the whole list under
     * wpx.wpx_sync, one answer per string in the given order.
     */
    static TestWorld syncs(TestWorld world, String... results) {
        JSONArray answers = new JSONArray();
        for (String result : results) answers.put(obj("{\"ok\":true,\"result\":" + result + "}"));
        return world.put("wpx.wpx_sync", answers);
    }

    @Test
    public void chatMetadataImportantNoteLabelsBatchAndWake() throws Exception {
        // snooze_until is taken from the wall clock, one hour ahead, so the snooze is still
        // running when isSnoozed checks it; the mute values below follow the world's TIME instead.
        long until = System.currentTimeMillis() / 1000 + 3600;
        TestWorld world = syncs(new TestWorld().put("time", TIME).ok("wpx_meta_set", obj("{\"applied\":true}")).ok("wpx_meta_batch", obj("{}")),
                "{\"version\":1,\"labels\":[{\"id\":1,\"name\":\"Clients\"},{\"id\":2,\"name\":\"VIP\"}]}",
                "{\"version\":2,\"meta\":[{\"peer\":\"2001\",\"important\":true,\"note\":\"pays late\",\"labels\":[1],"
                        + "\"snooze_until\":" + until + ",\"snooze_prev_mute\":0,\"snooze_set_mute\":" + (TIME + 3600) + "}]}");
        // Gives the first dialog of the default world the same mute_until as snooze_set_mute, so
        // chat 2001 starts muted and waking it must clear that mute.
        world.json.optJSONArray("dialogs").optJSONObject(0).put("mute_until", TIME + 3600);
        world.launch();
        // Only the version 1 sync (labels) is loaded at launch, so the important flag from the
        // version 2 meta is not yet visible.
        assertFalse(WangpaiSmart.isImportant(0, 2001));
        assertTrue(WangpaiSmart.setImportant(0, 2001, true));
        // Marking the account's own user is refused and returns false.
        assertFalse(WangpaiSmart.setImportant(0, world.self, true));
        idle();
        assertTrue(lastCall("wpx_meta_set").optBoolean("important"));
        // The write is based on the version loaded at launch, 1; after it is answered, the version
        // 2 meta with the note "pays late" becomes visible.
        assertEquals(1, lastCall("wpx_meta_set").optInt("base"));
        assertTrue(WangpaiSmart.isImportant(0, 2001));
        assertEquals("pays late", WangpaiSmart.getNote(0, 2001));
        // Surrounding spaces are trimmed before sending, so the server receives "calls back".
        WangpaiSmart.setNote(0, 2001, "  calls back  ");
        idle();
        assertEquals("calls back", lastCall("wpx_meta_set").optString("note"));

        // Names follow the synced label list; checked comes from the chat's labels [1], so only
        // "Clients" is ticked.
        WangpaiSmart.LabelSelection labels = WangpaiSmart.getLabelSelection(0, 2001);
        assertArrayEquals(new String[] {"Clients", "VIP"}, labels.names);
        assertTrue(labels.checked[0] && !labels.checked[1]);
        // Toggling index 1 ("VIP", id 2) adds it to the existing label 1, so the write sends
        // [1,2].
        WangpaiSmart.toggleLabel(0, 2001, labels, 1);
        idle();
        assertEquals("[1,2]", lastCall("wpx_meta_set").optJSONArray("labels").toString());

        List<Long> chats = Arrays.asList(2001L, -3001L);
        assertTrue(WangpaiSmart.setBatchImportant(0, chats, true));
        // Index 1 of the batch selection is label 2; passing false makes the batch op remove_label
        // with label 2.
        assertTrue(WangpaiSmart.setBatchLabel(0, chats, WangpaiSmart.getBatchLabelSelection(0, chats), 1, false));
        // One own-account id in the list makes the whole batch call return false.
        assertFalse(WangpaiSmart.setBatchImportant(0, Arrays.asList(2001L, world.self), true));
        idle();
        List<String> batches = calls("wpx_meta_batch");
        // Peers are sent as strings in the order given, with the group's negative id kept.
        assertTrue(batches.get(0).startsWith("{\"peers\":[\"2001\",\"-3001\"],\"op\":\"important\""));
        assertTrue(batches.get(1).startsWith("{\"peers\":[\"2001\",\"-3001\"],\"op\":\"remove_label\",\"label\":2"));

        assertTrue(WangpaiSmart.isSnoozed(0, 2001));
        assertTrue(MessagesController.getInstance(0).isDialogMuted(2001, 0));
        boolean[] woke = new boolean[1];
        // The callback receives whether the wake succeeded; the write clears snooze_until to 0 and
        // the dialog's mute is lifted.
        WangpaiSmart.wakeChat(0, 2001, ok -> woke[0] = ok);
        idle();
        assertTrue(woke[0]);
        assertEquals(0, lastCall("wpx_meta_set").optInt("snooze_until", -1));
        assertFalse(MessagesController.getInstance(0).isDialogMuted(2001, 0));
    }

    @Test
    public void smartViewsListTitlesAndEvaluateLocallyAndOnTheServer() {
        // The evaluate answer mixes valid ids with a non-numeric entry and an out-of-range number;
        // only 2002 and -3002 must survive.
        TestWorld world = syncs(new TestWorld().ok("wpx_evaluate", obj("{\"peers\":[\"2002\",\"x\",\"-3002\",\"4611686018427389904\"]}")),
                "{\"version\":1,\"labels\":[{\"id\":2,\"name\":\"VIP\"},{\"id\":10,\"name\":\"Old\"}],\"rules\":["
                        + "{\"id\":4,\"name\":\"Groups\",\"kind\":\"filter\",\"enabled\":true,\"conditions\":[{\"f\":\"chat_type\",\"op\":\"eq\",\"v\":\"group\"}]},"
                        + "{\"id\":5,\"name\":\"Off\",\"kind\":\"filter\",\"enabled\":false}]}");
        world.launch();
        // Built-in views come first, then labels as label:<id> and enabled filter rules as
        // rule:<id>; disabled rule 5 is absent.
        assertEquals(Arrays.asList("unreplied", "waiting", "important", "unread_private", "snoozed", "label:10", "label:2", "rule:4"),
                WangpaiSmart.smartFolderReferences(0));
        assertEquals("VIP", WangpaiSmart.getSmartFolderTitle(0, "label:2"));
        assertEquals("Unread private chats", WangpaiSmart.getSmartFolderTitle(0, "unread_private"));
        // A disabled rule has no title.
        assertNull(WangpaiSmart.getSmartFolderTitle(0, "rule:5"));
        List<List<Long>> results = new ArrayList<>();
        // Results are collected in the order their callbacks fire, not the order of the calls.
        WangpaiSmart.evaluateSmartView(0, "unread_private", results::add);
        WangpaiSmart.evaluateSmartView(0, "rule:4", results::add);
        WangpaiSmart.evaluateSmartView(0, "label:2", results::add);
        WangpaiSmart.evaluateSmartView(0, "label:x", results::add);
        // unread_private and rule:4 answer locally and label:x answers null at once, while label:2
        // goes to wpx_evaluate and arrives after idle; that is why index 2 is null and index 3
        // holds the server list.
        idle();
        assertEquals(Arrays.asList(2001L, 2002L), results.get(0));
        assertEquals(Arrays.asList(-3001L), results.get(1));
        assertNull(results.get(2));
        assertEquals(Arrays.asList(2002L, -3002L), results.get(3));
        assertTrue(lastCall("wpx_evaluate").toString().startsWith("{\"kind\":\"label\",\"label\":2,"));
    }

    @Test
    public void folderGroupsCreateRenameMoveOrderReparentReferenceAndRemove() {
        // Work(1) and Home(3) are roots; Clients(2) sits under Work and Key(4) under Clients, so
        // the tree is already three levels deep.
        String prefs = "{\"folder_groups\":[{\"id\":1,\"name\":\"Work\",\"parent\":0,\"sort\":0,\"folders\":[2]},"
                + "{\"id\":2,\"name\":\"Clients\",\"parent\":1,\"sort\":0,\"folders\":[]},{\"id\":3,\"name\":\"Home\",\"parent\":0,\"sort\":1},"
                + "{\"id\":4,\"name\":\"Key\",\"parent\":2,\"sort\":0}]}";
        TestWorld world = syncs(new TestWorld().ok("wpx_prefs_set", obj("{}")),
                "{\"version\":7,\"labels\":[{\"id\":1,\"name\":\"Clients\"}],\"prefs\":" + prefs + "}");
        world.launch();
        assertEquals(7, WangpaiSmart.getFolderGroupVersion(0));
        // Groups come depth-first: each parent, then its children, before the next root.
        assertEquals(Arrays.asList("Work", "Clients", "Key", "Home"), names(WangpaiSmart.getFolderGroups(0)));
        // A group id of 0 creates a new group; it receives id 5, one past the highest existing id,
        // under parent Home(3), with the name trimmed.
        assertTrue(WangpaiSmart.saveFolderGroupName(0, 0, 3, " Family ", 7));
        assertTrue(WangpaiSmart.saveFolderGroupName(0, 2, 1, "Key clients", 7));
        // Parent 9 does not exist, so nothing is written.
        assertFalse(WangpaiSmart.saveFolderGroupName(0, 0, 9, "Orphan", 7));
        // Key(4) is already on the third level, so a child under it would be a fourth level and is
        // refused.
        assertFalse(WangpaiSmart.saveFolderGroupName(0, 0, 4, "Fourth level", 7));
        // Base 6 is older than the synced version 7, so the write is refused as stale.
        assertFalse(WangpaiSmart.saveFolderGroupName(0, 0, 0, "Stale", 6));
        // Moves folder 2 from Work into Clients; the write shows Work's folders emptied and
        // Clients holding [2].
        assertTrue(WangpaiSmart.moveFolderToGroup(0, 2, 2, 7));
        // Moving Home up swaps the sort values of the two roots: Home becomes 0 and Work 1.
        assertTrue(WangpaiSmart.changeFolderGroupOrder(0, 3, -1, 7));
        // Checked against the version 7 groups, where Work is already first among the roots, so it
        // cannot move up.
        assertFalse(WangpaiSmart.changeFolderGroupOrder(0, 1, -1, 7));
        assertTrue(WangpaiSmart.reparentFolderGroup(0, 3, 2, 7));
        // Clients is a child of Work, so putting Work under Clients would create a cycle.
        assertFalse(WangpaiSmart.reparentFolderGroup(0, 1, 2, 7));
        // For Clients, the candidates exclude Clients itself and its descendant Key.
        assertEquals(Arrays.asList("Work", "Home"), names(WangpaiSmart.allowedParentGroups(0, 2)));
        assertTrue(WangpaiSmart.setSmartGroupReference(0, 1, "label:1", true, 7));
        // label:9 is not a synced label, so the reference is refused.
        assertFalse(WangpaiSmart.setSmartGroupReference(0, 1, "label:9", true, 7));
        assertTrue(WangpaiSmart.removeFolderGroup(0, 1, 7));
        idle();
        List<String> sets = calls("wpx_prefs_set");
        // Exactly the seven calls that returned true produced a write; the refused calls sent
        // nothing.
        assertEquals(7, sets.size());
        assertTrue(sets.get(0).contains("{\"id\":5,\"name\":\"Family\",\"parent\":3,\"sort\":5,\"folders\":[],\"smart\":[]}"));
        assertTrue(sets.get(1).contains("{\"id\":2,\"name\":\"Key clients\""));
        assertTrue(sets.get(2).contains("\"folders\":[]},{\"id\":2,\"name\":\"Clients\",\"parent\":1,\"sort\":0,\"folders\":[2]}"));
        assertTrue(sets.get(3).contains("{\"id\":1,\"name\":\"Work\",\"parent\":0,\"sort\":1,") && sets.get(3).contains("{\"id\":3,\"name\":\"Home\",\"parent\":0,\"sort\":0}"));
        assertTrue(sets.get(4).contains("{\"id\":3,\"name\":\"Home\",\"parent\":2,"));
        assertTrue(sets.get(5).contains("\"smart\":[\"label:1\"]"));
        // Removing Work moves its child Clients to the root (parent 0).
        assertTrue(sets.get(6).startsWith("{\"prefs\":{\"folder_groups\":[{\"id\":2,\"name\":\"Clients\",\"parent\":0,"));
        assertEquals(7, obj(sets.get(6)).optInt("base"));
    }

    static List<String> names(List<WangpaiSmart.FolderGroup> groups) {
        List<String> names = new ArrayList<>();
        for (WangpaiSmart.FolderGroup group : groups) names.add(group.name);
        return names;
    }

    @Test
    public void chatModesFilterSelectAndSchedule() {
        // The first sync stores mode "work" with a filter; the second adds a schedule whose two
        // UTC slots together cover the whole day, both with mode "all".
        TestWorld world = syncs(new TestWorld().ok("wpx_prefs_set", obj("{\"prefs\":{\"mode\":\"personal\"}}")),
                "{\"version\":1,\"prefs\":{\"mode\":\"work\",\"modes\":{\"work\":{\"folders\":[2],\"labels\":[1]}}}}",
                "{\"version\":2,\"prefs\":{\"mode\":\"personal\",\"mode_schedule\":{\"enabled\":true,\"tz\":\"UTC\",\"slots\":["
                        + "{\"from\":\"0:00\",\"to\":\"12:00\",\"mode\":\"all\"},{\"from\":\"12:00\",\"to\":\"0:00\",\"mode\":\"all\"}]}}}");
        world.launch();
        assertEquals("work", WangpaiSmart.getChatMode(0));
        WangpaiSmart.ModeFilter filter = WangpaiSmart.getChatModeFilter(0);
        // Folder 0 always passes the filter; folder 3 is outside the mode's folder list.
        assertTrue(filter.showsFolder(2) && filter.showsFolder(0) && !filter.showsFolder(3));
        // Only the mode's label 1 passes among the labels, while built-in views such as important
        // are not filtered.
        assertTrue(filter.showsSmartReference("label:1") && !filter.showsSmartReference("label:2") && filter.showsSmartReference("important"));
        int[] changes = new int[1];
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> changes[0]++, NotificationCenter.wangpaiChatModeChanged);
        boolean[] results = new boolean[2];
        // "gaming" is not a known mode, so the callback gets false; the flag is inverted so both
        // entries end up true.
        WangpaiSmart.selectChatMode(0, world.self, "gaming", ok -> results[0] = !ok);
        WangpaiSmart.selectChatMode(0, world.self, "personal", ok -> results[1] = ok);
        idle();
        assertTrue(results[0] && results[1]);
        assertEquals("personal", lastCall("wpx_prefs_set").optJSONObject("prefs").optString("mode"));
        // After the write is answered, the later sync's all-day schedule applies, so the current
        // mode is "all" although "personal" was stored.
        assertEquals("all", WangpaiSmart.getChatMode(0));
        // Mode "all" has no filter.
        assertNull(WangpaiSmart.getChatModeFilter(0));
        // Only one mode-change notification is posted across both selections.
        assertEquals(1, changes[0]);
        assertEquals(R.string.WangpaiModePersonal, WangpaiSmart.getModeTitle("personal"));
    }

    @Test
    public void rulePreviewRunsArchiveLabelFolderSnoozeAndReminderThenTheModeRule() {
        String rules = "[{\"id\":1,\"name\":\"Channels away\",\"kind\":\"automation\",\"enabled\":true,\"priority\":10,\"version\":1,"
                + "\"conditions\":[{\"f\":\"chat_type\",\"op\":\"eq\",\"v\":\"channel\"}],\"actions\":[{\"type\":\"archive\"}]},"
                + "{\"id\":2,\"name\":\"Tag contacts\",\"kind\":\"automation\",\"enabled\":true,\"priority\":5,\"version\":1,"
                + "\"conditions\":[{\"f\":\"contact\",\"op\":\"eq\",\"v\":true}],\"actions\":[{\"type\":\"add_label\",\"label\":2},{\"type\":\"remove_from_folder\",\"folder\":2}]},"
                + "{\"id\":3,\"name\":\"Later\",\"kind\":\"automation\",\"enabled\":true,\"priority\":1,\"version\":1,"
                + "\"conditions\":[{\"f\":\"peer\",\"op\":\"eq\",\"v\":\"2002\"}],\"actions\":[{\"type\":\"snooze\",\"minutes\":60},"
                + "{\"type\":\"create_reminder\",\"minutes\":30,\"text\":\"Answer Cleo\"}]}";
        String mode = ",{\"id\":6,\"name\":\"Focus\",\"kind\":\"automation\",\"enabled\":true,\"priority\":0,\"version\":1,"
                + "\"conditions\":[],\"actions\":[{\"type\":\"set_mode\",\"mode\":\"work\"}]}]";
        TestWorld world = syncs(new TestWorld().put("time", TIME)
                        .ok("wpx_rule_claim", obj("{\"accepted\":[\"1:1:-3002:archive:\",\"2:1:2001:add_label:2\",\"2:1:2001:remove_from_folder:2\","
                                + "\"3:1:2002:snooze:60\",\"3:1:2002:create_reminder:30\",\"9:9:9:archive:\"]}"))
                        .ok("wpx_rule_report", obj("{}")).ok("wpx_meta_batch", obj("{}")).ok("wpx_meta_set", obj("{\"applied\":true}"))
                        .ok("wpx_reminder_create", obj("{\"reminder\":{\"id\":11,\"due_at\":" + (TIME + 1800) + ",\"text\":\"Answer Cleo\"}}"))
                        .ok("wpx_reminder_set_msg", obj("{\"reminder\":{\"msg_id\":1}}"))
                        .ok("wpx_prefs_set", obj("{\"prefs\":{\"mode\":\"work\"}}")),
                "{\"version\":1,\"rules\":" + rules + "]}", "{\"version\":2,\"rules\":" + rules + mode + "}");
        world.launch();
        WangpaiSmart.RulePreview preview = WangpaiSmart.previewRules(0);
        // Five actions can run: one archive, two from Tag contacts and two from Later.
        assertEquals(5, preview.runnable);
        assertTrue(preview.rows.toString(), preview.rows.contains("Channels away · News · Archive"));
        int[] count = new int[1];
        // The claim answer also accepts "9:9:9:archive:", which matches no previewed action; the
        // run still completes only the five.
        assertTrue(WangpaiSmart.runRulePreview(preview, done -> count[0] = done));
        idle();
        assertEquals(5, count[0]);
        MessagesController controller = MessagesController.getInstance(0);
        // Folder id 1 on -3002 shows the channel was archived.
        assertEquals(1, controller.getDialog(-3002).folder_id);
        assertTrue(calls("wpx_meta_batch").get(0).startsWith("{\"peers\":[\"2001\"],\"op\":\"add_label\",\"label\":2"));
        // remove_from_folder dropped 2001 from folder 2's always-shown list, leaving -3001.
        assertEquals(Arrays.asList(-3001L), controller.getDialogFilters().get(0).alwaysShow);
        assertTrue(controller.isDialogMuted(2002, 0));
        // A 60-minute snooze gives TIME + 3600; the 30-minute reminder gives TIME + 1800.
        assertEquals(TIME + 3600, lastCall("wpx_meta_set").optInt("snooze_until"));
        assertEquals(TIME + 1800, lastCall("wpx_reminder_create").optInt("due_at"));
        List<String> reports = calls("wpx_rule_report");
        assertEquals(5, reports.size());
        for (String report : reports) assertTrue(report, report.contains("\"status\":\"done\""));

        // After the run the version 2 sync is loaded; it adds Focus, a priority 0 rule with no
        // conditions, and Focus is listed last.
        WangpaiSmart.RulePreview modePreview = WangpaiSmart.previewRules(0);
        assertEquals("Focus · Work", modePreview.rows.get(modePreview.rows.size() - 1));
        assertTrue(WangpaiSmart.runRulePreview(modePreview, done -> count[0] = done));
        idle();
        // This second run completes one action, the mode change.
        assertEquals(1, count[0]);
        assertEquals("work", lastCall("wpx_prefs_set").optJSONObject("prefs").optString("mode"));
    }

    @Test
    public void smartNotificationsFollowImportanceQuietRulesAndExceptions() {
        // Only chat 2001 is important and important_only is on; rule 8 asks for normal
        // notifications from channels.
        TestWorld world = syncs(new TestWorld(),
                "{\"version\":1,\"meta\":[{\"peer\":\"2001\",\"important\":true}],\"prefs\":{\"notify_rules\":{\"important_only\":true}},"
                        + "\"rules\":[{\"id\":8,\"kind\":\"automation\",\"enabled\":true,\"priority\":25,\"conditions\":[{\"f\":\"chat_type\",\"op\":\"eq\",\"v\":\"channel\"}],"
                        + "\"actions\":[{\"type\":\"notify\",\"level\":\"normal\"}]}]}");
        world.launch();
        assertTrue(WangpaiSmart.shouldNotify(0, 2001, false, false));
        // 2002 is not important, so important_only silences it.
        assertFalse(WangpaiSmart.shouldNotify(0, 2002, false, false));
        assertFalse(WangpaiSmart.shouldNotify(0, -3001, false, true));
        assertTrue(WangpaiSmart.shouldNotify(0, -3002, true, false));
        // 777000 still notifies although it has no meta.
        assertTrue(WangpaiSmart.shouldNotify(0, 777000, false, false));
    }
}
