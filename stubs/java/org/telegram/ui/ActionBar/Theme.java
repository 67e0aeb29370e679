// Host stand-in: the messenger's theme, a light palette whose keys tell background, text, hint
// and error apart.
package org.telegram.ui.ActionBar;

public class Theme {
    public static final int key_windowBackgroundWhite = 0;
    public static final int key_windowBackgroundGray = 1;
    public static final int key_windowBackgroundWhiteBlackText = 2;
    public static final int key_dialogTextBlack = 3;
    public static final int key_dialogTextGray2 = 4;
    public static final int key_dialogTextHint = 5;
    public static final int key_text_RedRegular = 6;
    public static final int key_actionBarDefault = 7;
    public static final int key_actionBarDefaultTitle = 8;
    public static final int key_windowBackgroundWhiteGrayText = 9;

    private static final int[] COLORS = {
            0xffffffff, 0xfff0f0f0, 0xff222222, 0xff222222, 0xff666666, 0xff9e9e9e, 0xffd32f2f,
            0xff517da2, 0xffffffff, 0xff757575
    };

    /**
     * Fixed light colors for ten keys; the messenger's Theme reads the active theme.
     */
    public static int getColor(int key) {
        return COLORS[key];
    }
}
