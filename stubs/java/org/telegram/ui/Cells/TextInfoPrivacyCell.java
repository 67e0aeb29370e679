// Host stand-in: the messenger's grey explanation cell.
package org.telegram.ui.Cells;

import android.content.Context;

import org.telegram.ui.ActionBar.Theme;

public class TextInfoPrivacyCell extends LineCell {
    public TextInfoPrivacyCell(Context context) {
        super(context, 14, Theme.getColor(Theme.key_windowBackgroundWhiteGrayText), 10, 14);
    }

    public void setText(CharSequence text) {
        show(text);
    }
}
