/*
 * Forwards proxy hub calls to WangpaiWpx and keeps each account's last successful
 * wpx_proxy_hub_config response in memory. In the global settings it stores a set of address:port
 * keys for proxies that came from a hub, plus one label for each key.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Caches proxy hub configuration and remembers which saved proxies came from a hub. */
public final class WangpaiProxyHub {
    private static final String KEYS = "proxy_hub_keys";

    /**
     * Maps account index to the config response. It lives only in memory and is written only after
     * a successful config call.
     */
    private static final SparseArray<JSONObject> CONFIG = new SparseArray<>();

    private WangpaiProxyHub() {
    }

    public interface Callback {
        void complete(JSONObject response, String error);
    }

    public static JSONObject cached(int account) {
        return CONFIG.get(account);
    }

    public static void request(int account, String method, JSONObject args, Callback callback) {
        WangpaiWpx.request(account, method, args, (response, error, retryable) -> {
            // Only the config method is cached; the callback receives every response, without the
            // retryable flag.
            if (error == null && response != null && "wpx_proxy_hub_config".equals(method)) {
                CONFIG.put(account, response);
            }
            callback.complete(response, error);
        });
    }

    /**
     * A saved proxy is identified by address and port alone, so two entries that differ only in
     * other settings share one mark and one label.
     */
    private static String key(SharedConfig.ProxyInfo info) {
        return info.address + ":" + info.port;
    }

    public static boolean isHub(SharedConfig.ProxyInfo info) {
        return info != null && MessagesController.getGlobalMainSettings()
                .getStringSet(KEYS, Collections.emptySet()).contains(key(info));
    }

    public static String label(SharedConfig.ProxyInfo info) {
        // Gives an empty string when no label was stored.
        return MessagesController.getGlobalMainSettings().getString("proxy_hub_label_" + key(info), "");
    }

    public static void setLabel(SharedConfig.ProxyInfo info, String label) {
        MessagesController.getGlobalMainSettings().edit()
                .putString("proxy_hub_label_" + key(info), label).apply();
    }

    public static void mark(SharedConfig.ProxyInfo info, boolean enabled) {
        SharedPreferences preferences = MessagesController.getGlobalMainSettings();
        // Edits a copy, since the set returned by SharedPreferences must not be modified.
        // Unmarking also removes the proxy's label.
        Set<String> keys = new HashSet<>(preferences.getStringSet(KEYS, Collections.emptySet()));
        String key = key(info);
        if (enabled) {
            keys.add(key);
        } else {
            keys.remove(key);
        }
        SharedPreferences.Editor editor = preferences.edit().putStringSet(KEYS, keys);
        if (!enabled) {
            editor.remove("proxy_hub_label_" + key(info));
        }
        editor.apply();
    }
}
