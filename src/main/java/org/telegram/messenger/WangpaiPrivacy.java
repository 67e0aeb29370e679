/*
 * Keeps one policy snapshot for each signed-in account and answers lock, notification, typing and
 * message-request questions from it. refresh passes server feature flags into sync. sync publishes
 * a pending snapshot when the flags change, then fetches the privacy document. apply swaps in each
 * new immutable Snapshot; when lock membership changes it clears in-memory unlocks and stale
 * notifications, and it posts wangpaiPrivacyPolicyChanged. Unlocks live only in the open* maps and
 * openSpace, as elapsedRealtime deadlines. Writes go through updateDocument, which sends the
 * current version as base and then re-syncs; while a snapshot is pending, the gate checks refuse.
 */
package org.telegram.messenger;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

/** Per-account read model for the private space, chat and folder locks, and request policy. */
public final class WangpaiPrivacy {
    /**
     * Keyed by account index. Each entry is tied to the client user id it was built for, so
     * state() hides it once a different user signs in on that slot.
     */
    private static final ConcurrentHashMap<Integer, WangpaiPrivacy> accounts = new ConcurrentHashMap<>();

    private final int account;
    private final long user;
    /**
     * Maps a chat id to the elapsedRealtime deadline until which that locked chat stays open. A
     * missing entry reads as 0, which is never later than now, so the chat counts as locked.
     */
    private final ConcurrentHashMap<Long, Long> openChats = new ConcurrentHashMap<>();
    /**
     * Same deadline scheme, keyed by folder filter id.
     */
    private final ConcurrentHashMap<Long, Long> openFolders = new ConcurrentHashMap<>();
    /**
     * Deadline for the whole private space: 0 means locked, Long.MAX_VALUE means open until the
     * next lock.
     */
    private volatile long openSpace;
    /**
     * Replaced as a whole and never mutated, so readers on other threads see one consistent
     * policy.
     */
    private volatile Snapshot snapshot = new Snapshot();
    /**
     * True while a wpx_privacy_get is in flight; sync ignores new flags until its callback clears
     * it.
     */
    private boolean fetching;

    private WangpaiPrivacy(int account, long user) {
        this.account = account;
        this.user = user;
    }

    /**
     * Returns the account's state only while it still belongs to the current client user, so
     * callbacks and timers from an earlier login find null or a different instance and stop.
     */
    private static WangpaiPrivacy state(int account) {
        WangpaiPrivacy state = accounts.get(account);
        long user = UserConfig.getInstance(account).getClientUserId();
        return state != null && state.user == user ? state : null;
    }

    /**
     * After this, pending() reports true for a signed-in account until refresh runs again.
     */
    static void forget(int account) {
        accounts.remove(account);
    }

    /**
     * With no signed-in user the state is dropped. Otherwise an existing state is reused only for
     * the same user id, keeping its unlocks and snapshot; a new one starts from the empty
     * Snapshot, which is pending.
     */
    static void refresh(int account, JSONObject flags) {
        long user = UserConfig.getInstance(account).getClientUserId();
        if (user == 0) {
            accounts.remove(account);
            return;
        }
        WangpaiPrivacy state = accounts.compute(account, (id, current) -> current == null
                || current.user != user ? new WangpaiPrivacy(account, user) : current);
        state.sync(flags);
    }

