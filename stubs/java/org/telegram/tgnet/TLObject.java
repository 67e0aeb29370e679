// Host stand-in: the messenger's base class of server objects.
package org.telegram.tgnet;

public class TLObject {
}
