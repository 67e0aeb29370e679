package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.TestWorld.obj;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule planner the automation, smart views and smart notifications rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlannerTest {
    /** Saturday 2025-12-06 01:00 UTC. */
    static final long SATURDAY_1AM = 1_764_982_800L;

    static JSONObject rule(int id, int priority, String conditions, String actions) {
        return obj("{\"id\":" + id + ",\"version\":1,\"kind\":\"automation\",\"enabled\":true,\"priority\":" + priority
                + (conditions == null ? "" : ",\"conditions\":" + conditions) + ",\"actions\":" + actions + "}");
    }

    static Map<String, Object> facts(Object... pairs) {
        Map<String, Object> facts = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) facts.put((String) pairs[i], pairs[i + 1]);
        return facts;
    }

    static boolean matches(String condition, Map<String, Object> facts, long now) {
        return WangpaiRulePlanner.matchesRule(rule(1, 0, condition, "[]"), facts, now, 0);
    }

    @Test
    public void slotWinnersConflictsAndUnknownConditions() {
        Map<Long, Map<String, Object>> peers = new LinkedHashMap<>();
        peers.put(1L, facts("chat_type", "user", "archived", false, "labels", new JSONArray(), "folders", new JSONArray()));
        List<JSONObject> rules = Arrays.asList(
                rule(4, 1, "[]", "[{\"type\":\"unarchive\"},{\"type\":\"add_to_folder\",\"folder\":9}]"),
                rule(2, 5, "[]", "[{\"type\":\"archive\"}]"),
                rule(3, 5, "[]", "[{\"type\":\"archive\"},{\"type\":\"remove_label\",\"label\":3}]"),
                rule(1, 3, "[{\"f\":\"missing\",\"op\":\"eq\",\"v\":1}]", "[{\"type\":\"add_to_folder\",\"folder\":9},{\"type\":\"archive\"}]"));
        WangpaiRulePlanner.Plan plan = WangpaiRulePlanner.plan(rules, peers, SATURDAY_1AM, 0);
        assertEquals(1, plan.actions.size());
        assertEquals("2:1:1:archive:", plan.actions.get(0).fingerprint);
        assertEquals(1, plan.conflicts.size());
        assertEquals(2, plan.conflicts.get(0).winner.rule.optInt("id"));
        assertEquals(4, plan.conflicts.get(0).loser.rule.optInt("id"));
        assertFalse(plan.truncated);

        peers.put(2L, facts("chat_type", "user", "important", true, "pinned", true));
        plan = WangpaiRulePlanner.plan(Arrays.asList(rule(1, 9, "[]", "[{\"type\":\"archive\"},{\"type\":\"snooze\",\"minutes\":5}]"),
                rule(2, 1, null, "[{\"type\":\"notify\",\"level\":\"silent\"}]")), peers, SATURDAY_1AM, 0);
        assertEquals(2, plan.actions.size());
        assertEquals("snooze", plan.actions.get(1).type);
        assertEquals(1, plan.actions.get(1).peer);
    }

    @Test
    public void operatorsOfConditions() throws Exception {
        Map<String, Object> f = facts("chat_type", "group", "unread", 5, "labels", new JSONArray("[1,2]"), "last_date", SATURDAY_1AM - 200_000);
        assertTrue(matches("[]", f, SATURDAY_1AM));
        assertFalse(matches("{\"any\":[]}", f, SATURDAY_1AM));
        assertTrue(matches("{\"any\":[{\"f\":\"chat_type\",\"op\":\"eq\",\"v\":\"user\"},{\"f\":\"unread\",\"op\":\"eq\",\"v\":5.0}]}", f, SATURDAY_1AM));
        assertTrue(matches("{\"not\":{\"f\":\"chat_type\",\"op\":\"ne\",\"v\":\"group\"}}", f, SATURDAY_1AM));
        assertTrue(matches("[{\"f\":\"labels\",\"op\":\"has\",\"v\":2},{\"f\":\"labels\",\"op\":\"hasnt\",\"v\":3}]", f, SATURDAY_1AM));
        assertFalse(matches("{\"f\":\"chat_type\",\"op\":\"hasnt\",\"v\":3}", f, SATURDAY_1AM));
        assertTrue(matches("[{\"f\":\"chat_type\",\"op\":\"in\",\"v\":[\"group\",\"channel\"]},{\"f\":\"unread\",\"op\":\"nin\",\"v\":[1,2]}]", f, SATURDAY_1AM));
        assertFalse(matches("{\"f\":\"unread\",\"op\":\"nin\",\"v\":3}", f, SATURDAY_1AM));
        assertTrue(matches("[{\"f\":\"unread\",\"op\":\"gt\",\"v\":4},{\"f\":\"unread\",\"op\":\"gte\",\"v\":5},{\"f\":\"unread\",\"op\":\"lt\",\"v\":6},{\"f\":\"unread\",\"op\":\"lte\",\"v\":5}]", f, SATURDAY_1AM));
        assertFalse(matches("{\"f\":\"chat_type\",\"op\":\"gt\",\"v\":1}", f, SATURDAY_1AM));
        assertTrue(matches("{\"f\":\"last_date\",\"op\":\"older_than_days\",\"v\":2}", f, SATURDAY_1AM));
        assertFalse(matches("{\"f\":\"last_date\",\"op\":\"newer_than_days\",\"v\":2}", f, SATURDAY_1AM));
        assertFalse(matches("{\"f\":\"nothing\",\"op\":\"eq\",\"v\":null}", f, SATURDAY_1AM));
        assertFalse(matches("[[[[[[{\"f\":\"unread\",\"op\":\"gt\",\"v\":1}]]]]]]", f, SATURDAY_1AM));
    }

    @Test
    public void timeWindowsOverMidnightCountThePreviousDay() {
        String fridayNight = "{\"f\":\"unread\",\"op\":\"time_in\",\"v\":{\"from\":\"22:00\",\"to\":\"6:00\",\"days\":[5]}}";
        Map<String, Object> f = facts("unread", 0);
        assertTrue(matches(fridayNight, f, SATURDAY_1AM));
        assertFalse(matches(fridayNight, f, SATURDAY_1AM + 22 * 3600));
        assertFalse(matches(fridayNight, f, SATURDAY_1AM + 6 * 3600));
        assertTrue(WangpaiRulePlanner.matchesRule(rule(1, 0, "{\"f\":\"unread\",\"op\":\"time_in\",\"v\":{\"from\":\"9:00\",\"to\":\"10:00\",\"days\":[6]}}", "[]"),
                f, SATURDAY_1AM, 8 * 60 + 30));
        assertFalse(matches("{\"f\":\"unread\",\"op\":\"time_in\",\"v\":{\"from\":\"24:00\",\"to\":\"6:00\"}}", f, SATURDAY_1AM));

        JSONObject prefs = obj("{\"mode_schedule\":{\"enabled\":true,\"tz\":\"Asia/Tokyo\",\"slots\":[{\"from\":\"9:00\",\"to\":\"11:00\",\"mode\":\"holiday\"},"
                + "{\"from\":\"9:00\",\"to\":\"11:00\",\"mode\":\"work\",\"days\":[6]}]}}");
        assertEquals("work", WangpaiRulePlanner.scheduledMode(prefs, true, SATURDAY_1AM));
        assertNull(WangpaiRulePlanner.scheduledMode(prefs, false, SATURDAY_1AM));
        assertNull(WangpaiRulePlanner.scheduledMode(obj("{\"mode_schedule\":{\"enabled\":true,\"tz\":\"Nowhere/City\",\"slots\":[{\"from\":\"9:00\",\"to\":\"11:00\",\"mode\":\"work\"}]}}"),
                true, SATURDAY_1AM));
    }

    @Test
    public void modePlanningAndNotificationPriorities() {
        List<JSONObject> rules = Arrays.asList(rule(5, 3, "[]", "[{\"type\":\"set_mode\",\"mode\":\"work\"}]"),
                rule(4, 3, "[{\"f\":\"mode\",\"op\":\"eq\",\"v\":\"all\"}]", "[{\"type\":\"set_mode\",\"mode\":\"personal\"}]"),
                rule(1, 9, "[]", "[{\"type\":\"archive\"},{\"type\":\"set_mode\",\"mode\":\"all\"}]"),
                rule(2, 8, "[{\"f\":\"chat_type\",\"op\":\"eq\",\"v\":\"user\"}]", "[{\"type\":\"set_mode\",\"mode\":\"all\"}]"));
        assertEquals("personal", WangpaiRulePlanner.planMode(rules, "all", SATURDAY_1AM, 0).value);
        assertEquals("work", WangpaiRulePlanner.planMode(rules, "personal", SATURDAY_1AM, 0).value);
        assertNull(WangpaiRulePlanner.planMode(rules.subList(0, 1), "work", SATURDAY_1AM, 0));

        List<JSONObject> notify = Arrays.asList(rule(1, 20, "[]", "[{\"type\":\"notify\",\"level\":\"silent\"}]"),
                rule(2, 40, "[{\"f\":\"important\",\"op\":\"eq\",\"v\":true}]", "[{\"type\":\"notify\",\"level\":\"normal\"}]"),
                rule(3, 50, "[]", "[{\"type\":\"archive\"}]"));
        Map<String, Object> plain = facts("important", false), important = facts("important", true);
        assertFalse(WangpaiRulePlanner.shouldNotify(notify, plain, SATURDAY_1AM, 0, Integer.MIN_VALUE));
        assertTrue(WangpaiRulePlanner.shouldNotify(notify, important, SATURDAY_1AM, 0, 30));
        assertFalse(WangpaiRulePlanner.shouldNotify(notify, plain, SATURDAY_1AM, 0, 30));
        assertTrue(WangpaiRulePlanner.shouldNotify(notify.subList(2, 3), plain, SATURDAY_1AM, 0, Integer.MIN_VALUE));
    }

    @Test
    public void planningStopsAtFiftyActions() {
        Map<Long, Map<String, Object>> peers = new LinkedHashMap<>();
        for (long peer = 1; peer <= 60; peer++) peers.put(peer, facts("archived", false));
        WangpaiRulePlanner.Plan plan = WangpaiRulePlanner.plan(Arrays.asList(rule(1, 0, "[]", "[{\"type\":\"archive\"}]")), peers, SATURDAY_1AM, 0);
        assertEquals(50, plan.actions.size());
        assertTrue(plan.truncated);
    }
}
