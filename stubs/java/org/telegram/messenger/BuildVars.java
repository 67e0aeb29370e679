// Host stand-in: the messenger's build constants.
package org.telegram.messenger;

import org.telegram.messenger.regular.BuildConfig;

public class BuildVars {
    public static final String BUILD_VERSION_STRING = BuildConfig.VERSION_NAME;
}
