// Host stand-in: the messenger's alert dialog, a real android.app.Dialog whose title, message,
// items, custom view, spinner and three buttons are real views. A button or item click calls its
// listener, then dismisses; getButton(which) returns the button's view, so code that sets its own
// click listener there keeps the dialog open.
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class AlertDialog extends Dialog {
    public static final int ALERT_TYPE_SPINNER = 3;
    public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    public static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    public static final int BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

    private final LinearLayout body;
    private final LinearLayout buttons;
    private Button positive, negative, neutral;
    private final Runnable delayedShow = this::show;

    public AlertDialog(Context context, int type) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        int pad = AndroidUtilities.dp(20);
        root.setPadding(pad, pad, pad, AndroidUtilities.dp(8));
        ScrollView scroll = new ScrollView(context);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);
        if (type == ALERT_TYPE_SPINNER) body.addView(new ProgressBar(context));
        setContentView(root);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setCanCancel(boolean value) {
        setCancelable(value);
    }

    /** Shows the dialog only if it is still wanted after the delay. */
    public void showDelayed(long delay) {
        AndroidUtilities.runOnUIThread(delayedShow, delay);
    }

    @Override
    public void dismiss() {
        AndroidUtilities.cancelRunOnUIThread(delayedShow);
        super.dismiss();
    }

    /**
     * Gives a Button, or null for a button never set; the messenger's getButton returns a View.
     */
    public Button getButton(int which) {
        return which == BUTTON_POSITIVE ? positive : which == BUTTON_NEGATIVE ? negative : which == BUTTON_NEUTRAL ? neutral : null;
    }

    /**
     * Views join the body in call order, so title, message, items and custom view stack as the
     * builder calls ran, and a second setTitle adds a second line; the messenger's dialog keeps
     * one title on top.
     */
    private TextView text(CharSequence value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));
        body.addView(view);
        return view;
    }

    private Button button(CharSequence label, int which, DialogInterface.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> {
            if (listener != null) listener.onClick(this, which);
            dismiss();
        });
        buttons.addView(button);
        return button;
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context, 0);
        }

        public Builder setTitle(CharSequence title) {
            dialog.text(title, 20, Theme.getColor(Theme.key_dialogTextBlack));
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.text(message, 16, Theme.getColor(Theme.key_dialogTextGray2));
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            for (int i = 0; i < items.length; i++) {
                int which = i;
                TextView item = dialog.text(items[i], 17, Theme.getColor(Theme.key_dialogTextBlack));
                item.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
                item.setOnClickListener(v -> {
                    listener.onClick(dialog, which);
                    dialog.dismiss();
                });
            }
            return this;
        }

        public Builder setView(View view) {
            dialog.body.addView(view);
            return this;
        }

        public Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
            dialog.positive = dialog.button(label, BUTTON_POSITIVE, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
            dialog.negative = dialog.button(label, BUTTON_NEGATIVE, listener);
            return this;
        }

        public Builder setNeutralButton(CharSequence label, DialogInterface.OnClickListener listener) {
            dialog.neutral = dialog.button(label, BUTTON_NEUTRAL, listener);
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }

        public AlertDialog show() {
            dialog.show();
            return dialog;
        }
    }
}
