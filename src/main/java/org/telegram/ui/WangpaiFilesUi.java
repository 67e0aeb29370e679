/*
 * Keeps a per-account library of saved message documents and lets the user file, browse, search,
 * tag, version, share, move and remove entries in a folder tree. Each action sends a named
 * "wpx_file_*" request through WangpaiModuleUi.call with a JSONObject of parameters, and the next
 * dialog opens from that request's callback, so each screen is reached through a chain of
 * callbacks. Folder trees arrive nested and are flattened into two parallel lists, so a chosen row
 * index is also the index of its folder id. Two static maps keyed by account and id remember tag
 * names and share ids created during this process, and detail and revokeShare read them back.
 */
package org.telegram.ui;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiModules;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

final class WangpaiFilesUi {
    /**
     * Page size sent as "limit". A page with exactly 50 entries is taken to mean more may follow,
     * so when the total is a multiple of 50 the last "more" row opens a page that shows the empty
     * text.
     */
    private static final int PAGE = 50;
    /**
     * Maps "account:tagId" to a display name. Only createTags fills it, so detail shows a generic
     * tag label for any id it has not seen.
     */
    private static final HashMap<String, String> TAG_NAMES = new HashMap<>();
    /**
     * Maps "account:fileId" to the ids of shares that share() created for that file. revokeShare
     * lists these ids and removes each one once its revoke succeeds.
     */
    private static final HashMap<String, ArrayList<Long>> SHARES = new HashMap<>();

    /**
     * Receives the chosen folder id, where 0 stands for the root row.
     */
    private interface FolderPick { void pick(long folder); }

    private WangpaiFilesUi() {}

    /**
     * Each check guards the next one in the chain, so a null message, owner or document gives
     * false instead of throwing. The message must have a positive id, a document with a nonzero
     * id, and a dialog that is not encrypted.
     */
    static boolean supports(MessageObject messageObject) {
        return messageObject != null && messageObject.messageOwner != null && messageObject.getId() > 0 && messageObject.getDocument() != null
            && messageObject.getDocument().id != 0 && !DialogObject.isEncryptedDialog(messageObject.getDialogId());
    }

    /**
     * Returns quietly for unsupported messages, then asks for a folder and sends the document's
     * metadata with that folder id to "wpx_file_add".
     */
    static void addMessage(BaseFragment parent, MessageObject messageObject, long dialogId) {
        if (!supports(messageObject)) return;
        TLRPC.Document document = messageObject.getDocument();
        String name = FileLoader.getDocumentFileName(document);
        // A document with no file name is stored under a localized "unnamed" label, so the request
        // never carries an empty name.
        if (TextUtils.isEmpty(name)) name = LocaleController.getString(R.string.WangpaiB1UnnamedFile);
        // The lambda needs an effectively final copy because name may be reassigned on the line
        // above.
        String fileName = name;
        pickFolder(parent, LocaleController.getString(R.string.WangpaiFilesAddTo), true, folder -> {
            // peer and doc_id are sent as decimal strings, while msg_id, size and folder are sent
            // as numbers. A null mime type is sent as an empty string.
            JSONObject params = WangpaiModules.params("peer", String.valueOf(dialogId), "msg_id", messageObject.getId(), "doc_id",
                String.valueOf(document.id), "name", fileName, "mime", document.mime_type == null ? "" : document.mime_type,
                "size", document.size, "folder", folder);
            WangpaiModuleUi.call(parent, "wpx_file_add", params, result -> WangpaiModuleUi.toast(parent, LocaleController.getString(R.string.WangpaiFilesAdded)));
        });
    }

