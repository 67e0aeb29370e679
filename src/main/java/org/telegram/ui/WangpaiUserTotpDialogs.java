/*
 * Runs a per-user TOTP two-factor flow in dialogs, with WangpaiUserTotp.request doing each
 * operation by name. settings asks for status and then offers to disable, to cancel a pending
 * setup, or to begin setup followed by a confirm step that shows the returned seed. login reuses
 * the same code prompt for login_verify. prompt checks the typed code, sends it, and on success
 * dismisses, runs the completion and shows any recovery codes. Callbacks check the fragment and
 * the current account before touching the UI, and dialogs showing codes are marked secure.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiUserTotp;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

final class WangpaiUserTotpDialogs {
    private WangpaiUserTotpDialogs() {
    }

    /**
     * enabled is checked before pending, so a status with both flags leads to the disable prompt.
     */
    static void settings(BaseFragment fragment) {
        request(fragment, "status", null, result -> {
            if (result.optBoolean("enabled")) {
                prompt(fragment, "disable", LocaleController.getString(R.string.WangpaiTotpDisableHelp), null);
            } else if (result.optBoolean("pending")) {
                // Cancelling a pending setup calls settings again, so the dialog for the new
                // status appears once the cancel succeeds.
                AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
                        .setTitle(LocaleController.getString(R.string.WangpaiTotpTitle))
                        .setMessage(LocaleController.getString(R.string.WangpaiTotpPending))
                        .setNegativeButton(LocaleController.getString(R.string.Close), null)
                        .setPositiveButton(LocaleController.getString(R.string.WangpaiTotpCancelSetup),
                                (d, which) -> request(fragment, "cancel", null, ignored -> settings(fragment)))
                        .create();
                fragment.showDialog(dialog);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
                        .setTitle(LocaleController.getString(R.string.WangpaiTotpTitle))
                        .setMessage(LocaleController.getString(R.string.WangpaiTotpSetupHelp))
                        .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                        .setPositiveButton(LocaleController.getString(R.string.WangpaiTotpEnable), (d, which) ->
                                request(fragment, "begin", null, enrollment -> {
                                    // begin is expected to return a seed; if it is empty or
                                    // missing, no confirm prompt is shown.
                                    String seed = enrollment.optString("seed");
                                    if (!seed.isEmpty()) {
                                        prompt(fragment, "confirm",
                                                LocaleController.getString(R.string.WangpaiTotpSeed) + "\n\n" + seed, null);
                                    }
                                }))
                        .create();
                fragment.showDialog(dialog);
            }
        });
    }

    /**
     * Returns the shown prompt, or null if it could not be shown. completed runs only after a
     * successful verification.
     */
    static AlertDialog login(BaseFragment fragment, Runnable completed) {
        return prompt(fragment, "login_verify", LocaleController.getString(R.string.WangpaiTotpLoginHelp), completed);
    }

    private static AlertDialog prompt(BaseFragment fragment, String operation, String message, Runnable completed) {
        Context context = fragment.getContext();
        if (context == null || fragment.isFinished) {
            return null;
        }
        boolean login = "login_verify".equals(operation);
        boolean disabling = "disable".equals(operation);
        EditText input = new EditText(context);
        input.setHint(LocaleController.getString(R.string.WangpaiTotpCode));
        input.setSingleLine(true);
        // Login accepts text because recovery codes can contain hex letters. That is why login
        // allows 32 characters while the other operations allow 6 digits.
        input.setInputType(login ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(login ? 32 : 6)});
        // Keeps the typed code out of the view's saved instance state.
        input.setSaveEnabled(false);
        input.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        input.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint));
        LinearLayout container = new LinearLayout(context);
        container.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
        container.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(R.string.WangpaiTotpTitle))
                .setMessage(message)
                .setView(container)
                .setPositiveButton(LocaleController.getString(disabling ? R.string.WangpaiTotpDisable : R.string.WangpaiTotpVerify), null)
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create();
        // Clears the typed code whenever the dialog is dismissed. A null return means it was never
        // shown, so no handler is attached.
        if (fragment.showDialog(dialog, d -> input.setText("")) == null) {
            return null;
        }
        secure(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String proof = input.getText().toString().trim();
            // Login also accepts a 32-character hex recovery code
            String pattern = login ? "[0-9]{6}|[0-9a-fA-F]{32}" : "[0-9]{6}";
            if (!proof.matches(pattern)) {
                input.setError(LocaleController.getString(R.string.WangpaiTotpInvalid));
                return;
            }
            // The button stays disabled until the request answers, which blocks duplicate
            // submissions.
            button.setEnabled(false);
            int account = fragment.getCurrentAccount();
            WangpaiUserTotp.request(account, operation, proof, (result, error) -> {
                // Clears the code whatever the outcome, even when the checks below then drop the
                // result.
                input.setText("");
                if (fragment.isFinished || account != fragment.getCurrentAccount() || !dialog.isShowing()) {
                    return;
                }
                button.setEnabled(true);
                // Login also needs "verified" to be true in the result, while the other operations
                // only need a non-null result.
                if (result == null || login && !result.optBoolean("verified")) {
                    input.setError(errorMessage(error));
                    return;
                }
                AndroidUtilities.hideKeyboard(input);
                dialog.dismiss();
                if (completed != null) {
                    completed.run();
                }
                // Recovery codes are shown only after the prompt has been dismissed and completed
                // has run.
                JSONArray codes = result.optJSONArray("recoveryCodes");
                if (codes != null) {
                    showRecoveryCodes(fragment, codes);
                }
            });
        });
        return dialog;
    }

    /**
     * Lists each code on its own line under the heading, in a secure dialog.
     */
    private static void showRecoveryCodes(BaseFragment fragment, JSONArray codes) {
        Context context = fragment.getContext();
        if (context == null || fragment.isFinished) {
            return;
        }
        StringBuilder text = new StringBuilder(LocaleController.getString(R.string.WangpaiTotpRecovery));
        for (int i = 0; i < codes.length(); ++i) {
            text.append("\n").append(codes.optString(i));
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(R.string.WangpaiTotpTitle))
                .setMessage(text.toString())
                .setPositiveButton(LocaleController.getString(R.string.Done), null)
                .create();
        if (fragment.showDialog(dialog) != null) {
            secure(dialog);
        }
    }

    // Keeps codes out of screenshots and the recent-apps preview
    private static void secure(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Maps the two known error strings to specific texts and anything else, including null, to a
     * generic failure.
     */
    private static String errorMessage(String error) {
        if ("USER_TOTP_INVALID".equals(error)) {
            return LocaleController.getString(R.string.WangpaiTotpInvalid);
        } else if ("USER_TOTP_RATE_LIMITED".equals(error)) {
            return LocaleController.getString(R.string.WangpaiTotpRate);
        }
        return LocaleController.getString(R.string.WangpaiTotpFailed);
    }

    /**
     * Drops the answer if the context is gone, the fragment has finished, or the account has
     * changed since the call. A null result shows an error alert instead of calling callback.
     */
    private static void request(BaseFragment fragment, String operation, String proof, Result callback) {
        int account = fragment.getCurrentAccount();
        WangpaiUserTotp.request(account, operation, proof, (result, error) -> {
            Context context = fragment.getContext();
            if (context == null || fragment.isFinished || account != fragment.getCurrentAccount()) {
                return;
            }
            if (result != null) {
                callback.complete(result);
            } else {
                fragment.showDialog(new AlertDialog.Builder(context)
                        .setTitle(LocaleController.getString(R.string.WangpaiTotpTitle))
                        .setMessage(errorMessage(error))
                        .setPositiveButton(LocaleController.getString(R.string.OK), null)
                        .create());
            }
        });
    }

    /**
     * Receives the result only when the request succeeded.
     */
    private interface Result {
        void complete(JSONObject result);
    }
}
