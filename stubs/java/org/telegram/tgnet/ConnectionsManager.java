// Host stand-in: the messenger's network layer and, behind it, a plain stand-in for its server
// (the server is not rebuilt). Custom wpx_* calls are answered from the world file's "wpx" section;
// the few messenger calls the project makes keep small state seeded from the world. Answers are
// given at once, on the caller's thread.
package org.telegram.tgnet;

import android.util.SparseArray;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.HostWorld;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_bots;

public class ConnectionsManager {
    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateConnected = 3;
    public static final int ConnectionStateUpdating = 5;

    /** Every custom call made, as "method params", in order. */
    public static final List<String> calls = new ArrayList<>();
    private static final SparseArray<ConnectionsManager> INSTANCES = new SparseArray<>();
    private static final Map<String, Integer> answered = new HashMap<>();
    private static final Map<Long, Integer> muteUntil = new HashMap<>();
    private static final List<TLRPC.Message> scheduled = new ArrayList<>();
    private static final List<TLRPC.DialogFilter> filters = new ArrayList<>();
    private static int lastScheduledId;
    private static int lastRequestId;
    private static boolean proxyEnabled;
    private static String proxyAddress = "";
    private static int proxyPort;

    private final int account;

    private ConnectionsManager(int account) {
        this.account = account;
    }

    public static ConnectionsManager getInstance(int account) {
        ConnectionsManager instance = INSTANCES.get(account);
        if (instance == null) INSTANCES.put(account, instance = new ConnectionsManager(account));
        return instance;
    }

    /** Seeds the server's state from a newly loaded world. */
    public static void reset(JSONObject world) {
        calls.clear();
        answered.clear();
        muteUntil.clear();
        scheduled.clear();
        filters.clear();
        lastScheduledId = 0;
        proxyEnabled = false;
        JSONArray dialogs = world.optJSONArray("dialogs");
        for (int i = 0; dialogs != null && i < dialogs.length(); i++) {
            JSONObject dialog = dialogs.optJSONObject(i);
            muteUntil.put(dialog.optLong("id"), dialog.optInt("mute_until"));
        }
        JSONArray folders = world.optJSONArray("filters");
        for (int i = 0; folders != null && i < folders.length(); i++) {
            JSONObject folder = folders.optJSONObject(i);
            TLRPC.TL_dialogFilter filter = new TLRPC.TL_dialogFilter();
            filter.id = folder.optInt("id");
            filter.title = folder.optString("name");
            JSONArray include = folder.optJSONArray("include");
            for (int j = 0; include != null && j < include.length(); j++) {
                filter.include_peers.add(MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(include.optLong(j)));
            }
            filters.add(filter);
        }
    }

    /** The server's clock: the world's "time" when it sets one, else this machine's. */
    public int getCurrentTime() {
        int time = HostWorld.get().optInt("time");
        return time != 0 ? time : (int) (System.currentTimeMillis() / 1000L);
    }

    public int sendRequest(TLObject request, RequestDelegate delegate) {
        return sendRequest(request, delegate, 0);
    }

    /**
     * flags are ignored in this stub; the messenger returns a token at once and calls back later
     * from its network thread.
     */
    public int sendRequest(TLObject request, RequestDelegate delegate, int flags) {
        TLRPC.TL_error error = null;
        TLObject response = null;
        try {
            response = answer(request);
        } catch (ServerError e) {
            error = e.error;
        }
        delegate.run(response, error);
        return ++lastRequestId;
    }

    private static final class ServerError extends Exception {
        final TLRPC.TL_error error = new TLRPC.TL_error();

        ServerError(int code, String text) {
            error.code = code;
            error.text = text;
        }
    }

