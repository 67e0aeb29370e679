// Host stand-in: the messenger's action bar, a row with the back button, the title and menu items.
// The back button reports id -1 to the listener, a menu item its own id.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class ActionBar extends LinearLayout {
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    public class ActionBarMenu {
        /**
         * Items go straight into the bar after the title and come back as plain ImageViews, where
         * the messenger's menu returns its own menu item class.
         */
        public ImageView addItem(int id, int icon) {
            ImageView item = button(icon, id);
            addView(item, new LayoutParams(AndroidUtilities.dp(48), AndroidUtilities.dp(48)));
            return item;
        }
    }

    private final TextView title;
    private ActionBarMenuOnItemClick listener;
    private ActionBarMenu menu;

    public ActionBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        title = new TextView(context);
        title.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
        title.setTextSize(20);
        title.setPadding(AndroidUtilities.dp(16), 0, 0, 0);
        addView(title, new LayoutParams(0, AndroidUtilities.dp(56), 1f));
        title.setGravity(Gravity.CENTER_VERTICAL);
    }

    private ImageView button(int icon, int id) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(icon);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(id);
        });
        return view;
    }

    /**
     * Each call adds one more back button at the start, where the messenger's bar only changes the
     * back button's image.
     */
    public void setBackButtonImage(int icon) {
        addView(button(icon, -1), 0, new LayoutParams(AndroidUtilities.dp(48), AndroidUtilities.dp(48)));
    }

    public void setAllowOverlayTitle(boolean allow) {
        title.setSingleLine(!allow);
    }

    public void setTitle(CharSequence value) {
        title.setText(value);
    }

    public ActionBarMenu createMenu() {
        if (menu == null) menu = new ActionBarMenu();
        return menu;
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        this.listener = listener;
    }
}
