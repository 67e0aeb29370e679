/*
 * Shared dialog and call helpers for the module screens. call wraps a module request in a delayed
 * spinner, a 20 second timeout and a retry dialog, and hands only successful results to its
 * callback. quiet makes the same request with no UI and drops errors. errorText turns error codes
 * into localized text. The other methods build info, copy, confirm, menu, list and form dialogs on
 * the fragment's activity, each returning early unless alive holds.
 */
package org.telegram.ui;

import static org.telegram.messenger.LocaleController.getString;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiModules;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

final class WangpaiModuleUi {
    private WangpaiModuleUi() {
    }

    /**
     * Receives the result of a successful module call; failures never reach it.
     */
    interface Result {
        void ok(JSONObject result);
    }

    /**
     * A fragment counts as alive only while it is non-null, attached to an activity and not
     * finished.
     */
    static boolean alive(BaseFragment fragment) {
        return fragment != null && fragment.getParentActivity() != null && !fragment.isFinished;
    }

    static void call(BaseFragment fragment, String method, JSONObject args, Result result) {
        if (!alive(fragment)) {
            return;
        }
        // The spinner cannot be cancelled by the user and is requested with a 300 ms delay.
        AlertDialog progress = new AlertDialog(fragment.getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER);
        progress.setCanCancel(false);
        progress.showDelayed(300);
        // Whichever comes first, the timeout or the response, handles the call; the other is ignored.
        boolean[] completed = new boolean[]{false};
        // The flag sits in a one-element array so both lambdas can set it. Without the check, a
        // response arriving after the timeout would reach result in addition to the retry dialog.
        Runnable timeout = () -> {
            if (completed[0]) {
                return;
            }
            completed[0] = true;
            try {
                // Any exception from dismiss is swallowed so the retry dialog still opens.
                progress.dismiss();
            } catch (Exception ignored) {
            }
            // The timeout reports NO_RESPONSE, which errorText maps to the network message.
            retryError(fragment, method, args, result, "NO_RESPONSE");
        };
        // Armed before the request, so a callback that never arrives still ends the spinner after
        // 20 seconds.
        AndroidUtilities.runOnUIThread(timeout, 20_000);
        WangpaiModules.call(fragment.getCurrentAccount(), method, args, (value, error) -> {
            if (completed[0]) {
                return;
            }
            completed[0] = true;
            // Cancelling the pending timeout stops it from firing later, on top of the flag check.
            AndroidUtilities.cancelRunOnUIThread(timeout);
            try {
                progress.dismiss();
            } catch (Exception ignored) {
            }
            // Checked after dismissing, so the spinner closes even when the screen is gone, but
            // nothing is delivered to that screen.
            if (!alive(fragment)) {
                return;
            }
            if (error != null) {
                retryError(fragment, method, args, result, error);
            } else {
                result.ok(value);
            }
        });
    }

    /**
     * Retry calls call again with the same method, arguments and callback, so a later success
     * reaches the original caller; Cancel only closes the dialog.
     */
    private static void retryError(BaseFragment fragment, String method, JSONObject args, Result result, String error) {
        if (!alive(fragment)) {
            return;
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
            .setTitle(getString(R.string.WangpaiModulesTitle))
            .setMessage(errorText(error))
            .setNegativeButton(getString(R.string.Cancel), null)
            .setPositiveButton(getString(R.string.Retry), (dialog, which) -> call(fragment, method, args, result))
            .create());
    }

    static void quiet(BaseFragment fragment, String method, JSONObject args, Result result) {
        // No spinner, timeout or error dialog here: errors are dropped, and the callback runs only
        // on success while the fragment is alive.
        WangpaiModules.call(fragment.getCurrentAccount(), method, args, (value, error) -> {
            if (error == null && alive(fragment)) {
                result.ok(value);
            }
        });
    }