    private TLObject answer(TLObject request) throws ServerError {
        if (request instanceof TL_bots.invokeWebViewCustomMethod) {
            return custom((TL_bots.invokeWebViewCustomMethod) request);
        }
        if (request instanceof TL_account.getNotifySettings) {
            TLRPC.TL_peerNotifySettings settings = new TLRPC.TL_peerNotifySettings();
            settings.mute_until = muteUntil.getOrDefault(DialogObject.getPeerDialogId(((TL_account.getNotifySettings) request).peer.peer), 0);
            return settings;
        }
        if (request instanceof TL_account.updateNotifySettings) {
            TL_account.updateNotifySettings update = (TL_account.updateNotifySettings) request;
            muteUntil.put(DialogObject.getPeerDialogId(update.peer.peer), update.settings.mute_until);
            return new TLRPC.TL_boolTrue();
        }
        if (request instanceof TLRPC.TL_messages_sendMessage) {
            TLRPC.TL_messages_sendMessage send = (TLRPC.TL_messages_sendMessage) request;
            if (send.schedule_date == 0 || DialogObject.getPeerDialogId(send.peer) != UserConfig.getInstance(account).getClientUserId()) {
                throw new ServerError(400, "PEER_ID_INVALID");
            }
            TLRPC.TL_message message = new TLRPC.TL_message();
            message.id = ++lastScheduledId;
            message.date = send.schedule_date;
            message.message = send.message;
            message.out = true;
            scheduled.add(message);
            TLRPC.TL_updateNewScheduledMessage update = new TLRPC.TL_updateNewScheduledMessage();
            update.message = message;
            TLRPC.TL_updates updates = new TLRPC.TL_updates();
            updates.updates.add(update);
            return updates;
        }
        if (request instanceof TLRPC.TL_messages_getScheduledMessages) {
            TLRPC.TL_messages_messages result = new TLRPC.TL_messages_messages();
            for (TLRPC.Message message : scheduled) {
                if (((TLRPC.TL_messages_getScheduledMessages) request).id.contains(message.id)) result.messages.add(message);
            }
            return result;
        }
        if (request instanceof TLRPC.TL_messages_deleteScheduledMessages) {
            scheduled.removeIf(message -> ((TLRPC.TL_messages_deleteScheduledMessages) request).id.contains(message.id));
            return new TLRPC.TL_updates();
        }
        if (request instanceof TLRPC.TL_messages_getDialogFilters) {
            TLRPC.TL_messages_dialogFilters result = new TLRPC.TL_messages_dialogFilters();
            result.filters.addAll(filters);
            return result;
        }
        if (request instanceof TLRPC.TL_messages_updateDialogFilter) {
            TLRPC.TL_messages_updateDialogFilter update = (TLRPC.TL_messages_updateDialogFilter) request;
            filters.removeIf(filter -> filter.id == update.id);
            if (update.filter != null) filters.add(update.filter);
            return new TLRPC.TL_boolTrue();
        }
        if (request instanceof TLRPC.TL_folders_editPeerFolders) {
            TLRPC.TL_updateFolderPeers update = new TLRPC.TL_updateFolderPeers();
            update.folder_peers.addAll(((TLRPC.TL_folders_editPeerFolders) request).folder_peers);
            TLRPC.TL_updates updates = new TLRPC.TL_updates();
            updates.updates.add(update);
            return updates;
        }
        throw new ServerError(400, "METHOD_NOT_FOUND");
    }

    /** world.wpx[method]: an object is the answer; an array gives its answers in turn, the last repeating. */
    private TLObject custom(TL_bots.invokeWebViewCustomMethod request) throws ServerError {
        String method = request.custom_method;
        String line = method + " " + request.params.data;
        System.out.println("wpx> " + line);
        calls.add(line);
        JSONObject wpx = HostWorld.get().optJSONObject("wpx");
        Object answer = wpx == null ? null : wpx.opt(method);
        if (answer instanceof JSONArray) {
            JSONArray answers = (JSONArray) answer;
            int index = answered.getOrDefault(method, 0);
            answered.put(method, index + 1);
            answer = answers.opt(Math.min(index, answers.length() - 1));
        }
        if (!(answer instanceof JSONObject)) throw new ServerError(400, "METHOD_NOT_FOUND");
        JSONObject rpcError = ((JSONObject) answer).optJSONObject("rpc_error");
        if (rpcError != null) throw new ServerError(rpcError.optInt("code"), rpcError.optString("text"));
        TLRPC.TL_dataJSON data = new TLRPC.TL_dataJSON();
        data.data = answer.toString();
        return data;
    }

    /** Connected while no proxy is on, or while the current proxy accepts a connection. */
    public int getConnectionState() {
        // Opens a socket on each call, so this can block the caller for up to 3 s; the messenger
        // returns a state its network layer keeps.
        if (!proxyEnabled || !SharedConfig.isProxyEnabled()) return ConnectionStateConnected;
        return connectMillis(proxyAddress, proxyPort) >= 0 ? ConnectionStateConnected : ConnectionStateConnecting;
    }

    /**
     * Times only a plain TCP connect in this stub, ignoring username, password and secret; the
     * messenger pings its server through the proxy.
     */
    public long checkProxy(String address, int port, String username, String password, String secret, RequestTimeDelegate delegate) {
        delegate.run(connectMillis(address, port));
        return ++lastRequestId;
    }

    /** The milliseconds a TCP connection took (3 s at most), or -1. */
    private static long connectMillis(String address, int port) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 3000);
            return (System.nanoTime() - start) / 1_000_000L;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Username, password and secret are dropped in this stub; the messenger passes them all to its
     * network layer and reconnects.
     */
    public static void setProxySettings(boolean enabled, String address, int port, String username, String password, String secret) {
        proxyEnabled = enabled;
        proxyAddress = address;
        proxyPort = port;
    }
}
