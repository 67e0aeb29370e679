/*
 * Keeps a per-account cache of server-side chat data: per-dialog metadata (important, note,
 * labels, snooze), labels, reminders, rules and preferences. It exposes static entry points that
 * UI code calls with an account index. refreshOnResume creates or replaces the instance, fetches
 * feature flags with wpx_config, and then sync pulls changes since the stored version and merges
 * them into the maps. After each sync the instance republishes the notification snapshot and the
 * chat-mode filter, checks archive presets and advances due reminders. Writes either go through
 * the offline queue, whose completions trigger a sync, or are sent as direct requests carrying a
 * base version. Rules are planned locally by WangpaiRulePlanner from per-dialog facts, claimed on
 * the server by fingerprint, executed, and then reported as done or failed.
 */
package org.telegram.messenger;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

/**
 * One instance per account is kept in INSTANCES, and the public API is static and looks that
 * instance up by account. Most entry points return false, null or an empty list when the instance
 * is missing, belongs to a different logged-in user, or the relevant feature flag is off.
 */
public final class WangpaiSmart {

    /**
     * Holds the label choices shown for one dialog or batch, taken at the moment the selection was
     * built. The version and user id stored here let a later toggle be rejected for another user
     * and sent with the version it was built from.
     */
    public static final class LabelSelection {
        public final int[] ids;
        public final String[] names;
        public final boolean[] checked;
        private final long version;
        private final long userId;

        /**
         * The three public arrays run in parallel by index, ordered as given by labelSelection,
         * which sorts labels by numeric id.
         */
        private LabelSelection(List<JSONObject> labels, Set<Integer> selected, long version, long userId) {
            ids = new int[labels.size()];
            names = new String[labels.size()];
            checked = new boolean[labels.size()];
            for (int i = 0; i < labels.size(); ++i) {
                JSONObject label = labels.get(i);
                ids[i] = label.optInt("id");
                names[i] = label.optString("name");
                // A label is checked only if its id appears in selected; selected ids with no
                // matching label get no entry in the arrays.
                checked[i] = selected.contains(ids[i]);
            }
            this.version = version;
            this.userId = userId;
        }
    }

    /**
     * Read-only view of one entry of preferences.folder_groups, built by getFolderGroups for
     * display.
     */
    public static final class FolderGroup {
        public final int id;
        public final int parent;
        public final String name;
        private final int sort;
        public final List<Integer> folders;
        public final List<String> smart;

