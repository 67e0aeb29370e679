// Host stand-in: the messenger's per-account access to its controllers.
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;

public class AccountInstance {
    private final int account;

    private AccountInstance(int account) {
        this.account = account;
    }

    public static AccountInstance getInstance(int account) {
        // Builds a new object on every call; the messenger keeps one per account.
        return new AccountInstance(account);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(account);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(account);
    }

    public NotificationsController getNotificationsController() {
        return NotificationsController.getInstance(account);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(account);
    }
}
