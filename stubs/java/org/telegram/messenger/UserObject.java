// Host stand-in: the messenger's user rules.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class UserObject {
    public static boolean isService(long userId) {
        return userId == 777000 || userId == 333000 || userId == 42777;
    }

    /**
     * Only the deleted flag is checked in this stub; the messenger also counts an empty user as
     * deleted.
     */
    public static boolean isDeleted(TLRPC.User user) {
        return user == null || user.deleted;
    }

    public static boolean isContact(TLRPC.User user) {
        return user != null && user.contact;
    }
}