    /**
     * Null flags revoke the policy. Each feature counts only when the master privacy flag is on.
     * When every feature is off, the snapshot becomes ready with nothing locked and no fetch is
     * made. Otherwise the document is fetched on every call, even with unchanged flags, so
     * server-side edits are picked up.
     */
    private void sync(JSONObject flags) {
        if (flags == null) {
            deny();
            return;
        }
        // A fetch already in flight applies its own result; these flags are dropped, not queued.
        if (fetching) {
            return;
        }
        boolean enabled = flags.optBoolean("privacy");
        boolean chat = enabled && flags.optBoolean(Scope.CHAT.flag);
        boolean folder = enabled && flags.optBoolean(Scope.FOLDER.flag);
        boolean space = enabled && flags.optBoolean(Scope.SPACE.flag);
        boolean requests = enabled && flags.optBoolean("msg_requests");
        boolean typing = enabled && flags.optBoolean("typing_privacy");
        boolean notify = enabled && flags.optBoolean("notify_privacy");
        try {
            // Nothing to fetch: a ready snapshot with all features off makes pending() false, so
            // every gate passes.
            if (!chat && !folder && !space && !requests && !typing && !notify) {
                apply(new Snapshot(true, false, false, false, false, false, false, new JSONObject(), 0));
                return;
            }
            // On the first run or when a flag changed, publish a not-ready snapshot with the new
            // flags. pending() then turns true and the gates refuse until the document arrives.
            // With unchanged flags the current snapshot stays in force during the refetch.
            if (!snapshot.known || snapshot.chat != chat || snapshot.folder != folder
                    || snapshot.space != space || snapshot.requestsAvailable != requests
                    || snapshot.typingAvailable != typing || snapshot.notifyAvailable != notify) {
                apply(new Snapshot(false, chat, folder, space, requests, typing, notify, new JSONObject(), 0));
            }
        } catch (JSONException e) {
            deny();
            return;
        }
        fetching = true;
        WangpaiWpx.request(account, "wpx_privacy_get", new JSONObject(), (response, error, retryable) -> {
            fetching = false;
            // The account was signed out or switched while the request ran, so the result is
            // dropped.
            if (state(account) != this) {
                return;
            }
            // An error, or a response without a privacy object, revokes the policy.
            JSONObject privacy = error == null ? response.optJSONObject("privacy") : null;
            if (privacy == null) {
                deny();
                return;
            }
            try {
                long version = response.optLong("version");
                // A response older than the applied one is ignored; for example, version 4
                // arriving after 5 changes nothing.
                if (version < snapshot.version) {
                    return;
                }
                // Uses the flags captured when the request was sent, not any that arrived later.
                apply(new Snapshot(true, chat, folder, space, requests, typing, notify, privacy, version));
            } catch (JSONException e) {
                deny();
            }
        });
    }

    /**
     * Resets to the empty Snapshot, whose known=false makes pending() true, so every gate refuses.
     * It returns early when the current snapshot is not ready, so a pending snapshot stays pending
     * with its flags.
     */
    private void deny() {
        if (!snapshot.ready) {
            return;
        }
        snapshot = new Snapshot();
        // Unlocks and private notifications from the revoked policy must not outlive it.
        clearUnlocks();
        NotificationsController.getInstance(account).clearPrivateNotification();
        notifyChanged();
    }

    /**
     * Swaps in the new snapshot first, then compares old and new to choose side effects: clearing
     * the private notification, dropping unlocks and the notifications of newly locked dialogs,
     * and posting at most one change event.
     */
    private void apply(Snapshot next) {
        Snapshot old = snapshot;
        snapshot = next;
        // These three groups collect the fields whose change needs a UI refresh even when lock
        // membership stays the same.
        boolean requestPolicy = old.requestsAvailable != next.requestsAvailable
                || old.requestsEnabled != next.requestsEnabled
                || !old.acceptedRequests.equals(next.acceptedRequests);
        boolean notificationPolicy = old.notifyAvailable != next.notifyAvailable
                || old.privateGeneric != next.privateGeneric;
        boolean visiblePolicy = notificationPolicy || requestPolicy
                || old.typingAvailable != next.typingAvailable
                || old.typingHidden != next.typingHidden;
        // A private notification already shown may expose a dialog that is now locked or private,
        // so it is cleared.
        if (notificationPolicy || old.chat != next.chat || old.space != next.space
                || !old.chats.equals(next.chats) || !old.privatePeers.equals(next.privatePeers)) {
            NotificationsController.getInstance(account).clearPrivateNotification();
        }
        // Any change to what is locked, or to how long unlocks last, voids every current unlock.
        // This includes the step from pending to ready.
        if (old.ready != next.ready || old.chat != next.chat || old.folder != next.folder
                || old.space != next.space || old.autoLock != next.autoLock
                || !old.chats.equals(next.chats) || !old.folders.equals(next.folders)
                || !old.privatePeers.equals(next.privatePeers)) {
            clearUnlocks();
            if (next.ready) {
                if (next.chat) {
                    for (long did : next.chats) {
                        // Only dialogs newly covered lose their notifications: adding chat 42 to
                        // chats {7} removes 42's notifications and leaves 7's.
                        if (!old.chat || !old.chats.contains(did)) {
                            NotificationsController.getInstance(account).removeNotificationsForDialog(did);
                        }
                    }
                }
                if (next.space) {
                    for (long did : next.privatePeers) {
                        if (!old.space || !old.privatePeers.contains(did)) {
                            NotificationsController.getInstance(account).removeNotificationsForDialog(did);
                        }
                    }
                }
            }
            notifyChanged();
            // The event was already posted above; returning keeps it from being posted twice.
            return;
        }
        if (visiblePolicy) {
            notifyChanged();
        }
    }