    static String errorText(String code) {
        if (code == null) {
            return "";
        }
        String key = code;
        String message = null;
        // A code may carry detail after its first '|': for "X|quota hit" the key is X and the
        // message is "quota hit"; a code without '|' is used whole as the key.
        int separator = code.indexOf('|');
        if (separator >= 0) {
            key = code.substring(0, separator);
            message = code.substring(separator + 1);
        }
        int resId;
        // Several keys share one message; for example AI_PROVIDER_ERROR, AI_TIMEOUT and
        // AI_INVALID_OUTPUT all map to the output error text.
        switch (key) {
            case "FEATURE_DISABLED":
                resId = R.string.WangpaiModuleDisabled;
                break;
            case "AI_CONSENT_REQUIRED":
                resId = R.string.WangpaiErrAiConsent;
                break;
            case "AI_FORBIDDEN":
            case "FORBIDDEN":
                resId = R.string.WangpaiErrForbidden;
                break;
            case "AI_PII_NOT_SUPPORTED":
                resId = R.string.WangpaiErrAiPii;
                break;
            case "AI_PROVIDER_ERROR":
            case "AI_TIMEOUT":
                resId = R.string.WangpaiErrAiOutput;
                break;
            case "AI_BUSY":
                resId = R.string.WangpaiErrAiBusy;
                break;
            case "AI_BUDGET_EXHAUSTED":
                resId = R.string.WangpaiErrAiBudget;
                break;
            case "AI_KILLED":
                resId = R.string.WangpaiErrAiKilled;
                break;
            case "AI_INVALID_OUTPUT":
                resId = R.string.WangpaiErrAiOutput;
                break;
            case "PAYMENT_DISABLED":
                resId = R.string.WangpaiPaymentDisabled;
                break;
            case "MV3_INSUFFICIENT_FUNDS":
                resId = R.string.WangpaiErrFunds;
                break;
            case "MV3_PRICE_CHANGED":
                resId = R.string.WangpaiErrPriceChanged;
                break;
            case "MV3_BID_TOO_LOW":
                resId = R.string.WangpaiErrBidLow;
                break;
            case "MV3_RISK_BLOCKED":
                resId = R.string.WangpaiErrRisk;
                break;
            case "MV3_NOT_OWNER":
            case "CRM_DENIED":
            case "MEETING_FORBIDDEN":
                resId = R.string.WangpaiErrForbidden;
                break;
            case "CRM_NOT_FOUND":
            case "MV3_NOT_FOUND":
            case "MEETING_NOT_FOUND":
            case "FILE_NOT_FOUND":
            case "NOT_FOUND":
                resId = R.string.WangpaiErrNotFound;
                break;
            case "MEETING_VERSION_CONFLICT":
                resId = R.string.WangpaiErrConflict;
                break;
            case "FOLDER_NOT_EMPTY":
                resId = R.string.WangpaiErrFolderNotEmpty;
                break;
            case "FLOOD":
            case "RATE_LIMITED":
            case "MEETING_RATE_LIMITED":
                resId = R.string.WangpaiModuleRateLimited;
                break;
            case "RPC_FAILED":
            case "NO_RESPONSE":
                resId = R.string.WangpaiModuleNetwork;
                break;
            default:
                resId = 0;
                break;
        }
        // For a known key the localized string is returned alone, and any detail after '|' is
        // dropped.
        if (resId != 0) {
            return getString(resId);
        }
        // Unknown keys get the generic error, then the detail on its own line if it is non-empty,
        // then the key in parentheses. For example "X|quota hit" gives the generic line, then
        // "quota hit", then "(X)".
        StringBuilder builder = new StringBuilder(getString(R.string.WangpaiModuleError));
        if (message != null && !message.isEmpty()) {
            builder.append("\n").append(message);
        }
        builder.append("\n(").append(key).append(")");
        return builder.toString();
    }

    static void showError(BaseFragment fragment, String code) {
        info(fragment, getString(R.string.WangpaiModulesTitle), errorText(code));
    }

    static void toast(BaseFragment fragment, String message) {
        if (alive(fragment)) {
            Toast.makeText(fragment.getParentActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    static void info(BaseFragment fragment, String title, CharSequence message) {
        if (!alive(fragment)) {
            return;
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.OK), null)
            .create());
    }

    static void copyable(BaseFragment fragment, String title, CharSequence message, String copyText) {
        if (!alive(fragment)) {
            return;
        }
        Context context = fragment.getParentActivity();
        fragment.showDialog(new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(getString(R.string.Close), null)
            .setPositiveButton(getString(R.string.Copy), (dialog, which) -> {
                // Copies copyText, not the displayed message, as plain text with an empty label.
                ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null) {
                    manager.setPrimaryClip(ClipData.newPlainText("", copyText));
                }
                toast(fragment, getString(R.string.TextCopied));
            })
            .create());
    }

    /**
     * action runs only on OK; Cancel or dismissal does nothing.
     */
    static void confirm(BaseFragment fragment, String title, CharSequence message, Runnable action) {
        if (!alive(fragment)) {
            return;
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(getString(R.string.Cancel), null)
            .setPositiveButton(getString(R.string.OK), (dialog, which) -> action.run())
            .create());
    }

    /**
     * The message and the items are each optional: an empty message is left out, and without items
     * only the title, any message and Close remain. A pick passes the item's index.
     */
    static void menu(BaseFragment fragment, String title, CharSequence message, CharSequence[] items, Pick pick) {
        if (!alive(fragment)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity())
            .setTitle(title);
        if (message != null && message.length() > 0) {
            builder.setMessage(message);
        }
        if (items != null && items.length > 0) {
            builder.setItems(items, (dialog, which) -> pick.pick(which));
        }
        fragment.showDialog(builder.setNegativeButton(getString(R.string.Close), null).create());
    }

