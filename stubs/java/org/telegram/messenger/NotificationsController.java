// Host stand-in: the messenger's notifications, posted and cancelled through Android's
// NotificationManager (one notification per dialog, tagged with its id, and one private one).
package org.telegram.messenger;

import android.app.NotificationManager;
import android.content.Context;

import org.telegram.tgnet.TLRPC;

public class NotificationsController {
    private static final String PRIVATE_TAG = "private";

    public static class NotificationsSettingsFacade {
        private final int account;

        NotificationsSettingsFacade(int account) {
            this.account = account;
        }

        /** Applies a dialog's notify settings locally, so its mute shows without a refetch. */
        public void applyDialogNotificationsSettings(long dialogId, long topicId, TLRPC.PeerNotifySettings settings) {
            TLRPC.Dialog dialog = MessagesController.getInstance(account).getDialog(dialogId);
            if (dialog != null && (settings.flags & 4) != 0) dialog.notify_settings.mute_until = settings.mute_until;
        }
    }

    private final int account;

    private NotificationsController(int account) {
        this.account = account;
    }

    public static NotificationsController getInstance(int account) {
        return new NotificationsController(account);
    }

    public NotificationsSettingsFacade getNotificationsSettingsFacade() {
        return new NotificationsSettingsFacade(account);
    }

    private NotificationManager manager() {
        return (NotificationManager) ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void clearPrivateNotification() {
        manager().cancel(PRIVATE_TAG, account);
    }

    public void removeNotificationsForDialog(long dialogId) {
        manager().cancel(Long.toString(dialogId), account);
    }
}