    private void notifyChanged() {
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.wangpaiPrivacyPolicyChanged);
    }

    private void clearUnlocks() {
        openChats.clear();
        openFolders.clear();
        openSpace = 0;
    }

    static void configurationUnavailable(int account) {
        WangpaiPrivacy state = state(account);
        // Revokes only when some feature was on; with everything off there is nothing to hide.
        if (state != null && (state.snapshot.chat || state.snapshot.folder || state.snapshot.space
                || state.snapshot.requestsAvailable || state.snapshot.typingAvailable
                || state.snapshot.notifyAvailable)) {
            state.deny();
        }
    }

    public static void lockOnBackground(int account) {
        WangpaiPrivacy state = state(account);
        // Relocks everything, and posts the event only when something was actually open.
        if (state != null && (!state.openChats.isEmpty() || !state.openFolders.isEmpty()
                || state.openSpace != 0)) {
            state.clearUnlocks();
            state.notifyChanged();
        }
    }

    public static boolean enabled(int account, Scope scope) {
        WangpaiPrivacy state = state(account);
        return state != null && state.snapshot.ready && state.snapshot.enabled(scope);
    }

    /**
     * A signed-in account with no state yet counts as pending, so the gates refuse until the first
     * refresh.
     */
    public static boolean pending(int account) {
        if (UserConfig.getInstance(account).getClientUserId() == 0) {
            return false;
        }
        WangpaiPrivacy state = state(account);
        return state == null || state.snapshot.pending();
    }

    public static Set<Long> members(int account, Scope scope) {
        WangpaiPrivacy state = state(account);
        // Empty while the policy is not ready or the scope is off, so callers get no list that is
        // not in force.
        return state == null || !state.snapshot.ready || !state.snapshot.enabled(scope)
                ? Collections.emptySet() : state.snapshot.members(scope);
    }

    /**
     * Groups are stored as negated ids, so chat_id 123 gives -123. Without chat_id the user_id is
     * returned, and a Bundle with neither key gives 0.
     */
    public static long peerFrom(Bundle args) {
        if (args == null) {
            return 0;
        }
        long chatId = args.getLong("chat_id");
        return chatId == 0 ? args.getLong("user_id") : -chatId;
    }

    /**
     * Returns the lock that blocks the dialog, or null. The private space is checked first, so a
     * peer in both lists reports SPACE until the space is open. A lock counts as open only while
     * its deadline is later than now. Returns null while pending, so callers must check pending
     * themselves, as canOpenChat does.
     */
    public static Scope chatBarrier(int account, long did) {
        WangpaiPrivacy state = state(account);
        if (state == null || state.snapshot.pending()) {
            return null;
        }
        Snapshot policy = state.snapshot;
        long now = SystemClock.elapsedRealtime();
        if (policy.space && policy.privatePeers.contains(did) && state.openSpace <= now) {
            return Scope.SPACE;
        }
        return policy.chat && policy.chats.contains(did)
                && state.openChats.getOrDefault(did, 0L) <= now ? Scope.CHAT : null;
    }

    public static boolean canOpenChat(int account, long did) {
        // A zero dialog id is always allowed; any other needs a settled policy and no blocking
        // lock.
        return did == 0 || !pending(account) && chatBarrier(account, did) == null;
    }

    public static boolean canOpenFolder(int account, int filterId) {
        // Ids of zero and below can't be locked and are always open. A locked folder opens only
        // while its deadline, such as now plus 60000 ms, is still in the future.
        if (filterId <= 0) {
            return true;
        }
        if (pending(account)) {
            return false;
        }
        WangpaiPrivacy state = state(account);
        return state == null || !state.snapshot.folder || !state.snapshot.folders.contains((long) filterId)
                || state.openFolders.getOrDefault((long) filterId, 0L) > SystemClock.elapsedRealtime();
    }

    /** Fails closed while the policy is still pending. */
    public static boolean canShowChatContent(int account, long did) {
        if (pending(account)) {
            return false;
        }
        WangpaiPrivacy state = state(account);
        // Unlocks are not consulted here: membership in an enabled chat lock or in the private
        // space hides content even while that lock is open.
        return state == null
                || (!state.snapshot.chat || !state.snapshot.chats.contains(did))
                && (!state.snapshot.space || !state.snapshot.privatePeers.contains(did));
    }

    public static boolean notificationPrivacyAvailable(int account) {
        WangpaiPrivacy state = state(account);
        return state != null && state.snapshot.ready && state.snapshot.notifyAvailable;
    }

    public static boolean privateNotificationGeneric(int account) {
        WangpaiPrivacy state = state(account);
        return state != null && state.snapshot.ready && state.snapshot.privateGeneric;
    }

    static boolean canPostGenericNotification(int account, long did) {
        WangpaiPrivacy state = state(account);
        if (state == null || !state.snapshot.ready || !state.snapshot.notifyAvailable) {
            return false;
        }
        Snapshot policy = state.snapshot;
        // Private-space peers follow the privateGeneric setting, other chat-locked dialogs always
        // get the generic form, and any other dialog gets false.
        if (policy.space && policy.privatePeers.contains(did)) {
            return policy.privateGeneric;
        }
        return policy.chat && policy.chats.contains(did);
    }

    public static boolean updateNotificationPrivacy(int account, boolean generic, Consumer<Boolean> done) {
        WangpaiPrivacy state = state(account);
        if (state == null || !notificationPrivacyAvailable(account)) {
            return false;
        }
        // Keeps the current locked setting and rewrites only private.
        try {
            return state.updateDocument(new JSONObject().put("notify_privacy", new JSONObject()
                    .put("locked", state.snapshot.lockedNormal ? "normal" : "generic")
                    .put("private", generic ? "generic" : "none")), done);
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean typingAvailable(int account) {
        WangpaiPrivacy state = state(account);
        return state != null && state.snapshot.ready && state.snapshot.typingAvailable;
    }

    public static boolean typingHidden(int account) {
        WangpaiPrivacy state = state(account);
        // Reports hidden while pending, so typing is not shown before the policy is known.
        return pending(account) || state != null && state.snapshot.typingHidden;
    }

    public static boolean updateTypingPrivacy(int account, boolean hidden, Consumer<Boolean> done) {
        WangpaiPrivacy state = state(account);
        if (state == null || !typingAvailable(account)) {
            return false;
        }
        try {
            return state.updateDocument(new JSONObject().put("typing_hidden", hidden), done);
        } catch (JSONException ignore) {
            return false;
        }
    }

    public static boolean requestsAvailable(int account) {
        WangpaiPrivacy state = state(account);
        return state != null && state.snapshot.ready && state.snapshot.requestsAvailable;
    }

    public static boolean requestsEnabled(int account) {
        WangpaiPrivacy state = state(account);
        return state != null && state.snapshot.ready && state.snapshot.requestsEnabled;
    }

    static boolean isRequestPeer(int account, long did) {
        WangpaiPrivacy state = state(account);
        // Only user dialogs can qualify, and never the own account, 777000, service users or a
        // peer already accepted. A user not loaded yet counts as a request peer; deleted users,
        // contacts and bots do not.
        if (state == null || !state.snapshot.ready || !state.snapshot.requestsEnabled
                || !DialogObject.isUserDialog(did) || did == state.user || did == 777000
                || state.snapshot.acceptedRequests.contains(did)) {
            return false;
        }
        if (UserObject.isService(did)) {
            return false;
        }
        TLRPC.User user = MessagesController.getInstance(account).getUser(did);
        return user == null || (!UserObject.isDeleted(user) && !UserObject.isContact(user) && !user.bot);
    }

    /** Computed from the dialog's top message, or its unread count when that message isn't loaded. */
    public static boolean isMessageRequest(int account, long did) {
        if (!isRequestPeer(account, did)) {
            return false;
        }
        MessagesController controller = MessagesController.getInstance(account);
        TLRPC.Dialog dialog = controller.getDialog(did);
        if (dialog == null) {
            return false;
        }
        // Searches the loaded messages for the top one. An incoming top message makes the dialog a
        // request and an outgoing one does not. The unread count decides only when the top message
        // isn't loaded.
        ArrayList<MessageObject> messages = controller.dialogMessage.get(did);
        if (messages != null) {
            for (MessageObject message : messages) {
                if (message.getId() == dialog.top_message) {
                    return !message.isOutOwner();
                }
            }
        }
        return dialog.unread_count > 0;
    }

    /**
     * Enables or disables request intake and optionally accepts one requesting peer.
     * A zero peer keeps the accepted list unchanged.
     */
    public static boolean updateRequests(int account, boolean enabled, long accept, Consumer<Boolean> done) {
        WangpaiPrivacy state = state(account);
        // A nonzero accept must be a current message request, so the accepted list only grows by
        // peers that qualify.
        if (state == null || !requestsAvailable(account)
                || accept != 0 && !isMessageRequest(account, accept)) {
            return false;
        }
        Set<Long> accepted = new HashSet<>(state.snapshot.acceptedRequests);
        if (accept != 0) {
            accepted.add(accept);
        }
        // The whole accepted set is sent as decimal strings and replaces the server copy.
        JSONArray acceptedJson = new JSONArray();
        for (long did : accepted) {
            acceptedJson.put(Long.toString(did));
        }
        try {
            return state.updateDocument(new JSONObject().put("requests", new JSONObject()
                    .put("enabled", enabled).put("accepted", acceptedJson)), done);
        } catch (JSONException e) {
            return false;
        }
    }

    /** Unlocks in memory only, until the auto-lock timeout or the next lock. */
    public static void unlock(int account, Scope scope, long id) {
        WangpaiPrivacy state = state(account);
        if (state == null || !state.snapshot.ready || !state.snapshot.enabled(scope)) {
            return;
        }
        // autoLock is in seconds, so 60 gives a deadline 60000 ms from now. 0 means no timeout:
        // the deadline is Long.MAX_VALUE and no timer is scheduled.
        long ttl = state.snapshot.autoLock * 1000L;
        long deadline = ttl == 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + ttl;
        if (scope == Scope.CHAT) {
            state.openChats.put(id, deadline);
        } else if (scope == Scope.FOLDER) {
            state.openFolders.put(id, deadline);
        } else {
            // SPACE has a single deadline, so id is ignored.
            state.openSpace = deadline;
        }
        if (ttl > 0) {
            // The timer carries its own deadline, so expire can tell whether the entry is still
            // the one it set.
            AndroidUtilities.runOnUIThread(() -> state.expire(scope, id, deadline), ttl);
        }
    }

    /**
     * Clears an unlock only while its deadline still matches. If chat 5 is unlocked twice, the
     * first timer finds the newer deadline and leaves it. After a user switch it does nothing.
     */
    private void expire(Scope scope, long id, long deadline) {
        if (state(account) != this) {
            return;
        }
        boolean changed;
        if (scope == Scope.CHAT) {
            changed = openChats.remove(id, deadline);
        } else if (scope == Scope.FOLDER) {
            changed = openFolders.remove(id, deadline);
        } else {
            changed = openSpace == deadline;
            if (changed) {
                openSpace = 0;
            }
        }
        if (changed) {
            notifyChanged();
        }
    }

    /** Adds or removes one member; returns false without a request when nothing would change. */
    public static boolean setMembership(int account, Scope scope, long id, boolean member, Consumer<Boolean> done) {
        WangpaiPrivacy state = state(account);
        if (state == null || !enabled(account, scope) || id == 0) {
            return false;
        }
        Snapshot snapshot = state.snapshot;
        // Edits a copy; the new membership shows locally only after the server reply is applied.
        Set<Long> next = new HashSet<>(snapshot.members(scope));
        if (member == next.contains(id)) {
            return false;
        }
        if (member) {
            next.add(id);
        } else {
            next.remove(id);
        }
        JSONArray values = new JSONArray();
        for (long value : next) {
            // Folder ids go out as JSON numbers; chat and peer ids go out as strings.
            if (scope == Scope.FOLDER) {
                values.put(value);
            } else {
                values.put(Long.toString(value));
            }
        }
        try {
            // Sends the scope's full new list under its document field, not a delta.
            return state.updateDocument(new JSONObject().put(scope.field, values), done);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Sends a partial document, with the current version as base and a fresh op_id on each call. A
     * reply carrying a privacy object at least as new as the current version is applied with the
     * current flags kept. After that, contextRefresh refetches the document and done learns
     * whether the server reported the change as applied. done is not called if the account changed
     * in the meantime.
     */
    private boolean updateDocument(JSONObject change, Consumer<Boolean> done) throws JSONException {
        JSONObject args = new JSONObject()
                .put("privacy", change)
                .put("base", snapshot.version)
                .put("op_id", UUID.randomUUID().toString());
        WangpaiWpx.request(account, "wpx_privacy_set", args, (response, error, retryable) -> {
            if (state(account) != this) {
                return;
            }
            JSONObject privacy = error == null ? response.optJSONObject("privacy") : null;
            long version = error == null ? response.optLong("version") : -1;
            if (privacy != null && version >= snapshot.version) {
                try {
                    Snapshot old = snapshot;
                    apply(new Snapshot(true, old.chat, old.folder, old.space, old.requestsAvailable,
                            old.typingAvailable, old.notifyAvailable, privacy, version));
                } catch (JSONException e) {
                    deny();
                }
            }
            contextRefresh(account);
            done.accept(error == null && response.optBoolean("applied"));
        });
        return true;
    }

    /**
     * Rebuilds the flags from the current snapshot and runs sync, which refetches the document. It
     * is skipped while pending, because a fetch for new flags is then already due.
     */
    private static void contextRefresh(int account) {
        WangpaiPrivacy state = state(account);
        if (state == null || state.snapshot.pending()) {
            return;
        }
        Snapshot s = state.snapshot;
        JSONObject context = new JSONObject();
        try {
            context.put("privacy", true).put(Scope.CHAT.flag, s.chat).put(Scope.FOLDER.flag, s.folder)
                    .put(Scope.SPACE.flag, s.space).put("msg_requests", s.requestsAvailable)
                    .put("typing_privacy", s.typingAvailable).put("notify_privacy", s.notifyAvailable);
            state.sync(context);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Immutable policy view. The no-argument form is the unknown state, in which the gates refuse;
     * the other form parses a privacy document under the given feature flags.
     */
    private static final class Snapshot {
        /**
         * False only in the no-argument snapshot; pending() treats that as pending.
         */
        final boolean known;
        /**
         * True once the document for these flags is applied, or when no feature needs one.
         */
        final boolean ready;
        final boolean chat;
        final boolean folder;
        final boolean space;
        final boolean requestsAvailable;
        final boolean requestsEnabled;
        final boolean typingAvailable;
        final boolean typingHidden;
        final boolean notifyAvailable;
        final boolean privateGeneric;
        final boolean lockedNormal;
        final long version;
        /**
         * Seconds an unlock lasts, from 0 to 3600; 0 keeps it open until the next lock.
         */
        final int autoLock;
        final Set<Long> privatePeers;
        final Set<Long> folders;
        final Set<Long> chats;
        final Set<Long> acceptedRequests;

        Snapshot() {
            known = false;
            ready = false;
            chat = folder = space = false;
            requestsAvailable = requestsEnabled = false;
            typingAvailable = typingHidden = false;
            notifyAvailable = privateGeneric = lockedNormal = false;
            acceptedRequests = Collections.emptySet();
            version = 0;
            autoLock = 60;
            privatePeers = folders = chats = Collections.emptySet();
        }

        Snapshot(boolean ready, boolean chat, boolean folder, boolean space, boolean requestsAvailable,
                boolean typingAvailable, boolean notifyAvailable, JSONObject document, long version) throws JSONException {
            known = true;
            this.ready = ready;
            this.chat = chat;
            this.folder = folder;
            this.space = space;
            this.requestsAvailable = requestsAvailable;
            this.typingAvailable = typingAvailable;
            // Each document setting reads false unless its feature flag is on, whatever the
            // document says.
            typingHidden = typingAvailable && document.optBoolean("typing_hidden");
            this.notifyAvailable = notifyAvailable;
            JSONObject notify = document.optJSONObject("notify_privacy");
            privateGeneric = notifyAvailable && notify != null && "generic".equals(notify.optString("private"));
            lockedNormal = notifyAvailable && notify != null && "normal".equals(notify.optString("locked"));
            // A requests value that is not an object throws JSONException, which the callers turn
            // into deny().
            JSONObject requests = document.has("requests") ? document.getJSONObject("requests") : new JSONObject();
            requestsEnabled = requestsAvailable && requests.optBoolean("enabled");
            acceptedRequests = peers(requests, "accepted", false);
            this.version = version;
            // Clamped to 0..3600: 7200 becomes 3600, -5 becomes 0, and a missing value gives 60.
            autoLock = Math.max(0, Math.min(document.optInt("lock_auto_s", 60), 3600));
            chats = peers(document, Scope.CHAT);
            folders = peers(document, Scope.FOLDER);
            privatePeers = peers(document, Scope.SPACE);
        }

        Set<Long> members(Scope scope) {
            return scope == Scope.CHAT ? chats : scope == Scope.FOLDER ? folders : privatePeers;
        }

        boolean enabled(Scope scope) {
            return scope == Scope.CHAT ? chat : scope == Scope.FOLDER ? folder : space;
        }

        /**
         * Pending when unknown, or when some feature is on but its document hasn't arrived. A
         * snapshot with every feature off is never pending.
         */
        boolean pending() {
            return !known || !ready && (chat || folder || space
                    || requestsAvailable || typingAvailable || notifyAvailable);
        }

        private static Set<Long> peers(JSONObject document, Scope scope) throws JSONException {
            return peers(document, scope.field, scope == Scope.FOLDER);
        }

        /**
         * Reads each entry as a string and parses it as a long. Zero is rejected everywhere.
         * Folder ids must lie in 1..Integer.MAX_VALUE, so the int filterId cast in canOpenFolder
         * matches them. One bad entry fails the whole document; the result is unmodifiable.
         */
        private static Set<Long> peers(JSONObject document, String field,
                boolean folderIds) throws JSONException {
            if (!document.has(field)) {
                return Collections.emptySet();
            }
            JSONArray values = document.getJSONArray(field);
            Set<Long> result = new HashSet<>();
            for (int i = 0; i < values.length(); ++i) {
                try {
                    long id = Long.parseLong(values.getString(i));
                    if (id == 0 || (folderIds && (id < 0 || id > Integer.MAX_VALUE))) {
                        throw new JSONException("Invalid privacy policy id");
                    }
                    result.add(id);
                } catch (NumberFormatException e) {
                    throw new JSONException("Invalid privacy policy id");
                }
            }
            return Collections.unmodifiableSet(result);
        }
    }

    /**
     * flag is the feature-flag key that turns the scope on; field is the document key holding its
     * member ids.
     */
    public enum Scope {
        CHAT("chat_lock", "lock_chats"), FOLDER("folder_lock", "lock_folders"), SPACE("private_space", "private_chats");

        private final String flag;
        private final String field;

        Scope(String flag, String field) {
            this.flag = flag;
            this.field = field;
        }
    }
}
