// Host stand-in: the messenger's application object.
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static volatile boolean mainInterfacePaused = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only sets the context, unlike the messenger's onCreate.
        applicationContext = this;
    }
}
