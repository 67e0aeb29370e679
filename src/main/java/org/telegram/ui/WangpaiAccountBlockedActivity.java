/*
 * Builds a scrollable vertical screen in code and redraws it from scratch on every state change,
 * each redraw going through reset, which saves any typed appeal text before clearing the views.
 * While the screen is visible, a repeating poll asks the appeal API for the block status. A 200
 * answer becomes a title, the reason and end time, and then a release prompt, a pending or
 * rejected notice, or an appeal form; any other answer shows an error with a retry button.
 * Submitting sends the trimmed text and contact, then forces a fresh status read. The loading and
 * sending flags, the generation counter and the rendered-payload signature together allow one
 * request at a time and suppress stale or identical redraws.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.WangpaiAppealApi;
import org.telegram.messenger.WangpaiBlockedState;
import org.telegram.ui.ActionBar.Theme;

/**
 * Shown while the account is frozen or banned: polls the block status,
 * offers the appeal form and leads back to login once released.
 */
public class WangpaiAccountBlockedActivity extends Activity {
    /**
     * Every render clears and refills this container; text and button append to it, so call order
     * is on-screen order.
     */
    private LinearLayout content;
    /**
     * Non-null only while a form is on screen; rememberDraft and a successful submit null both
     * fields, and submit returns early while explanation is null.
     */
    private EditText explanation;
    private EditText contact;
    /**
     * Typed text kept across redraws, so a poll or error screen does not lose it and the next form
     * is refilled; cleared after a successful submit or a new session.
     */
    private String draft = "";
    private String contactDraft = "";
    /**
     * Token of the blocked session on screen, compared in onNewIntent.
     */
    private String displayedToken;
    /**
     * Last rendered payload plus a waiting/ready suffix; renderStatus skips drawing when it is
     * unchanged, and setting it to empty forces the next status to redraw.
     */
    private String signature = "";
    /**
     * Bumped whenever the blocked session changes, a submit's answer asks for a new status, or the
     * user exits. Each request captures it, and a callback whose value no longer matches is
     * dropped, so a stale response cannot redraw the screen.
     */
    private int generation;
    /**
     * loading is true while a status request is outstanding and sending while a submit is; refresh
     * does nothing while either is set.
     */
    private boolean loading;
    private boolean sending;
    /**
     * True between onResume and onPause; the poll reposts itself only while this holds.
     */
    private boolean visible;

    /**
     * Refreshes and reposts itself every 240000 ms (four minutes) while visible; once visible
     * turns false, the next run neither refreshes nor reschedules.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (visible) {
                refresh();
                AndroidUtilities.runOnUIThread(this, 240000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Must be requested before setContentView or Android throws while the
        // activity is still being constructed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without stored blocked state there is nothing to show, and the early return also skips
        // building content.
        if (!WangpaiBlockedState.exists(this)) {
            finish();
            return;
        }
        displayedToken = WangpaiBlockedState.token(this);
        ScrollView root = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int p = AndroidUtilities.dp(24);
        content.setPadding(p, p, p, p);
        content.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        root.addView(content);
        setContentView(root);
        // Placeholder only, without retry; the first real status request starts when onResume runs
        // the poll.
        renderMessage(R.string.WangpaiBlockedLoading, false);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Same blocked session as the one on screen: nothing to reload.
        if (WangpaiBlockedState.token(this).equals(displayedToken)) return;
        displayedToken = WangpaiBlockedState.token(this);
        // Clearing loading and sending lets refresh start at once even if an old request is
        // pending; its callback is then dropped by the generation mismatch.
        generation++;
        loading = false;
        sending = false;
        signature = "";
        draft = "";
        contactDraft = "";
        explanation = null;
        contact = null;
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Cancelling first keeps a resume from starting a second repeating chain beside one
        // already posted.
        AndroidUtilities.cancelRunOnUIThread(poll);
        poll.run();
    }

    @Override protected void onPause() {
        visible = false;
        AndroidUtilities.cancelRunOnUIThread(poll);
        super.onPause();
    }

    @Override public void onBackPressed() {
        // A blocked account must not escape into an authorized application UI.
    }

    /**
     * Appends a text view sized in sp and returns it so callers such as title can adjust it
     * further.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        view.setPadding(0, AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10));
        content.addView(view);
        return view;
    }

    private Button button(int label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        content.addView(button);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Only copies text when a form exists, so drafts from an earlier form survive screens without
     * one; the references are then dropped so submit never reads removed views.
     */
    private void rememberDraft() {
        if (explanation != null) draft = explanation.getText().toString();
        if (contact != null) contactDraft = contact.getText().toString();
        explanation = null;
        contact = null;
    }

