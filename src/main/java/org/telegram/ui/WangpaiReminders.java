/*
 * Builds two dialogs: one lists the account's active reminders and lets the user cancel one, and
 * the other creates a new reminder. Both capture the account's client user id when they open, and
 * the cancel path checks it again before acting, so it is skipped if the logged-in user has
 * changed in the meantime. Saving and cancelling go through asynchronous calls that report a
 * boolean, and any failure ends in the same short toast. The repeat choices come from two parallel
 * arrays, so a spinner position maps directly to a repeat code.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.WangpaiSmart;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

final class WangpaiReminders {
    /**
     * REPEATS[i] and TITLES[i] describe the same option, and the spinner in create depends on both
     * arrays keeping the same order.
     */
    private static final String[] REPEATS = {"none", "daily", "weekdays", "weekly", "monthly"};
    private static final int[] TITLES = {
            R.string.WangpaiReminderOnce, R.string.WangpaiReminderDaily,
            R.string.WangpaiReminderWeekdays, R.string.WangpaiReminderWeekly,
            R.string.WangpaiReminderMonthly
    };

    private WangpaiReminders() { }

    static void show(DialogsActivity fragment) {
        Context context = fragment.getParentActivity();
        if (context == null) return;
        int account = fragment.getCurrentAccount();
        long owner = UserConfig.getInstance(account).getClientUserId();
        // Dialog item indexes map back into this list, which is taken once when the dialog opens.
        List<JSONObject> reminders = WangpaiSmart.activeReminders(account);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(R.string.Reminders));
        if (reminders.isEmpty()) {
            builder.setMessage(LocaleController.getString(R.string.WangpaiSmartViewEmpty));
        } else {
            CharSequence[] values = new CharSequence[reminders.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = describe(account, reminders.get(i));
            }
            builder.setItems(values, (dialog, index) -> {
                // If a different user is now signed in on this account, the tap is ignored.
                if (UserConfig.getInstance(account).getClientUserId() != owner) return;
                confirmCancel(fragment, account, owner, reminders.get(index));
            });
        }
        fragment.showDialog(builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null).create());
    }

    private static String describe(int account, JSONObject reminder) {
        long peer = reminder.optLong("peer");
        // due_at is stored in seconds and multiplied to get milliseconds. The result is formatted
        // with the default date and time format.
        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(reminder.optLong("due_at") * 1000L));
        // Index 0 is the fallback, so "none", a missing value or any unrecognised repeat code all
        // display as the one-time title.
        String repeat = title(0);
        for (int i = 1; i < REPEATS.length; i++) {
            if (REPEATS[i].equals(reminder.optString("repeat"))) repeat = title(i);
        }
        // msg_id 为 0 的提醒标注为未确认。
        String unconfirmed = reminder.optInt("msg_id") == 0 ? "\n" + LocaleController.getString(R.string.WangpaiReminderUnconfirmed) : "";
        // A reminder with a peer produces "Name · text\nwhen · Daily". With peer 0, the name
        // prefix is left out.
        return (peer == 0 ? "" : DialogObject.getName(account, peer) + " · ") +
                reminder.optString("text") + "\n" + when + " · " + repeat + unconfirmed;
    }

    static void create(DialogsActivity fragment, long peer) {
        Context context = fragment.getParentActivity();
        if (context == null) return;
        int account = fragment.getCurrentAccount();
        long owner = UserConfig.getInstance(account).getClientUserId();
        // Without recurring support the spinner is never added, and every saved reminder uses
        // "none".
        boolean recurring = WangpaiSmart.supportsRecurringReminders(account);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = AndroidUtilities.dp(20);
        layout.setPadding(pad, 0, pad, pad);
        EditText text = new EditText(context);
        text.setHint(R.string.WangpaiReminderText);
        text.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        layout.addView(text);
        EditText minutes = new EditText(context);
        minutes.setHint(R.string.WangpaiReminderMinutes);
        minutes.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        minutes.setText("60");
        layout.addView(minutes);
        Spinner repeat = new Spinner(context);
        if (recurring) {
            String[] values = new String[TITLES.length];
            for (int i = 0; i < values.length; i++) values[i] = title(i);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            repeat.setAdapter(adapter);
            layout.addView(repeat);
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(R.string.WangpaiAddReminder))
                .setView(layout)
                .setPositiveButton(LocaleController.getString(R.string.Save), null)
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create();
        // If the dialog could not be shown, no button exists to wire up, so the method stops here.
        if (fragment.showDialog(dialog) == null) return;
        View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (save == null) return;
        // Save gets its handler attached directly to the shown button, so validation happens here
        // before any request is sent.
        save.setOnClickListener(view -> {
            // 间隔限制在 5..525600 分钟。
            int interval = 0;
            // Empty, non-numeric or overflowing input leaves interval at 0, which then fails the
            // range check. For example, "3" is rejected, while the default "60" and "525600" are
            // both accepted.
            try { interval = Integer.parseInt(minutes.getText().toString()); } catch (NumberFormatException ignored) { }
            if (interval < 5 || interval > 525600) {
                minutes.setError(LocaleController.getString(R.string.WangpaiReminderMinutes));
                return;
            }
            // The button stays disabled while the request is pending, which blocks a double
            // submit. It is re-enabled only if the request fails.
            save.setEnabled(false);
            String type = REPEATS[recurring ? repeat.getSelectedItemPosition() : 0];
            WangpaiSmart.addReminder(account, owner, peer, text.getText().toString(), interval,
                    type, ok -> {
                // A result that arrives after the dialog has closed is ignored.
                if (!dialog.isShowing()) return;
                if (ok) {
                    dialog.dismiss();
                } else {
                    save.setEnabled(true);
                    failed(context);
                }
            });
        });
    }

    /**
     * Shows the reminder's description and cancels it only once the user confirms.
     */
    private static void confirmCancel(DialogsActivity fragment, int account, long owner, JSONObject reminder) {
        Context context = fragment.getParentActivity();
        if (context == null) return;
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(R.string.WangpaiCancelReminder))
                .setMessage(describe(account, reminder))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .setPositiveButton(LocaleController.getString(R.string.Delete), (dialog, which) ->
                        WangpaiSmart.cancelReminder(account, owner, reminder, ok -> {
                            // Only a failure produces feedback, and only while the fragment is
                            // still attached. The captured context is used for the toast.
                            if (!ok && fragment.getParentActivity() != null) failed(context);
                        }))
                .create();
        fragment.showDialog(alert);
    }

    /**
     * index must be within 0..TITLES.length-1; every caller passes either a REPEATS index or a
     * spinner position.
     */
    private static String title(int index) { return LocaleController.getString(TITLES[index]); }
    /**
     * Saving and cancelling both report failure through this single message.
     */
    private static void failed(Context context) {
        Toast.makeText(context, LocaleController.getString(R.string.WangpaiImportantFailed), Toast.LENGTH_SHORT).show();
    }
}
