// Host stand-in: the messenger's one-line action cell.
package org.telegram.ui.Cells;

import android.content.Context;

import org.telegram.ui.ActionBar.Theme;

public class TextCell extends LineCell {
    public TextCell(Context context) {
        super(context, 16, Theme.getColor(Theme.key_actionBarDefault), 14, 14);
    }

    /**
     * The divider flag is ignored here, unlike the messenger's cell.
     */
    public void setText(CharSequence text, boolean divider) {
        show(text);
    }
}
