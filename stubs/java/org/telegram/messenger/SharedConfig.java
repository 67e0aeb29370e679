// Host stand-in: the messenger's global settings: the saved proxies (kept in the global main
// settings, as the proxy hub writes them) and the app passcode, kept only as a salted hash.
package org.telegram.messenger;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Objects;

import org.telegram.tgnet.ConnectionsManager;

public class SharedConfig {
    public static class ProxyInfo {
        public String address;
        public int port;
        public String username;
        public String password;
        public String secret;
        public long ping;
        public boolean available;
        public long availableCheckTime;

        public ProxyInfo(String address, int port, String username, String password, String secret) {
            this.address = address;
            this.port = port;
            this.username = username;
            this.password = password;
            this.secret = secret;
        }

        boolean sameAs(ProxyInfo other) {
            return address.equals(other.address) && port == other.port && Objects.equals(username, other.username)
                    && Objects.equals(password, other.password) && Objects.equals(secret, other.secret);
        }
    }

    public static final ArrayList<ProxyInfo> proxyList = new ArrayList<>();
    public static ProxyInfo currentProxy;
    public static String passcodeHash = "";
    private static String passcodeSalt = "";
    public static boolean useFingerprintLock;

    static void reset(String passcode) {
        proxyList.clear();
        currentProxy = null;
        passcodeSalt = Long.toHexString(Utilities.random.nextLong());
        passcodeHash = passcode.isEmpty() ? "" : hash(passcode);
    }

    private static String hash(String passcode) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((passcodeSalt + passcode).getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPasscode(String passcode) {
        return !passcodeHash.isEmpty() && passcodeHash.equals(hash(passcode));
    }

    public static boolean isProxyEnabled() {
        return currentProxy != null && MessagesController.getGlobalMainSettings().getBoolean("proxy_enabled", false);
    }

    /**
     * Nothing is persisted in this stub; the messenger's addProxy and deleteProxy save the proxy
     * list to settings after each change.
     */
    public static ProxyInfo addProxy(ProxyInfo proxy) {
        for (ProxyInfo saved : proxyList) if (saved.sameAs(proxy)) return saved;
        proxyList.add(proxy);
        return proxy;
    }

    public static void deleteProxy(ProxyInfo proxy) {
        proxyList.remove(proxy);
        if (currentProxy == proxy) {
            currentProxy = null;
            SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
            editor.putBoolean("proxy_enabled", false).remove("proxy_ip").remove("proxy_port").commit();
            ConnectionsManager.setProxySettings(false, "", 0, "", "", "");
        }
    }
}
