/*
 * Offers extra tools on one message: AI assistance and saving to the file center. Each tool
 * appears only when its module is enabled for the account and the message supports it. available
 * runs the same tests as show, so a caller can check first. show runs a single action directly and
 * puts several in a picker.
 */
package org.telegram.ui;

import static org.telegram.messenger.LocaleController.getString;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiModules;

final class WangpaiMessageActions {
    private WangpaiMessageActions() {
    }

    static boolean available(int account, MessageObject message) {
        return message != null && message.messageOwner != null && message.getId() > 0
            && (WangpaiModules.enabled(account, "ai_assist") && WangpaiAiUi.supports(message)
                || WangpaiModules.enabled(account, "file_center") && WangpaiFilesUi.supports(message));
    }

    static void show(ChatActivity chat, MessageObject message) {
        int account = chat.getCurrentAccount();
        ArrayList<CharSequence> items = new ArrayList<>();
        // items and actions are filled in step, so the index picked in the list selects the
        // runnable at the same position.
        ArrayList<Runnable> actions = new ArrayList<>();
        if (WangpaiModules.enabled(account, "ai_assist") && WangpaiAiUi.supports(message)) {
            items.add(getString(R.string.WangpaiB1AiActions));
            // Text handed back by the AI flow is put into the chat's input field, if the enter
            // view exists.
            actions.add(() -> WangpaiAiUi.forMessage(chat, message, text -> {
                if (chat.getChatActivityEnterView() != null) {
                    chat.getChatActivityEnterView().setFieldText(text);
                }
            }));
        }
        if (WangpaiModules.enabled(account, "file_center") && WangpaiFilesUi.supports(message)) {
            items.add(getString(R.string.WangpaiB1SaveFile));
            actions.add(() -> WangpaiFilesUi.addMessage(chat, message, chat.getDialogId()));
        }
        if (actions.size() == 1) {
            actions.get(0).run();
            return;
        }
        WangpaiModuleUi.list(chat, getString(R.string.WangpaiB3MessageTools), items.toArray(new CharSequence[0]), "", selected -> actions.get(selected).run());
    }
}
