/*
 * Carries out rule actions for one account using Telegram API requests and WangpaiWpx calls. It
 * snoozes and wakes dialog notifications, runs reminders as scheduled messages in the user's own
 * chat, and adds dialogs to or removes them from a chat folder. Each public method chains
 * asynchronous requests and reports the outcome through a callback. The WangpaiWpx step usually
 * comes first (snooze metadata, reminder rows), the Telegram change follows, and a scheduled
 * message id is written back to the reminder afterwards. Every request and every callback checks
 * the active supplier; once it returns false, the chain stops and the caller's callback is never
 * invoked.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.tgnet.tl.TL_account;

final class WangpaiRuleActions {

    private final int account;
    private final AccountInstance instance;
    /**
     * Checked before each request is sent and again when each response arrives, so a chain started
     * while active can stop halfway without completing.
     */
    private final BooleanSupplier active;

    WangpaiRuleActions(int account, BooleanSupplier active) {
        this.account = account;
        this.active = active;
        instance = AccountInstance.getInstance(account);
    }

    /**
     * Reads the dialog's current notify settings and computes the snooze end with dueAt, allowing
     * 5 to 43,200 minutes. It records the snooze end, the previous mute and the mute to apply
     * through wpx_meta_set, and only then changes the mute. The mute is never shortened. Example:
     * now=1000, minutes=60 gives until=4600; with an existing mute_until of 10000, setMuteUntil
     * stays 10000, so no update is sent.
     */
    void snooze(WangpaiRulePlanner.Action action, long base, Consumer<Boolean> complete) {
        var inputPeer = getPeer(action.peer);
        if (inputPeer == null) {
            complete.accept(false);
            return;
        }
        var peer = new TLRPC.TL_inputNotifyPeer();
        peer.peer = inputPeer;
        var getRequest = new TL_account.getNotifySettings();
        getRequest.peer = peer;
        send(getRequest, response -> {
            if (!(response instanceof TLRPC.PeerNotifySettings)) {
                complete.accept(false);
                return;
            }
            var peerSettings = (TLRPC.PeerNotifySettings) response;
            var now = instance.getConnectionsManager().getCurrentTime();
            // dueAt returns 0 for fewer than 5 minutes, for more than the cap, or on int overflow,
            // and this path treats 0 as a rejected action.
            var until = dueAt(now, action.action.optInt("minutes"), 43_200);
            if (until == 0) {
                complete.accept(false);
                return;
            }
            // A mute that has already expired is recorded as 0, so a later wake restores the
            // dialog to unmuted rather than to a time in the past.
            var previousMuteUntil = peerSettings.mute_until > now ? peerSettings.mute_until : 0;
            var setMuteUntil = Math.max(previousMuteUntil, until);
            try {
                wpx("wpx_meta_set", operation(new JSONObject()
                                .put("peer", Long.toString(action.peer))
                                .put("base", base)
                                .put("snooze_until", until)
                                .put("snooze_prev_mute", previousMuteUntil)
                                .put("snooze_set_mute", setMuteUntil)),
                        result -> {
                            JSONArray conflicts = result == null ? null : result.optJSONArray("conflicts");
                            // Any reported conflict fails the snooze even if the metadata write
                            // was applied, and the Telegram mute is then left untouched.
                            if (result == null || !result.optBoolean("applied") || conflicts != null && conflicts.length() > 0) {
                                complete.accept(false);
                            } else if (setMuteUntil == previousMuteUntil) {
                                complete.accept(true);
                            } else {
                                changeMute(action.peer, peer, setMuteUntil, peerSettings, complete);
                            }
                        });
            } catch (JSONException ignored) {
                complete.accept(false);
            }
        });
    }

    /**
     * Clears snooze_until through wpx_meta_set, then restores the earlier mute from the same keys
     * snooze records in its metadata. The restore happens only when the current mute still equals
     * the value the snooze set; if the mute was changed in the meantime, it is left as it is.
     */
    void wake(long dialog, long base, JSONObject context, Consumer<Boolean> complete) {
        var inputPeer = getPeer(dialog);
        if (inputPeer == null) {
            complete.accept(false);
            return;
        }
        var peer = new TLRPC.TL_inputNotifyPeer();
        peer.peer = inputPeer;
        var getRequest = new TL_account.getNotifySettings();
        getRequest.peer = peer;
        send(getRequest, response -> {
            if (!(response instanceof TLRPC.PeerNotifySettings)) {
                complete.accept(false);
                return;
            }
            var peerSettings = (TLRPC.PeerNotifySettings) response;
            try {
                var parameters = operation(new JSONObject().put("peer", Long.toString(dialog)).put("base", base)
                        .put("snooze_until", 0));
                wpx("wpx_meta_set", parameters, result -> {
                    if (result == null || !result.optBoolean("applied")) {
                        complete.accept(false);
                        return;
                    }
                    var previousMuteUntil = context.optInt("snooze_prev_mute", -1);
                    // A missing snooze_prev_mute reads as -1 and counts as nothing to restore. A
                    // mute_until that differs from snooze_set_mute also ends here with success.
                    if (previousMuteUntil < 0 || peerSettings.mute_until != context.optInt("snooze_set_mute")) {
                        complete.accept(true);
                        return;
                    }
                    // A previous mute that has since expired becomes 0 (unmuted). Example:
                    // prev=5000 and now=6000 give 0.
                    var restoredMuteUntil = previousMuteUntil > instance.getConnectionsManager().getCurrentTime() ? previousMuteUntil : 0;
                    if (restoredMuteUntil == peerSettings.mute_until) {
                        complete.accept(true);
                    } else {
                        changeMute(dialog, peer, restoredMuteUntil, peerSettings, complete);
                    }
                });
            } catch (JSONException ignored) {
                complete.accept(false);
            }
        });
    }

    /**
     * Sends only the mute_until field. On success it writes the new value into the caller's
     * peerSettings object and applies it to the local notification settings, so the client matches
     * the server without a refetch.
     */
    private void changeMute(long dialog, TLRPC.InputNotifyPeer peer, int muteUntil, TLRPC.PeerNotifySettings peerSettings, Consumer<Boolean> complete) {
        var request = new TL_account.updateNotifySettings();
        request.peer = peer;
        request.settings = new TLRPC.TL_inputPeerNotifySettings();
        // Flag 4 marks mute_until as present in the input settings. The same bit is set on the
        // local copy below.
        request.settings.flags = 4;
        request.settings.mute_until = muteUntil;
        send(request, response -> {
            if (response instanceof TLRPC.TL_boolTrue) {
                peerSettings.flags |= 4;
                peerSettings.mute_until = muteUntil;
                instance.getNotificationsController()
                        .getNotificationsSettingsFacade()
                        .applyDialogNotificationsSettings(dialog, 0, peerSettings);
                complete.accept(true);
            } else {
                complete.accept(false);
            }
        });
    }

    void createReminder(WangpaiRulePlanner.Action action, Consumer<Boolean> complete) {
        // Reminders created by a planner action never repeat.
        createReminder(action.peer, action.action.optString("text"), action.action.optInt("minutes"), "none", complete);
    }

    void createReminder(long dialog, String sourceText, int dueMinutes, String repeat, Consumer<Boolean> complete) {
        // Reminders allow 5 to 525,600 minutes ahead.
        var dueAt = dueAt(instance.getConnectionsManager().getCurrentTime(), dueMinutes, 525_600);
        if (dueAt == 0) {
            complete.accept(false);
            return;
        }
        var text = sourceText.trim();
        if (text.isEmpty()) {
            // Blank or whitespace-only text falls back to the localized Reminders string, so the
            // scheduled message is never empty.
            text = LocaleController.getString(R.string.Reminders);
        }
        try {
            wpx("wpx_reminder_create", operation(new JSONObject()
                            .put("peer", Long.toString(dialog))
                            .put("text", text)
                            .put("repeat", repeat)
                            .put("due_at", dueAt)
                            .put("tz", TimeZone.getDefault().getID())),
                    created -> {
                        var reminder = created == null ? null : created.optJSONObject("reminder");
                        // The server must return a positive id and echo the exact due_at.
                        // Otherwise nothing is scheduled and the action fails.
                        if (reminder == null || reminder.optInt("id") <= 0 || reminder.optInt("due_at") != dueAt) {
                            complete.accept(false);
                            return;
                        }
                        // Passing true means that if scheduling fails, the newly created reminder
                        // row is cancelled so it is not left active without a message.
                        scheduleReminder(reminder, dueAt, true, complete);
                    });
        } catch (JSONException ignored) {
            complete.accept(false);
        }
    }

    /**
     * Asks wpx_reminder_advance to move the reminder to its next occurrence. expect_due lets the
     * server refuse if the reminder changed in the meantime. A source missing id or due_at fails
     * before any request is sent.
     */
    void advanceReminder(JSONObject reminderSource, Consumer<Boolean> complete) {
        JSONObject parameters;
        try {
            parameters = new JSONObject()
                    .put("id", reminderSource.getInt("id"))
                    .put("expect_due", reminderSource.getInt("due_at"));
        } catch (JSONException ignored) {
            complete.accept(false);
            return;
        }
        wpx("wpx_reminder_advance", parameters, response -> {
            var advanced = response == null ? null : response.optJSONObject("reminder");
            // A reminder that did not advance, is no longer active, or already has a linked
            // message needs no scheduling.
            if (advanced == null || !response.optBoolean("advanced") || !"active".equals(advanced.optString("status")) ||
                    advanced.optInt("msg_id") != 0) {
                // In those cases, any response that arrived counts as success; only a failed call
                // reports false.
                complete.accept(response != null);
                return;
            }
            // Passing false means a failed schedule leaves the advanced reminder row in place and
            // only reports failure.
            scheduleReminder(advanced, advanced.optInt("due_at"), false, complete);
        });
    }

    /**
     * Deletes the reminder's scheduled message first and cancels the row only after that succeeds.
     * A failed delete therefore leaves the reminder intact instead of orphaning a message. A
     * missing msg_id reads as 0, which deleteScheduled treats as nothing to delete.
     */
    void cancelReminder(JSONObject reminderSource, Consumer<Boolean> complete) {
        var oldMessageId = reminderSource.optInt("msg_id");
        deleteScheduled(oldMessageId, deleted -> {
            if (!deleted) {
                complete.accept(false);
                return;
            }
            JSONObject parameters;
            try {
                parameters = operation(new JSONObject().put("id", reminderSource.getInt("id")));
            } catch (JSONException ignored) {
                complete.accept(false);
                return;
            }
            wpx("wpx_reminder_cancel", parameters, reminder -> {
                if (reminder == null) {
                    complete.accept(false);
                    return;
                }
                var latestMessageId = reminder.optInt("msg_id");
                // The cancel response may carry a different msg_id, linked after the source was
                // read, and that message is deleted as well.
                if (latestMessageId > 0 && latestMessageId != oldMessageId) {
                    deleteScheduled(latestMessageId, complete);
                    return;
                }
                complete.accept(true);
            });
        });
    }

    /**
     * Returns true when the id is not positive or the message is already gone, so callers can
     * treat "nothing to delete" as success. The message is looked up in the self chat first and
     * deleted only if it still exists. Success requires an Updates response, which is applied
     * locally.
     */
    private void deleteScheduled(int messageId, Consumer<Boolean> complete) {
        if (messageId <= 0) {
            complete.accept(true);
            return;
        }
        var selfId = instance.getUserConfig().getClientUserId();
        var peer = instance.getMessagesController().getScheduledInputPeer(selfId);
        var getRequest = new TLRPC.TL_messages_getScheduledMessages();
        getRequest.peer = peer;
        getRequest.id.add(messageId);
        send(getRequest, response -> {
            if (!(response instanceof TLRPC.messages_Messages)) {
                complete.accept(false);
                return;
            }
            var exists = ((TLRPC.messages_Messages) response).messages.stream()
                    .anyMatch(message -> message.id == messageId && !(message instanceof TLRPC.TL_messageEmpty));
            if (!exists) {
                complete.accept(true);
                return;
            }
            var request = new TLRPC.TL_messages_deleteScheduledMessages();
            request.peer = peer;
            request.id.add(messageId);
            send(request, deleteResponse -> {
                if (deleteResponse instanceof TLRPC.Updates) {
                    instance.getMessagesController().processUpdates((TLRPC.Updates) deleteResponse, false);
                }
                complete.accept(deleteResponse instanceof TLRPC.Updates);
            });
        });
    }

    /**
     * Schedules the reminder text in the user's own chat at expectedDueAt, confirms it by fetching
     * it back, then links the message id to the reminder through wpx_reminder_set_msg. Each step
     * must match on id, date and text before the next one runs.
     */
    private void scheduleReminder(JSONObject reminderSource, int expectedDueAt, boolean cancelIfScheduleFails, Consumer<Boolean> complete) {
        var request = new TLRPC.TL_messages_sendMessage();
        var selfId = instance.getUserConfig().getClientUserId();
        request.peer = instance.getMessagesController().getScheduledInputPeer(selfId);
        // At least 30 seconds of lead time are required. Example: with due=10000 and now=9975,
        // 9975 > 9970, so it is too late to schedule.
        if (instance.getConnectionsManager().getCurrentTime() > expectedDueAt - 30) {
            if (cancelIfScheduleFails) {
                cancelUnscheduledReminder(reminderSource.optInt("id"), complete);
            } else {
                complete.accept(false);
            }
            return;
        }
        request.message = reminderSource.optString("text");
        request.no_webpage = true;
        // Flag 1024 marks schedule_date as present in the sendMessage request.
        request.flags = 1024;
        request.schedule_date = expectedDueAt;
        request.random_id = Utilities.random.nextLong();
        send(request, response -> {
            var reminderId = reminderSource.optInt("id");
            // scheduledId returns 0 for a null or non-Updates response, so computing it before the
            // null check is harmless.
            var messageId = scheduledId(response, expectedDueAt, request.message);
            if (response == null) {
                complete.accept(false);
                return;
            }
            if (messageId <= 0) {
                if (cancelIfScheduleFails) {
                    cancelUnscheduledReminder(reminderId, complete);
                } else {
                    complete.accept(false);
                }
                return;
            }
            // The cast holds because a positive messageId is only produced from an Updates
            // response.
            instance.getMessagesController().processUpdates((TLRPC.Updates) response, false);
            var getRequest = new TLRPC.TL_messages_getScheduledMessages();
            getRequest.peer = request.peer;
            getRequest.id.add(messageId);
            send(getRequest, scheduledResponse -> {
                if (!(scheduledResponse instanceof TLRPC.messages_Messages) || ((TLRPC.messages_Messages) scheduledResponse).messages.stream()
                        .noneMatch(message -> message.id == messageId && message.date == expectedDueAt && request.message.equals(message.message))) {
                    complete.accept(false);
                    return;
                }
                JSONObject parameters;
                try {
                    parameters = new JSONObject().put("id", reminderId).put("msg_id", messageId).put("expect_due", expectedDueAt);
                } catch (JSONException ignored) {
                    complete.accept(false);
                    return;
                }
                // WangpaiWpx is called directly instead of through wpx because the error code is
                // needed here, not just a null result.
                if (!active.getAsBoolean()) {
                    return;
                }
                WangpaiWpx.request(account, "wpx_reminder_set_msg", parameters, (linked, linkError, linkRetryable) -> {
                    if (!active.getAsBoolean()) {
                        return;
                    }
                    // The reminder was cancelled or rescheduled while the message was being sent,
                    // so the now-stray scheduled message is deleted. The outcome is still failure,
                    // whatever the delete returns.
                    if ("REMINDER_NOT_ACTIVE".equals(linkError) || "REMINDER_CHANGED".equals(linkError)) {
                        deleteScheduled(messageId, deleted -> complete.accept(false));
                        return;
                    }
                    // Success requires the server to report this exact message id as linked.
                    var linkedReminder = linkError == null ? linked.optJSONObject("reminder") : null;
                    complete.accept(linkedReminder != null && linkedReminder.optInt("msg_id") == messageId);
                });
            });
        });
    }

    /**
     * Cancels a reminder row that never got a scheduled message. It always reports false, because
     * the reminder itself was not delivered, whatever the cancel returns.
     */
    private void cancelUnscheduledReminder(int reminderId, Consumer<Boolean> complete) {
        try {
            wpx("wpx_reminder_cancel", operation(new JSONObject().put("id", reminderId)), cancelled -> complete.accept(false));
        } catch (JSONException ignored) {
            complete.accept(false);
        }
    }

    /**
     * Scans the updates for the first new scheduled message whose date and text both match and
     * returns its id. It returns 0 for a non-Updates response or when nothing matches.
     */
    static int scheduledId(TLObject response, int dueAt, String text) {
        if (!(response instanceof TLRPC.Updates)) {
            return 0;
        }
        for (var update : ((TLRPC.Updates) response).updates) {
            if (update instanceof TLRPC.TL_updateNewScheduledMessage) {
                var message = ((TLRPC.TL_updateNewScheduledMessage) update).message;
                if (message != null && message.date == dueAt && text.equals(message.message)) {
                    return message.id;
                }
            }
        }
        return 0;
    }

    /**
     * Fetches all folders, edits the one with folderId in memory, and sends it back in a single
     * update. A missing folder or any filter type other than TL_dialogFilter rejects every action.
     * An unresolvable peer rejects only that action. An action whose membership is already as
     * requested is applied with no request. finished runs once, after every action has been routed
     * to applied or rejected.
     */
    void editFolder(int folderId, List<WangpaiRulePlanner.Action> actions, Consumer<WangpaiRulePlanner.Action> applied,
                    Consumer<WangpaiRulePlanner.Action> rejected, Runnable finished) {
        send(new TLRPC.TL_messages_getDialogFilters(), response -> {
            var filter = findFolder(response, folderId);
            if (!(filter instanceof TLRPC.TL_dialogFilter)) {
                actions.forEach(rejected);
                finished.run();
                return;
            }
            List<WangpaiRulePlanner.Action> changed = new ArrayList<>();
            for (var action : actions) {
                var inputPeer = getPeer(action.peer);
                if (inputPeer == null) {
                    rejected.accept(action);
                    continue;
                }
                if (editFolderMembership(filter, inputPeer, action.peer,
                        "add_to_folder".equals(action.type))) {
                    changed.add(action);
                } else {
                    applied.accept(action);
                }
            }
            if (changed.isEmpty()) {
                finished.run();
                return;
            }
            var updateRequest = new TLRPC.TL_messages_updateDialogFilter();
            updateRequest.id = folderId;
            // Flag 1 marks the filter field as present, so the whole edited filter replaces the
            // stored one.
            updateRequest.flags = 1;
            updateRequest.filter = (TLRPC.TL_dialogFilter) filter;
            send(updateRequest, updateResponse -> {
                if (updateResponse instanceof TLRPC.TL_boolTrue) {
                    // The folder is updated as a whole, so one result decides every changed action
                    // together.
                    changed.forEach(applied);
                } else {
                    changed.forEach(rejected);
                }
                finished.run();
            });
        });
    }

    /**
     * Returns whether the filter was modified. Adding always removes the peer from the excluded
     * list, and puts it in the include list unless it is already pinned or included. Removing
     * drops it from both the include and pinned lists. Example: a peer only in exclude_peers is
     * removed there and appended to include_peers, returning true. An already included peer that
     * is not excluded returns false.
     */
    static boolean editFolderMembership(TLRPC.DialogFilter filter, TLRPC.InputPeer inputPeer, long peer, boolean add) {
        var pinned = filter.pinned_peers.stream().anyMatch(item -> DialogObject.getPeerDialogId(item) == peer);
        var included = filter.include_peers.stream().anyMatch(item -> DialogObject.getPeerDialogId(item) == peer);
        if (add) {
            var excluded = filter.exclude_peers.removeIf(item -> DialogObject.getPeerDialogId(item) == peer);
            if (!pinned && !included) {
                filter.include_peers.add(inputPeer);
                excluded = true;
            }
            return excluded;
        }
        var removed = filter.include_peers.removeIf(item -> DialogObject.getPeerDialogId(item) == peer);
        // removeIf on pinned_peers runs before the || is checked, so the pinned list is always
        // cleaned even when the include list already changed.
        return filter.pinned_peers.removeIf(item -> DialogObject.getPeerDialogId(item) == peer) || removed;
    }

    /**
     * The filter list may arrive wrapped in TL_messages_dialogFilters or as a bare Vector; any
     * other response yields null.
     */
    private static TLRPC.DialogFilter findFolder(TLObject response, int folderId) {
        List<?> objects;
        if (response instanceof TLRPC.TL_messages_dialogFilters) {
            objects = ((TLRPC.TL_messages_dialogFilters) response).filters;
        } else if (response instanceof Vector) {
            objects = ((Vector) response).objects;
        } else {
            return null;
        }
        for (var object : objects) {
            if (object instanceof TLRPC.DialogFilter && ((TLRPC.DialogFilter) object).id == folderId) {
                return (TLRPC.DialogFilter) object;
            }
        }
        return null;
    }

    /**
     * Returns 0 as the rejection value. The sum is computed in long so a large minutes value
     * cannot wrap around. Example: now=1000 and minutes=10 give 1600; minutes=4 gives 0.
     */
    static int dueAt(int now, int minutes, int maxMinutes) {
        var dueAt = now + (long) minutes * 60;
        return minutes < 5 || minutes > maxMinutes || dueAt > Integer.MAX_VALUE ? 0 : (int) dueAt;
    }

    /**
     * Adds a fresh random op_id to the parameters and returns the same object. Mutating wpx calls
     * in this class attach one.
     */
    private static JSONObject operation(JSONObject parameters) throws JSONException {
        return parameters.put("op_id", UUID.randomUUID().toString());
    }

    /**
     * Collapses any wpx error to a null result and ignores the retryable flag. When inactive, no
     * request is made and complete never runs.
     */
    private void wpx(String method, JSONObject parameters, Consumer<JSONObject> complete) {
        if (!active.getAsBoolean()) {
            return;
        }
        WangpaiWpx.request(account, method, parameters, (result, error, retryable) -> {
            if (active.getAsBoolean()) {
                complete.accept(error == null ? result : null);
            }
        });
    }

    /**
     * Delivers the response on the UI thread. Any error becomes null, so callers check only the
     * response type.
     */
    private void send(TLObject request, Consumer<TLObject> complete) {
        if (!active.getAsBoolean()) {
            return;
        }
        instance.getConnectionsManager().sendRequest(request, (response, error) ->
                AndroidUtilities.runOnUIThread(() -> {
                    if (active.getAsBoolean()) {
                        complete.accept(error == null ? response : null);
                    }
                }));
    }

    /**
     * The messages controller returns TL_inputPeerEmpty for a dialog it cannot resolve, and this
     * maps it to null so callers can fail early.
     */
    private TLRPC.InputPeer getPeer(long dialog) {
        var inputPeer = instance.getMessagesController().getInputPeer(dialog);
        return inputPeer instanceof TLRPC.TL_inputPeerEmpty ? null : inputPeer;
    }
}
