// Host stand-in: the account methods for a peer's notify settings.
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class TL_account {
    public static class getNotifySettings extends TLObject {
        public TLRPC.InputNotifyPeer peer;
    }

    public static class updateNotifySettings extends TLObject {
        public TLRPC.InputNotifyPeer peer;
        public TLRPC.TL_inputPeerNotifySettings settings;
    }
}
