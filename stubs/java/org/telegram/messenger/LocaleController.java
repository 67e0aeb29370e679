// Host stand-in: the messenger's localisation, reading the app's string resources.
package org.telegram.messenger;

import java.util.Locale;

public class LocaleController {
    private static final LocaleController INSTANCE = new LocaleController();

    public static LocaleController getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the app's resources only in this stub; the messenger's getString prefers the strings
     * of its installed language pack.
     */
    public static String getString(int resId) {
        return ApplicationLoader.applicationContext.getString(resId);
    }

    public Locale getCurrentLocale() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().getLocales().get(0);
    }
}
