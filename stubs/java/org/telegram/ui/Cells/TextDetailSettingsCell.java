// Host stand-in: the messenger's cell with a title, a detail line below it and an optional icon.
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class TextDetailSettingsCell extends LinearLayout {
    private final ImageView imageView;
    private final TextView textView;
    private final TextView valueTextView;

    public TextDetailSettingsCell(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = AndroidUtilities.dp(21);
        setPadding(pad, AndroidUtilities.dp(10), pad, AndroidUtilities.dp(10));
        imageView = new ImageView(context);
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(AndroidUtilities.dp(24), AndroidUtilities.dp(24)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(AndroidUtilities.dp(8), 0, 0, 0);
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        texts.addView(textView);
        valueTextView = new TextView(context);
        valueTextView.setTextSize(13);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        valueTextView.setSingleLine(true);
        texts.addView(valueTextView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setMultilineDetail(boolean multiline) {
        valueTextView.setSingleLine(!multiline);
    }

    /**
     * The divider flag is ignored here; the messenger's cell draws a divider when it is true.
     */
    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
    }

    public void setTextAndValueAndIcon(CharSequence text, CharSequence value, int icon, boolean divider) {
        setTextAndValue(text, value, divider);
        imageView.setImageResource(icon);
        imageView.setVisibility(VISIBLE);
    }
}
