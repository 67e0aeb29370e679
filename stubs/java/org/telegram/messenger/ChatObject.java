// Host stand-in: the messenger's chat rules. Supergroups are channels that are megagroups.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class ChatObject {
    public static boolean isChannel(TLRPC.Chat chat) {
        return chat != null && (chat.channel || chat.megagroup);
    }
}