    static CharSequence[] rows(List<? extends CharSequence> values) {
        return values.toArray(new CharSequence[0]);
    }

    /**
     * Trims before parsing. Null, empty, non-numeric or out-of-range input returns fallback, since
     * every exception is caught.
     */
    static long number(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    interface Pick {
        void pick(int which);
    }

    /**
     * Unlike menu, a null or empty item array shows the empty text as the dialog's message.
     */
    static void list(BaseFragment fragment, String title, CharSequence[] items, String empty, Pick pick) {
        if (!alive(fragment)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity()).setTitle(title);
        if (items == null || items.length == 0) {
            builder.setMessage(empty);
        } else {
            builder.setItems(items, (dialog, which) -> pick.pick(which));
        }
        fragment.showDialog(builder.setNegativeButton(getString(R.string.Close), null).create());
    }

    interface Submit {
        void submit(String[] values);
    }

    /**
     * Describes one form input: a null initial becomes an empty string, and a maxLength of zero or
     * less means no length filter.
     */
    static final class Field {
        final String label;
        final String initial;
        final int inputType;
        final int maxLength;

        Field(String label, String initial, int inputType, int maxLength) {
            this.label = label;
            this.initial = initial == null ? "" : initial;
            this.inputType = inputType;
            this.maxLength = maxLength;
        }

        static Field text(String label, String initial, int maxLength) {
            return new Field(label, initial, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, maxLength);
        }

        static Field multiline(String label, String initial, int maxLength) {
            return new Field(label, initial, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, maxLength);
        }

        static Field number(String label, String initial) {
            // 18 digits always fit in a long, whose maximum has 19, so a full entry still parses;
            // this input type has no signed flag, so it offers no minus sign.
            return new Field(label, initial, InputType.TYPE_CLASS_NUMBER, 18);
        }
    }

    static void form(BaseFragment fragment, String title, String message, Field[] fields, Submit submit) {
        if (!alive(fragment)) {
            return;
        }
        Context context = fragment.getParentActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Without a message, the first input gets 8 dp of top padding; with one, the message sits
        // flush and adds 8 dp below itself.
        layout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(message == null ? 8 : 0), AndroidUtilities.dp(24), 0);
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
            text.setTextSize(14);
            text.setPadding(0, 0, 0, AndroidUtilities.dp(8));
            layout.addView(text);
        }
        // inputs keeps the EditTexts in field order, so the OK handler reads each value back at
        // the matching index.
        EditText[] inputs = new EditText[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            EditText input = new EditText(context);
            input.setHint(field.label);
            input.setText(field.initial);
            input.setInputType(field.inputType);
            if (field.maxLength > 0) {
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.maxLength)});
            }
            input.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
            input.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint));
            input.setTextSize(16);
            layout.addView(input);
            inputs[i] = input;
        }
        fragment.showDialog(new AlertDialog.Builder(context)
            .setTitle(title)
            .setView(layout)
            .setNegativeButton(getString(R.string.Cancel), null)
            .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                String[] values = new String[inputs.length];
                for (int j = 0; j < inputs.length; j++) {
                    // Values are trimmed and passed in field order; submit runs only on OK.
                    values[j] = inputs[j].getText().toString().trim();
                }
                submit.submit(values);
            })
            .create());
    }

    static String time(long seconds) {
        // Zero or negative seconds show a dash. Positive values are converted to milliseconds and
        // formatted in the default locale with a medium date and a short time.
        if (seconds <= 0) {
            return "—";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(seconds * 1000));
    }

    static String timeMs(long millis) {
        // Integer division drops the sub-second part, so any value under 1000 ms becomes 0 and
        // shows the dash.
        return time(millis / 1000);
    }

    static void firstUseTip(BaseFragment fragment, String module, int titleRes, int messageRes) {
        if (!alive(fragment)) {
            return;
        }
        SharedPreferences preferences = fragment.getParentActivity()
            .getSharedPreferences("wangpai_tips", Context.MODE_PRIVATE);
        // The flag is stored per account and module, for example "0:membership", in the
        // wangpai_tips preferences.
        String key = fragment.getCurrentAccount() + ":" + module;
        if (preferences.getBoolean(key, false)) {
            return;
        }
        // The flag is written before the dialog opens, so the tip appears at most once per key,
        // even if it is dismissed at once.
        preferences.edit().putBoolean(key, true).apply();
        new AlertDialog.Builder(fragment.getParentActivity())
            .setTitle(getString(titleRes))
            .setMessage(getString(messageRes))
            .setPositiveButton(getString(R.string.OK), null)
            .create()
            .show();
    }

    static void showHowTo(BaseFragment fragment, int titleRes, int messageRes) {
        info(fragment, getString(titleRes), getString(messageRes));
    }
}
