package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.TestWorld.calls;
import static org.telegram.messenger.TestWorld.idle;
import static org.telegram.messenger.TestWorld.lastCall;
import static org.telegram.messenger.TestWorld.obj;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

/** The rules under the smart-chat calls: folder groups, labels, modes, presets, the queue and rule actions. */
@RunWith(RobolectricTestRunner.class)
public class SmartRulesTest {
    static final int TIME = 1_765_000_000;

    @Test
    public void folderGroupParentsDepthCyclesAndCaps() throws Exception {
        JSONArray groups = new JSONArray("[{\"id\":1,\"parent\":0},{\"id\":2,\"parent\":1},{\"id\":3,\"parent\":2},{\"id\":4,\"parent\":0}]");
        assertTrue(WangpaiSmart.validGroupParent(groups, 4, 2));
        assertFalse(WangpaiSmart.validGroupParent(groups, 4, 3));
        assertFalse(WangpaiSmart.validGroupParent(groups, 1, 3));
        assertFalse(WangpaiSmart.validGroupParent(groups, 4, 9));
        assertFalse(WangpaiSmart.validGroupParent(groups, 9, 0));
        assertTrue(WangpaiSmart.validGroupParent(groups, 3, 0));

        JSONArray many = new JSONArray();
        for (int i = 1; i <= 50; i++) many.put(new JSONObject().put("id", i).put("name", "g" + i).put("folders", new JSONArray(i == 1 ? "[5]" : "[]")));
        JSONArray full = new JSONArray();
        for (int i = 1; i <= 50; i++) full.put(i + 100);
        many.getJSONObject(1).put("folders", full);
        SmartTest.syncs(new TestWorld().ok("wpx_prefs_set", obj("{}")),
                "{\"version\":2,\"prefs\":{\"folder_groups\":" + many + "},\"labels\":[" + labels(11) + "],"
                        + "\"meta\":[{\"peer\":\"2001\",\"labels\":[1,2,3,4,5,6,7,8,9,10]}]}").launch();
        assertFalse(WangpaiSmart.saveFolderGroupName(0, 0, 0, "One more", 2));
        assertFalse(WangpaiSmart.saveFolderGroupName(0, 1, 0, "x".repeat(33), 2));
        assertTrue(WangpaiSmart.saveFolderGroupName(0, 1, 0, "\uD83D\uDCBC".repeat(32), 2));
        assertFalse(WangpaiSmart.moveFolderToGroup(0, 5, 2, 2));
        assertTrue(WangpaiSmart.moveFolderToGroup(0, 101, 2, 2));

        WangpaiSmart.LabelSelection selection = WangpaiSmart.getLabelSelection(0, 2001);
        assertFalse(WangpaiSmart.toggleLabel(0, 2001, selection, 10));
        assertTrue(WangpaiSmart.toggleLabel(0, 2001, selection, 0));
        idle();
        assertEquals("[2,3,4,5,6,7,8,9,10]", lastCall("wpx_meta_set").optJSONArray("labels").toString());
    }

