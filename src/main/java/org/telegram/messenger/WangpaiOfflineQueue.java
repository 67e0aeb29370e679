package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes of one account and user, sent in order, one at a time. Each write gets its op_id when
 * queued and keeps it across retries. The queue is kept in preferences, so it survives a restart
 * and is never sent for another user.
 */
final class WangpaiOfflineQueue {
    interface Listener {
        void completed(String method, JSONObject response);
    }

    private final int account;
    private final long user;
    private final Listener listener;
    private final SharedPreferences preferences;
    private final String key;
    private boolean sending;

    WangpaiOfflineQueue(int account, Listener listener) {
        this.account = account;
        this.listener = listener;
        user = UserConfig.getInstance(account).getClientUserId();
        preferences = ApplicationLoader.applicationContext.getSharedPreferences("wangpai_queue", Context.MODE_PRIVATE);
        key = account + ":" + user;
    }

    private JSONArray load() {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void save(JSONArray writes) {
        preferences.edit().putString(key, writes.toString()).commit();
    }

    private boolean currentUser() {
        return user != 0 && UserConfig.getInstance(account).getClientUserId() == user;
    }

    /** Answers whether the write was taken. */
    boolean enqueue(String method, JSONObject params) {
        if (!currentUser()) return false;
        try {
            JSONObject copy = new JSONObject(params.toString()).put("op_id", UUID.randomUUID().toString());
            JSONArray writes = load();
            writes.put(new JSONObject().put("method", method).put("params", copy));
            save(writes);
        } catch (JSONException e) {
            return false;
        }
        flush();
        return true;
    }

    /**
     * Sends the writes in order. A retryable failure keeps the write and ends the run until the
     * next flush; a final failure drops it.
     */
    void flush() {
        if (sending || !currentUser()) return;
        JSONObject head = load().optJSONObject(0);
        if (head == null) return;
        sending = true;
        String method = head.optString("method");
        WangpaiWpx.request(account, method, head.optJSONObject("params"), (result, error, retryable) -> {
            sending = false;
            if (!currentUser() || error != null && retryable) return;
            JSONArray writes = load();
            writes.remove(0);
            save(writes);
            if (error == null) listener.completed(method, result);
            flush();
        });
    }
}
