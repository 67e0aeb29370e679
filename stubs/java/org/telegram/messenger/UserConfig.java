// Host stand-in: the messenger's per-account login state, read from the world's "self".
package org.telegram.messenger;

import android.util.SparseArray;

import org.json.JSONObject;

public class UserConfig {
    public static int selectedAccount;
    private static final SparseArray<UserConfig> INSTANCES = new SparseArray<>();

    public boolean filtersLoaded;
    private long clientUserId;
    private boolean activated;

    public static UserConfig getInstance(int account) {
        UserConfig config = INSTANCES.get(account);
        if (config == null) {
            config = new UserConfig();
            JSONObject world = HostWorld.get();
            JSONObject self = account == 0 ? world.optJSONObject("self") : null;
            if (self != null) {
                config.clientUserId = self.optLong("id");
                config.activated = self.optBoolean("activated", true);
            }
            config.filtersLoaded = world.has("filters");
            INSTANCES.put(account, config);
        }
        return config;
    }

    static void reset() {
        INSTANCES.clear();
        selectedAccount = 0;
    }

    public long getClientUserId() {
        return clientUserId;
    }

    /**
     * A flag of its own in this stub; the messenger counts an account activated whenever its
     * current user is set.
     */
    public boolean isClientActivated() {
        return activated;
    }

    /** Called by the login flow once the second factor is verified. */
    public void setClientActivated(boolean activated) {
        this.activated = activated;
    }

    void clearConfig() {
        clientUserId = 0;
        activated = false;
    }
}