        private FolderGroup(JSONObject group) {
            id = group.optInt("id");
            parent = group.optInt("parent");
            name = group.optString("name");
            sort = group.optInt("sort");
            folders = new ArrayList<>();
            smart = new ArrayList<>();
            JSONArray smartViews = group.optJSONArray("smart");
            // A missing "smart" array leaves the list empty instead of failing.
            for (int i = 0; smartViews != null && i < smartViews.length(); ++i) smart.add(smartViews.optString(i));
            JSONArray array = group.optJSONArray("folders");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    int id = array.optInt(i);
                    // Non-positive folder ids, including entries that optInt cannot read and turns
                    // into 0, are dropped.
                    if (id > 0) folders.add(id);
                }
            }
        }
    }

    /**
     * Folder and label id sets read from one mode definition in preferences.modes. equals and
     * hashCode compare both sets, which lets publishModeFilter skip posting when a sync leaves the
     * filter unchanged.
     */
    public static final class ModeFilter {
        private final Set<Integer> folders;
        private final Set<Integer> labels;

        ModeFilter(JSONObject mode) {
            folders = modeIds(mode.optJSONArray("folders"));
            labels = modeIds(mode.optJSONArray("labels"));
        }

        private static Set<Integer> modeIds(JSONArray array) {
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; array != null && i < array.length(); ++i) {
                int id = array.optInt(i);
                // Zero is never stored, so an unreadable array entry does not add a phantom id 0.
                if (id != 0) ids.add(id);
            }
            return ids;
        }

        /**
         * Folder 0 is always shown, and any other folder must be listed. With folders {3}:
         * showsFolder(0) is true, showsFolder(3) is true, showsFolder(5) is false, and an empty
         * set hides every nonzero folder.
         */
        public boolean showsFolder(int folderId) {
            return folderId == 0 || folders.contains(folderId);
        }

        public boolean showsSmartReference(String reference) {
            // References that are not labels always pass, and an empty label set passes every
            // label. "label:7" passes only when 7 is in the set, and "label:x" fails through the
            // NumberFormatException branch.
            if (!reference.startsWith("label:") || labels.isEmpty()) return true;
            try {
                // substring(6) skips the six characters of "label:".
                return labels.contains(Integer.parseInt(reference.substring(6)));
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof ModeFilter)) return false;
            ModeFilter other = (ModeFilter) object;
            return folders.equals(other.folders) && labels.equals(other.labels);
        }

        @Override
        public int hashCode() {
            return Objects.hash(folders, labels);
        }
    }

    /**
     * Serves as both the minimum gap between successful wpx_config refreshes and the delay of the
     * foreground poll.
     */
    private static final long REFRESH_INTERVAL_MS = 60_000L;
    /**
     * Holds at most one instance per account index. It is replaced when the logged-in user changes
     * and removed when the account logs out.
     */
    private static final SparseArray<WangpaiSmart> INSTANCES = new SparseArray<>();
    /**
     * Holds the notification snapshot per account read by the static shouldNotify. Each publish
     * puts a new NotificationRules object rather than editing the old one.
     */
    private static final Map<Integer, NotificationRules> NOTIFICATION_RULES = new ConcurrentHashMap<>();
    private final int account;
    private final long userId;
    private final WangpaiOfflineQueue queue;
    /**
     * metadata is keyed by dialog id as a decimal string. labels, reminders and rules are keyed by
     * each row's "id" as a string, and all four are filled only through merge.
     */
    private final Map<String, JSONObject> metadata = new HashMap<>();
    private final Map<String, JSONObject> labels = new HashMap<>();
    private final Map<String, JSONObject> reminders = new HashMap<>();
    private final Map<String, JSONObject> rules = new HashMap<>();
    /**
     * Replaced as a whole whenever a sync response carries "prefs". Folder-group edits work on
     * string copies of it and never mutate it directly.
     */
    private JSONObject preferences = new JSONObject();
    /**
     * Last mode name and filter announced through NotificationCenter, kept so that repeated
     * publishes with the same values post nothing.
     */
    private ModeFilter publishedModeFilter;
    private String publishedMode;
    /**
     * Server change counter. It is sent as "since" by sync and as "base" by writes, and clear
     * resets it to 0 so the next sync asks for everything.
     */
    private long version;
    /**
     * Set only in refresh from the server flags. Every other flag also requires this one, and
     * modeScheduleEnabled additionally requires chatModesEnabled.
     */
    private boolean enabled;
    private boolean batchEnabled;
    private boolean smartNotifyEnabled;
    private boolean nestedFoldersEnabled;
    private boolean chatModesEnabled;
    private boolean modeScheduleEnabled;
    private boolean recurringRemindersEnabled;
    private boolean smartFoldersEnabled;
    private boolean autoArchiveEnabled;
    private boolean customRulesEnabled;
    /**
     * Shared by refresh and sync: while either request is in flight, sync does nothing and refresh
     * returns early.
     */
    private boolean loading;
    private boolean pollScheduled;
    /**
     * Busy guard held while an archive check, rule claim or rule-driven mode write is running, so
     * two runs never overlap.
     */
    private boolean archiving;
    /**
     * elapsedRealtime of the last successful config fetch. Zero forces the next refresh past the
     * 60 second throttle.
     */
    private long lastRefresh;
    private long lastArchiveCheck;
    /**
     * True while advanceNextReminder is working through a due list, so a second sync does not
     * start a parallel chain.
     */
    private boolean advancingReminder;
    /**
     * True from the first folder batch in applyRuleFolders until the last one completes.
     * runRulePreview refuses to start while it is set.
     */
    private boolean editingRuleFolders;

    private WangpaiSmart(int account, long userId) {
        this.account = account;
        this.userId = userId;
        // Every completion the queue reports triggers sync, so local maps pick up the server's
        // result of the queued write.
        queue = new WangpaiOfflineQueue(account, (method, response) -> sync());
    }

    /**
     * Entry point on resume. A logged-out account (user id 0) loses both its instance and its
     * notification snapshot. A different user gets a fresh instance and the old snapshot is
     * dropped. Then the mode filter is republished for the current time, a throttled refresh
     * starts, and the 60 second poll is armed.
     */
    public static void refreshOnResume(int account) {
        long userId = UserConfig.getInstance(account).getClientUserId();
        if (userId == 0) {
            INSTANCES.remove(account);
            NOTIFICATION_RULES.remove(account);
            return;
        }
        WangpaiSmart instance = INSTANCES.get(account);
        // The replaced instance stays reachable only from its own pending callbacks, and those
        // stop at isCurrentAccount because INSTANCES no longer points to it.
        if (instance == null || instance.userId != userId) {
            NOTIFICATION_RULES.remove(account);
            instance = new WangpaiSmart(account, userId);
            INSTANCES.put(account, instance);
        }
        instance.publishModeFilter();
        instance.refresh();
        instance.scheduleForegroundPoll();
    }

    public static void forceRefresh(int account) {
        WangpaiSmart instance = INSTANCES.get(account);
        // Zeroing lastRefresh bypasses the throttle, but refresh still returns early if a request
        // is already loading.
        if (instance != null) instance.lastRefresh = 0;
        refreshOnResume(account);
    }

    /**
     * Only user dialogs qualify, excluding the account's own dialog and 777000, and only while
     * smart chat is enabled for the current user.
     */
    public static boolean supportsImportant(int account, long dialogId) {
        WangpaiSmart instance = INSTANCES.get(account);
        return DialogObject.isUserDialog(dialogId) && instance != null && instance.isCurrentAccount() &&
            instance.enabled && dialogId != instance.userId && dialogId != 777000;
    }

    /**
     * A batch must hold 2 to 200 dialogs, each a user or chat dialog other than self or 777000.
     * One bad id rejects the whole batch.
     */
    public static boolean supportsBatch(int account, List<Long> dialogIds) {
        WangpaiSmart instance = INSTANCES.get(account);
        if (instance == null || !instance.isCurrentAccount() || !instance.batchEnabled ||
            dialogIds.size() < 2 || dialogIds.size() > 200) return false;
        for (long dialogId : dialogIds) {
            if (dialogId == instance.userId || dialogId == 777000 ||
                !DialogObject.isUserDialog(dialogId) && !DialogObject.isChatDialog(dialogId)) return false;
        }
        return true;
    }

    public static boolean setBatchImportant(int account, List<Long> dialogIds, boolean important) {
        return queueBatch(account, dialogIds, important ? "important" : "unimportant", null);
    }

    public static boolean setBatchLabel(int account, List<Long> dialogIds, LabelSelection selection, int index, boolean selected) {
        WangpaiSmart instance = INSTANCES.get(account);
        // The selection must come from the same user, the index must be in range, and the label
        // must still exist locally; otherwise nothing is queued.
        if (instance == null || instance.userId != selection.userId || index < 0 || index >= selection.ids.length) return false;
        int labelId = selection.ids[index];
        if (!instance.labels.containsKey(Integer.toString(labelId))) return false;
        return queueBatch(account, dialogIds, selected ? "add_label" : "remove_label", labelId);
    }

    /**
     * Builds a wpx_meta_batch call with peers as decimal strings and "label" only for label
     * operations. Returns the queue's enqueue result, or false if validation or JSON building
     * fails.
     */
    private static boolean queueBatch(int account, List<Long> dialogIds, String operation, Integer labelId) {
        if (!supportsBatch(account, dialogIds)) return false;
        JSONArray peers = new JSONArray();
        for (long dialogId : dialogIds) peers.put(Long.toString(dialogId));
        try {
            JSONObject params = new JSONObject();
            params.put("peers", peers);
            params.put("op", operation);
            if (labelId != null) params.put("label", labelId);
            // The instance is present here because supportsBatch returned true just above.
            return INSTANCES.get(account).queue.enqueue("wpx_meta_batch", params);
        } catch (JSONException ignored) {
            return false;
        }
    }

    public static boolean isImportant(int account, long dialogId) {
        if (!supportsImportant(account, dialogId)) return false;
        JSONObject metadata = INSTANCES.get(account).metadata.get(Long.toString(dialogId));
        // A dialog with no metadata row counts as not important.
        return metadata != null && metadata.optBoolean("important");
    }

    public static boolean setImportant(int account, long dialogId, boolean important) {
        return setMetadata(account, dialogId, "important", important);
    }

    public static boolean isSnoozed(int account, long dialogId) {
        WangpaiSmart instance = INSTANCES.get(account);
        // Unlike the important flag, this check needs only the enabled flag, so group and channel
        // dialogs can report snoozed too.
        if (instance == null || !instance.isCurrentAccount() || !instance.enabled) return false;
        JSONObject metadata = instance.metadata.get(Long.toString(dialogId));
        // snooze_until is compared in seconds; a missing value reads as 0 and never counts as
        // snoozed.
        return metadata != null && metadata.optLong("snooze_until") > System.currentTimeMillis() / 1000L;
    }

    public static void wakeChat(int account, long dialogId, Consumer<Boolean> completed) {
        // Dialogs that are not snoozed complete at once with false and send nothing.
        if (!isSnoozed(account, dialogId)) {
            completed.accept(false);
            return;
        }
        WangpaiSmart instance = INSTANCES.get(account);
        new WangpaiRuleActions(account, instance::isCurrentAccount).wake(
            dialogId, instance.version, instance.metadata.get(Long.toString(dialogId)), ok -> {
                // The callback syncs whether or not the wake succeeded, then passes the result on.
                instance.sync();
                completed.accept(ok);
            });
    }

    public static String getNote(int account, long dialogId) {
        // Returns an empty string both when notes are unsupported for the dialog and when no note
        // is stored.
        if (!supportsImportant(account, dialogId)) return "";
        JSONObject metadata = INSTANCES.get(account).metadata.get(Long.toString(dialogId));
        return metadata != null ? metadata.optString("note") : "";
    }

    public static boolean setNote(int account, long dialogId, String note) {
        // The note is trimmed before queueing, so a whitespace-only note is stored as an empty
        // string.
        return setMetadata(account, dialogId, "note", note.trim());
    }

    public static boolean supportsSmartViews(int account) {
        WangpaiSmart instance = INSTANCES.get(account);
        return instance != null && instance.isCurrentAccount() && instance.smartFoldersEnabled;
    }

    /**
     * Two ways to evaluate a view. "unread_private" and "rule:" references are computed locally
     * from dialogFacts; every other reference is asked of the server with wpx_evaluate. completed
     * receives null for unsupported, invalid or failed cases, and a list of dialog ids otherwise.
     */
    public static void evaluateSmartView(int account, String reference, Consumer<List<Long>> completed) {
        WangpaiSmart instance = INSTANCES.get(account);
        if (!supportsSmartViews(account)) {
            completed.accept(null);
            return;
        }
        if ("unread_private".equals(reference) || reference.startsWith("rule:")) {
            // substring(5) strips "rule:". For "unread_private", saved stays null, and that null
            // selects the built-in test below.
            JSONObject saved = reference.startsWith("rule:") ? instance.rules.get(reference.substring(5)) : null;
            // A rule view needs the same conditions getSmartFolderTitle checks: present, enabled,
            // not deleted and of kind "filter".
            if (reference.startsWith("rule:") &&
                (saved == null || !saved.optBoolean("enabled") || saved.optBoolean("deleted") ||
                    !"filter".equals(saved.optString("kind")))) {
                completed.accept(null);
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            // Offset in minutes east of UTC. For example, a +5:30 zone gives 19,800,000 ms, which
            // becomes 330.
            int offset = TimeZone.getDefault().getOffset(now * 1000) / 60000;
            List<Long> result = new ArrayList<>();
            for (Map.Entry<Long, Map<String, Object>> entry : instance
                .dialogFacts(MessagesController.getInstance(account), now, Collections.emptyMap()).entrySet()) {
                Map<String, Object> facts = entry.getValue();
                // Unread private means chat_type "user" with unread above zero, so bots, groups
                // and channels never match. The cast holds because dialogFacts always stores
                // unread as an Integer.
                boolean matches = saved == null ? "user".equals(facts.get("chat_type")) &&
                    ((Number) facts.get("unread")).intValue() > 0 :
                    WangpaiRulePlanner.matchesRule(saved, facts, now, offset);
                if (matches) result.add(entry.getKey());
            }
            completed.accept(result);
            return;
        }
        JSONObject parameters = new JSONObject();
        try {
            if (reference.startsWith("label:")) {
                parameters.put("kind", "label");
                // A non-numeric label id throws NumberFormatException, and that ends in a null
                // result below.
                parameters.put("label", Integer.parseInt(reference.substring(6)));
            } else {
                parameters.put("kind", reference);
            }
        } catch (JSONException | NumberFormatException ignored) {
            completed.accept(null);
            return;
        }
        WangpaiWpx.request(account, "wpx_evaluate", parameters, (response, error, retry) -> {
            // If the account changed while waiting, the response is dropped and completed is not
            // invoked.
            if (!instance.isCurrentAccount()) return;
            JSONArray peers = error == null ? response.optJSONArray("peers") : null;
            if (peers == null) {
                completed.accept(null);
                return;
            }
            List<Long> result = new ArrayList<>();
            for (int i = 0; i < peers.length(); ++i) {
                long dialogId = peers.optLong(i);
                // Server ids that are neither user nor chat dialogs are filtered out of the
                // result.
                if (DialogObject.isUserDialog(dialogId) || DialogObject.isChatDialog(dialogId)) result.add(dialogId);
            }
            completed.accept(result);
        });
    }

    /**
     * A non-null title also means the reference is valid. smartFolderReferences and
     * setSmartGroupReference rely on this to filter references.
     */
    public static String getSmartFolderTitle(int account, String reference) {
        if (!supportsSmartViews(account)) return null;
        switch (reference) {
            case "unreplied":
                return LocaleController.getString(R.string.WangpaiViewUnreplied);
            case "waiting":
                return LocaleController.getString(R.string.WangpaiViewWaiting);
            case "important":
                return LocaleController.getString(R.string.WangpaiViewImportant);
            case "unread_private":
                return LocaleController.getString(R.string.WangpaiUnreadPrivate);
            case "snoozed":
                return LocaleController.getString(R.string.WangpaiViewSnoozed);
        }
        WangpaiSmart instance = INSTANCES.get(account);
        if (reference.startsWith("label:")) {
            // Label titles come from the local label map, so a label that is deleted locally
            // yields null.
            JSONObject label = instance.labels.get(reference.substring(6));
            return label != null ? label.optString("name") : null;
        }
        if (reference.startsWith("rule:")) {
            JSONObject rule = instance.rules.get(reference.substring(5));
            return rule != null && !rule.optBoolean("deleted") && rule.optBoolean("enabled") &&
                "filter".equals(rule.optString("kind")) ? rule.optString("name") : null;
        }
        return null;
    }

    /**
     * The order is the five built-in views, then labels, then displayable rules. Ids are sorted as
     * strings, so labels "9" and "10" come out as label:10 before label:9.
     */
    public static List<String> smartFolderReferences(int account) {
        List<String> result = new ArrayList<>();
        if (!supportsSmartViews(account)) return result;
        Collections.addAll(result, "unreplied", "waiting", "important", "unread_private", "snoozed");
        WangpaiSmart instance = INSTANCES.get(account);
        List<String> labelIds = new ArrayList<>(instance.labels.keySet());
        Collections.sort(labelIds);
        for (String labelId : labelIds) result.add("label:" + labelId);
        List<String> ruleIds = new ArrayList<>(instance.rules.keySet());
        Collections.sort(ruleIds);
        for (String ruleId : ruleIds) {
            String reference = "rule:" + ruleId;
            if (getSmartFolderTitle(account, reference) != null) result.add(reference);
        }
        return result;
    }

    public static boolean supportsFolderGroups(int account) {
        WangpaiSmart instance = INSTANCES.get(account);
        return instance != null && instance.isCurrentAccount() && instance.nestedFoldersEnabled;
    }

    public static long getFolderGroupVersion(int account) {
        // Callers pass this value back as base to the folder-group edits below. The -1 for an
        // unsupported account never matches because those edits check support first.
        return supportsFolderGroups(account) ? INSTANCES.get(account).version : -1;
    }

    private JSONArray folderGroupCopy() throws JSONException {
        JSONArray groups = preferences.optJSONArray("folder_groups");
        // Copying through a string round trip means edits do not touch preferences until a sync
        // brings back the server's version.
        return groups == null ? new JSONArray() : new JSONArray(groups.toString());
    }

    /**
     * Each edit sends the whole folder_groups array with the base version it was prepared against.
     */
    private boolean queueFolderGroups(JSONArray groups, long base) throws JSONException {
        return queue.enqueue("wpx_prefs_set", new JSONObject()
            .put("prefs", new JSONObject().put("folder_groups", groups)).put("base", base));
    }

    /**
     * A positive groupId renames that group; groupId 0 creates a new group under parentId. The
     * trimmed name must have 1 to 32 code points, and base must equal the current version.
     */
    public static boolean saveFolderGroupName(int account, int groupId, int parentId, String rawName, long base) {
        if (!supportsFolderGroups(account)) return false;
        WangpaiSmart instance = INSTANCES.get(account);
        String name = rawName.trim();
        if (instance.version != base || name.isEmpty() || name.codePointCount(0, name.length()) > 32) return false;
        try {
            JSONArray groups = instance.folderGroupCopy();
            int highest = 0;
            boolean parentExists = parentId == 0;
            for (int i = 0; i < groups.length(); ++i) {
                JSONObject group = groups.getJSONObject(i);
                int id = group.optInt("id");
                // A rename succeeds as soon as the id is found, and parentId is ignored in that
                // case.
                if (groupId > 0 && id == groupId) {
                    group.put("name", name);
                    return instance.queueFolderGroups(groups, base);
                }
                parentExists |= id == parentId;
                highest = Math.max(highest, id);
            }
            // Creation needs groupId 0 (an unknown positive id fails), an existing parent or 0 for
            // top level, fewer than 50 groups, and a highest id below 1,000,000.
            if (groupId != 0 || !parentExists || groups.length() >= 50 || highest >= 1000000) return false;
            // The new id is one above the highest, and its sort starts equal to its id. With ids 1
            // and 4 present, the new group gets id 5 and sort 5.
            int id = highest + 1;
            groups.put(new JSONObject().put("id", id).put("name", name).put("parent", parentId)
                .put("sort", id).put("folders", new JSONArray()).put("smart", new JSONArray()));
            // The new group must not nest deeper than three levels either.
            if (!validGroupParent(groups, id, parentId)) return false;
            return instance.queueFolderGroups(groups, base);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Removes folderId from every group, then appends it to groupId. groupId 0 matches no group,
     * so it simply detaches the folder everywhere. Each group holds at most 50 folders.
     */
    public static boolean moveFolderToGroup(int account, int folderId, int groupId, long base) {
        if (!supportsFolderGroups(account) || folderId <= 0) return false;
        WangpaiSmart instance = INSTANCES.get(account);
        if (instance.version != base) return false;
        try {
            JSONArray groups = instance.folderGroupCopy();
            boolean found = groupId == 0;
            for (int group = 0; group < groups.length(); ++group) {
                JSONObject jsonGroup = groups.getJSONObject(group);
                JSONArray raw = jsonGroup.optJSONArray("folders");
                JSONArray retained = new JSONArray();
                for (int folder = 0; raw != null && folder < raw.length(); ++folder) {
                    int id = raw.getInt(folder);
                    if (id != folderId) retained.put(id);
                }
                if (jsonGroup.optInt("id") == groupId) {
                    found = true;
                    // The limit is checked after the folder's own copy is removed, so re-adding a
                    // folder to a full group that already contains it still succeeds.
                    if (retained.length() == 50) return false;
                    retained.put(folderId);
                }
                jsonGroup.put("folders", retained);
            }
            // An unknown group leaves found false, and nothing is queued.
            return found && instance.queueFolderGroups(groups, base);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Moves a group one step up (-1) or down (+1) among groups with the same parent, then
     * renumbers the siblings 0..n-1. Example: siblings with sorts 5, 5, 9 and ids 2, 3, 1 order as
     * [2, 3, 1]; moving id 3 up gives [3, 2, 1] with sorts 0, 1, 2.
     */
    public static boolean changeFolderGroupOrder(int account, int groupId, int direction, long base) {
        if (!supportsFolderGroups(account) || Math.abs(direction) != 1) return false;
        WangpaiSmart instance = INSTANCES.get(account);
        if (instance.version != base) return false;
        try {
            JSONArray groups = instance.folderGroupCopy();
            JSONObject target = findFolderGroup(groups, groupId);
            if (target == null) return false;
            List<JSONObject> siblings = new ArrayList<>();
            for (int i = 0; i < groups.length(); ++i) {
                JSONObject group = groups.getJSONObject(i);
                if (group.optInt("parent") == target.optInt("parent")) siblings.add(group);
            }
            // Equal sort values are ordered by id, so the order is stable even when sorts repeat.
            siblings.sort(Comparator.comparingInt((JSONObject group) -> group.optInt("sort"))
                .thenComparingInt(group -> group.optInt("id")));
            int index = siblings.indexOf(target), replacement = index + direction;
            // Moving the first sibling up or the last sibling down returns false.
            if (replacement < 0 || replacement >= siblings.size()) return false;
            Collections.swap(siblings, index, replacement);
            // The siblings are the same objects held in the copied array, so renumbering them
            // edits what is queued.
            for (int i = 0; i < siblings.size(); ++i) siblings.get(i).put("sort", i);
            return instance.queueFolderGroups(groups, base);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Lists visible groups that groupId could be moved under. The group itself drops out because
     * parenting it to itself forms a loop that hits the depth limit. The top level is not listed
     * because getFolderGroups only returns positive ids.
     */
    public static List<FolderGroup> allowedParentGroups(int account, int groupId) {
        List<FolderGroup> result = new ArrayList<>();
        if (!supportsFolderGroups(account)) return result;
        WangpaiSmart instance = INSTANCES.get(account);
        JSONArray groups = instance.preferences.optJSONArray("folder_groups");
        if (groups == null) return result;
        for (FolderGroup group : getFolderGroups(account)) {
            if (validGroupParent(groups, groupId, group.id)) result.add(group);
        }
        return result;
    }

    // Rejects unknown parents, cycles and nesting deeper than three levels.
    static boolean validGroupParent(JSONArray groups, int groupId, int parentId) {
        // Maps each group id to its parent id.
        Map<Integer, Integer> parents = new HashMap<>();
        for (int i = 0; i < groups.length(); ++i) {
            JSONObject group = groups.optJSONObject(i);
            // Any entry that is not an object rejects the whole array.
            if (group == null) return false;
            parents.put(group.optInt("id"), group.optInt("parent"));
        }
        // groupId must exist, and parentId must exist unless it is 0, the top level.
        if (!parents.containsKey(groupId) || parentId != 0 && !parents.containsKey(parentId)) return false;
        // The proposed parent is applied only in this map before the walk.
        parents.put(groupId, parentId);
        // Walks every group up to the top level, counting steps. A chain A←B←C ends with depth 3
        // at 0 and passes. Adding D under C reaches A at depth 3 with current still nonzero and
        // fails, and a cycle or dangling parent fails the same way. Because every group is walked,
        // bad data anywhere in the array also rejects the change.
        for (int id : parents.keySet()) {
            int current = id, depth = 0;
            while (current != 0) {
                if (depth == 3 || !parents.containsKey(current)) return false;
                current = parents.get(current);
                depth++;
            }
        }
        return true;
    }

    /**
     * Changes a group's parent after validGroupParent approves the new tree.
     */
    public static boolean reparentFolderGroup(int account, int groupId, int parentId, long base) {
        if (!supportsFolderGroups(account)) return false;
        WangpaiSmart instance = INSTANCES.get(account);
        if (base != instance.version) return false;
        try {
            JSONArray groups = instance.folderGroupCopy();
            if (!validGroupParent(groups, groupId, parentId)) return false;
            // validGroupParent has already confirmed that an object with this id is in the copy,
            // so findFolderGroup returns it.
            findFolderGroup(groups, groupId).put("parent", parentId);
            return instance.queueFolderGroups(groups, base);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Adds or removes one smart-view reference on a group. Adding requires a valid title; removing
     * does not, so stale references can still be taken out. Every duplicate of the reference is
     * dropped while copying.
     */
    public static boolean setSmartGroupReference(int account, int groupId, String reference, boolean selected, long base) {
        if (!supportsFolderGroups(account) || !supportsSmartViews(account)) return false;
        WangpaiSmart instance = INSTANCES.get(account);
        if (base != instance.version || selected && getSmartFolderTitle(account, reference) == null) return false;
        try {
            JSONArray groups = instance.folderGroupCopy();
            JSONObject target = findFolderGroup(groups, groupId);
            if (target == null) return false;
            JSONArray old = target.optJSONArray("smart"), retained = new JSONArray();
            boolean changed = false;
            for (int i = 0; old != null && i < old.length(); ++i) {
                String value = old.getString(i);
                if (reference.equals(value)) changed = true;
                else retained.put(value);
            }
            // changed records whether the reference was present. Asking for the state the group is
            // already in returns false, and a group is capped at 20 references.
            if (changed == selected || selected && retained.length() >= 20) return false;
            if (selected) retained.put(reference);
            target.put("smart", retained);
            return instance.queueFolderGroups(groups, base);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Deletes a group and moves its children up to the removed group's parent. The removed group's
     * folder and smart lists go with it. Promotion only reduces depth, so the tree stays within
     * three levels.
     */
    public static boolean removeFolderGroup(int account, int groupId, long base) {
        if (!supportsFolderGroups(account) || groupId <= 0) return false;
        WangpaiSmart instance = INSTANCES.get(account);
        if (instance.version != base) return false;
        try {
            JSONArray groups = instance.folderGroupCopy();
            JSONObject removed = findFolderGroup(groups, groupId);
            if (removed == null) return false;
            JSONArray retained = new JSONArray();
            for (int i = 0; i < groups.length(); ++i) {
                JSONObject group = groups.getJSONObject(i);
                // The identity comparison works because findFolderGroup returned the very object
                // stored in this copy.
                if (group == removed) continue;
                if (group.optInt("parent") == groupId) group.put("parent", removed.optInt("parent"));
                retained.put(group);
            }
            return instance.queueFolderGroups(retained, base);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Returns the first object whose id matches, or null; entries that are not objects are
     * skipped.
     */
    private static JSONObject findFolderGroup(JSONArray groups, int groupId) {
        for (int i = 0; i < groups.length(); ++i) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && group.optInt("id") == groupId) return group;
        }
        return null;
    }

    /**
     * Skips entries that are not objects, ids of 0 or below, and empty names, then sorts by sort
     * with id as the tiebreaker. Parent links are not checked here.
     */
    public static List<FolderGroup> getFolderGroups(int account) {
        List<FolderGroup> result = new ArrayList<>();
        WangpaiSmart instance = INSTANCES.get(account);
        if (instance == null || !instance.isCurrentAccount() || !instance.nestedFoldersEnabled) return result;
        JSONArray groups = instance.preferences.optJSONArray("folder_groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); ++i) {
                JSONObject group = groups.optJSONObject(i);
                if (group != null && group.optInt("id") > 0 && !group.optString("name").isEmpty())
                    result.add(new FolderGroup(group));
            }
        }
        result.sort(Comparator.comparingInt((FolderGroup group) -> group.sort)
            .thenComparingInt(group -> group.id));
        return result;
    }

    public static LabelSelection getLabelSelection(int account, long dialogId) {
        if (!supportsImportant(account, dialogId)) return null;
        WangpaiSmart instance = INSTANCES.get(account);
        JSONObject metadata = instance.metadata.get(Long.toString(dialogId));
        JSONArray assigned = metadata != null ? metadata.optJSONArray("labels") : null;
        Set<Integer> selected = new HashSet<>();
        if (assigned != null) {
            // The dialog's stored label ids become the checked set; a dialog without metadata
            // starts with nothing checked.
            for (int i = 0; i < assigned.length(); ++i) selected.add(assigned.optInt(i));
        }
        return instance.labelSelection(selected);
    }

    public static LabelSelection getBatchLabelSelection(int account, List<Long> dialogIds) {
        // A batch selection starts with no label checked, since the dialogs can hold different
        // labels.
        return supportsBatch(account, dialogIds) ? INSTANCES.get(account).labelSelection(Collections.emptySet()) : null;
    }

    private LabelSelection labelSelection(Set<Integer> selected) {
        List<JSONObject> sorted = new ArrayList<>(labels.values());
        // Labels sort by numeric id here, unlike the string sort in smartFolderReferences.
        sorted.sort(Comparator.comparingInt(label -> label.optInt("id")));
        return new LabelSelection(sorted, selected, version, userId);
    }

    /**
     * Sends the dialog's complete new label list: every checked label except the one at index,
     * plus that one if it was unchecked. With checked [T, F, T], index 1 gives all three ids and
     * index 0 gives only the third. More than 10 labels is refused.
     */
    public static boolean toggleLabel(int account, long dialogId, LabelSelection selection, int index) {
        if (!supportsImportant(account, dialogId) || index < 0 || index >= selection.ids.length) return false;
        WangpaiSmart instance = INSTANCES.get(account);
        if (instance.userId != selection.userId) return false;
        JSONArray updated = new JSONArray();
        for (int i = 0; i < selection.ids.length; ++i) {
            if (selection.checked[i] != (i == index)) updated.put(selection.ids[i]);
        }
        if (updated.length() > 10) return false;
        // The base is the version the selection was built from, not the current one.
        return enqueueMetadata(instance, dialogId, "labels", updated, selection.version);
    }

    private static boolean setMetadata(int account, long dialogId, String key, Object value) {
        if (!supportsImportant(account, dialogId)) return false;
        WangpaiSmart instance = INSTANCES.get(account);
        // Single-field writes use the instance's current version as base.
        return enqueueMetadata(instance, dialogId, key, value, instance.version);
    }

    private static boolean enqueueMetadata(WangpaiSmart instance, long dialogId, String key, Object value, long base) {
        try {
            JSONObject params = new JSONObject();
            params.put("peer", Long.toString(dialogId));
            params.put(key, value);
            params.put("base", base);
            // Queued as wpx_meta_set with the peer as a decimal string, one field and the base
            // version.
            return instance.queue.enqueue("wpx_meta_set", params);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * True only while this object is still the registered instance and the same user is logged in.
     * Asynchronous callbacks use it to drop results meant for a replaced instance.
     */
    private boolean isCurrentAccount() {
        return INSTANCES.get(account) == this &&
            UserConfig.getInstance(account).getClientUserId() == userId;
    }

    /**
     * Keeps at most one pending poll per instance. The poll repeats every 60 seconds while the app
     * is in the foreground and this account is selected; otherwise the chain stops until the next
     * refreshOnResume.
     */
    private void scheduleForegroundPoll() {
        if (pollScheduled) return;
        pollScheduled = true;
        AndroidUtilities.runOnUIThread(() -> {
            // The flag is cleared before the checks so that a later refreshOnResume can arm a new
            // poll even if this one stops.
            pollScheduled = false;
            if (isCurrentAccount() && !ApplicationLoader.mainInterfacePaused &&
                UserConfig.selectedAccount == account) {
                publishModeFilter();
                refresh();
                scheduleForegroundPoll();
            }
        }, REFRESH_INTERVAL_MS);
    }

    /**
     * Reminders need only the smart chat flag; recurring ones also need recurringRemindersEnabled.
     */
    public static boolean supportsReminders(int account) {
        WangpaiSmart instance = INSTANCES.get(account);
        return instance != null && instance.isCurrentAccount() && instance.enabled;
    }

    public static boolean supportsRecurringReminders(int account) {
        return supportsReminders(account) && INSTANCES.get(account).recurringRemindersEnabled;
    }

    public static List<JSONObject> activeReminders(int account) {
        List<JSONObject> result = new ArrayList<>();
        if (!supportsReminders(account)) return result;
        for (JSONObject reminder : INSTANCES.get(account).reminders.values()) {
            if ("active".equals(reminder.optString("status"))) result.add(reminder);
        }
        // Ordered by due_at ascending, earliest first.
        result.sort(Comparator.comparingLong(reminder -> reminder.optLong("due_at")));
        return result;
    }

    public static void addReminder(int account, long userId, long dialogId, String message,
        int offsetMinutes, String repeat, Consumer<Boolean> completed) {
        // Rejects a stale user id, the self and 777000 dialogs, peers that are neither users nor
        // chats, and any repeat other than "none" when recurring reminders are off.
        if (!supportsReminders(account) || INSTANCES.get(account).userId != userId || dialogId == userId ||
            dialogId == 777000 || !DialogObject.isUserDialog(dialogId) && !DialogObject.isChatDialog(dialogId) ||
            !"none".equals(repeat) && !supportsRecurringReminders(account)) {
            completed.accept(false);
            return;
        }
        WangpaiSmart instance = INSTANCES.get(account);
        new WangpaiRuleActions(account, instance::isCurrentAccount).createReminder(dialogId, message, offsetMinutes, repeat, ok -> {
            // Syncs after the attempt whatever its outcome, so the reminder list reflects the
            // server.
            instance.sync();
            completed.accept(ok);
        });
    }

    public static void cancelReminder(int account, long userId, JSONObject reminder, Consumer<Boolean> completed) {
        if (!supportsReminders(account) || INSTANCES.get(account).userId != userId) {
            completed.accept(false);
            return;
        }
        WangpaiSmart instance = INSTANCES.get(account);
        // The reminder must still be cached, still active, and at the same version as the one the
        // caller saw; otherwise the cancel is refused without a request.
        JSONObject current = instance.reminders.get(Integer.toString(reminder.optInt("id")));
        if (current == null || !"active".equals(current.optString("status")) ||
            current.optLong("version") != reminder.optLong("version")) {
            completed.accept(false);
            return;
        }
        new WangpaiRuleActions(account, instance::isCurrentAccount).cancelReminder(current, ok -> {
            instance.sync();
            completed.accept(ok);
        });
    }

    /**
     * Advances every active reminder whose due_at has passed, one at a time, and never while the
     * UI is paused or another chain runs.
     */
    private void advanceDueReminders() {
        if (advancingReminder || ApplicationLoader.mainInterfacePaused) return;
        long now = System.currentTimeMillis() / 1000;
        List<JSONObject> due = activeReminders(account);
        due.removeIf(reminder -> reminder.optLong("due_at") > now ||
            !recurringRemindersEnabled && !"none".equals(reminder.optString("repeat", "none")));
        if (!due.isEmpty()) {
            advancingReminder = true;
            advanceNextReminder(due, 0);
        }
    }

    private void advanceNextReminder(List<JSONObject> due, int index) {
        // At the end of the list, or once the account, flag or foreground state changes, the chain
        // stops and syncs to pick up the advanced reminders.
        if (index == due.size() || !isCurrentAccount() || !enabled || ApplicationLoader.mainInterfacePaused) {
            advancingReminder = false;
            sync();
            return;
        }
        new WangpaiRuleActions(account, this::isCurrentAccount)
            .advanceReminder(due.get(index), ok -> {
                // A failure ends the chain and clears the guard without syncing; the next sync
                // retries whatever is still due.
                if (ok) advanceNextReminder(due, index + 1);
                else advancingReminder = false;
            });
    }

    /**
     * Fetches feature flags at most once per 60 seconds, measured with the monotonic
     * elapsedRealtime clock. A 20 second timeout and the shared finished cell make sure only the
     * first of timeout and response acts; a response that arrives after the timeout is ignored.
     */
    private void refresh() {
        long now = SystemClock.elapsedRealtime();
        if (loading || lastRefresh != 0 && now - lastRefresh < REFRESH_INTERVAL_MS) return;
        loading = true;
        WangpaiModules.setLoading(account, true);
        boolean[] finished = new boolean[1];
        Runnable timeout = () -> {
            if (finished[0]) return;
            finished[0] = true;
            loading = false;
            // On timeout, modules are refreshed with null flags, and the cached state and flags
            // are left as they were.
            if (isCurrentAccount()) WangpaiModules.refresh(account, null);
        };
        AndroidUtilities.runOnUIThread(timeout, 20_000L);
        WangpaiWpx.request(account, "wpx_config", new JSONObject(), (response, error, retry) -> {
            if (finished[0]) return;
            finished[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            loading = false;
            if (!isCurrentAccount()) return;
            if (error != null) {
                WangpaiPrivacy.configurationUnavailable(account);
                WangpaiModules.refresh(account, null);
                return;
            }
            // lastRefresh is set only on success, so a failed fetch is retried at the next call.
            lastRefresh = now;
            JSONObject flags = response.optJSONObject("flags");
            WangpaiPrivacy.refresh(account, flags);
            WangpaiModules.refresh(account, flags);
            // Each sub-flag needs smart_chat. For example, {smart_chat: false, batch_chats: true}
            // leaves batchEnabled false, and mode_schedule also needs chat_modes.
            enabled = flags != null && flags.optBoolean("smart_chat");
            batchEnabled = enabled && flags.optBoolean("batch_chats");
            smartNotifyEnabled = enabled && flags.optBoolean("smart_notify");
            nestedFoldersEnabled = enabled && flags.optBoolean("nested_folders");
            chatModesEnabled = enabled && flags.optBoolean("chat_modes");
            modeScheduleEnabled = chatModesEnabled && flags.optBoolean("mode_schedule");
            recurringRemindersEnabled = enabled && flags.optBoolean("recurring_reminders");
            smartFoldersEnabled = enabled && flags.optBoolean("smart_folders");
            autoArchiveEnabled = enabled && flags.optBoolean("auto_archive");
            customRulesEnabled = enabled && flags.optBoolean("rule_automation");
            // Dropping the snapshot makes the static shouldNotify allow every notification for
            // this account.
            if (!smartNotifyEnabled) NOTIFICATION_RULES.remove(account);
            if (enabled) {
                // With smart chat on, queued writes are flushed and then changes are pulled. With
                // it off, the cache is emptied and the mode filter is republished, which clears it
                // since chat modes are now off.
                queue.flush();
                sync();
            } else {
                clear();
                publishModeFilter();
            }
        });
    }

    /**
     * Pulls changes since version, using loading as a guard shared with refresh. The order of the
     * follow-up steps matters: the notification snapshot and mode filter are rebuilt from the
     * merged state before archive presets and due reminders read it.
     */
    private void sync() {
        if (!enabled || loading || !isCurrentAccount()) return;
        JSONObject params = new JSONObject();
        try {
            // Wrapped in try only because JSONObject.put declares JSONException.
            params.put("since", version);
        } catch (JSONException ignored) {
            return;
        }
        loading = true;
        WangpaiWpx.request(account, "wpx_sync", params, (response, error, retry) -> {
            loading = false;
            if (!isCurrentAccount() || error != null) return;
            // A reset response empties every map and zeroes version before the rows are merged, so
            // the rows replace the whole cache.
            if (response.optBoolean("reset")) clear();
            merge(response.optJSONArray("meta"), metadata, "peer");
            merge(response.optJSONArray("labels"), labels, "id");
            merge(response.optJSONArray("reminders"), reminders, "id");
            merge(response.optJSONArray("rules"), rules, "id");
            JSONObject prefs = response.optJSONObject("prefs");
            // prefs is replaced only when the response includes it; otherwise the old preferences
            // stay.
            if (prefs != null) preferences = prefs;
            // When the response has no version, the stored one is kept.
            version = response.optLong("version", version);
            publishNotificationRules();
            publishModeFilter();
            checkArchiveRules();
            advanceDueReminders();
        });
    }

    /**
     * Applies server rows by key. Rows without the key are skipped, rows marked deleted are
     * removed, and any other row replaces the entry whole. Keys go through optString, so a numeric
     * id 5 becomes "5", matching the Integer.toString lookups elsewhere.
     */
    private static void merge(JSONArray rows, Map<String, JSONObject> target, String key) {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); ++i) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.isNull(key)) continue;
            String rowKey = row.optString(key);
            if (row.optBoolean("deleted")) target.remove(rowKey);
            else target.put(rowKey, row);
        }
    }

    private void clear() {
        metadata.clear();
        labels.clear();
        reminders.clear();
        rules.clear();
        preferences = new JSONObject();
        // A zero version makes the next sync send since 0.
        version = 0;
    }

    /**
     * Rule preview, editing and running all depend on the rule_automation flag.
     */
    public static boolean supportsRulePreview(int account) {
        WangpaiSmart instance = INSTANCES.get(account);
        return instance != null && instance.isCurrentAccount() && instance.customRulesEnabled;
    }

    /**
     * Short display names for planned actions. The label actions get a "+" or minus-sign prefix,
     * and unknown types are shown by their raw type string.
     */
    private static String actionTitle(WangpaiRulePlanner.Action action) {
        switch (action.type) {
            case "archive":
                return LocaleController.getString(R.string.Archive);
            case "add_to_folder":
                return LocaleController.getString(R.string.FilterAddTo);
            case "remove_from_folder":
                return LocaleController.getString(R.string.FilterRemoveFrom);
            case "unarchive":
                return LocaleController.getString(R.string.Unarchive);
            case "add_label":
                return "+ " + LocaleController.getString(R.string.WangpaiChatLabels);
            case "remove_label":
                return "\u2212 " + LocaleController.getString(R.string.WangpaiChatLabels);
            case "snooze":
                return LocaleController.getString(R.string.WangpaiViewSnoozed);
            case "notify":
                return LocaleController.getString(R.string.Notifications);
            case "create_reminder":
                return LocaleController.getString(R.string.Reminders);
            default:
                return action.type;
        }
    }

    /**
     * Lists rules of kind "automation" that are not deleted, by numeric id; "filter" rules appear
     * as smart views instead.
     */
    public static List<JSONObject> editableRules(int account) {
        List<JSONObject> result = new ArrayList<>();
        if (!supportsRulePreview(account)) return result;
        for (JSONObject rule : INSTANCES.get(account).rules.values()) {
            if (!rule.optBoolean("deleted") && "automation".equals(rule.optString("kind")))
                result.add(rule);
        }
        result.sort(Comparator.comparingInt(rule -> rule.optInt("id")));
        return result;
    }

    /**
     * Creates, updates or deletes a rule. original null means create, and replacement null means
     * delete. completed gets null on success, "CONFLICT" when the server flags one, the error
     * string on failure, "ACCOUNT_CHANGED" for a stale or replaced account, or "RULE_INVALID" when
     * the params cannot be built.
     */
    public static void saveRule(int account, long userId, JSONObject original, JSONObject replacement,
        String operationId, Consumer<String> completed) {
        WangpaiSmart instance = INSTANCES.get(account);
        if (!supportsRulePreview(account) || instance.userId != userId) {
            completed.accept("ACCOUNT_CHANGED");
            return;
        }
        try {
            JSONObject params = new JSONObject().put("op_id", operationId);
            // An update or delete carries the rule's id and its version as base. A missing id or
            // version throws JSONException, which leads to RULE_INVALID.
            if (original != null) params.put("id", original.getInt("id")).put("base", original.getLong("version"));
            if (replacement != null) params.put("rule", replacement);
            WangpaiWpx.request(account, replacement == null ? "wpx_rule_delete" : "wpx_rule_upsert",
                params, (response, error, retry) -> {
                    if (!instance.isCurrentAccount()) {
                        completed.accept("ACCOUNT_CHANGED");
                        return;
                    }
                    boolean conflict = error == null && response.optBoolean("conflict");
                    // Syncs on success and on "DELETED_ELSEWHERE", so the local rule list catches
                    // up either way.
                    if (error == null || "DELETED_ELSEWHERE".equals(error)) instance.sync();
                    completed.accept(conflict ? "CONFLICT" : error);
                });
        } catch (JSONException ignored) {
            completed.accept("RULE_INVALID");
        }
    }

    public static ModeFilter getChatModeFilter(int account) {
        WangpaiSmart instance = INSTANCES.get(account);
        // null means no mode filter applies: the account is not current, chat modes are off, the
        // mode is "all", or the mode has no definition in preferences.
        return instance != null && instance.isCurrentAccount() ? instance.publishedModeFilter : null;
    }

    private void publishModeFilter() {
        // publishedMode becomes null when chat modes are off, and the filter is looked up only for
        // modes other than "all".
        String effectiveMode = chatModesEnabled ? effectiveMode(System.currentTimeMillis() / 1000) : null;
        JSONObject mode = null;
        JSONObject modes = preferences.optJSONObject("modes");
        if (effectiveMode != null && !"all".equals(effectiveMode) && modes != null) mode = modes.optJSONObject(effectiveMode);
        ModeFilter filter = mode != null ? new ModeFilter(mode) : null;
        // A notification is posted only when the mode name or filter actually changes.
        if (Objects.equals(publishedMode, effectiveMode) && Objects.equals(publishedModeFilter, filter)) return;
        publishedMode = effectiveMode;
        publishedModeFilter = filter;
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.wangpaiChatModeChanged);
    }

    public static String getChatMode(int account) {
        WangpaiSmart instance = INSTANCES.get(account);
        return instance != null && instance.isCurrentAccount() && instance.chatModesEnabled ?
            instance.effectiveMode(System.currentTimeMillis() / 1000) : null;
    }

    public static int getModeTitle(String mode) {
        // Any mode other than "work" or "personal" gets the "all" title.
        return "work".equals(mode) ? R.string.WangpaiModeWork :
            "personal".equals(mode) ? R.string.WangpaiModePersonal : R.string.WangpaiModeAll;
    }

    /**
     * A scheduled mode takes priority over the manually chosen one, which defaults to "all".
     */
    private String effectiveMode(long now) {
        if (!chatModesEnabled) return "all";
        String scheduledMode = WangpaiRulePlanner.scheduledMode(preferences, modeScheduleEnabled, now);
        return scheduledMode != null ? scheduledMode : preferences.optString("mode", "all");
    }

    private WangpaiRulePlanner.Action planAccountMode() {
        long now = System.currentTimeMillis() / 1000;
        // While a schedule decides the mode or automation is paused, no rule-driven mode change is
        // planned.
        if (!chatModesEnabled || preferences.optBoolean("automation_paused") ||
            WangpaiRulePlanner.scheduledMode(preferences, modeScheduleEnabled, now) != null) return null;
        int offset = TimeZone.getDefault().getOffset(now * 1000) / 60000;
        return WangpaiRulePlanner.planMode(rules.values(), effectiveMode(now), now, offset);
    }

    /**
     * Changes the manual mode after checking the account, the user and the chat-modes flag.
     */
    public static void selectChatMode(int account, long userId, String mode, Consumer<Boolean> completed) {
        WangpaiSmart instance = INSTANCES.get(account);
        if (instance == null || !instance.isCurrentAccount() || instance.userId != userId || !instance.chatModesEnabled) {
            completed.accept(false);
            return;
        }
        instance.writeChatMode(mode, completed);
    }

    private void writeChatMode(String mode, Consumer<Boolean> completed) {
        // Unknown mode names are refused before any request.
        if (!WangpaiRulePlanner.isMode(mode)) {
            completed.accept(false);
            return;
        }
        try {
            // Sent directly rather than through the queue, with the current version as base and a
            // random op_id.
            JSONObject params = new JSONObject()
                .put("prefs", new JSONObject().put("mode", mode)).put("base", version)
                .put("op_id", java.util.UUID.randomUUID().toString());
            WangpaiWpx.request(account, "wpx_prefs_set", params, (response, error, retry) -> {
                if (!isCurrentAccount()) return;
                JSONObject prefs = error == null ? response.optJSONObject("prefs") : null;
                JSONArray conflicts = error == null ? response.optJSONArray("conflicts") : null;
                // Any returned prefs trigger a sync, even with conflicts. Success additionally
                // needs an empty conflict list and the server echoing the requested mode.
                if (prefs != null) sync();
                completed.accept(prefs != null && (conflicts == null || conflicts.length() == 0) &&
                    mode.equals(prefs.optString("mode")));
            });
        } catch (JSONException ignored) {
            completed.accept(false);
        }
    }

    /**
     * Snapshot of a rule plan for display and later running. rows covers every planned action plus
     * an optional mode row, while actions keeps only the executable ones. runRulePreview re-plans
     * before executing, so this object only records what the user approved.
     */
    public static final class RulePreview {
        public final List<String> rows = new ArrayList<>();
        public final List<String> conflicts = new ArrayList<>();
        private final WangpaiSmart state;
        private final List<WangpaiRulePlanner.Action> actions;
        private final WangpaiRulePlanner.Action modeAction;
        public final int runnable;
        public final boolean truncated;

        private RulePreview(WangpaiSmart state, WangpaiRulePlanner.Plan plan) {
            this.state = state;
            actions = new ArrayList<>();
            for (WangpaiRulePlanner.Action action : plan.actions) {
                rows.add(action.rule.optString("name") + " \u00b7 " +
                    DialogObject.getName(state.account, action.peer) + " \u00b7 " + actionTitle(action) +
                    (action.canExecute() ? "" : " \u00b7 \u2014"));
                if (action.canExecute()) actions.add(action);
            }
            for (WangpaiRulePlanner.Conflict conflict : plan.conflicts) {
                // Each conflict row reads winner › loser · peer name.
                conflicts.add(conflict.winner.rule.optString("name") + " \u203a " +
                    conflict.loser.rule.optString("name") + " \u00b7 " +
                    DialogObject.getName(state.account, conflict.winner.peer));
            }
            // The mode action is planned separately from the chat actions, from the rules and
            // current mode.
            modeAction = state.planAccountMode();
            if (modeAction != null) {
                rows.add(modeAction.rule.optString("name") + " \u00b7 " +
                    LocaleController.getString(getModeTitle(modeAction.value)));
            }
            // For example, 3 planned actions of which 2 can execute, plus a mode action, gives
            // runnable 3.
            runnable = actions.size() + (modeAction == null ? 0 : 1);
            truncated = plan.truncated;
        }
    }

    public static RulePreview previewRules(int account) {
        if (!supportsRulePreview(account)) return null;
        WangpaiSmart instance = INSTANCES.get(account);
        // Plans from the current cache each time, so two previews can differ after a sync.
        return new RulePreview(instance, instance.planCustomRules());
    }

    /**
     * Candidates are the stored rules plus one synthetic rule per enabled archive preset when
     * auto-archive is on. The UTC offset in minutes comes from the calendar's zone plus DST
     * offsets.
     */
    private WangpaiRulePlanner.Plan planCustomRules() {
        long now = System.currentTimeMillis() / 1000;
        Calendar clock = Calendar.getInstance();
        int offset = (clock.get(Calendar.ZONE_OFFSET) + clock.get(Calendar.DST_OFFSET)) / 60000;
        MessagesController controller = MessagesController.getInstance(account);
        Map<String, JSONObject> presets = new LinkedHashMap<>();
        List<JSONObject> candidates = new ArrayList<>(rules.values());
        JSONArray presetRules = autoArchiveEnabled ? preferences.optJSONArray("archive_rules") : null;
        // Enabled archive presets are planned as synthetic automation rules with negative ids.
        for (int i = 0; presetRules != null && i < presetRules.length(); ++i) {
            JSONObject preset = presetRules.optJSONObject(i);
            if (preset == null || !preset.optBoolean("enabled")) continue;
            // The key names the fact that dialogFacts fills per dialog, and the synthetic rule's
            // condition tests that fact for true.
            String key = "archive_preset_" + i;
            try {
                // The id -1 - i maps preset 0 to -1 and preset 2 to -3, the same mapping
                // claimArchiveRules uses in its fingerprints.
                candidates.add(new JSONObject().put("id", -1 - i).put("rule_version", 1)
                    .put("kind", "automation").put("priority", 0).put("enabled", true)
                    .put("name", LocaleController.getString(R.string.Archive))
                    .put("conditions", new JSONObject().put("f", key).put("op", "eq").put("v", true))
                    .put("actions", new JSONArray().put(new JSONObject().put("type", "archive"))));
                presets.put(key, preset);
            } catch (JSONException ignored) {
            }
        }
        return WangpaiRulePlanner.plan(candidates, dialogFacts(controller, now, presets), now, offset);
    }

    /**
     * Builds the fact map the planner matches rules against, for every dialog except self, 777000,
     * promo dialogs, peers that are neither users nor chats, deleted users and peers not in cache.
     * Folder membership comes only from the alwaysShow lists of positive filter ids. It is filled
     * only when filters are loaded; otherwise the "folders" key is left out.
     */
    private Map<Long, Map<String, Object>> dialogFacts(MessagesController controller, long now,
        Map<String, JSONObject> archivePresets) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        Map<Long, JSONArray> folderMembership = new HashMap<>();
        if (UserConfig.getInstance(account).filtersLoaded) {
            for (MessagesController.DialogFilter filter : controller.getDialogFilters()) {
                if (filter.id <= 0) continue;
                for (long dialogId : filter.alwaysShow) {
                    folderMembership.computeIfAbsent(dialogId, ignored -> new JSONArray()).put(filter.id);
                }
            }
        }
        for (TLRPC.Dialog dialog : controller.getAllDialogs()) {
            if (dialog.id == userId || dialog.id == 777000 ||
                controller.isPromoDialog(dialog.id, false) ||
                !DialogObject.isUserDialog(dialog.id) && !DialogObject.isChatDialog(dialog.id)) continue;
            Map<String, Object> facts = new HashMap<>();
            TLRPC.User user = DialogObject.isUserDialog(dialog.id) ? controller.getUser(dialog.id) : null;
            TLRPC.Chat chat = DialogObject.isChatDialog(dialog.id) ? controller.getChat(-dialog.id) : null;
            if (user != null && !user.deleted) {
                facts.put("chat_type", user.bot ? "bot" : "user");
                facts.put("contact", user.contact);
            } else if (chat != null) {
                // Broadcast channels count as "channel", and megagroups and basic groups count as
                // "group".
                facts.put("chat_type", ChatObject.isChannel(chat) && !chat.megagroup ? "channel" : "group");
                facts.put("contact", false);
            } else {
                continue;
            }
            JSONObject metadata = this.metadata.get(Long.toString(dialog.id));
            JSONArray labels = metadata == null ? null : metadata.optJSONArray("labels");
            facts.put("labels", labels == null ? new JSONArray() : labels);
            facts.put("important", metadata != null && metadata.optBoolean("important"));
            facts.put("snoozed", metadata != null && metadata.optLong("snooze_until") > now);
            facts.put("peer", Long.toString(dialog.id));
            facts.put("unread", dialog.unread_count);
            facts.put("mentioned", dialog.unread_mentions_count > 0);
            facts.put("muted", controller.isDialogMuted(dialog.id, 0));
            // Folder 1 is treated as the archive.
            facts.put("archived", dialog.folder_id == 1);
            if (UserConfig.getInstance(account).filtersLoaded) {
                JSONArray folders = folderMembership.get(dialog.id);
                facts.put("folders", folders == null ? new JSONArray() : folders);
            }
            facts.put("pinned", dialog.pinned);
            facts.put("last_date", dialog.last_message_date);
            // Whole days since the last message, rounded down. For example, 200,000 seconds gives
            // 2. With no last message date the value is 0.
            facts.put("inactive_days", dialog.last_message_date > 0 ? Math.floorDiv(now - dialog.last_message_date, 86400) : 0);
            facts.put("now", now);
            facts.put("mode", effectiveMode(now));
            // An empty dialog gets neutral reply facts. A dialog with messages gets them only when
            // its top message is in the cached dialogMessage list; otherwise those keys stay
            // absent.
            if (dialog.last_message_date == 0 && dialog.top_message == 0) {
                facts.put("last_out", JSONObject.NULL);
                facts.put("attachment", "none");
                facts.put("reply_status", "none");
                facts.put("waiting_hours", 0);
                facts.put("unreplied_hours", 0);
            } else if (dialog.last_message_date > 0) {
                ArrayList<MessageObject> cached = controller.dialogMessage.get(dialog.id);
                if (cached != null) for (MessageObject message : cached) {
                    if (message.getId() != dialog.top_message) continue;
                    boolean out = message.isOutOwner();
                    boolean direct = "user".equals(facts.get("chat_type"));
                    // Hours are rounded down and clamped at 0 for a last date in the future.
                    long hours = Math.max(0, (now - dialog.last_message_date) / 3600);
                    facts.put("last_out", out);
                    facts.put("attachment", ruleAttachment(message));
                    // Only direct user chats get a reply status: an outgoing last message is
                    // "waiting" and an incoming one is "unreplied". For example, an outgoing
                    // message 5 hours old gives waiting with waiting_hours 5.
                    facts.put("reply_status", direct ? out ? "waiting" : "unreplied" : "none");
                    facts.put("waiting_hours", direct && out ? hours : 0);
                    facts.put("unreplied_hours", direct && !out ? hours : 0);
                    break;
                }
            }
            for (Map.Entry<String, JSONObject> preset : archivePresets.entrySet()) {
                // Each enabled archive preset is evaluated per dialog and stored under its
                // archive_preset_ key.
                facts.put(preset.getKey(), matchesArchiveRule(controller, dialog, preset.getValue()));
            }
            result.put(dialog.id, facts);
        }
        return result;
    }

    /**
     * Checks run in order and the first match wins, so a web page message is "link" even if it
     * carries a photo.
     */
    private static String ruleAttachment(MessageObject message) {
        if (message.isWebpage()) return "link";
        if (message.isPhoto()) return "photo";
        if (message.isSticker() || message.isAnimatedSticker()) return "sticker";
        if (message.isVideo() || message.isRoundVideo()) return "video";
        if (message.isVoice()) return "voice";
        if (message.isMusic()) return "audio";
        if (message.isDocument()) return "document";
        return message.isMediaEmpty() ? "none" : "other";
    }

    /**
     * Runs an approved preview and returns true only when a request was started. A preview with a
     * mode action runs only that action: it re-plans and writes the mode only if the fingerprint
     * is unchanged, and completed gets 1 or -1. Otherwise, still-runnable actions are claimed on
     * the server, accepted ones are re-planned and executed, and completed gets the number
     * dispatched or -1 on error.
     */
    public static boolean runRulePreview(RulePreview preview, Consumer<Integer> completed) {
        WangpaiSmart instance = preview.state;
        if (preview.modeAction != null) {
            if (!instance.isCurrentAccount() || !instance.customRulesEnabled || instance.archiving || instance.editingRuleFolders)
                return false;
            WangpaiRulePlanner.Action current = instance.planAccountMode();
            if (current != null && current.fingerprint.equals(preview.modeAction.fingerprint)) {
                // The archiving flag doubles as the busy guard for the mode write.
                instance.archiving = true;
                instance.writeChatMode(current.value, ok -> {
                    instance.archiving = false;
                    completed.accept(ok ? 1 : -1);
                });
                return true;
            }
            return false;
        }
        if (!instance.isCurrentAccount() || !instance.customRulesEnabled || instance.archiving ||
            instance.editingRuleFolders || instance.preferences.optBoolean("automation_paused") ||
            preview.actions.isEmpty()) return false;
        Map<String, WangpaiRulePlanner.Action> current = instance.runnableRules();
        Map<String, WangpaiRulePlanner.Action> requested = new LinkedHashMap<>();
        JSONArray fingerprints = new JSONArray();
        try {
            for (WangpaiRulePlanner.Action action : preview.actions) {
                // Preview actions that the current state no longer produces are silently dropped.
                if (!current.containsKey(action.fingerprint)) continue;
                requested.put(action.fingerprint, action);
                fingerprints.put(new JSONObject().put("fp", action.fingerprint));
            }
            if (requested.isEmpty()) return false;
            // The flag is set before the claim request, and the catch below clears it again if
            // building that request throws.
            instance.archiving = true;
            WangpaiWpx.request(instance.account, "wpx_rule_claim",
                new JSONObject().put("runs", fingerprints), (response, error, retry) -> {
                    instance.archiving = false;
                    if (!instance.isCurrentAccount()) return;
                    if (error != null) {
                        completed.accept(-1);
                        return;
                    }
                    // Execution uses the action planned after the claim, not the preview's copy,
                    // so it reflects the newest state.
                    Map<String, WangpaiRulePlanner.Action> fresh = instance.runnableRules();
                    JSONArray accepted = response.optJSONArray("accepted");
                    int count = 0;
                    WangpaiRuleActions nativeActions = new WangpaiRuleActions(instance.account, instance::isCurrentAccount);
                    Map<Integer, List<WangpaiRulePlanner.Action>> folderBatches = new LinkedHashMap<>();
                    for (int i = 0; accepted != null && i < accepted.length(); ++i) {
                        String fingerprint = accepted.optString(i);
                        if (!requested.containsKey(fingerprint)) continue;
                        WangpaiRulePlanner.Action action = fresh.get(fingerprint);
                        // An accepted run that is no longer valid is reported as failed and not
                        // counted.
                        if (!instance.customRulesEnabled || instance.preferences.optBoolean("automation_paused") || action == null) {
                            instance.reportArchive(fingerprint, "failed");
                            continue;
                        }
                        if (action.isFolderEdit()) {
                            folderBatches.computeIfAbsent(action.action.optInt("folder"),
                                ignored -> new ArrayList<>()).add(action);
                        } else {
                            instance.executeCustomRule(action, nativeActions);
                        }
                        // The count covers actions handed off, not ones that finished
                        // successfully.
                        count++;
                    }
                    if (!folderBatches.isEmpty()) instance.applyRuleFolders(nativeActions, folderBatches);
                    completed.accept(count);
                });
            return true;
        } catch (JSONException ignored) {
            instance.archiving = false;
            return false;
        }
    }

    /**
     * Maps fingerprint to action for every executable action in a fresh plan.
     */
    private Map<String, WangpaiRulePlanner.Action> runnableRules() {
        Map<String, WangpaiRulePlanner.Action> result = new HashMap<>();
        for (WangpaiRulePlanner.Action action : planCustomRules().actions) {
            if (action.canExecute()) result.put(action.fingerprint, action);
        }
        return result;
    }

    /**
     * Starts one editFolder call per folder, with each action reported as done or failed. A
     * counter starting at the batch count clears editingRuleFolders and reloads remote filters
     * once the last batch finishes; with 2 folders it starts at 2.
     */
    private void applyRuleFolders(WangpaiRuleActions nativeActions,
        Map<Integer, List<WangpaiRulePlanner.Action>> batches) {
        editingRuleFolders = true;
        int[] pending = new int[] {batches.size()};
        for (Map.Entry<Integer, List<WangpaiRulePlanner.Action>> entry : batches.entrySet()) {
            nativeActions.editFolder(entry.getKey(), entry.getValue(), action -> reportArchive(action.fingerprint, "done"),
                action -> reportArchive(action.fingerprint, "failed"), () -> {
                    if (--pending[0] == 0) {
                        editingRuleFolders = false;
                        MessagesController.getInstance(account).loadRemoteFilters(true);
                    }
                });
        }
    }

    /**
     * Dispatches one accepted action by type. Snooze and reminder creation go through
     * WangpaiRuleActions, and archive and unarchive become a folder move. Every other type falls
     * through to a single-peer wpx_meta_batch carrying the action's label.
     */
    private void executeCustomRule(WangpaiRulePlanner.Action action, WangpaiRuleActions nativeActions) {
        // Reports the outcome, then syncs so the changed metadata or reminder shows up.
        Consumer<Boolean> completed = ok -> {
            reportArchive(action.fingerprint, ok ? "done" : "failed");
            sync();
        };
        if ("snooze".equals(action.type)) {
            nativeActions.snooze(action, version, completed);
            return;
        }
        if ("create_reminder".equals(action.type)) {
            nativeActions.createReminder(action, completed);
            return;
        }
        MessagesController controller = MessagesController.getInstance(account);
        if ("archive".equals(action.type) || "unarchive".equals(action.type)) {
            // Archive moves the chat to folder 1, and unarchive moves it to folder 0.
            sendArchiveRequest(controller, action.fingerprint, action.peer, "archive".equals(action.type) ? 1 : 0);
            return;
        }
        try {
            JSONObject params = new JSONObject()
                .put("peers", new JSONArray().put(Long.toString(action.peer)))
                .put("op", action.type).put("label", action.action.optInt("label"))
                .put("op_id", java.util.UUID.randomUUID().toString());
            WangpaiWpx.request(account, "wpx_meta_batch", params, (response, error, retry) -> {
                if (!isCurrentAccount()) return;
                reportArchive(action.fingerprint, error == null ? "done" : "failed");
                if (error == null) sync();
            });
        } catch (JSONException ignored) {
            reportArchive(action.fingerprint, "failed");
        }
    }

    /**
     * Runs archive presets directly only when auto-archive is on and custom rules are off; with
     * rules on, presets run through planCustomRules instead. It checks at most once per 10
     * minutes, fetches executed fingerprints, and then claims new runs.
     */
    private void checkArchiveRules() {
        if (!autoArchiveEnabled || customRulesEnabled || archiving ||
            preferences.optBoolean("automation_paused")) {
            return;
        }
        JSONArray rules = preferences.optJSONArray("archive_rules");
        if (rules == null || rules.length() == 0) return;
        long now = SystemClock.elapsedRealtime();
        if (lastArchiveCheck != 0 && now - lastArchiveCheck < 600_000L) return;
        // The timestamp is set before the request, so a failed check also waits the full 10
        // minutes.
        lastArchiveCheck = now;
        archiving = true;
        WangpaiWpx.request(account, "wpx_rule_executed", new JSONObject(), (response, error, retry) -> {
            // Flags are checked again after the response because a sync may have changed them
            // meanwhile.
            if (!isCurrentAccount() || error != null || !autoArchiveEnabled ||
                preferences.optBoolean("automation_paused")) {
                archiving = false;
                return;
            }
            Set<String> executed = new HashSet<>();
            JSONArray fingerprints = response.optJSONArray("fps");
            for (int i = 0; fingerprints != null && i < fingerprints.length(); ++i) {
                executed.add(fingerprints.optString(i));
            }
            // preferences is read again here since a sync may have replaced it after the request
            // was sent.
            JSONArray rawRules = preferences.optJSONArray("archive_rules");
            if (rawRules == null) {
                archiving = false;
                return;
            }
            claimArchiveRules(rawRules, executed);
        });
    }

    /**
     * For each eligible dialog the highest-index enabled preset that matches is chosen. Runs are
     * collected for fingerprints not yet executed, and at most 20 are claimed per pass; each
     * accepted fingerprint is then archived.
     */
    private void claimArchiveRules(JSONArray rules, Set<String> executed) {
        MessagesController controller = MessagesController.getInstance(account);
        Map<String, Long> runs = new LinkedHashMap<>();
        JSONArray fingerprints = new JSONArray();
        try {
            for (TLRPC.Dialog dialog : controller.getAllDialogs()) {
                if (!canAutoArchive(controller, dialog)) continue;
                for (int i = rules.length() - 1; i >= 0; --i) {
                    JSONObject rule = rules.optJSONObject(i);
                    if (rule == null || !rule.optBoolean("enabled") ||
                        !matchesArchiveRule(controller, dialog, rule)) continue;
                    // Fingerprint: "<-1 - preset index>:1:<dialog id>:archive:"
                    String fp = -1 - i + ":1:" + dialog.id + ":archive:";
                    // Once a preset matches, the loop breaks even if its fingerprint was already
                    // executed, so lower-index presets are not tried for that dialog.
                    if (!executed.contains(fp)) {
                        runs.put(fp, dialog.id);
                        fingerprints.put(new JSONObject().put("fp", fp));
                    }
                    break;
                }
                // Checked after each dialog, so a claim holds at most 20 runs.
                if (runs.size() >= 20) break;
            }
            if (runs.isEmpty()) {
                archiving = false;
                return;
            }
            WangpaiWpx.request(account, "wpx_rule_claim",
                new JSONObject().put("runs", fingerprints), (response, error, retry) -> {
                    archiving = false;
                    if (!isCurrentAccount() || error != null) return;
                    JSONArray accepted = response.optJSONArray("accepted");
                    for (int i = 0; accepted != null && i < accepted.length(); ++i) {
                        String fp = accepted.optString(i);
                        Long dialogId = runs.get(fp);
                        if (dialogId != null) {
                            // The prefix before the first colon is -1 - i. For example, "-3:1:..."
                            // parses to -3, and -1 - (-3) gives preset index 2.
                            int presetRuleId = Integer.parseInt(fp.substring(0, fp.indexOf(':')));
                            archiveClaimedChat(controller, fp, dialogId, -1 - presetRuleId);
                        }
                    }
                });
        } catch (JSONException ignored) {
            archiving = false;
        }
    }

    /**
     * Only dialogs outside the archive (folder 0) qualify. They must also be unpinned, not self,
     * not 777000, not promo, a user or chat, and not marked important.
     */
    private boolean canAutoArchive(MessagesController controller, TLRPC.Dialog dialog) {
        if (dialog == null || dialog.folder_id != 0 || dialog.pinned || dialog.id == userId ||
            dialog.id == 777000 || !DialogObject.isUserDialog(dialog.id) &&
            !DialogObject.isChatDialog(dialog.id) || controller.isPromoDialog(dialog.id, false)) return false;
        JSONObject metadata = this.metadata.get(Long.toString(dialog.id));
        return metadata == null || !metadata.optBoolean("important");
    }

    /**
     * Tests one preset against a dialog. Unknown kinds never match.
     */
    private boolean matchesArchiveRule(MessagesController controller, TLRPC.Dialog dialog, JSONObject rule) {
        switch (rule.optString("kind")) {
            case "inactive_days": {
                int days = rule.optInt("days");
                long inactive = System.currentTimeMillis() / 1000 - dialog.last_message_date;
                // The dialog must be inactive for strictly more than days × 86400 seconds; days 30
                // means over 2,592,000 seconds. A missing date or non-positive days never matches.
                return days > 0 && dialog.last_message_date > 0 && inactive > days * 86400L;
            }
            case "label": {
                JSONObject metadata = this.metadata.get(Long.toString(dialog.id));
                JSONArray assigned = metadata != null ? metadata.optJSONArray("labels") : null;
                for (int i = 0; assigned != null && i < assigned.length(); ++i) {
                    // A rule without "label" reads as -1 and so matches no assigned label.
                    if (assigned.optInt(i) == rule.optInt("label", -1)) return true;
                }
                return false;
            }
            case "bots":
            case "non_contacts": {
                TLRPC.User user = DialogObject.isUserDialog(dialog.id) ? controller.getUser(dialog.id) : null;
                // bots matches bot users; non_contacts matches human users who are not contacts.
                // Deleted or uncached users never match.
                return user != null && !user.deleted && (
                    "bots".equals(rule.optString("kind")) ? user.bot : !user.bot && !user.contact);
            }
            case "channels_read": {
                TLRPC.Chat chat = DialogObject.isChatDialog(dialog.id) ? controller.getChat(-dialog.id) : null;
                // Only broadcast channels that have no unread messages and no manual unread mark
                // match.
                return chat != null && ChatObject.isChannel(chat) && !chat.megagroup &&
                    dialog.unread_count == 0 && !dialog.unread_mark;
            }
            case "muted":
                return controller.isDialogMuted(dialog.id, 0);
            default:
                return false;
        }
    }

    /**
     * Re-checks flags, eligibility and the preset at its index before archiving, since state may
     * have changed while the claim was pending. Any mismatch is reported as failed.
     */
    private void archiveClaimedChat(MessagesController controller, String fp, long dialogId, int presetIndex) {
        TLRPC.Dialog dialog = controller.getDialog(dialogId);
        JSONArray rules = preferences.optJSONArray("archive_rules");
        // optJSONObject returns null for an out-of-range index, so a preset removed since the
        // claim fails the check.
        JSONObject archiveRule = rules == null ? null : rules.optJSONObject(presetIndex);
        if (!autoArchiveEnabled || customRulesEnabled || preferences.optBoolean("automation_paused") ||
            !canAutoArchive(controller, dialog) || archiveRule == null || !archiveRule.optBoolean("enabled") ||
            !matchesArchiveRule(controller, dialog, archiveRule)) {
            reportArchive(fp, "failed");
            return;
        }
        sendArchiveRequest(controller, fp, dialogId, 1);
    }

    /**
     * Moves one peer to folderId with editPeerFolders, processes the returned updates on the UI
     * thread, and reports done or failed. A peer with no input peer fails at once, and nothing is
     * reported if the account changed meanwhile.
     */
    private void sendArchiveRequest(MessagesController controller, String fp, long dialogId, int folderId) {
        TLRPC.InputPeer inputPeer = controller.getInputPeer(dialogId);
        if (inputPeer == null || inputPeer instanceof TLRPC.TL_inputPeerEmpty) {
            reportArchive(fp, "failed");
            return;
        }
        TLRPC.TL_folders_editPeerFolders request = new TLRPC.TL_folders_editPeerFolders();
        TLRPC.TL_inputFolderPeer peer = new TLRPC.TL_inputFolderPeer();
        peer.peer = inputPeer;
        peer.folder_id = folderId;
        request.folder_peers.add(peer);
        AccountInstance.getInstance(account).getConnectionsManager().sendRequest(request, (response, error) ->
            AndroidUtilities.runOnUIThread(() -> {
                if (!isCurrentAccount()) return;
                if (error == null && response instanceof TLRPC.Updates) {
                    controller.processUpdates((TLRPC.Updates) response, false);
                    reportArchive(fp, "done");
                } else {
                    reportArchive(fp, "failed");
                }
            }));
    }

    /**
     * Sends one run status as a one-way request with a fresh op_id; the response is ignored and a
     * JSON failure sends nothing.
     */
    private void reportArchive(String fp, String status) {
        try {
            JSONArray runs = new JSONArray().put(new JSONObject().put("fp", fp).put("status", status));
            JSONObject params = new JSONObject().put("runs", runs)
                .put("op_id", java.util.UUID.randomUUID().toString());
            WangpaiWpx.request(account, "wpx_rule_report", params, (response, error, retry) -> {});
        } catch (JSONException ignored) {
        }
    }

    /**
     * Rebuilt on every sync while smart notify is on. Custom rules are included only with rule
     * automation enabled, so with it off the snapshot applies the built-in rules alone.
     */
    private void publishNotificationRules() {
        if (!smartNotifyEnabled) return;
        List<JSONObject> publishedRules = customRulesEnabled ? new ArrayList<>(rules.values()) : new ArrayList<>();
        NOTIFICATION_RULES.put(account, new NotificationRules(userId, preferences, metadata,
            publishedRules, chatModesEnabled, modeScheduleEnabled));
    }

    /**
     * Notification settings precomputed from one sync: important peers, peers muted by label,
     * snooze deadlines, labels per peer, and quiet hours read from notify_rules.
     */
    private static final class NotificationRules {
        final Set<String> important = new HashSet<>();
        final Set<String> muted = new HashSet<>();
        final Map<String, Long> snoozeUntil = new HashMap<>();
        final Map<String, JSONArray> labelsByPeer = new HashMap<>();
        final List<JSONObject> customRules;
        final JSONObject prefs;
        final boolean chatModes;
        final boolean scheduledModes;
        final long userId;
        final boolean importantOnly;
        final boolean mentionsOnlyGroups;
        final int quietStart;
        final int quietEnd;

        NotificationRules(long userId, JSONObject prefs, Map<String, JSONObject> metadata,
            List<JSONObject> customRules, boolean chatModes, boolean scheduledModes) {
            this.customRules = customRules;
            this.prefs = prefs;
            this.chatModes = chatModes;
            this.scheduledModes = scheduledModes;
            this.userId = userId;
            JSONObject rules = prefs.optJSONObject("notify_rules");
            JSONObject quiet = rules == null ? null : rules.optJSONObject("quiet_hours");
            importantOnly = rules != null && rules.optBoolean("important_only");
            mentionsOnlyGroups = rules != null && rules.optBoolean("mentions_only_groups");
            // Quiet bounds are compared with minutes since local midnight. Equal bounds, including
            // the 0 and 0 default, never count as quiet.
            quietStart = quiet == null ? 0 : quiet.optInt("from");
            quietEnd = quiet == null ? 0 : quiet.optInt("to");
            Set<Integer> blockedLabels = new HashSet<>();
            JSONArray rawBlocked = rules == null ? null : rules.optJSONArray("mute_labels");
            if (rawBlocked != null) {
                for (int i = 0; i < rawBlocked.length(); ++i) blockedLabels.add(rawBlocked.optInt(i));
            }
            for (Map.Entry<String, JSONObject> entry : metadata.entrySet()) {
                JSONObject item = entry.getValue();
                if (item.optBoolean("important")) important.add(entry.getKey());
                long until = item.optLong("snooze_until");
                // Only positive deadlines are kept; whether one has passed is decided at
                // notification time.
                if (until > 0) snoozeUntil.put(entry.getKey(), until);
                JSONArray labels = item.optJSONArray("labels");
                if (labels == null) continue;
                labelsByPeer.put(entry.getKey(), labels);
                for (int i = 0; i < labels.length(); ++i) {
                    // A peer carrying any label listed in mute_labels is muted.
                    if (blockedLabels.contains(labels.optInt(i))) {
                        muted.add(entry.getKey());
                        break;
                    }
                }
            }
        }

        /**
         * A snoozed peer is silenced outright. Important peers skip every built-in suppression.
         * Otherwise the first matching check sets the priority: quiet hours 30, important-only 20,
         * then mentions-only groups and muted labels 10. With no custom rules, a notification goes
         * through only when no priority was set; otherwise the planner weighs the rules against
         * it.
         */
        boolean shouldNotify(String peer, String type, boolean mentioned) {
            long now = System.currentTimeMillis() / 1000;
            Long snooze = snoozeUntil.get(peer);
            if (snooze != null && snooze > now) return false;
            boolean protectedByImportance = important.contains(peer);
            Calendar local = Calendar.getInstance();
            int minute = local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE);
            // Quiet hours may wrap past midnight when start is after end.
            boolean quiet = quietStart < quietEnd ? minute >= quietStart && minute < quietEnd :
                quietStart > quietEnd && (minute >= quietStart || minute < quietEnd);
            int builtInPriority = Integer.MIN_VALUE;
            if (!protectedByImportance) {
                if (quiet) builtInPriority = 30;
                else if (importantOnly) builtInPriority = 20;
                else if (mentionsOnlyGroups && "group".equals(type) && !mentioned) builtInPriority = 10;
                else if (muted.contains(peer)) builtInPriority = 10;
            }
            if (customRules.isEmpty()) return builtInPriority == Integer.MIN_VALUE;
            Map<String, Object> facts = new HashMap<>();
            if (!type.isEmpty()) facts.put("chat_type", type);
            facts.put("important", protectedByImportance);
            facts.put("mentioned", mentioned);
            // snoozed is always false here because snoozed peers already returned above.
            facts.put("snoozed", false);
            facts.put("now", now);
            String mode = WangpaiRulePlanner.scheduledMode(prefs, scheduledModes, now);
            // The mode is the scheduled one first, then the manual mode when chat modes are on,
            // and otherwise "all".
            facts.put("mode", mode != null ? mode : chatModes ? prefs.optString("mode", "all") : "all");
            JSONArray labels = labelsByPeer.get(peer);
            facts.put("labels", labels == null ? new JSONArray() : labels);
            int offset = (local.get(Calendar.ZONE_OFFSET) + local.get(Calendar.DST_OFFSET)) / 60000;
            return WangpaiRulePlanner.shouldNotify(customRules, facts, now, offset, builtInPriority);
        }
    }

    /**
     * Allows the notification when no snapshot exists, the logged-in user changed, or the dialog
     * is 777000, self or encrypted. The chat type comes from the caller's channel flag for chats
     * and from the cached user for private dialogs; an uncached user leaves the type empty, so no
     * chat_type fact is set.
     */
    public static boolean shouldNotify(int account, long dialogId, boolean channel, boolean mention) {
        NotificationRules rules = NOTIFICATION_RULES.get(account);
        if (rules == null || rules.userId != UserConfig.getInstance(account).getClientUserId() ||
            dialogId == 777000 || dialogId == rules.userId || DialogObject.isEncryptedDialog(dialogId)) {
            return true;
        }
        String type = "";
        if (DialogObject.isChatDialog(dialogId)) type = channel ? "channel" : "group";
        else if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = MessagesController.getInstance(account).getUser(dialogId);
            if (user != null) type = user.bot ? "bot" : "user";
        }
        return rules.shouldNotify(Long.toString(dialogId), type, mention);
    }

}
