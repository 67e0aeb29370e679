/*
 * Offers AI text features through module calls: a hub shows the consent state for each feature,
 * the daily quota and a free-text try-out, while forMessage builds an action menu for a single
 * message. Each feature path goes through withConsent, which reads consents again from
 * wpx_ai_consent_get and either runs the action or asks for consent first. It then goes through
 * run, which sends the feature request to wpx_ai_run. Results land in textResult, which offers
 * Insert or Copy when an insert callback exists and otherwise shows a copyable dialog, while the
 * chat-wide features take their context from recent and their peer key from peerOf.
 */
package org.telegram.ui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiModules;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

/** Client surface for {@code modules.ai}. Every feature runs only after its
 *  own per-feature consent has been granted; the hub screen lets the user
 *  grant or revoke each one, and message actions ask before first use.
 */
final class WangpaiAiUi {

    /**
     * Upper bound on messages sent as context for summary and task extraction; smart reply passes
     * its own limit of 10.
     */
    private static final int CONTEXT_MESSAGES = 30;

    private WangpaiAiUi() {
    }

    /** Feature keys in display order; TITLES holds the matching string ids by index. */
    private static final String[] ALL = {
            "smartReply", "rewrite", "translate", "grammar", "conversationSummary", "extractTasks"
    };
    /**
     * Must keep the same length and order as ALL, because title() and the hub's row handler both
     * rely on matching indexes.
     */
    private static final int[] TITLES = {
            R.string.WangpaiAiSmartReply, R.string.WangpaiAiRewrite,
            R.string.WangpaiAiTranslate, R.string.WangpaiAiGrammar,
            R.string.WangpaiAiSummary, R.string.WangpaiAiTasks
    };