    static String labels(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= count; i++) out.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"L").append(i).append("\"}");
        return out.toString();
    }

    @Test
    public void modeFiltersShowFoldersAndLabels() {
        WangpaiSmart.ModeFilter none = new WangpaiSmart.ModeFilter(obj("{}"));
        assertTrue(none.showsFolder(0) && !none.showsFolder(2));
        assertTrue(none.showsSmartReference("label:7"));
        WangpaiSmart.ModeFilter some = new WangpaiSmart.ModeFilter(obj("{\"folders\":[2,0,\"x\"],\"labels\":[7]}"));
        assertTrue(some.showsFolder(2) && !some.showsFolder(3));
        assertTrue(some.showsSmartReference("label:7") && !some.showsSmartReference("label:8") && !some.showsSmartReference("label:x"));
        assertTrue(some.showsSmartReference("rule:1"));
        assertEquals(some, new WangpaiSmart.ModeFilter(obj("{\"folders\":[2],\"labels\":[7,0]}")));
    }

    @Test
    public void archivePresetsClaimTheirFingerprintsAndArchive() {
        SmartTest.syncs(new TestWorld().put("wpx.wpx_config.result.flags.rule_automation", false)
                        .ok("wpx_rule_executed", obj("{\"fps\":[\"-3:1:2002:archive:\"]}"))
                        .ok("wpx_rule_claim", obj("{\"accepted\":[\"-3:1:-3002:archive:\",\"-2:1:2002:archive:\"]}"))
                        .ok("wpx_rule_report", obj("{}")),
                "{\"version\":1,\"meta\":[{\"peer\":\"2001\",\"important\":true}],\"prefs\":{\"archive_rules\":["
                        + "{\"kind\":\"non_contacts\",\"enabled\":true},{\"kind\":\"channels_read\",\"enabled\":true},{\"kind\":\"inactive_days\",\"days\":1,\"enabled\":true}]}}")
                .launch();
        assertEquals("[{\"fp\":\"-3:1:-3002:archive:\"}]", lastCall("wpx_rule_claim").optJSONArray("runs").toString());
        assertEquals(1, MessagesController.getInstance(0).getDialog(-3002).folder_id);
        assertEquals(0, MessagesController.getInstance(0).getDialog(2002).folder_id);
        assertTrue(lastCall("wpx_rule_report").toString().startsWith("{\"runs\":[{\"fp\":\"-3:1:-3002:archive:\",\"status\":\"done\"}]"));
    }

    @Test
    public void queuedWritesKeepTheirOpIdAcrossRetriesAndFollowWithSync() {
        TestWorld world = new TestWorld().put("wpx.wpx_meta_set", new JSONArray()
                .put(obj("{\"ok\":false,\"error\":\"RATE_LIMITED\"}")).put(obj("{\"ok\":false,\"error\":\"BASE_INVALID\"}"))
                .put(obj("{\"ok\":true,\"result\":{\"applied\":true}}")));
        world.launch();
        int syncs = calls("wpx_sync").size();
        assertTrue(WangpaiSmart.setImportant(0, 2001, true));
        assertTrue(WangpaiSmart.setNote(0, 2001, "later"));
        idle();
        assertEquals(1, calls("wpx_meta_set").size());
        WangpaiSmart.forceRefresh(0);
        idle();
        List<String> sent = calls("wpx_meta_set");
        assertEquals(3, sent.size());
        assertEquals(obj(sent.get(0)).optString("op_id"), obj(sent.get(1)).optString("op_id"));
        assertTrue(obj(sent.get(2)).has("note"));
        assertEquals(syncs + 2, calls("wpx_sync").size());
        UserConfig.getInstance(0).clearConfig();
        assertFalse(WangpaiSmart.setImportant(0, 2001, false));
    }

    @Test
    public void ruleActionBoundsFolderEditsAndScheduledIds() {
        assertEquals(1_001_800, WangpaiRuleActions.dueAt(1_000_000, 30, 60));
        assertEquals(0, WangpaiRuleActions.dueAt(1_000_000, 4, 60));
        assertEquals(0, WangpaiRuleActions.dueAt(1_000_000, 61, 60));
        assertEquals(0, WangpaiRuleActions.dueAt(Integer.MAX_VALUE - 100, 5, 60));

        TLRPC.TL_dialogFilter filter = new TLRPC.TL_dialogFilter();
        TLRPC.InputPeer bob = new TLRPC.TL_inputPeerUser();
        bob.user_id = 2001;
        filter.exclude_peers.add(bob);
        assertTrue(WangpaiRuleActions.editFolderMembership(filter, bob, 2001, true));
        assertEquals(1, filter.include_peers.size());
        assertTrue(filter.exclude_peers.isEmpty());
        assertFalse(WangpaiRuleActions.editFolderMembership(filter, bob, 2001, true));
        filter.pinned_peers.add(bob);
        assertTrue(WangpaiRuleActions.editFolderMembership(filter, bob, 2001, false));
        assertTrue(filter.include_peers.isEmpty() && filter.pinned_peers.isEmpty());
        assertFalse(WangpaiRuleActions.editFolderMembership(filter, bob, 2001, false));

        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        for (int id = 1; id <= 3; id++) {
            TLRPC.TL_updateNewScheduledMessage update = new TLRPC.TL_updateNewScheduledMessage();
            update.message = new TLRPC.TL_message();
            update.message.id = id;
            update.message.date = id == 1 ? 50 : 100;
            update.message.message = id == 3 ? "Pay" : "Call";
            updates.updates.add(update);
        }
        assertEquals(2, WangpaiRuleActions.scheduledId(updates, 100, "Call"));
        assertEquals(0, WangpaiRuleActions.scheduledId(updates, 100, "Other"));
        assertEquals(0, WangpaiRuleActions.scheduledId(new TLRPC.TL_boolTrue(), 100, "Call"));
    }

    @Test
    public void snoozeNeverShortensALongerMuteAndWakeRestoresOnlyItsOwn() throws Exception {
        TestWorld world = new TestWorld().put("time", TIME).ok("wpx_meta_set", obj("{\"applied\":true}"));
        world.json.getJSONArray("dialogs").getJSONObject(0).put("mute_until", TIME + 7200);
        world.load();
        WangpaiRuleActions actions = new WangpaiRuleActions(0, () -> true);
        JSONObject rule = obj("{\"id\":1,\"version\":1}");
        Boolean[] done = new Boolean[5];
        actions.snooze(new WangpaiRulePlanner.Action(2001, rule, obj("{\"type\":\"snooze\",\"minutes\":30}"), "snooze", "snooze"), 3, ok -> done[0] = ok);
        actions.snooze(new WangpaiRulePlanner.Action(2002, rule, obj("{\"type\":\"snooze\",\"minutes\":30}"), "snooze", "snooze"), 3, ok -> done[1] = ok);
        actions.snooze(new WangpaiRulePlanner.Action(2002, rule, obj("{\"type\":\"snooze\"}"), "snooze", "snooze"), 3, ok -> done[2] = ok);
        idle();
        List<String> sets = calls("wpx_meta_set");
        assertTrue(sets.get(0), sets.get(0).contains("\"snooze_until\":" + (TIME + 1800) + ",\"snooze_prev_mute\":" + (TIME + 7200) + ",\"snooze_set_mute\":" + (TIME + 7200)));
        actions.wake(2002, 4, obj("{\"snooze_prev_mute\":0,\"snooze_set_mute\":" + (TIME + 1800) + "}"), ok -> done[3] = ok);
        actions.wake(2001, 4, obj("{\"snooze_prev_mute\":0,\"snooze_set_mute\":" + (TIME + 1800) + "}"), ok -> done[4] = ok);
        idle();
        assertEquals(List.of(true, true, false, true, true), List.of(done));
        TLRPC.TL_inputNotifyPeer peer = new TLRPC.TL_inputNotifyPeer();
        peer.peer = MessagesController.getInstance(0).getInputPeer(2001);
        int[] mutes = new int[2];
        org.telegram.tgnet.tl.TL_account.getNotifySettings get = new org.telegram.tgnet.tl.TL_account.getNotifySettings();
        get.peer = peer;
        org.telegram.tgnet.ConnectionsManager.getInstance(0).sendRequest(get, (response, error) -> mutes[0] = ((TLRPC.PeerNotifySettings) response).mute_until);
        peer.peer = MessagesController.getInstance(0).getInputPeer(2002);
        org.telegram.tgnet.ConnectionsManager.getInstance(0).sendRequest(get, (response, error) -> mutes[1] = ((TLRPC.PeerNotifySettings) response).mute_until);
        assertEquals(TIME + 7200, mutes[0]);
        assertEquals(0, mutes[1]);
    }
}
