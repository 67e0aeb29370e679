// Host stand-in: the messenger's section header cell.
package org.telegram.ui.Cells;

import android.content.Context;

import org.telegram.ui.ActionBar.Theme;

public class HeaderCell extends LineCell {
    public HeaderCell(Context context) {
        super(context, 15, Theme.getColor(Theme.key_actionBarDefault), 15, 8);
    }

    public void setText(CharSequence text) {
        show(text);
    }
}
