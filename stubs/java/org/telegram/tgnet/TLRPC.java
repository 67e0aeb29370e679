// Host stand-in: the messenger's server object classes, with the fields the project reads and
// writes. The server itself is not rebuilt; ConnectionsManager answers these from the world file.
package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * These are plain field holders: unlike the messenger's TLRPC, no class here has a constructor id
 * or methods to serialize or read itself.
 */
public class TLRPC {

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class TL_dataJSON extends TLObject {
        public String data;
    }

    public static class TL_boolTrue extends TLObject {
    }

    public static class InputUser extends TLObject {
    }

    public static class TL_inputUserSelf extends InputUser {
    }

    public static class InputPeer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    public static class TL_inputPeerSelf extends InputPeer {
    }

    public static class TL_inputPeerUser extends InputPeer {
    }

    public static class TL_inputPeerChat extends InputPeer {
    }

    public static class TL_inputPeerChannel extends InputPeer {
    }

    public static class InputNotifyPeer extends TLObject {
        public InputPeer peer;
    }

    public static class TL_inputNotifyPeer extends InputNotifyPeer {
    }

    public static class PeerNotifySettings extends TLObject {
        public int flags;
        public int mute_until;
    }

    public static class TL_peerNotifySettings extends PeerNotifySettings {
    }

    public static class TL_inputPeerNotifySettings extends TLObject {
        public int flags;
        public int mute_until;
    }

    public static class User extends TLObject {
        public long id;
        public String first_name;
        public boolean bot;
        public boolean contact;
        public boolean deleted;
    }

    public static class Chat extends TLObject {
        public long id;
        public String title;
        /** A broadcast channel or a supergroup; basic groups have neither flag. */
        public boolean channel;
        public boolean megagroup;
        public boolean noforwards;
    }

    public static class Dialog extends TLObject {
        public long id;
        public int unread_count;
        public int unread_mentions_count;
        public boolean unread_mark;
        public int top_message;
        public int last_message_date;
        public int folder_id;
        public boolean pinned;
        /**
         * Starts as an empty settings object here, while the messenger's field starts null.
         */
        public PeerNotifySettings notify_settings = new TL_peerNotifySettings();
    }

    public static class DialogFilter extends TLObject {
        public int id;
        public String title;
        public ArrayList<InputPeer> pinned_peers = new ArrayList<>();
        public ArrayList<InputPeer> include_peers = new ArrayList<>();
        public ArrayList<InputPeer> exclude_peers = new ArrayList<>();
    }

    public static class TL_dialogFilter extends DialogFilter {
    }

    public static class Document extends TLObject {
        public long id;
        public String file_name;
        public String mime_type;
        public long size;
        public boolean round_message;
    }

    public static class MessageMedia extends TLObject {
        public Document document;
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class TL_messageMediaWebPage extends MessageMedia {
    }

    public static class Message extends TLObject {
        public int id;
        public long dialog_id;
        public int date;
        public String message;
        public boolean out;
        public boolean noforwards;
        /**
         * Starts as empty media here, so media is not null unless set so; in the messenger's class
         * this field starts null.
         */
        public MessageMedia media = new TL_messageMediaEmpty();
    }

    public static class TL_message extends Message {
    }

    public static class TL_messageEmpty extends Message {
    }

    public static class TL_messageService extends Message {
    }

    public static class Update extends TLObject {
    }

    public static class TL_updateNewScheduledMessage extends Update {
        public Message message;
    }

    public static class TL_updateFolderPeers extends Update {
        public ArrayList<TL_inputFolderPeer> folder_peers = new ArrayList<>();
    }

    public static class Updates extends TLObject {
        public ArrayList<Update> updates = new ArrayList<>();
    }

    public static class TL_updates extends Updates {
    }

    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    public static class TL_messages_dialogFilters extends TLObject {
        public ArrayList<DialogFilter> filters = new ArrayList<>();
    }

    public static class TL_messages_getDialogFilters extends TLObject {
    }

    public static class TL_messages_updateDialogFilter extends TLObject {
        public int flags;
        public int id;
        public DialogFilter filter;
    }

    public static class TL_messages_sendMessage extends TLObject {
        public int flags;
        public boolean no_webpage;
        public InputPeer peer;
        public String message;
        public long random_id;
        public int schedule_date;
    }

    public static class TL_messages_getScheduledMessages extends TLObject {
        public InputPeer peer;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_messages_deleteScheduledMessages extends TLObject {
        public InputPeer peer;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_inputFolderPeer extends TLObject {
        public InputPeer peer;
        public int folder_id;
    }

    public static class TL_folders_editPeerFolders extends TLObject {
        public ArrayList<TL_inputFolderPeer> folder_peers = new ArrayList<>();
    }
}