    /**
     * Scans ALL in order; a key that is not in the list falls back to the raw key string instead
     * of a localized title.
     */
    private static String title(String feature) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].equals(feature)) {
                return LocaleController.getString(TITLES[i]);
            }
        }
        return feature;
    }

    /** Standalone hub: consent per feature, quota, free-text try-out and how-to. */
    static void show(BaseFragment f) {
        // Consents are fetched again each time the hub opens, so reopening through show(f) after a
        // change shows the new state.
        WangpaiModuleUi.call(f, "wpx_ai_consent_get", new JSONObject(), r -> {
            // A missing features object counts as nothing granted, because every check below
            // requires consents to be non-null.
            JSONObject consents = r.optJSONObject("features");
            ArrayList<CharSequence> rows = new ArrayList<>();
            for (String feature : ALL) {
                boolean granted = consents != null && consents.optBoolean(feature);
                rows.add(title(feature) + " · " + LocaleController.getString(
                        granted ? R.string.WangpaiAiGranted : R.string.WangpaiAiNotGranted));
            }
            // The fixed rows follow the feature rows, so with six features the quota row is index
            // 6, the try-out row 7 and the how-to row 8, matching the index tests in the handler
            // below.
            rows.add(LocaleController.getString(R.string.WangpaiAiQuota));
            rows.add(LocaleController.getString(R.string.WangpaiAiTry));
            rows.add(LocaleController.getString(R.string.WangpaiAlphaHow));
            WangpaiModuleUi.menu(f, LocaleController.getString(R.string.WangpaiAiTitle),
                    LocaleController.getString(R.string.WangpaiAiAbout),
                    WangpaiModuleUi.rows(rows), i -> {
                        // Tapping a feature row toggles it: a granted feature is revoked at once
                        // without a prompt, and an ungranted one goes through the consent dialog.
                        // Both paths reopen the hub so the labels refresh, and the decision uses
                        // the consents captured when the menu was built.
                        if (i < ALL.length) {
                            String feature = ALL[i];
                            boolean granted = consents != null && consents.optBoolean(feature);
                            if (granted) {
                                WangpaiModuleUi.call(f, "wpx_ai_consent_set",
                                        WangpaiModules.params("feature", feature, "granted", false),
                                        x -> show(f));
                            } else {
                                askConsent(f, feature, () -> show(f));
                            }
                        } else if (i == ALL.length) {
                            quota(f);
                        } else if (i == ALL.length + 1) {
                            // The try-out form takes up to 4000 characters; passing a null insert
                            // callback to textFeatures means each result is shown as copyable text
                            // rather than inserted.
                            WangpaiModuleUi.form(f, LocaleController.getString(R.string.WangpaiAiTry), null,
                                    new WangpaiModuleUi.Field[]{WangpaiModuleUi.Field.multiline(
                                            LocaleController.getString(R.string.WangpaiAiTextHint), "", 4000)},
                                    v -> {
                                        // Empty input is dropped, so no feature menu opens for it.
                                        if (!v[0].isEmpty()) {
                                            textFeatures(f, v[0], null);
                                        }
                                    });
                        } else {
                            WangpaiModuleUi.showHowTo(f, R.string.WangpaiAiTitle, R.string.WangpaiB1AiTip);
                        }
                    });
            // Keyed by "ai" and uses the same title and tip as the how-to row.
            WangpaiModuleUi.firstUseTip(f, "ai", R.string.WangpaiAiTitle, R.string.WangpaiB1AiTip);
        });
    }

    private static void quota(BaseFragment f) {
        WangpaiModuleUi.call(f, "wpx_ai_quota", new JSONObject(), q -> {
            // optLong yields 0 for a missing field, so a response without limit or used reads "0 /
            // 0"; with used 12 and limit 50 the line reads "12 / 50".
            long limit = q.optLong("limit");
            long used = q.optLong("used");
            String text = LocaleController.getString(R.string.WangpaiAiQuotaDay) + ": " + q.optString("day") + "\n"
                    + LocaleController.getString(R.string.WangpaiAiQuotaUsed) + ": " + used + " / " + limit + "\n"
                    + LocaleController.getString(R.string.WangpaiAiQuotaHeld) + ": " + q.optLong("held") + "\n\n"
                    + LocaleController.getString(R.string.WangpaiAiQuotaNote);
            WangpaiModuleUi.info(f, LocaleController.getString(R.string.WangpaiAiQuota), text);
        });
    }

    /** Asks consent for exactly one feature; on confirm records the grant and
     *  then runs {@code granted}. */
    private static void askConsent(BaseFragment f, String feature, Runnable granted) {
        // The grant is recorded before granted runs, because granted is invoked from the callback
        // of the wpx_ai_consent_set call and not directly on confirm.
        WangpaiModuleUi.confirm(f,
                LocaleController.getString(R.string.WangpaiAiConsentTitle) + " · " + title(feature),
                LocaleController.getString(R.string.WangpaiAiConsentText),
                () -> WangpaiModuleUi.call(f, "wpx_ai_consent_set",
                        WangpaiModules.params("feature", feature, "granted", true),
                        x -> granted.run()));
    }

    /**
     * Asks the server on every use, so a grant or revoke made in the hub applies to the next
     * action. When the feature is not granted, the same action is passed through askConsent and
     * runs after the grant.
     */
    private static void withConsent(BaseFragment f, String feature, Runnable action) {
        WangpaiModuleUi.call(f, "wpx_ai_consent_get", new JSONObject(), r -> {
            JSONObject consents = r.optJSONObject("features");
            if (consents != null && consents.optBoolean(feature)) {
                action.run();
            } else {
                askConsent(f, feature, action);
            }
        });
    }

    /**
     * Gate for offering the AI menu on a message. It excludes service messages, messages in secret
     * chats, messages with forwarding restricted and messages with no text by textOf; forMessage
     * repeats the check and returns early.
     */
    static boolean supports(MessageObject m) {
        return m != null && m.messageOwner != null
                && !(m.messageOwner instanceof TLRPC.TL_messageService)
                && !DialogObject.isEncryptedDialog(m.getDialogId())
                && !m.messageOwner.noforwards
                && !TextUtils.isEmpty(textOf(m));
    }

    /**
     * Prefers the raw message field, then the caption, then the rendered messageText; the result
     * is never null, so callers can test it with isEmpty.
     */
    private static String textOf(MessageObject m) {
        if (m.messageOwner != null && !TextUtils.isEmpty(m.messageOwner.message)) {
            return m.messageOwner.message;
        }
        if (m.caption != null) {
            return m.caption.toString();
        }
        return m.messageText != null ? m.messageText.toString() : "";
    }

    static void forMessage(BaseFragment f, MessageObject m, Consumer<CharSequence> insertIntoInput) {
        if (!supports(m)) {
            return;
        }
        String text = textOf(m);
        ArrayList<CharSequence> rows = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        // A peer key exists only inside a ChatActivity whose chat passes peerOf; without it the
        // chat-history features are left out and only the three text features are listed.
        String peer = f instanceof ChatActivity ? peerOf((ChatActivity) f) : null;
        // rows and actions are parallel lists, so menu index i runs the action appended with the
        // same label and both must be added together. The (ChatActivity) casts hold because peer
        // is non-null only when f is a ChatActivity.
        if (peer != null) {
            rows.add(LocaleController.getString(R.string.WangpaiAiSmartReply));
            actions.add(() -> withConsent(f, "smartReply", () -> smartReply(f, (ChatActivity) f, peer, m, insertIntoInput)));
        }
        rows.add(LocaleController.getString(R.string.WangpaiAiRewrite));
        // The text features check consent inside rewrite, translate and grammar themselves;
        // rewrite and translate do so only after a style or target has been picked.
        actions.add(() -> rewrite(f, text, insertIntoInput));
        rows.add(LocaleController.getString(R.string.WangpaiAiTranslate));
        actions.add(() -> translate(f, text, insertIntoInput));
        rows.add(LocaleController.getString(R.string.WangpaiAiGrammar));
        actions.add(() -> grammar(f, text, insertIntoInput));
        if (peer != null) {
            rows.add(LocaleController.getString(R.string.WangpaiAiSummary));
            actions.add(() -> withConsent(f, "conversationSummary", () -> summary(f, (ChatActivity) f, peer)));
            rows.add(LocaleController.getString(R.string.WangpaiAiTasks));
            actions.add(() -> withConsent(f, "extractTasks", () -> tasks(f, (ChatActivity) f, peer)));
        }
        WangpaiModuleUi.menu(f, LocaleController.getString(R.string.WangpaiAiTitle),
                LocaleController.getString(R.string.WangpaiAiSlow),
                WangpaiModuleUi.rows(rows), i -> actions.get(i).run());
    }

    /** Features that work on plain text alone, without chat history. */
    private static void textFeatures(BaseFragment f, String text, Consumer<CharSequence> insert) {
        // The label order fixes the mapping in the handler: 0 is rewrite, 1 is translate and any
        // other index is grammar.
        WangpaiModuleUi.list(f, LocaleController.getString(R.string.WangpaiAiTitle), new CharSequence[]{
                        LocaleController.getString(R.string.WangpaiAiRewrite),
                        LocaleController.getString(R.string.WangpaiAiTranslate),
                        LocaleController.getString(R.string.WangpaiAiGrammar)}, "",
                i -> {
                    if (i == 0) rewrite(f, text, insert);
                    else if (i == 1) translate(f, text, insert);
                    else grammar(f, text, insert);
                });
    }

    private static void rewrite(BaseFragment f, String text, Consumer<CharSequence> insert) {
        // Style keys sent to the server, in the same order as the labels in the list below.
        final String[] styles = {"polite", "formal", "casual", "shorter"};
        WangpaiModuleUi.list(f, LocaleController.getString(R.string.WangpaiAiRewrite), new CharSequence[]{
                        LocaleController.getString(R.string.WangpaiAiStylePolite),
                        LocaleController.getString(R.string.WangpaiAiStyleFormal),
                        LocaleController.getString(R.string.WangpaiAiStyleCasual),
                        LocaleController.getString(R.string.WangpaiAiStyleShorter)}, "",
                i -> withConsent(f, "rewrite", () -> run(f, "rewrite",
                        WangpaiModules.params("text", text, "style", styles[i]),
                        r -> textResult(f, LocaleController.getString(R.string.WangpaiAiRewrite),
                                r.optString("result"), insert))));
    }

    private static void translate(BaseFragment f, String text, Consumer<CharSequence> insert) {
        // Target codes sent to the server; labels holds each language's own name at the same
        // index, so both arrays must stay aligned and equally long.
        final String[] targets = {"zh-Hans", "zh-Hant", "en", "ar", "ms", "id", "th", "vi",
                "ja", "ko", "es", "fr", "de", "ru", "pt"};
        CharSequence[] labels = {"简体中文", "繁體中文", "English", "العربية", "Bahasa Melayu",
                "Bahasa Indonesia", "ไทย", "Tiếng Việt", "日本語", "한국어", "Español",
                "Français", "Deutsch", "Русский", "Português"};
        WangpaiModuleUi.list(f, LocaleController.getString(R.string.WangpaiAiTranslateTo), labels, "",
                i -> withConsent(f, "translate", () -> run(f, "translate",
                        WangpaiModules.params("text", text, "target", targets[i]),
                        r -> textResult(f, LocaleController.getString(R.string.WangpaiAiTranslate),
                                r.optString("result"), insert))));
    }

    private static void grammar(BaseFragment f, String text, Consumer<CharSequence> insert) {
        // Each fix comes back as an object with start and end offsets into the submitted text,
        // plus suggestion and reason; an empty or missing array shows the no-issues message
        // instead.
        withConsent(f, "grammar", () -> run(f, "grammar", WangpaiModules.params("text", text), r -> {
            JSONArray fixes = r.optJSONArray("result");
            if (fixes == null || fixes.length() == 0) {
                WangpaiModuleUi.info(f, LocaleController.getString(R.string.WangpaiAiGrammar),
                        LocaleController.getString(R.string.WangpaiAiGrammarNone));
                return;
            }
            StringBuilder list = new StringBuilder();
            ArrayList<JSONObject> valid = new ArrayList<>();
            for (int i = 0; i < fixes.length(); i++) {
                JSONObject fix = fixes.optJSONObject(i);
                if (fix == null) continue;
                int start = fix.optInt("start", -1), end = fix.optInt("end", -1);
                // Offsets are checked against the local text before use, because append and
                // replace would throw on a reversed or out-of-range span. A fix with start 5 and
                // end 5, or an end past the text length, is skipped.
                if (start < 0 || end <= start || end > text.length()) {
                    continue;
                }
                valid.add(fix);
                if (list.length() > 0) list.append("\n\n");
                list.append("• ").append(text, start, end).append(" → ")
                        .append(fix.optString("suggestion"));
                if (!fix.optString("reason").isEmpty()) {
                    list.append("\n  ").append(fix.optString("reason"));
                }
            }
            // The shown text combines the list and the corrected result, but only the corrected
            // text is inserted or copied, which is why the four-argument textResult is used.
            String corrected = apply(text, valid);
            textResult(f, LocaleController.getString(R.string.WangpaiAiGrammar),
                    list + "\n\n" + LocaleController.getString(R.string.WangpaiAiCorrected) + "\n" + corrected,
                    corrected, insert);
        }));
    }

    /** Applies the fixes from the end of the text backwards, skipping any fix
     *  that overlaps one already applied. */
    private static String apply(String text, ArrayList<JSONObject> fixes) {
        ArrayList<JSONObject> sorted = new ArrayList<>(fixes);
        // Sorting by start descending means each replacement changes only characters at or after
        // its own start. The fixes still to apply start earlier, so their offsets stay valid.
        Collections.sort(sorted, (a, b) -> Integer.compare(b.optInt("start"), a.optInt("start")));
        StringBuilder builder = new StringBuilder(text);
        int limit = text.length();
        for (JSONObject fix : sorted) {
            int start = fix.optInt("start"), end = fix.optInt("end");
            // limit is the start of the last applied fix, and a fix that ends beyond it overlaps
            // that span and is skipped. For "abcdef" with fixes 2..4 and 1..3, fix 2..4 is applied
            // first and sets limit to 2, then 1..3 ends at 3 and is dropped. Of two fixes with the
            // same start, only the first in sorted order is kept.
            if (end > limit) continue;
            builder.replace(start, end, fix.optString("suggestion"));
            limit = start;
        }
        return builder.toString();
    }

    private static void smartReply(BaseFragment f, ChatActivity chat, String peer,
                                   MessageObject selected, Consumer<CharSequence> insert) {
        // Context is up to ten qualifying messages whose ids are no greater than the selected
        // message's id, so the selected message itself can be included.
        JSONArray messages = recent(chat, selected.getId(), 10);
        // Three suggestions are requested. Each result string becomes one list row, and picking a
        // row hands that text to insert when one was supplied; otherwise the pick does nothing.
        run(f, "smartReply", WangpaiModules.params("peer", peer, "count", 3, "messages", messages), r -> {
            JSONArray replies = r.optJSONArray("result");
            ArrayList<CharSequence> rows = new ArrayList<>();
            for (int i = 0; replies != null && i < replies.length(); i++) {
                rows.add(replies.optString(i));
            }
            WangpaiModuleUi.list(f, LocaleController.getString(R.string.WangpaiAiSmartReply),
                    WangpaiModuleUi.rows(rows), LocaleController.getString(R.string.WangpaiAiNoResult),
                    pos -> {
                        if (insert != null) insert.accept(rows.get(pos));
                    });
        });
    }

    private static void summary(BaseFragment f, ChatActivity chat, String peer) {
        run(f, "conversationSummary", WangpaiModules.params(
                "peer", peer, "messages", recent(chat, Integer.MAX_VALUE, CONTEXT_MESSAGES)), r -> {
            JSONArray items = r.optJSONArray("result");
            StringBuilder text = new StringBuilder();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // Entries that are not objects are skipped; if none remain, the builder stays
                // empty and the no-result text is shown and copied instead.
                if (text.length() > 0) text.append("\n");
                text.append("• ").append(item.optString("text"));
            }
            String out = text.length() == 0 ? LocaleController.getString(R.string.WangpaiAiNoResult) : text.toString();
            WangpaiModuleUi.copyable(f, LocaleController.getString(R.string.WangpaiAiSummary), out, out);
        });
    }

    private static void tasks(BaseFragment f, ChatActivity chat, String peer) {
        run(f, "extractTasks", WangpaiModules.params(
                "peer", peer, "messages", recent(chat, Integer.MAX_VALUE, CONTEXT_MESSAGES)), r -> {
            JSONArray items = r.optJSONArray("result");
            StringBuilder text = new StringBuilder();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                if (text.length() > 0) text.append("\n");
                // Assignee and due hints are appended only when non-empty, giving lines such as "☐
                // title · assignee · due".
                text.append("☐ ").append(item.optString("title"));
                if (!item.optString("assigneeHint").isEmpty()) text.append(" · ").append(item.optString("assigneeHint"));
                if (!item.optString("dueHint").isEmpty()) text.append(" · ").append(item.optString("dueHint"));
            }
            String out = text.length() == 0 ? LocaleController.getString(R.string.WangpaiAiNoResult) : text.toString();
            // The note is added only to the shown text; the copied value is the task list alone.
            WangpaiModuleUi.copyable(f, LocaleController.getString(R.string.WangpaiAiTasks),
                    out + "\n\n" + LocaleController.getString(R.string.WangpaiAiTasksNote), out);
        });
    }

    /** Picks up to {@code max} loaded text messages with ids up to {@code upToId}
     *  (text capped at 2000 chars), leaving out messages that have forwarding
     *  restricted, and returns them in reverse of the loaded order. */
    private static JSONArray recent(ChatActivity chat, int upToId, int max) {
        ArrayList<JSONObject> picked = new ArrayList<>();
        ArrayList<MessageObject> loaded = chat.messages;
        // Scanning stops once max messages are picked, so which messages are chosen depends on the
        // order of chat.messages. Non-positive ids are excluded along with service and
        // forwarding-restricted messages.
        for (int i = 0; i < loaded.size() && picked.size() < max; i++) {
            MessageObject m = loaded.get(i);
            if (m == null || m.getId() <= 0 || m.getId() > upToId || m.messageOwner == null
                    || m.messageOwner instanceof TLRPC.TL_messageService
                    || m.messageOwner.noforwards) {
                continue;
            }
            String text = textOf(m);
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            JSONObject item = WangpaiModules.params("msgId", m.getId(),
                    "text", text.length() > 2000 ? text.substring(0, 2000) : text);
            picked.add(item);
        }
        JSONArray out = new JSONArray();
        // Reversing the list flips the scan order before sending, so picked ids 50, 49, 48 are
        // sent as 48, 49, 50.
        for (int i = picked.size() - 1; i >= 0; i--) {
            out.put(picked.get(i));
        }
        return out;
    }

    /** Peer key for the chat ("user:", "chat:" or "channel:" plus id); null for
     *  secret chats, unknown chats and chats with forwarding restricted. */
    private static String peerOf(ChatActivity chat) {
        long dialogId = chat.getDialogId();
        // Secret chats are rejected before the sign test, so their ids never reach the user or
        // chat branches.
        if (DialogObject.isEncryptedDialog(dialogId)) {
            return null;
        }
        // A positive dialog id is a user and is used as is. A negative one is a group or channel
        // whose chat id is its negation: dialogId -123 looks up chat 123 and yields "chat:123" or
        // "channel:123".
        if (dialogId > 0) {
            return "user:" + dialogId;
        }
        TLRPC.Chat c = MessagesController.getInstance(chat.getCurrentAccount()).getChat(-dialogId);
        // An unknown chat, or one with forwarding restricted, yields null, which removes the smart
        // reply, summary and task entries from forMessage.
        if (c == null || c.noforwards) {
            return null;
        }
        return (ChatObject.isChannel(c) ? "channel:" : "chat:") + -dialogId;
    }

    private static void run(BaseFragment f, String feature, JSONObject request,
                            WangpaiModuleUi.Result ok) {
        // Every feature call goes through this one method; the feature name is sent alongside the
        // feature-specific request object.
        WangpaiModuleUi.call(f, "wpx_ai_run", WangpaiModules.params(
                "feature", feature, "request", request), ok);
    }

    private static void textResult(BaseFragment f, String title, String text,
                                   Consumer<CharSequence> insert) {
        // For plain results such as rewrite and translate, the shown text and the inserted or
        // copied value are the same.
        textResult(f, title, text, text, insert);
    }

    private static void textResult(BaseFragment f, String title, String shown, String value,
                                   Consumer<CharSequence> insert) {
        // Without an insert callback, as in the hub try-out, the result is only offered as
        // copyable text.
        if (insert == null) {
            WangpaiModuleUi.copyable(f, title, shown, value);
            return;
        }
        WangpaiModuleUi.menu(f, title, shown, new CharSequence[]{
                LocaleController.getString(R.string.WangpaiAiInsert),
                LocaleController.getString(R.string.Copy)
        }, i -> {
            // Index 0 inserts the value into the input; any other index opens the value alone as
            // copyable text, without the extra shown content.
            if (i == 0) {
                insert.accept(value);
            } else {
                WangpaiModuleUi.copyable(f, title, value, value);
            }
        });
    }
}
