// Host stand-in: the messenger's settings cell with a text on the left.
package org.telegram.ui.Cells;

import android.content.Context;

import org.telegram.ui.ActionBar.Theme;

public class TextSettingsCell extends LineCell {
    public TextSettingsCell(Context context) {
        super(context, 16, Theme.getColor(Theme.key_windowBackgroundWhiteBlackText), 14, 14);
    }

    public void setText(CharSequence text, boolean divider) {
        show(text);
    }
}
