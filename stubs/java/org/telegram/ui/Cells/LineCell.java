// Host stand-in: the one-line text cell the messenger's simple cells share.
package org.telegram.ui.Cells;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

abstract class LineCell extends FrameLayout {
    private final TextView textView;

    LineCell(Context context, int size, int color, int top, int bottom) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(size);
        textView.setTextColor(color);
        textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(top), AndroidUtilities.dp(21), AndroidUtilities.dp(bottom));
        addView(textView);
    }

    void show(CharSequence text) {
        textView.setText(text);
    }
}
