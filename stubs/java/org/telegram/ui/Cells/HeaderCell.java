// Host stand-in: the messenger's section header cell.
package org.telegram.ui.Cells;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class HeaderCell extends FrameLayout {
    private final TextView textView;

    public HeaderCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(15);
        textView.setTextColor(Theme.getColor(Theme.key_actionBarDefault));
        textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(15), AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        addView(textView);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
