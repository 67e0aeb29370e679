// Host stand-in: the messenger's message input field at the bottom of a chat.
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.telegram.ui.ActionBar.Theme;

/**
 * Only a text field here, with no send or attach buttons.
 */
public class ChatActivityEnterView extends FrameLayout {
    private final EditText field;

    public ChatActivityEnterView(Context context) {
        super(context);
        field = new EditText(context);
        field.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        field.setHint("Message");
        addView(field);
    }

    public void setFieldText(CharSequence text) {
        field.setText(text);
    }

    public CharSequence getFieldText() {
        return field.getText();
    }
}
