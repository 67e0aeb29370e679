// Host stand-in: a bare server vector.
package org.telegram.tgnet;

import java.util.ArrayList;

public class Vector extends TLObject {
    public final ArrayList<Object> objects = new ArrayList<>();
}
