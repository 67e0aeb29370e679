// Host stand-in: the world the host stand-ins run on, one JSON file named by the setting
// "wangpai.world" (a system property; default stubs/world.json). It describes the logged-in user,
// the chats, dialogs, messages and folders, the passcode and the server's side.
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;

public final class HostWorld {
    private static JSONObject world;

    private HostWorld() {
    }

    public static JSONObject get() {
        return world != null ? world : load();
    }

    /** Reads the world file again and seeds every host stand-in from it. */
    public static JSONObject load() {
        String path = System.getProperty("wangpai.world", "stubs/world.json");
        try {
            world = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the world file " + path, e);
        }
        UserConfig.reset();
        MessagesController.reset();
        NotificationCenter.reset();
        ConnectionsManager.reset(world);
        SharedConfig.reset(world.optString("passcode"));
        Context context = ApplicationLoader.applicationContext;
        // A new world is a fresh install: the host's saved proxies and settings start empty.
        MessagesController.getGlobalMainSettings().edit().clear().commit();
        JSONObject blocked = world.optJSONObject("blocked");
        // The real host stores the blocked session when the server reports the block.
        SharedPreferences.Editor session = context.getSharedPreferences("wangpai_blocked", Context.MODE_PRIVATE).edit().clear();
        if (blocked != null) {
            session.putInt("account", blocked.optInt("account"))
                    .putString("kind", blocked.optString("kind", "frozen"))
                    .putString("token", blocked.optString("token"));
        }
        session.commit();
        JSONObject appeal = world.optJSONObject("appeal");
        if (appeal != null) AppealServer.start(appeal);
        return world;
    }
}
