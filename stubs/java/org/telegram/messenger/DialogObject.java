// Host stand-in: the messenger's dialog id rules. Users are positive ids, chats negative ids, and
// secret chats positive ids with bit 62 set.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class DialogObject {
    private static final long ENCRYPTED_BIT = 1L << 62;

    public static boolean isEncryptedDialog(long dialogId) {
        return dialogId > 0 && (dialogId & ENCRYPTED_BIT) != 0;
    }

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0 && !isEncryptedDialog(dialogId);
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    public static long getPeerDialogId(TLRPC.InputPeer peer) {
        if (peer == null) return 0;
        if (peer.chat_id != 0) return -peer.chat_id;
        if (peer.channel_id != 0) return -peer.channel_id;
        return peer.user_id;
    }

    public static String getName(int account, long dialogId) {
        MessagesController controller = MessagesController.getInstance(account);
        if (isChatDialog(dialogId)) {
            TLRPC.Chat chat = controller.getChat(-dialogId);
            return chat == null ? "" : chat.title;
        }
        // This stub gives a user's first name alone, while the messenger builds the name from the
        // first and last names.
        TLRPC.User user = controller.getUser(dialogId);
        return user == null ? "" : user.first_name;
    }
}
