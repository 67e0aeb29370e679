// Host stand-in: the messenger's chat screen. It lists the chat's messages from the world (a tap
// opens the message tools when they are available), offers the meeting scheduler in its menu while
// meetings is enabled, and has the message input field.
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiModules;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Components.ChatActivityEnterView;

public class ChatActivity extends BaseFragment {
    /** The loaded messages, newest first. */
    public final ArrayList<MessageObject> messages = new ArrayList<>();
    private long dialogId;
    private ChatActivityEnterView enterView;

    public ChatActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        long chatId = arguments.getLong("chat_id");
        dialogId = chatId != 0 ? -chatId : arguments.getLong("user_id");
        // Messages are read once, synchronously, at creation and never refreshed, whereas the
        // messenger's chat screen loads them in pages as the user scrolls.
        messages.addAll(MessagesController.getInstance(currentAccount).getMessages(dialogId));
        return true;
    }

    public long getDialogId() {
        return dialogId;
    }

    public ChatActivityEnterView getChatActivityEnterView() {
        return enterView;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(DialogObject.getName(currentAccount, dialogId));
        if (WangpaiModules.enabled(currentAccount, "meetings")) actionBar.createMenu().addItem(1, R.drawable.msg_calendar2);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
                else if (id == 1) WangpaiMeetingsUi.scheduleFromChat(ChatActivity.this);
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        int focus = arguments.getInt("message_id");
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageObject message = messages.get(i);
            TextDetailSettingsCell cell = new TextDetailSettingsCell(context);
            cell.setBackgroundColor(Theme.getColor(message.getId() == focus ? Theme.key_windowBackgroundGray : Theme.key_windowBackgroundWhite));
            String file = FileLoader.getDocumentFileName(message.getDocument());
            cell.setTextAndValue(message.messageText, (message.isOutOwner() ? "\u2192 " : "\u2190 ") + file, false);
            cell.setOnClickListener(v -> {
                if (WangpaiMessageActions.available(currentAccount, message)) WangpaiMessageActions.show(this, message);
            });
            list.addView(cell);
        }
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        enterView = new ChatActivityEnterView(context);
        layout.addView(enterView);
        return fragmentView = layout;
    }
}
