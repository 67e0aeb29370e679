// Host stand-in: the bot method the project's custom calls travel in.
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class TL_bots {
    public static class invokeWebViewCustomMethod extends TLObject {
        public TLRPC.InputUser bot;
        public String custom_method;
        public TLRPC.TL_dataJSON params;
    }
}
