// Host stand-in: the messenger's in-process event bus, one per account and a global one.
package org.telegram.messenger;

import android.util.SparseArray;

import java.util.ArrayList;

public class NotificationCenter {
    public static final int wangpaiModulesChanged = 1;
    public static final int wangpaiPrivacyPolicyChanged = 2;
    public static final int wangpaiChatModeChanged = 3;
    public static final int proxySettingsChanged = 4;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final SparseArray<NotificationCenter> INSTANCES = new SparseArray<>();
    private static NotificationCenter global = new NotificationCenter(-1);
    private final int account;
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    private NotificationCenter(int account) {
        this.account = account;
    }

    public static NotificationCenter getInstance(int account) {
        NotificationCenter center = INSTANCES.get(account);
        if (center == null) INSTANCES.put(account, center = new NotificationCenter(account));
        return center;
    }

    public static NotificationCenter getGlobalInstance() {
        return global;
    }

    static void reset() {
        INSTANCES.clear();
        global = new NotificationCenter(-1);
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) observers.put(id, list = new ArrayList<>());
        if (!list.contains(observer)) list.add(observer);
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) list.remove(observer);
    }

    /**
     * No thread check in this stub; the messenger's debug builds throw when a notification is
     * posted off the main thread.
     */
    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) return;
        for (NotificationCenterDelegate observer : new ArrayList<>(list)) observer.didReceivedNotification(id, account, args);
    }
}
