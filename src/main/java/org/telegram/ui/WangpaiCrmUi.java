/*
 * Builds the CRM verification screens: it fetches the user's tenants and lists each with its role
 * and verification state, and for owners or admins it opens a tenant detail menu loaded through
 * the "verificationStatus" op. From that menu the user can submit verification materials in a form
 * prefilled from the latest submission, read past submissions with their review outcomes, and, as
 * owner, toggle which admins may submit. Tenant operations all go to "wpx_crm_call" with an
 * envelope built by call(). After a successful submit or authorization change, the affected screen
 * is rebuilt by calling tenant or submitters again.
 */
package org.telegram.ui;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiModules;
import org.telegram.ui.ActionBar.BaseFragment;

final class WangpaiCrmUi {
    private WangpaiCrmUi() {
    }

    static void show(BaseFragment f) {
        WangpaiModuleUi.call(f, "wpx_crm_my_tenants", new JSONObject(), r -> {
            JSONArray items = r.optJSONArray("items");
            ArrayList<JSONObject> tenants = new ArrayList<>();
            ArrayList<CharSequence> rows = new ArrayList<>();
            // A missing "items" array ends the loop at once, leaving only the how-to row; null
            // entries are skipped so tenants and rows keep the same indexes.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject t = items.optJSONObject(i);
                if (t == null) continue;
                tenants.add(t);
                // Each row has two lines: the name, then the role label and the state label.
                rows.add(t.optString("name") + "\n" + roleLabel(t.optString("role")) + " · " + stateLabel(t.optString("verification")));
            }
            // The how-to row is appended after all tenant rows, so any menu index equal to or past
            // tenants.size() selects it.
            rows.add(LocaleController.getString(R.string.WangpaiAlphaHow));
            // The empty-list message is passed only when no tenant was parsed; otherwise the
            // subtitle is null.
            WangpaiModuleUi.menu(f, LocaleController.getString(R.string.WangpaiCrmTitle), tenants.isEmpty() ? LocaleController.getString(R.string.WangpaiB2CrmEmpty) : null, WangpaiModuleUi.rows(rows), i -> {
                if (i < tenants.size()) tenant(f, tenants.get(i)); else WangpaiModuleUi.showHowTo(f, R.string.WangpaiCrmTitle, R.string.WangpaiB2CrmTip);
            });
            WangpaiModuleUi.firstUseTip(f, "crm", R.string.WangpaiCrmTitle, R.string.WangpaiB2CrmTip);
        });
    }

    /**
     * Any role other than "owner" or "admin", including an empty string, is labelled as staff.
     */
    private static String roleLabel(String role) { return "owner".equals(role) ? LocaleController.getString(R.string.WangpaiCrmRoleOwner) : "admin".equals(role) ? LocaleController.getString(R.string.WangpaiCrmRoleAdmin) : LocaleController.getString(R.string.WangpaiCrmRoleStaff); }
    /**
     * An unknown or empty state falls to the unverified label, matching the default in next().
     */
    private static String stateLabel(String state) { switch (state) { case "pending": return LocaleController.getString(R.string.WangpaiCrmStatePending); case "verified": return LocaleController.getString(R.string.WangpaiCrmStateVerified); case "rejected": return LocaleController.getString(R.string.WangpaiCrmStateRejected); case "revoked": return LocaleController.getString(R.string.WangpaiCrmStateRevoked); default: return LocaleController.getString(R.string.WangpaiCrmStateUnverified); } }
    /**
     * A null args value is replaced with an empty object, so the envelope always carries tenantId,
     * op and args.
     */
    private static JSONObject call(String tenantId, String op, JSONObject args) { return WangpaiModules.params("tenantId", tenantId, "op", op, "args", args == null ? new JSONObject() : args); }

    private static void tenant(BaseFragment f, JSONObject t) {
        String tid = t.optString("tenantId");
        String role = t.optString("role");
        // Staff get only an info dialog, and no request is made for them.
        if (!"owner".equals(role) && !"admin".equals(role)) { WangpaiModuleUi.info(f, t.optString("name"), LocaleController.getString(R.string.WangpaiCrmStaffOnly)); return; }
        WangpaiModuleUi.call(f, "wpx_crm_call", call(tid, "verificationStatus", null), r -> {
            String state = r.optString("verification");
            StringBuilder info = new StringBuilder(LocaleController.getString(R.string.WangpaiCrmState)).append(": ").append(stateLabel(state));
            JSONArray subs = r.optJSONArray("submissions");
            // Index 0 of the submissions array is treated as the latest submission; its materials
            // also prefill the submit form.
            JSONObject latest = subs != null && subs.length() > 0 ? subs.optJSONObject(0) : null;
            if (latest != null) {
                info.append("\n").append(LocaleController.getString(R.string.WangpaiCrmLastSubmitted)).append(": ").append(latest.optString("createdAt"));
                JSONArray reviews = latest.optJSONArray("reviews");
                for (int i = 0; reviews != null && i < reviews.length(); i++) {
                    JSONObject rv = reviews.optJSONObject(i);
                    // Every review with a "reject" decision on the latest submission adds its
                    // reason, so several rejections produce several paragraphs.
                    if (rv != null && "reject".equals(rv.optString("decision"))) info.append("\n\n").append(LocaleController.getString(R.string.WangpaiCrmRejectReason)).append(":\n").append(rv.optString("reason"));
                }
            }
            // The closing hint is chosen by next(), so an unknown state shows the unverified
            // guidance.
            info.append("\n\n").append(LocaleController.getString(next(state)));
            ArrayList<CharSequence> rows = new ArrayList<>();
            ArrayList<Runnable> actions = new ArrayList<>();
            // Submitting is offered only for unverified, rejected, revoked or empty states;
            // pending and verified tenants get no submit row.
            if ("unverified".equals(state) || "rejected".equals(state) || "revoked".equals(state) || state.isEmpty()) { rows.add(LocaleController.getString(R.string.WangpaiCrmSubmit)); actions.add(() -> submit(f, t, latest == null ? null : latest.optJSONObject("materials"))); }
            if (subs != null && subs.length() > 0) { rows.add(LocaleController.getString(R.string.WangpaiCrmHistory)); actions.add(() -> history(f, subs)); }
            if ("owner".equals(role)) { rows.add(LocaleController.getString(R.string.WangpaiCrmSubmitters)); actions.add(() -> submitters(f, t)); }
            // Rows and actions are added in pairs, so menu index i runs actions.get(i); a new row
            // must always be added together with its action.
            WangpaiModuleUi.menu(f, t.optString("name"), info, WangpaiModuleUi.rows(rows), i -> actions.get(i).run());
        });
    }

    /**
     * Returns a string resource id rather than text, so the caller resolves it through
     * LocaleController.
     */
    private static int next(String state) { switch (state) { case "pending": return R.string.WangpaiCrmNextPending; case "verified": return R.string.WangpaiCrmNextVerified; case "rejected": return R.string.WangpaiCrmNextRejected; case "revoked": return R.string.WangpaiCrmNextRevoked; default: return R.string.WangpaiCrmNextUnverified; } }

    private static void submit(BaseFragment f, JSONObject t, JSONObject previous) {
        String tid = t.optString("tenantId");
        WangpaiModuleUi.form(f, LocaleController.getString(R.string.WangpaiCrmSubmit), LocaleController.getString(R.string.WangpaiCrmSubmitHelp), new WangpaiModuleUi.Field[]{
                WangpaiModuleUi.Field.text(LocaleController.getString(R.string.WangpaiCrmLegalName), previous == null ? "" : previous.optString("legalName"), 120),
                WangpaiModuleUi.Field.text(LocaleController.getString(R.string.WangpaiCrmRegNo), previous == null ? "" : previous.optString("registrationNo"), 64),
                WangpaiModuleUi.Field.text(LocaleController.getString(R.string.WangpaiCrmCountry), previous == null ? "" : previous.optString("country"), 2),
                WangpaiModuleUi.Field.multiline(LocaleController.getString(R.string.WangpaiCrmDescription), previous == null ? "" : previous.optString("description"), 1000)
        }, v -> {
            // The country is upper-cased with Locale.US, so "de" becomes "DE" whatever the device
            // locale is; the field itself is limited to 2 characters.
            String country = v[2].toUpperCase(Locale.US);
            // Legal name and registration number are required, and the country must be exactly two
            // letters A–Z; the description may stay empty.
            if (v[0].isEmpty() || v[1].isEmpty() || !country.matches("[A-Z]{2}")) { WangpaiModuleUi.info(f, LocaleController.getString(R.string.WangpaiCrmSubmit), LocaleController.getString(R.string.WangpaiCrmInvalid)); return; }
            JSONObject materials = WangpaiModules.params("legalName", v[0], "registrationNo", v[1], "country", country, "description", v[3]);
            // The op id is generated once when the form is accepted, before the confirm dialog,
            // and is sent under "key" together with the materials.
            JSONObject args = WangpaiModules.params("key", WangpaiModules.newOpId(), "materials", materials);
            // On success a toast is shown and tenant() reloads the detail menu, so the new state
            // and history come from the server.
            WangpaiModuleUi.confirm(f, LocaleController.getString(R.string.WangpaiCrmSubmit), LocaleController.getString(R.string.WangpaiCrmSubmitConfirm), () -> WangpaiModuleUi.call(f, "wpx_crm_call", call(tid, "submitVerification", args), x -> { WangpaiModuleUi.toast(f, LocaleController.getString(R.string.WangpaiCrmSubmitted)); tenant(f, t); }));
        });
    }

    private static void history(BaseFragment f, JSONArray subs) {
        StringBuilder text = new StringBuilder();
        // At most the first ten submissions are shown, and null entries are skipped without using
        // up a slot.
        for (int i = 0; i < subs.length() && i < 10; i++) {
            JSONObject s = subs.optJSONObject(i);
            if (s == null) continue;
            // The blank-line separator is added only after some text already exists, so the dialog
            // does not start with empty lines.
            if (text.length() > 0) text.append("\n\n");
            JSONObject m = s.optJSONObject("materials");
            text.append(s.optString("createdAt"));
            if (m != null) text.append("\n").append(m.optString("legalName")).append(" · ").append(m.optString("country"));
            JSONArray reviews = s.optJSONArray("reviews");
            for (int j = 0; reviews != null && j < reviews.length(); j++) {
                JSONObject rv = reviews.optJSONObject(j);
                if (rv == null) continue;
                // Any stage other than "first" is labelled as the final review, and any decision
                // other than "reject" is shown as passed.
                text.append("\n").append(LocaleController.getString("first".equals(rv.optString("stage")) ? R.string.WangpaiCrmFirstReview : R.string.WangpaiCrmFinalReview)).append(": ").append(LocaleController.getString("reject".equals(rv.optString("decision")) ? R.string.WangpaiCrmRejected : R.string.WangpaiCrmPassed));
                // The reason is appended only when it is non-empty, for example "Final review:
                // Rejected — " followed by the reason.
                if (!rv.optString("reason").isEmpty()) text.append(" — ").append(rv.optString("reason"));
            }
        }
        WangpaiModuleUi.info(f, LocaleController.getString(R.string.WangpaiCrmHistory), text);
    }

    private static void submitters(BaseFragment f, JSONObject t) {
        String tid = t.optString("tenantId");
        WangpaiModuleUi.call(f, "wpx_crm_call", call(tid, "submitters", null), r -> {
            JSONArray items = r.optJSONArray("items");
            ArrayList<JSONObject> admins = new ArrayList<>();
            ArrayList<CharSequence> rows = new ArrayList<>();
            // As in show(), null items are skipped so that admins and rows stay aligned by index.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject a = items.optJSONObject(i);
                if (a == null) continue;
                admins.add(a);
                // Each row shows the admin label with "#" and the employee id, marked when "me" is
                // true, and a second line with the authorization state.
                rows.add(LocaleController.getString(R.string.WangpaiCrmRoleAdmin) + " #" + a.optString("employeeId") + (a.optBoolean("me") ? " (" + LocaleController.getString(R.string.WangpaiCrmMe) + ")" : "") + "\n" + LocaleController.getString(a.optBoolean("authorized") ? R.string.WangpaiCrmAuthorized : R.string.WangpaiCrmNotAuthorized));
            }
            // The help text switches to the no-admins message when no rows were built.
            WangpaiModuleUi.menu(f, LocaleController.getString(R.string.WangpaiCrmSubmitters), LocaleController.getString(rows.isEmpty() ? R.string.WangpaiCrmNoAdmins : R.string.WangpaiCrmSubmittersHelp), WangpaiModuleUi.rows(rows), i -> {
                JSONObject a = admins.get(i);
                // The action toggles the current flag: an authorized admin is offered unauthorize,
                // and any other admin is offered authorize.
                boolean allow = !a.optBoolean("authorized");
                // The employee id is sent with opt, keeping its raw JSON value rather than a
                // string, and a successful call reloads submitters() so the rows show the new
                // flags.
                WangpaiModuleUi.confirm(f, LocaleController.getString(allow ? R.string.WangpaiCrmAuthorize : R.string.WangpaiCrmUnauthorize), LocaleController.getString(R.string.WangpaiCrmRoleAdmin) + " #" + a.optString("employeeId"), () -> WangpaiModuleUi.call(f, "wpx_crm_call", call(tid, "authorizeSubmitter", WangpaiModules.params("employeeId", a.opt("employeeId"), "allow", allow)), x -> submitters(f, t)));
            });
        });
    }
}
