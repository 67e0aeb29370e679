// Host stand-in: the messenger's grey explanation cell.
package org.telegram.ui.Cells;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class TextInfoPrivacyCell extends FrameLayout {
    private final TextView textView;

    public TextInfoPrivacyCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(10), AndroidUtilities.dp(21), AndroidUtilities.dp(14));
        addView(textView);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