    private void reset() {
        rememberDraft();
        content.removeAllViews();
    }

    private void title(String kind) {
        text(getString("banned".equals(kind) ? R.string.WangpaiBlockedBanned
            : R.string.WangpaiBlockedFrozen), 24).setGravity(Gravity.START);
    }

    private void exitButton() {
        button(R.string.WangpaiBlockedExit, this::exitToLogin);
    }

    /**
     * The account is read before the stored state is cleared, and the generation bump drops any
     * outstanding callback so it cannot redraw the finishing screen. CLEAR_TOP with SINGLE_TOP
     * brings an existing LaunchActivity forward instead of stacking a new one.
     */
    private void exitToLogin() {
        int account = WangpaiBlockedState.account(this);
        WangpaiBlockedState.clear(this);
        generation++;
        if (UserConfig.getInstance(account).isClientActivated()) {
            MessagesController.getInstance(account).performLogout(0);
        }
        Intent i = new Intent(this, LaunchActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Clearing signature makes the next successful status redraw even if its payload matches what
     * was shown before this message.
     */
    private void renderMessage(int message, boolean retry) {
        signature = "";
        reset();
        title(WangpaiBlockedState.kind(this));
        text(getString(message), 16);
        if (retry) button(R.string.WangpaiBlockedRetry, this::refresh);
        exitButton();
    }

    private void refresh() {
        if (loading || sending || !WangpaiBlockedState.exists(this)) return;
        loading = true;
        // The generation and token are captured when the request starts; a callback from an older
        // generation is ignored.
        int run = generation;
        String token = WangpaiBlockedState.token(this);
        WangpaiAppealApi.status(this, token, (code, payload) -> {
            if (run != generation || isFinishing()) return;
            loading = false;
            // A submit started while this status was in flight owns the screen, so the status
            // result is not drawn over its disabled form.
            if (sending) return;
            if (code == 200 && payload != null) renderStatus(payload);
            else renderMessage(errorMessage(code), true);
        });
    }

    /**
     * Any code not listed, for example 500, shows the network message.
     */
    private int errorMessage(int code) {
        if (code == 429) return R.string.WangpaiBlockedRate;
        if (code == 409) return R.string.WangpaiBlockedConflict;
        if (code == 400 || code == 403) return R.string.WangpaiBlockedInvalid;
        return R.string.WangpaiBlockedNetwork;
    }

    /**
     * Server times are seconds since the epoch, so they are scaled to milliseconds and shown with
     * a medium date and short time in the device locale.
     */
    private String date(long sec) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(sec * 1000L));
    }

