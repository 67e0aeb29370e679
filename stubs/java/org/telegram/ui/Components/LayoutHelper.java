// Host stand-in: the messenger's layout parameter helper.
package org.telegram.ui.Components;

import android.widget.FrameLayout;

public class LayoutHelper {
    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;

    public static FrameLayout.LayoutParams createScroll(int width, int height, int gravity) {
        // Width and height are passed through unscaled here, while the messenger's helper converts
        // non-negative sizes from dp to pixels.
        return new FrameLayout.LayoutParams(width, height, gravity);
    }
}
