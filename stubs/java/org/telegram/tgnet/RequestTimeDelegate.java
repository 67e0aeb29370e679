// Host stand-in: the answer callback of ConnectionsManager.checkProxy (milliseconds, or -1).
package org.telegram.tgnet;

public interface RequestTimeDelegate {
    void run(long time);
}
