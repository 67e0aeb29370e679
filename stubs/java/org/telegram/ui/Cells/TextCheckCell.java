// Host stand-in: the messenger's cell with a text and a switch.
package org.telegram.ui.Cells;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class TextCheckCell extends LinearLayout {
    private final TextView textView;
    private final Switch checkBox;

    public TextCheckCell(Context context) {
        super(context);
        int pad = AndroidUtilities.dp(21);
        setPadding(pad, AndroidUtilities.dp(12), pad, AndroidUtilities.dp(12));
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        checkBox = new Switch(context);
        addView(checkBox);
    }

    /**
     * The divider flag is ignored here; the messenger's cell draws a divider when it is true.
     */
    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider) {
        textView.setText(text);
        checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
    }
}
