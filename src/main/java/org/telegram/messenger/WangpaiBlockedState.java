package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The blocked session that the host stored in the app's preferences when the server reported the
 * block: the account, the kind ("frozen" or "banned") and the appeal token.
 */
public final class WangpaiBlockedState {
    private WangpaiBlockedState() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("wangpai_blocked", Context.MODE_PRIVATE);
    }

    public static boolean exists(Context context) {
        return !token(context).isEmpty();
    }

    public static String token(Context context) {
        return preferences(context).getString("token", "");
    }

    public static String kind(Context context) {
        return preferences(context).getString("kind", "frozen");
    }

    public static int account(Context context) {
        return preferences(context).getInt("account", 0);
    }

    public static void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    public static void setUntil(Context context, long until) {
        preferences(context).edit().putLong("until", until).apply();
    }
}