    /**
     * Opens the top menu. The order of the rows fixes the index checks in the callback: 0 all, 1
     * by folder, 2 search, 3 folders, 4 duplicates, 5 stats, and any other index shows the how-to.
     */
    static void show(BaseFragment fragment) {
        CharSequence[] rows = {LocaleController.getString(R.string.WangpaiFilesAll), LocaleController.getString(R.string.WangpaiFilesByFolder),
            LocaleController.getString(R.string.WangpaiFilesSearch), LocaleController.getString(R.string.WangpaiFilesFolders),
            LocaleController.getString(R.string.WangpaiFilesDuplicates), LocaleController.getString(R.string.WangpaiFilesStats),
            LocaleController.getString(R.string.WangpaiAlphaHow)};
        WangpaiModuleUi.menu(fragment, LocaleController.getString(R.string.WangpaiFilesTitle), LocaleController.getString(R.string.WangpaiFilesAbout), rows, which -> {
            if (which == 0) list(fragment, new JSONObject(), 0, LocaleController.getString(R.string.WangpaiFilesAll));
            else if (which == 1) pickFolder(fragment, LocaleController.getString(R.string.WangpaiFilesByFolder), false,
                folder -> list(fragment, WangpaiModules.params("folder", folder), 0, LocaleController.getString(R.string.WangpaiFilesByFolder)));
            else if (which == 2) WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiFilesSearch), null,
                new WangpaiModuleUi.Field[]{WangpaiModuleUi.Field.text(LocaleController.getString(R.string.WangpaiFilesSearchHint), "", 100)}, values -> {
                    // An empty query does nothing. Otherwise the query text is both the "q" filter
                    // and the list title.
                    if (!values[0].isEmpty()) list(fragment, WangpaiModules.params("q", values[0]), 0, values[0]);
                });
            else if (which == 3) folders(fragment);
            else if (which == 4) duplicates(fragment);
            else if (which == 5) stats(fragment);
            else WangpaiModuleUi.showHowTo(fragment, R.string.WangpaiFilesTitle, R.string.WangpaiB1FilesTip);
        });
        // This call runs every time the menu opens, right after the menu call, using the "files"
        // key.
        WangpaiModuleUi.firstUseTip(fragment, "files", R.string.WangpaiFilesTitle, R.string.WangpaiB1FilesTip);
    }

    /**
     * Fetches the folder tree and builds a choice list whose row 0 is always the root, with id 0.
     * The root row is added even when allowRoot is false.
     */
    private static void pickFolder(BaseFragment fragment, String title, boolean allowRoot, FolderPick callback) {
        WangpaiModuleUi.call(fragment, "wpx_file_tree", new JSONObject(), result -> {
            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<CharSequence> rows = new ArrayList<>();
            ids.add(0L);
            rows.add(LocaleController.getString(R.string.WangpaiFilesRoot));
            flatten(result.optJSONArray("tree"), 0, ids, rows);
            // allowRoot only enables a shortcut: if the tree has no folders, the root is picked at
            // once and no dialog is shown.
            if (allowRoot && ids.size() == 1) { callback.pick(0); return; }
            // ids and rows have the same length, so the chosen row index selects its folder id
            // directly.
            WangpaiModuleUi.list(fragment, title, WangpaiModuleUi.rows(rows), "", which -> callback.pick(ids.get(which)));
        });
    }

    /**
     * Walks the tree depth-first, parents before children, and indents each row by four spaces per
     * level. Example: a tree of A (id 5) holding B (id 7), after a root row, gives ids [0, 5, 7]
     * and rows [Root, "📁 A", "    📁 B"].
     */
    private static void flatten(JSONArray nodes, int level, ArrayList<Long> ids, ArrayList<CharSequence> rows) {
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            // A null node adds nothing to either list, which keeps ids and rows aligned.
            if (node == null) continue;
            StringBuilder prefix = new StringBuilder();
            for (int j = 0; j < level; j++) prefix.append("    ");
            // A node with no id gets 0, the same id as the root row.
            ids.add(node.optLong("id"));
            rows.add(prefix.append("📁 ").append(node.optString("name")).toString());
            flatten(node.optJSONArray("children"), level + 1, ids, rows);
        }
    }

    /**
     * Lists one page of files matching filter, starting at offset. A final "more" row reopens this
     * method for the next page with the same filter and title.
     */
    private static void list(BaseFragment fragment, JSONObject filter, int offset, String title) {
        JSONObject params;
        // Copying the filter by serializing and parsing it means adding limit and offset never
        // changes the caller's object, which is reused for later pages. If the copy fails, nothing
        // is shown.
        try { params = new JSONObject(filter.toString()); params.put("limit", PAGE); params.put("offset", offset); }
        catch (Exception ignored) { return; }
        WangpaiModuleUi.call(fragment, "wpx_file_list", params, result -> {
            JSONArray files = result.optJSONArray("files");
            ArrayList<JSONObject> items = new ArrayList<>();
            ArrayList<CharSequence> rows = new ArrayList<>();
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                if (file == null) continue;
                items.add(file);
                // Each row is the name and the formatted size on two lines. items keeps the full
                // JSON objects at the same indices for the detail view.
                rows.add(file.optString("name") + "\n" + AndroidUtilities.formatFileSize(file.optLong("size")));
            }
            boolean more = items.size() == PAGE;
            if (more) rows.add(LocaleController.getString(R.string.WangpaiFilesMore));
            // An index past the file entries can only be the "more" row, which opens the next
            // page. Offsets go 0, 50, 100 and so on, each page in a new list dialog.
            WangpaiModuleUi.list(fragment, title, WangpaiModuleUi.rows(rows), LocaleController.getString(R.string.WangpaiB1FilesEmpty), which -> {
                if (which < items.size()) detail(fragment, items.get(which));
                else list(fragment, filter, offset + PAGE, title);
            });
        });
    }

    /**
     * The account number prefix keeps equal tag ids from different accounts apart, e.g. account 1
     * and tag 42 give "1:42".
     */
    private static String tagKey(BaseFragment fragment, long tagId) { return fragment.getCurrentAccount() + ":" + tagId; }

    /**
     * Builds a summary of size, mime, version, tags and date, then shows an action menu. The
     * indices 0 to 5 map to open, move, tags, versions, share and revoke, and any other index
     * means remove.
     */
    private static void detail(BaseFragment fragment, JSONObject file) {
        long fileId = file.optLong("id");
        StringBuilder message = new StringBuilder();
        message.append(AndroidUtilities.formatFileSize(file.optLong("size"))).append(" · ").append(file.optString("mime"));
        // Files with no "version" field are shown as version 1.
        message.append("\n").append(LocaleController.getString(R.string.WangpaiFilesVersion)).append(" ").append(file.optInt("version", 1));
        JSONArray tags = file.optJSONArray("tags");
        if (tags != null && tags.length() > 0) {
            message.append("\n").append(LocaleController.getString(R.string.WangpaiFilesTags)).append(":");
            for (int i = 0; i < tags.length(); i++) {
                // Tag ids are turned into names only from TAG_NAMES, so tags created in an earlier
                // run or from elsewhere show the generic label.
                String name = TAG_NAMES.get(tagKey(fragment, tags.optLong(i)));
                message.append(" #").append(name != null ? name : LocaleController.getString(R.string.WangpaiB1Tag));
            }
        }
        // The date line appears only when the file has "addedAt".
        if (file.has("addedAt")) message.append("\n").append(WangpaiModuleUi.time(file.optLong("addedAt")));
        CharSequence[] rows = {LocaleController.getString(R.string.WangpaiFilesOpenMessage), LocaleController.getString(R.string.WangpaiFilesMove),
            LocaleController.getString(R.string.WangpaiFilesSetTags), LocaleController.getString(R.string.WangpaiFilesVersions),
            LocaleController.getString(R.string.WangpaiFilesShare), LocaleController.getString(R.string.WangpaiFilesRevokeShare),
            LocaleController.getString(R.string.WangpaiFilesRemove)};
        WangpaiModuleUi.menu(fragment, file.optString("name"), message, rows, which -> {
            if (which == 0) openMessage(fragment, file.optString("peer"), file.optInt("msgId"));
            else if (which == 1) pickFolder(fragment, LocaleController.getString(R.string.WangpaiFilesMove), false,
                folder -> WangpaiModuleUi.call(fragment, "wpx_file_move", WangpaiModules.params("id", fileId, "folder", folder),
                    result -> WangpaiModuleUi.toast(fragment, LocaleController.getString(R.string.WangpaiFilesDone))));
            else if (which == 2) setTags(fragment, fileId);
            else if (which == 3) WangpaiModuleUi.call(fragment, "wpx_file_versions", WangpaiModules.params("id", fileId), result -> {
                // Lists every version returned, with its number, name and size. Choosing one opens
                // the chat message that holds that version.
                JSONArray files = result.optJSONArray("files");
                ArrayList<JSONObject> items = new ArrayList<>();
                ArrayList<CharSequence> versionRows = new ArrayList<>();
                for (int i = 0; files != null && i < files.length(); i++) {
                    JSONObject version = files.optJSONObject(i);
                    if (version == null) continue;
                    items.add(version);
                    versionRows.add(LocaleController.getString(R.string.WangpaiFilesVersion) + " " + version.optInt("version") + " · " + version.optString("name") + "\n" + AndroidUtilities.formatFileSize(version.optLong("size")));
                }
                WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiFilesVersions), WangpaiModuleUi.rows(versionRows), LocaleController.getString(R.string.WangpaiB1NoVersions),
                    index -> openMessage(fragment, items.get(index).optString("peer"), items.get(index).optInt("msgId")));
            });
            else if (which == 4) share(fragment, fileId);
            else if (which == 5) revokeShare(fragment, fileId);
            else WangpaiModuleUi.confirm(fragment, LocaleController.getString(R.string.WangpaiFilesRemove), LocaleController.getString(R.string.WangpaiFilesRemoveNote),
                () -> WangpaiModuleUi.call(fragment, "wpx_file_remove", WangpaiModules.params("id", fileId), result -> WangpaiModuleUi.toast(fragment, LocaleController.getString(R.string.WangpaiFilesDone))));
        });
    }

    /**
     * Parses the peer text as a dialog id and opens the chat. A positive id becomes user_id, and
     * any other id becomes chat_id with its sign flipped, e.g. -100 gives chat_id 100. Text that
     * cannot be parsed opens nothing.
     */
    private static void openMessage(BaseFragment fragment, String peerText, int messageId) {
        long dialogId;
        try { dialogId = Long.parseLong(peerText); } catch (Exception ignored) { return; }
        Bundle args = new Bundle();
        if (dialogId > 0) args.putLong("user_id", dialogId); else args.putLong("chat_id", -dialogId);
        // Without a positive message id the chat opens without a message_id argument.
        if (messageId > 0) args.putInt("message_id", messageId);
        fragment.presentFragment(new ChatActivity(args));
    }

    private interface TagsDone { void done(JSONArray tags); }

    /**
     * Asks for tag names in one text field, creates or looks up each name in turn, then sends the
     * collected ids as the file's tags.
     */
    private static void setTags(BaseFragment fragment, long fileId) {
        WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiFilesSetTags), LocaleController.getString(R.string.WangpaiFilesTagsHelp),
            new WangpaiModuleUi.Field[]{WangpaiModuleUi.Field.text(LocaleController.getString(R.string.WangpaiFilesTagsHint), "", 300)}, values -> {
                ArrayList<String> names = new ArrayList<>();
                // Splits on ASCII commas, full-width commas, '#' and whitespace, drops empty
                // pieces such as the one a leading '#' makes, and drops repeats in order. Example:
                // "#work, urgent work" gives [work, urgent].
                for (String raw : values[0].split("[,，#\\s]+")) if (!raw.isEmpty() && !names.contains(raw)) names.add(raw);
                // If no names remain, createTags calls back at once and the request is sent with
                // an empty tag array.
                createTags(fragment, names, 0, new JSONArray(), tags -> WangpaiModuleUi.call(fragment, "wpx_file_tags", WangpaiModules.params("id", fileId, "tags", tags),
                    result -> WangpaiModuleUi.toast(fragment, LocaleController.getString(R.string.WangpaiFilesDone))));
            });
    }

    /**
     * Sends one "wpx_file_tag_create" per name, in order. It starts the next request only from the
     * previous one's callback, so callback.done runs once, after the last reply, with the ids in
     * input order.
     */
    private static void createTags(BaseFragment fragment, ArrayList<String> names, int index, JSONArray ids, TagsDone callback) {
        // Ends the recursion, and also covers an empty name list on the first call.
        if (index >= names.size()) { callback.done(ids); return; }
        WangpaiModuleUi.call(fragment, "wpx_file_tag_create", WangpaiModules.params("name", names.get(index)), result -> {
            // Stores the name returned by the server if there is one, or else the typed name, so
            // detail can show the tag later.
            long tagId = result.optLong("id"); TAG_NAMES.put(tagKey(fragment, tagId), result.optString("name", names.get(index))); ids.put(tagId);
            createTags(fragment, names, index + 1, ids, callback);
        });
    }

    private static void share(BaseFragment fragment, long fileId) {
        // Lifetimes in seconds, matching the three rows by index: 3600 is 1 hour, 86400 is 24
        // hours and 604800 is 7 days.
        final int[] ttl = {3600, 86400, 604800};
        WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiFilesShareTtl), new CharSequence[]{
            LocaleController.getString(R.string.WangpaiFilesShare1h), LocaleController.getString(R.string.WangpaiFilesShare24h),
            LocaleController.getString(R.string.WangpaiFilesShare7d)}, "", ttlIndex -> WangpaiModuleUi.form(fragment,
            LocaleController.getString(R.string.WangpaiFilesShare), null, new WangpaiModuleUi.Field[]{WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiFilesShareMax), "")}, values -> {
                // An empty field sends 0. Any other text goes through WangpaiModuleUi.number with
                // 0 as the fallback.
                long max = values[0].isEmpty() ? 0 : WangpaiModuleUi.number(values[0], 0L);
                WangpaiModuleUi.call(fragment, "wpx_file_share", WangpaiModules.params("id", fileId, "ttl", ttl[ttlIndex], "max_downloads", max), result -> {
                    // Files the new share id under "account:fileId", creating the list the first
                    // time, so revokeShare can find it later.
                    String key = fragment.getCurrentAccount() + ":" + fileId; ArrayList<Long> ids = SHARES.get(key); if (ids == null) SHARES.put(key, ids = new ArrayList<>()); ids.add(result.optLong("id"));
                    // The token is shown with its expiry time and offered as the text to copy.
                    String token = result.optString("token");
                    WangpaiModuleUi.copyable(fragment, LocaleController.getString(R.string.WangpaiFilesShare), LocaleController.getString(R.string.WangpaiFilesShareOnce) + "\n\n" + token +
                        "\n\n" + LocaleController.getString(R.string.WangpaiFilesShareExpires) + " " + WangpaiModuleUi.time(result.optLong("expiresAt")), token);
                });
            }));
    }

    /**
     * Only shares recorded in SHARES during this process can be chosen. With none, an info dialog
     * is shown instead.
     */
    private static void revokeShare(BaseFragment fragment, long fileId) {
        ArrayList<Long> ids = SHARES.get(fragment.getCurrentAccount() + ":" + fileId);
        if (ids == null || ids.isEmpty()) { WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiFilesRevokeShare), LocaleController.getString(R.string.WangpaiFilesNoShares)); return; }
        ArrayList<CharSequence> rows = new ArrayList<>();
        // Rows are labeled by position, 1 to n, because only the ids are stored.
        for (int i = 0; i < ids.size(); i++) rows.add(LocaleController.getString(R.string.WangpaiFilesShare) + " " + (i + 1));
        WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiFilesRevokeShare), WangpaiModuleUi.rows(rows), "", which -> {
            long shareId = ids.get(which);
            WangpaiModuleUi.confirm(fragment, LocaleController.getString(R.string.WangpaiFilesRevokeShare), LocaleController.getString(R.string.WangpaiB1RevokeConfirm),
                () -> WangpaiModuleUi.call(fragment, "wpx_file_share_revoke", WangpaiModules.params("id", shareId), result -> {
                    // Passing Long.valueOf selects remove(Object), which removes the id by value.
                    // Passing a plain long would widen to remove(int) and remove by index instead.
                    ids.remove(Long.valueOf(shareId)); WangpaiModuleUi.toast(fragment, LocaleController.getString(R.string.WangpaiFilesDone)); }));
        });
    }

    /**
     * Folder manager built on the same flattened tree as pickFolder, except that row 0 creates a
     * new folder. Every successful create, move or delete reopens this screen so the tree is
     * fetched again.
     */
    private static void folders(BaseFragment fragment) {
        WangpaiModuleUi.call(fragment, "wpx_file_tree", new JSONObject(), result -> {
            // Row 0 is the "new folder" action, not a real folder.
            ArrayList<Long> ids = new ArrayList<>(); ArrayList<CharSequence> rows = new ArrayList<>(); ids.add(-1L);
            rows.add(LocaleController.getString(R.string.WangpaiFilesNewFolder)); flatten(result.optJSONArray("tree"), 0, ids, rows);
            WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiFilesFolders), WangpaiModuleUi.rows(rows), "", which -> {
                // The parent picker allows the root shortcut, so a new folder goes straight under
                // the root when no folders exist. An empty name sends nothing.
                if (which == 0) pickFolder(fragment, LocaleController.getString(R.string.WangpaiFilesParent), true, parent -> WangpaiModuleUi.form(fragment,
                    LocaleController.getString(R.string.WangpaiFilesNewFolder), null, new WangpaiModuleUi.Field[]{WangpaiModuleUi.Field.text(LocaleController.getString(R.string.WangpaiFilesFolderName), "", 64)}, values -> {
                        if (!values[0].isEmpty()) WangpaiModuleUi.call(fragment, "wpx_file_folder_create", WangpaiModules.params("name", values[0], "parent", parent), response -> folders(fragment));
                    }));
                else {
                    long folderId = ids.get(which);
                    // The row text is trimmed to drop the tree indentation before it is used as a
                    // title, but the folder icon stays.
                    WangpaiModuleUi.list(fragment, rows.get(which).toString().trim(), new CharSequence[]{LocaleController.getString(R.string.WangpaiFilesOpenFolder), LocaleController.getString(R.string.WangpaiFilesMoveFolder), LocaleController.getString(R.string.WangpaiFilesDeleteFolder)}, "", action -> {
                        // Opens the same paged file list, filtered to this folder.
                        if (action == 0) list(fragment, WangpaiModules.params("folder", folderId), 0, rows.get(which).toString().trim());
                        else if (action == 1) pickFolder(fragment, LocaleController.getString(R.string.WangpaiFilesParent), false,
                            parent -> WangpaiModuleUi.call(fragment, "wpx_file_folder_move", WangpaiModules.params("id", folderId, "parent", parent), response -> folders(fragment)));
                        else WangpaiModuleUi.confirm(fragment, LocaleController.getString(R.string.WangpaiFilesDeleteFolder), LocaleController.getString(R.string.WangpaiFilesDeleteFolderNote),
                            () -> WangpaiModuleUi.call(fragment, "wpx_file_folder_delete", WangpaiModules.params("id", folderId), response -> folders(fragment)));
                    });
                }
            });
        });
    }

    /**
     * Builds one text block per duplicate group, then shows them all in an info dialog with a
     * closing note.
     */
    private static void duplicates(BaseFragment fragment) {
        WangpaiModuleUi.call(fragment, "wpx_file_duplicates", new JSONObject(), result -> {
            JSONArray groups = result.optJSONArray("groups"); StringBuilder message = new StringBuilder();
            for (int i = 0; groups != null && i < groups.length(); i++) {
                // Skips null groups, and adds a blank line only between groups, never before the
                // first.
                JSONObject group = groups.optJSONObject(i); if (group == null) continue; if (message.length() > 0) message.append("\n\n");
                // Each header reads as size × count and then the reclaimable bytes, e.g. "2 MB × 3
                // · Reclaimable 4 MB". A group with no files array counts as 0.
                JSONArray files = group.optJSONArray("files"); message.append(AndroidUtilities.formatFileSize(group.optLong("size"))).append(" × ").append(files == null ? 0 : files.length())
                    .append(" · ").append(LocaleController.getString(R.string.WangpaiFilesReclaimable)).append(" ").append(AndroidUtilities.formatFileSize(group.optLong("reclaimable")));
                // Each file name is indented under its group, and a null entry adds an empty line.
                for (int j = 0; files != null && j < files.length(); j++) message.append("\n  ").append(files.optJSONObject(j) == null ? "" : files.optJSONObject(j).optString("name"));
            }
            // When no group added any text, the "no duplicates" message replaces the list and the
            // note.
            WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiFilesDuplicates), message.length() == 0
                ? LocaleController.getString(R.string.WangpaiFilesNoDuplicates) : message + "\n\n" + LocaleController.getString(R.string.WangpaiFilesDuplicatesNote));
        });
    }

    /**
     * Shows the total count and bytes, one line per kind in "byKind", and the duplicate bytes.
     */
    private static void stats(BaseFragment fragment) {
        WangpaiModuleUi.call(fragment, "wpx_file_analytics", new JSONObject(), result -> {
            JSONObject total = result.optJSONObject("total"); StringBuilder message = new StringBuilder();
            // When "total" is missing, the line reads 0 files and 0 bytes instead of failing.
            message.append(LocaleController.getString(R.string.WangpaiFilesTotal)).append(": ").append(total == null ? 0L : total.optLong("files")).append(" · ")
                .append(AndroidUtilities.formatFileSize(total == null ? 0L : total.optLong("bytes")));
            JSONObject kinds = result.optJSONObject("byKind"); JSONArray names = kinds == null ? null : kinds.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                // Kind names are printed as the server sends them. Keys whose value is not an
                // object are skipped.
                JSONObject value = kinds.optJSONObject(names.optString(i)); if (value != null) message.append("\n").append(names.optString(i)).append(": ").append(value.optLong("files")).append(" · ").append(AndroidUtilities.formatFileSize(value.optLong("bytes")));
            }
            // Always printed, and shows zero when "duplicateBytes" is missing.
            message.append("\n").append(LocaleController.getString(R.string.WangpaiFilesReclaimable)).append(": ").append(AndroidUtilities.formatFileSize(result.optLong("duplicateBytes")));
            WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiFilesStats), message);
        });
    }
}
