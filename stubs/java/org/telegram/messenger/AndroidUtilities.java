// Host stand-in: the messenger's UI-thread and display helpers.
package org.telegram.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

public class AndroidUtilities {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static int dp(float value) {
        return value == 0 ? 0 : (int) Math.ceil(ApplicationLoader.applicationContext.getResources().getDisplayMetrics().density * value);
    }

    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", size / 1024.0 / 1024.0);
        return String.format(Locale.US, "%.1f GB", size / 1024.0 / 1024.0 / 1024.0);
    }

    public static void hideKeyboard(View view) {
        // A null view throws here, whereas the messenger's version returns early on null.
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
