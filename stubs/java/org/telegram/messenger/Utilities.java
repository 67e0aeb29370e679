// Host stand-in: the messenger's shared utilities.
package org.telegram.messenger;

import java.security.SecureRandom;

public class Utilities {
    public static final SecureRandom random = new SecureRandom();
}
