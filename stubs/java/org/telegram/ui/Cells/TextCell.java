// Host stand-in: the messenger's one-line action cell.
package org.telegram.ui.Cells;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class TextCell extends FrameLayout {
    private final TextView textView;

    public TextCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setTextColor(Theme.getColor(Theme.key_actionBarDefault));
        textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(14), AndroidUtilities.dp(21), AndroidUtilities.dp(14));
        addView(textView);
    }

    public void setText(CharSequence text, boolean divider) {
        textView.setText(text);
    }
}
