// Host stand-in: the messenger's chat list. It lists the world's chats (a tap goes through the
// privacy gate to the chat, a long press creates a reminder for it), the folders, and one row for
// each entry the real app reaches from its menus.
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiPrivacy;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextSettingsCell;

public class DialogsActivity extends BaseFragment {
    private LinearLayout rows;
    private int folderId;

    @Override
    public View createView(Context context) {
        actionBar.setTitle("Chats");
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        fragmentView = scroll;
        rebuild();
        return fragmentView;
    }

    /** Shows the chats of one folder (0: all chats). */
    public void scrollToFolder(int filterId) {
        folderId = filterId;
        rebuild();
    }

    private void rebuild() {
        if (rows == null) return;
        Context context = getParentActivity();
        rows.removeAllViews();
        MessagesController controller = MessagesController.getInstance(currentAccount);
        MessagesController.DialogFilter folder = null;
        for (MessagesController.DialogFilter filter : controller.getDialogFilters()) if (filter.id == folderId) folder = filter;
        HeaderCell header = new HeaderCell(context);
        header.setText(folder == null ? "All chats" : folder.name);
        rows.addView(header);
        for (TLRPC.Dialog dialog : controller.getAllDialogs()) {
            // Folder membership here comes only from the folder's always-shown list, whereas the
            // messenger also applies the folder's include flags, its never-shown list and its
            // pinned order.
            if (folder != null && !folder.alwaysShow.contains(dialog.id)) continue;
            long id = dialog.id;
            // Each chat is a plain settings row with its name and unread count, where the
            // messenger draws a full dialog cell.
            TextDetailSettingsCell cell = new TextDetailSettingsCell(context);
            cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            cell.setTextAndValue(DialogObject.getName(currentAccount, id), dialog.unread_count > 0 ? dialog.unread_count + " unread" : "", false);
            cell.setOnClickListener(v -> WangpaiPrivacyDialogs.openChat(this, currentAccount, id, () -> {
                Bundle args = new Bundle();
                args.putLong(DialogObject.isUserDialog(id) ? "user_id" : "chat_id", Math.abs(id));
                presentFragment(new ChatActivity(args));
            }));
            cell.setOnLongClickListener(v -> {
                WangpaiReminders.create(this, id);
                return true;
            });
            rows.addView(cell);
        }
        for (MessagesController.DialogFilter filter : controller.getDialogFilters()) {
            int id = filter.id;
            row(context, "\uD83D\uDCC1 " + filter.name, () -> {
                if (WangpaiPrivacy.canOpenFolder(currentAccount, id)) scrollToFolder(id);
                else WangpaiPrivacyDialogs.unlockFolder(this, currentAccount, id, () -> scrollToFolder(id));
            });
        }
        row(context, LocaleController.getString(R.string.WangpaiModulesTitle), () -> presentFragment(new WangpaiModulesActivity()));
        row(context, LocaleController.getString(R.string.ProxyHubTitle), () -> presentFragment(new WangpaiProxyHubActivity()));
        row(context, LocaleController.getString(R.string.WangpaiPrivacyControls), () -> WangpaiPrivacyDialogs.showCenter(this));
        row(context, LocaleController.getString(R.string.WangpaiMessageRequests), () -> WangpaiPrivacyDialogs.showRequests(this));
        row(context, LocaleController.getString(R.string.WangpaiProtectedNotifications), () -> WangpaiPrivacyDialogs.showNotificationPrivacy(this));
        row(context, "Typing privacy", () -> WangpaiPrivacyDialogs.toggleTypingPrivacy(this));
        row(context, LocaleController.getString(R.string.Reminders), () -> WangpaiReminders.show(this));
        row(context, LocaleController.getString(R.string.WangpaiRules), () -> WangpaiRuleEditor.show(this));
        row(context, LocaleController.getString(R.string.WangpaiTotpTitle), () -> WangpaiUserTotpDialogs.settings(this));
    }

    private void row(Context context, String text, Runnable action) {
        TextSettingsCell cell = new TextSettingsCell(context);
        cell.setText(text, false);
        cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        cell.setOnClickListener(v -> action.run());
        rows.addView(cell);
    }
}
