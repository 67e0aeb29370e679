/*
 * Lets the user list, create, edit and delete the current account's rules, which are stored as
 * JSON objects, through alert dialogs. show opens a picker whose first entry starts a new rule and
 * whose other entries open existing ones. edit builds a form and checks it on Save, building a
 * draft JSON object. It passes that draft, or a delete, to submit, which calls
 * WangpaiSmart.saveRule and turns the returned error string into feedback. The account and its
 * client user id are captured when the picker opens and passed through edit and submit to
 * saveRule.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.WangpaiSmart;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

final class WangpaiRuleEditor {
    private WangpaiRuleEditor() {
    }

    /**
     * Index 0 of names is the new-rule entry, so item i+1 maps to rules.get(i). With two rules the
     * picker shows three items, and tapping index 2 edits rules.get(1).
     */
    static void show(DialogsActivity fragment) {
        Context context = fragment.getParentActivity();
        if (context == null) {
            return;
        }
        int account = fragment.getCurrentAccount();
        // This user id is compared again in the click handler and then forwarded down to saveRule.
        long user = UserConfig.getInstance(account).getClientUserId();
        List<JSONObject> rules = WangpaiSmart.editableRules(account);
        CharSequence[] names = new CharSequence[rules.size() + 1];
        names[0] = LocaleController.getString(R.string.WangpaiRuleNew);
        for (int i = 0; i < rules.size(); ++i) {
            names[i + 1] = rules.get(i).optString("name");
        }
        fragment.showDialog(new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(R.string.WangpaiRules))
                .setItems(names, (dialog, index) -> {
                    // Ignore the pick if the active account changed while the list was open
                    if (UserConfig.getInstance(account).getClientUserId() != user) {
                        return;
                    }
                    edit(fragment, account, user, index == 0 ? null : rules.get(index - 1));
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * original is null for a new rule. A new rule starts disabled, with one sample condition and
     * one archive action. An existing rule prefills every field from its JSON and also gets a
     * Delete button.
     */
    private static void edit(DialogsActivity fragment, int account, long user, JSONObject original) {
        Context context = fragment.getParentActivity();
        if (context == null) {
            return;
        }
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = AndroidUtilities.dp(20);
        form.setPadding(padding, 0, padding, padding);
        EditText name = field(form, R.string.WangpaiRuleName, false, original == null ? "" : original.optString("name"));
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        // optInt defaults to 0, so a stored rule without a priority also shows 0.
        EditText priority = field(form, R.string.WangpaiRulePriority, false, Integer.toString(original == null ? 0 : original.optInt("priority")));
        // Signed input is needed because the accepted priority range runs from -1000 to 1000.
        priority.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        CheckBox enabled = new CheckBox(context);
        enabled.setText(R.string.WangpaiRuleEnabled);
        enabled.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        enabled.setChecked(original != null && original.optBoolean("enabled"));
        form.addView(enabled);
        // Conditions and actions are edited as raw JSON text and are re-parsed on Save by parse.
        EditText conditions = field(form, R.string.WangpaiRuleConditions, true, original == null ? "[{\"f\":\"chat_type\",\"op\":\"eq\",\"v\":\"user\"}]" : original.optString("conditions"));
        EditText actions = field(form, R.string.WangpaiRuleActions, true, original == null ? "[{\"type\":\"archive\"}]" : original.optString("actions"));
        // Stays hidden until a validation or save error needs to be shown under the fields.
        TextView feedback = new TextView(context);
        feedback.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
        feedback.setVisibility(View.GONE);
        form.addView(feedback);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(form);
        // Save and Delete get null listeners here. Their real click handlers are set on the button
        // views once the dialog is shown, and a failed check returns from the handler without
        // dismissing.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(LocaleController.getString(original == null ? R.string.WangpaiRuleNew : R.string.WangpaiRuleEdit))
                .setView(scroll)
                .setPositiveButton(LocaleController.getString(R.string.Save), null)
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        if (original != null) {
            builder.setNeutralButton(LocaleController.getString(R.string.Delete), null);
        }
        AlertDialog dialog = builder.create();
        // If the dialog was not shown, no handlers are attached and nothing else happens.
        if (fragment.showDialog(dialog) == null) {
            return;
        }
        View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (save == null) {
            return;
        }
        // Last submitted draft and its operation id, so an unchanged resubmission reuses the id
        String[] lastSubmission = new String[2];
        // Builds the draft from the form, or shows the invalid-rule message and leaves the dialog
        // open.
        save.setOnClickListener(button -> {
            JSONObject draft;
            try {
                String title = name.getText().toString().trim();
                // An empty or non-numeric priority throws NumberFormatException, which the catch
                // below reports as an invalid rule.
                int rank = Integer.parseInt(priority.getText().toString());
                Object predicate = parse(conditions);
                Object operations = parse(actions);
                // A draft is rejected when the trimmed name is empty, the priority falls outside
                // -1000..1000, the conditions are neither an array nor an object, or the actions
                // are not an array of 1 to 5 entries. For example, priority 1500 and a list of six
                // actions both show the invalid message. The cast to JSONArray runs only after the
                // instanceof test passes.
                if (title.isEmpty() || rank < -1000 || rank > 1000 ||
                        !(predicate instanceof JSONArray) && !(predicate instanceof JSONObject) ||
                        !(operations instanceof JSONArray) || ((JSONArray) operations).length() == 0 || ((JSONArray) operations).length() > 5) {
                    throw new JSONException("rule");
                }
                draft = new JSONObject()
                        .put("name", title)
                        .put("priority", rank)
                        .put("enabled", enabled.isChecked())
                        .put("kind", "automation")
                        .put("conditions", predicate)
                        .put("actions", operations);
                // The form has no field for "active", so it is copied from original to keep it in
                // the saved rule.
                if (original != null && original.has("active")) {
                    draft.put("active", original.get("active"));
                }
            } catch (JSONException | NumberFormatException e) {
                feedback.setText(R.string.WangpaiRuleInvalid);
                feedback.setVisibility(View.VISIBLE);
                return;
            }
            // The draft's text decides whether a tap is a retry. If Save fails and the user taps
            // again without editing, the string matches and the same operation id is sent. Any
            // edit produces a new string and a fresh UUID.
            String serialized = draft.toString();
            if (!serialized.equals(lastSubmission[0])) {
                lastSubmission[0] = serialized;
                lastSubmission[1] = UUID.randomUUID().toString();
            }
            submit(dialog, save, feedback, account, user, original, draft, lastSubmission[1]);
        });
        if (original != null) {
            View remove = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (remove == null) {
                return;
            }
            // One id is created per dialog, so repeated delete confirmations reuse the same
            // operation id.
            String deleteOperation = UUID.randomUUID().toString();
            // Delete asks for confirmation in a second dialog. It then submits a null draft
            // together with original.
            remove.setOnClickListener(button -> new AlertDialog.Builder(context)
                    .setTitle(LocaleController.getString(R.string.Delete))
                    .setMessage(original.optString("name"))
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .setPositiveButton(LocaleController.getString(R.string.Delete), (confirm, which) ->
                            submit(dialog, save, feedback, account, user, original, null, deleteOperation))
                    .show());
        }
    }

    /**
     * Disables Save and Delete while saveRule runs, so a second tap cannot start another request.
     * The callback turns them back on unless the error says the stored rule is stale.
     */
    private static void submit(AlertDialog dialog, View save, TextView feedback, int account, long user, JSONObject original, JSONObject draft, String operation) {
        View remove = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        save.setEnabled(false);
        if (remove != null) {
            remove.setEnabled(false);
        }
        WangpaiSmart.saveRule(account, user, original, draft, operation, error -> {
            // If the dialog was closed in the meantime, the result is dropped.
            if (!dialog.isShowing()) {
                return;
            }
            // Success and an account switch both close the editor without a message.
            if (error == null || "ACCOUNT_CHANGED".equals(error)) {
                dialog.dismiss();
                return;
            }
            // CONFLICT and DELETED_ELSEWHERE leave both buttons disabled, so this dialog cannot
            // resubmit against an outdated original.
            boolean stale = "CONFLICT".equals(error) || "DELETED_ELSEWHERE".equals(error);
            // RULE_INVALID maps to the invalid-rule text, and any other error maps to the generic
            // save-failed text.
            feedback.setText(stale ? R.string.WangpaiRuleStale : "RULE_INVALID".equals(error) ? R.string.WangpaiRuleInvalid : R.string.WangpaiRuleSaveFailed);
            feedback.setVisibility(View.VISIBLE);
            save.setEnabled(!stale);
            if (remove != null) {
                remove.setEnabled(!stale);
            }
        });
    }

    /**
     * Reads exactly one JSON value and allows only whitespace after it, since nextClean returns 0
     * at the end of input. For example, "[1] x" throws "trailing content", and empty input makes
     * nextValue throw.
     */
    private static Object parse(EditText input) throws JSONException {
        JSONTokener json = new JSONTokener(input.getText().toString());
        Object value = json.nextValue();
        if (json.nextClean() != 0) {
            throw new JSONException("trailing content");
        }
        return value;
    }

    /**
     * Adds a label and then an input to form and returns the input. Multiline boxes get multi-line
     * text without suggestions, at least two lines and an 8192-character cap. Single-line boxes
     * keep the default input type.
     */
    private static EditText field(LinearLayout form, int title, boolean multiline, String value) {
        TextView label = new TextView(form.getContext());
        label.setText(title);
        label.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        form.addView(label);
        EditText box = new EditText(form.getContext());
        box.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        box.setSingleLine(!multiline);
        if (multiline) {
            box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            box.setMinLines(2);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8192)});
        }
        box.setText(value);
        form.addView(box);
        return box;
    }
}