    private void renderStatus(JSONObject data) {
        // A missing kind falls back to the stored one, and a missing appeal object is read as
        // status "none".
        String kind = data.optString("kind", WangpaiBlockedState.kind(this));
        JSONObject appeal = data.optJSONObject("appeal");
        if (appeal == null) appeal = new JSONObject();
        String status = appeal.optString("status", "none");
        long until = data.optLong("until", 0L);
        long canAt = appeal.optLong("can_resubmit_at", 0L);
        boolean permanent = data.optBoolean("permanent", false);
        boolean canSubmit = data.optBoolean("can_submit", false);
        // The suffix makes an unchanged payload redraw once the resubmit time passes: with
        // can_resubmit_at 60 seconds ahead the signature ends ":waiting", and a poll after that
        // point yields ":ready", which differs, so the disabled button becomes a form.
        String next = data.toString() + (canAt > System.currentTimeMillis() / 1000L ? ":waiting" : ":ready");
        if (next.equals(signature)) return;
        signature = next;
        reset();
        // The end time is stored before any branch, so the release path records it too.
        WangpaiBlockedState.setUntil(this, until);
        title(kind);
        // Release is shown when the block kind is "none" or the appeal was approved; both buttons
        // lead to exitToLogin.
        if ("none".equals(kind) || "approved".equals(status)) {
            text(getString(R.string.WangpaiBlockedReleased), 16);
            button(R.string.WangpaiBlockedLogin, this::exitToLogin);
            return;
        }
        String reason = data.optString("reason", "");
        if (permanent) {
            text(getString("banned".equals(kind) ? R.string.WangpaiBlockedPermanentBan
                : R.string.WangpaiBlockedPermanentFreeze), 16);
        }
        if (!reason.isEmpty()) text(getString(R.string.WangpaiBlockedReason, reason), 16);
        text(getString(R.string.WangpaiBlockedUntil, until > 0 ? date(until) : getString(R.string.WangpaiBlockedForever)), 16);
        // Permanent blocks end here with only the exit button and no appeal options.
        if (permanent) { exitButton(); return; }
        if ("pending".equals(status)) {
            text(getString(R.string.WangpaiBlockedPending), 18);
            long submitted = appeal.optLong("submitted_at", 0L);
            if (submitted > 0) text(getString(R.string.WangpaiBlockedSubmittedAt, date(submitted)), 15);
        } else if ("rejected".equals(status)) {
            text(getString(R.string.WangpaiBlockedRejected), 18);
            String decisionReason = appeal.optString("decision_reason", "");
            if (!decisionReason.isEmpty()) text(getString(R.string.WangpaiBlockedReason, decisionReason), 16);
            if (canAt > System.currentTimeMillis() / 1000L) text(getString(R.string.WangpaiBlockedRetryAt, date(canAt)), 15);
            // The form appears only when the server allows it and the wait has passed; otherwise a
            // disabled resubmit button stands in its place.
            if (canSubmit && canAt <= System.currentTimeMillis() / 1000L) form(true);
            else {
                Button waiting = button(R.string.WangpaiBlockedResubmit, () -> { });
                waiting.setEnabled(false);
            }
        } else if (canSubmit) {
            form(false);
        } else {
            text(getString(R.string.WangpaiBlockedUnavailable), 16);
        }
        exitButton();
    }

    /**
     * resubmit only changes the button label; both fields are refilled from the saved drafts and
     * capped at 1000 and 128 characters.
     */
    private void form(boolean resubmit) {
        text(getString(R.string.WangpaiBlockedForm), 18);
        explanation = new EditText(this);
        explanation.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        explanation.setHint(R.string.WangpaiBlockedExplanation);
        explanation.setMinLines(4);
        explanation.setGravity(Gravity.TOP);
        explanation.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        explanation.setText(draft);
        content.addView(explanation);
        contact = new EditText(this);
        contact.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        contact.setHint(R.string.WangpaiBlockedContact);
        contact.setSingleLine();
        contact.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        contact.setText(contactDraft);
        content.addView(contact);
        Button submit = button(resubmit ? R.string.WangpaiBlockedResubmit : R.string.WangpaiBlockedSubmit, this::submit);
        submit.setEnabled(!sending);
    }

    /**
     * Requires 10 to 1000 code points after trimming, so an emoji counts as one.
     */
    private void submit() {
        if (sending || explanation == null) return;
        String body = explanation.getText().toString().trim();
        // form creates contact together with explanation, so it is non-null once the check above
        // passes.
        String c = contact.getText().toString().trim();
        if (body.codePointCount(0, body.length()) < 10 || body.codePointCount(0, body.length()) > 1000) {
            explanation.setError(getString(R.string.WangpaiBlockedLength));
            return;
        }
        sending = true;
        // Every button, exit included, is disabled until the answer arrives.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button) content.getChildAt(i).setEnabled(false);
        }
        int run = generation;
        WangpaiAppealApi.submit(this, WangpaiBlockedState.token(this), body, c, (code, payload) -> {
            if (run != generation || isFinishing()) return;
            sending = false;
            if (code == 200) {
                draft = "";
                contactDraft = "";
                explanation = null;
                contact = null;
                signature = "";
                // A status request sent before the submit would redraw the old form: drop it.
                generation++;
                loading = false;
                refresh();
            } else if (code == 403 && payload != null && payload.optBoolean("permanent", false)) {
                signature = "";
                generation++;
                loading = false;
                refresh();
            } else {
                // renderMessage's reset still sees the form, so the typed text is saved to the
                // drafts and returns if the user retries.
                renderMessage(errorMessage(code), true);
            }
        });
    }
}
