// Host stand-in: the messenger's per-account cache of users, chats, dialogs, messages and folders,
// loaded from the world file.
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class MessagesController {
    public static class DialogFilter {
        public int id;
        public String name;
        public boolean locked;
        public ArrayList<Long> alwaysShow = new ArrayList<>();
    }

    private static final SparseArray<MessagesController> INSTANCES = new SparseArray<>();

    /** The top message of each dialog. */
    public final LongSparseArray<ArrayList<MessageObject>> dialogMessage = new LongSparseArray<>();
    private final int account;
    private final Map<Long, TLRPC.User> users = new HashMap<>();
    private final Map<Long, TLRPC.Chat> chats = new HashMap<>();
    private final ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    private final Map<Long, ArrayList<MessageObject>> messages = new HashMap<>();
    private final ArrayList<DialogFilter> dialogFilters = new ArrayList<>();
    private final ArrayList<Long> promoDialogs = new ArrayList<>();

    private MessagesController(int account) {
        this.account = account;
        JSONObject world = HostWorld.get();
        JSONObject self = world.optJSONObject("self");
        if (self != null) addUser(self);
        JSONArray list = world.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) addUser(list.optJSONObject(i));
        list = world.optJSONArray("chats");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            TLRPC.Chat chat = new TLRPC.Chat();
            chat.id = item.optLong("id");
            chat.title = item.optString("title");
            chat.channel = item.optBoolean("channel");
            chat.megagroup = item.optBoolean("megagroup");
            chat.noforwards = item.optBoolean("noforwards");
            chats.put(chat.id, chat);
        }
        JSONObject byDialog = world.optJSONObject("messages");
        JSONArray names = byDialog == null ? null : byDialog.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            long dialogId = Long.parseLong(names.optString(i));
            ArrayList<MessageObject> loaded = new ArrayList<>();
            list = byDialog.optJSONArray(names.optString(i));
            for (int j = 0; list != null && j < list.length(); j++) loaded.add(message(dialogId, list.optJSONObject(j)));
            // Newest first, as a chat holds its loaded messages.
            loaded.sort((a, b) -> Integer.compare(b.getId(), a.getId()));
            messages.put(dialogId, loaded);
        }
        list = world.optJSONArray("dialogs");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            dialog.id = item.optLong("id");
            dialog.unread_count = item.optInt("unread");
            dialog.unread_mentions_count = item.optInt("mentions");
            dialog.unread_mark = item.optBoolean("unread_mark");
            dialog.top_message = item.optInt("top_message");
            dialog.last_message_date = item.optInt("date");
            dialog.folder_id = item.optInt("folder_id");
            dialog.pinned = item.optBoolean("pinned");
            dialog.notify_settings.mute_until = item.optInt("mute_until");
            if (item.optBoolean("promo")) promoDialogs.add(dialog.id);
            dialogs.add(dialog);
            for (MessageObject message : messages.getOrDefault(dialog.id, new ArrayList<>())) {
                if (message.getId() == dialog.top_message) {
                    ArrayList<MessageObject> top = new ArrayList<>();
                    top.add(message);
                    dialogMessage.put(dialog.id, top);
                }
            }
        }
        list = world.optJSONArray("filters");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            DialogFilter filter = new DialogFilter();
            filter.id = item.optInt("id");
            filter.name = item.optString("name");
            filter.locked = item.optBoolean("locked");
            JSONArray include = item.optJSONArray("include");
            for (int j = 0; include != null && j < include.length(); j++) filter.alwaysShow.add(include.optLong(j));
            dialogFilters.add(filter);
        }
    }

    private void addUser(JSONObject item) {
        TLRPC.User user = new TLRPC.User();
        user.id = item.optLong("id");
        user.first_name = item.optString("name");
        user.bot = item.optBoolean("bot");
        user.contact = item.optBoolean("contact");
        user.deleted = item.optBoolean("deleted");
        users.put(user.id, user);
    }

    private MessageObject message(long dialogId, JSONObject item) {
        TLRPC.Message message = item.optBoolean("service") ? new TLRPC.TL_messageService() : new TLRPC.TL_message();
        message.id = item.optInt("id");
        message.dialog_id = dialogId;
        message.date = item.optInt("date");
        message.message = item.optString("text");
        message.out = item.optBoolean("out");
        TLRPC.Chat chat = dialogId < 0 ? chats.get(-dialogId) : null;
        message.noforwards = item.optBoolean("noforwards") || chat != null && chat.noforwards;
        JSONObject document = item.optJSONObject("document");
        if (document != null) {
            message.media = new TLRPC.TL_messageMediaDocument();
            message.media.document = new TLRPC.Document();
            message.media.document.id = document.optLong("id");
            message.media.document.file_name = document.optString("name");
            message.media.document.mime_type = document.optString("mime");
            message.media.document.size = document.optLong("size");
            message.media.document.round_message = document.optBoolean("round");
        } else if (item.optBoolean("photo")) {
            message.media = new TLRPC.TL_messageMediaPhoto();
        } else if (item.optBoolean("webpage")) {
            message.media = new TLRPC.TL_messageMediaWebPage();
        }
        return new MessageObject(message);
    }

    public static MessagesController getInstance(int account) {
        MessagesController controller = INSTANCES.get(account);
        if (controller == null) INSTANCES.put(account, controller = new MessagesController(account));
        return controller;
    }

    static void reset() {
        INSTANCES.clear();
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public TLRPC.User getUser(Long id) {
        return users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return chats.get(id);
    }

    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        return dialogs;
    }

    public TLRPC.Dialog getDialog(long dialogId) {
        for (TLRPC.Dialog dialog : dialogs) if (dialog.id == dialogId) return dialog;
        return null;
    }

    /** The chat's loaded messages, newest first. */
    public ArrayList<MessageObject> getMessages(long dialogId) {
        return messages.getOrDefault(dialogId, new ArrayList<>());
    }

    public ArrayList<DialogFilter> getDialogFilters() {
        return dialogFilters;
    }

    /**
     * No access hash is set on the peer in this stub; the messenger copies it from the cached user
     * or channel.
     */
    public TLRPC.InputPeer getInputPeer(long dialogId) {
        TLRPC.InputPeer peer;
        if (DialogObject.isUserDialog(dialogId) && users.containsKey(dialogId)) {
            peer = new TLRPC.TL_inputPeerUser();
            peer.user_id = dialogId;
        } else if (DialogObject.isChatDialog(dialogId) && chats.containsKey(-dialogId)) {
            peer = ChatObject.isChannel(chats.get(-dialogId)) ? new TLRPC.TL_inputPeerChannel() : new TLRPC.TL_inputPeerChat();
            if (peer instanceof TLRPC.TL_inputPeerChannel) peer.channel_id = -dialogId; else peer.chat_id = -dialogId;
        } else {
            peer = new TLRPC.TL_inputPeerEmpty();
        }
        return peer;
    }

    /** Scheduled messages of the own chat go to the self peer. */
    public TLRPC.InputPeer getScheduledInputPeer(long dialogId) {
        TLRPC.InputPeer peer = dialogId == UserConfig.getInstance(account).getClientUserId() ? new TLRPC.TL_inputPeerSelf() : getInputPeer(dialogId);
        if (peer instanceof TLRPC.TL_inputPeerSelf) peer.user_id = dialogId;
        return peer;
    }

    /**
     * Reads only the dialog's mute_until in this stub; the messenger decides from the per-dialog
     * notification settings it keeps in preferences.
     */
    public boolean isDialogMuted(long dialogId, long topicId) {
        TLRPC.Dialog dialog = getDialog(dialogId);
        return dialog != null && dialog.notify_settings.mute_until > ConnectionsManager.getInstance(account).getCurrentTime();
    }

    public boolean isPromoDialog(long dialogId, boolean checkLeft) {
        return promoDialogs.contains(dialogId);
    }

    /**
     * Only folder moves are applied in this stub, at once; the messenger's processUpdates handles
     * every update type.
     */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        for (TLRPC.Update update : updates.updates) {
            if (!(update instanceof TLRPC.TL_updateFolderPeers)) continue;
            for (TLRPC.TL_inputFolderPeer peer : ((TLRPC.TL_updateFolderPeers) update).folder_peers) {
                TLRPC.Dialog dialog = getDialog(DialogObject.getPeerDialogId(peer.peer));
                if (dialog != null) dialog.folder_id = peer.folder_id;
            }
        }
    }

    /**
     * Only checks that the user or chat is cached in this stub; the messenger instead fetches an
     * uncached one from the server, showing progress in the given fragment.
     */
    public boolean checkCanOpenChat(Bundle args, BaseFragment fragment) {
        return args.getLong("user_id") != 0 ? users.containsKey(args.getLong("user_id")) : chats.containsKey(args.getLong("chat_id"));
    }

    /** Reloads the folders from the server. */
    public void loadRemoteFilters(boolean force) {
        ConnectionsManager.getInstance(account).sendRequest(new TLRPC.TL_messages_getDialogFilters(), (response, error) -> {
            if (!(response instanceof TLRPC.TL_messages_dialogFilters)) return;
            ArrayList<DialogFilter> loaded = new ArrayList<>();
            for (TLRPC.DialogFilter remote : ((TLRPC.TL_messages_dialogFilters) response).filters) {
                DialogFilter filter = new DialogFilter();
                filter.id = remote.id;
                filter.name = remote.title;
                for (DialogFilter old : dialogFilters) if (old.id == remote.id) filter.locked = old.locked;
                for (TLRPC.InputPeer peer : remote.pinned_peers) filter.alwaysShow.add(DialogObject.getPeerDialogId(peer));
                for (TLRPC.InputPeer peer : remote.include_peers) filter.alwaysShow.add(DialogObject.getPeerDialogId(peer));
                loaded.add(filter);
            }
            dialogFilters.clear();
            dialogFilters.addAll(loaded);
        });
    }

    /**
     * Only clears the login state in this stub; the messenger also logs out on the server and
     * wipes the account's local data.
     */
    public void performLogout(int type) {
        UserConfig.getInstance(account).clearConfig();
    }
}
