/*
 * Shows the proxy offers for one country alongside the user's own proxy IPs, rebuilding the whole
 * screen every time either of two asynchronous requests completes. createView sets up an empty
 * vertical container, starts both requests and draws once while both are still loading. Each
 * callback clears its own loading flag, stores its result or error in the shared fields, and calls
 * rebuild. rebuild clears the container and recreates every row from those fields, so the order in
 * which the responses arrive does not matter and a later response never leaves stale rows behind.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiProxyHub;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

public class WangpaiProxyOffersActivity extends BaseFragment {
    private final String country;
    /**
     * Both flags start true, so the first rebuild shows a spinner until each request has reported
     * back.
     */
    private boolean offersLoading = true, ipsLoading = true;
    private JSONObject offersResult, ipsResult;
    private String offersError, ipsError;
    private LinearLayout rows;

    public WangpaiProxyOffersActivity(String country) { this.country = country; }

    @Override public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.ProxyDedTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() { @Override public void onItemClick(int id) { if (id == -1) finishFragment(); } });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        rows = new LinearLayout(context); rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0));
        fragmentView = scroll;
        JSONObject offers = new JSONObject();
        try { offers.put("country", country); } catch (Exception ignored) {}
        // A callback that arrives after the fragment is finished or detached is dropped. The
        // loading flag is cleared before rebuild runs, so the new state is drawn.
        WangpaiProxyHub.request(currentAccount, "wpx_proxy_hub_offers", offers, (result, error) -> { if (isFinished || getParentActivity() == null) return; offersLoading = false; offersResult = result; offersError = error; rebuild(); });
        WangpaiProxyHub.request(currentAccount, "wpx_proxy_hub_my_ips", new JSONObject(), (result, error) -> { if (isFinished || getParentActivity() == null) return; ipsLoading = false; ipsResult = result; ipsError = error; rebuild(); });
        // This draw happens before any response arrives, so it shows only the intro and the
        // progress bar.
        rebuild();
        return fragmentView;
    }

    private void rebuild() {
        // rows is null until createView has run, so a rebuild before that point returns without
        // doing anything.
        if (rows == null || getParentActivity() == null) return;
        Context context = getParentActivity(); rows.removeAllViews();
        info(context, LocaleController.getString(R.string.ProxyDedIntro));
        // A single progress bar covers both requests while either one is still pending.
        if (offersLoading || ipsLoading) rows.addView(new ProgressBar(context));
        // A failure is shown when the request reported an error, or when it finished with neither
        // a result nor an error.
        if (offersError != null || (!offersLoading && offersResult == null)) info(context, LocaleController.getString(R.string.ProxyDedError));
        if (ipsError != null || (!ipsLoading && ipsResult == null)) info(context, LocaleController.getString(R.string.ProxyDedIpsError));
        JSONArray offers = offersResult == null ? null : offersResult.optJSONArray("offers");
        int shown = 0;
        // Datacenter offers are listed first, then residential ones. An offer of any other kind is
        // never shown, and each header is added only when at least one offer of its kind exists.
        for (String kind : new String[]{"datacenter", "residential"}) {
            boolean added = false; if (offers == null) continue;
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.optJSONObject(i); if (offer == null || !kind.equals(offer.optString("kind"))) continue;
                if (!added) { header(context, LocaleController.getString(kind.equals("datacenter") ? R.string.ProxyDedDatacenter : R.string.ProxyDedResidential)); added = true; }
                // A USD price of amount "5" becomes "$5", and a EUR price becomes "5 EUR". When
                // price is missing, both parts are empty and the text is a single space.
                shown++; JSONObject price = offer.optJSONObject("price"); String amount = price == null ? "" : price.optString("amount", ""), currency = price == null ? "" : price.optString("currency", ""), text = "USD".equalsIgnoreCase(currency) ? "$" + amount : amount + " " + currency;
                TextDetailSettingsCell row = new TextDetailSettingsCell(context); row.setTextAndValue(period(offer.optJSONObject("period")), text, false); row.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite)); rows.addView(row);
                // 购买入口只显示灰色占位，不可点击。
                TextSettingsCell placeholder = new TextSettingsCell(context); placeholder.setText(purchaseMessage(), false); placeholder.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite)); placeholder.setAlpha(0.5f); placeholder.setEnabled(false); rows.addView(placeholder);
            }
        }
        // The empty notice appears only when the offers request succeeded but no offer matched
        // either kind, which includes an offer list made up entirely of unknown kinds.
        if (!offersLoading && offersError == null && offersResult != null && shown == 0) info(context, LocaleController.getString(R.string.ProxyDedEmpty));
        JSONArray ips = ipsResult == null ? null : ipsResult.optJSONArray("ips");
        if (ips != null && ips.length() > 0) {
            header(context, LocaleController.getString(R.string.ProxyDedMyIps));
            for (int i = 0; i < ips.length(); i++) {
                JSONObject ip = ips.optJSONObject(i); if (ip == null) continue;
                String countryCode = ip.optString("country", ""), countryName = new Locale("", countryCode).getDisplayCountry(LocaleController.getInstance().getCurrentLocale()), status = status(ip.optString("status")), expiry = "";
                long expiresAt = ip.optLong("expires_at", 0);
                // expires_at goes straight into Date, so it is read as milliseconds. A zero or
                // missing value adds no expiry suffix.
                if (expiresAt > 0) expiry = " · " + String.format(LocaleController.getInstance().getCurrentLocale(), LocaleController.getString(R.string.ProxyDedExpiry), DateFormat.getDateInstance(DateFormat.MEDIUM, LocaleController.getInstance().getCurrentLocale()).format(new Date(expiresAt)));
                TextDetailSettingsCell row = new TextDetailSettingsCell(context); row.setTextAndValue(countryName, status + expiry, false); row.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite)); rows.addView(row);
                // The auto-renew switch only mirrors the server flag; it is disabled and dimmed,
                // so it cannot be toggled.
                TextCheckCell auto = new TextCheckCell(context); auto.setTextAndCheck(LocaleController.getString(R.string.ProxyDedAutoRenew), ip.optBoolean("auto_renew"), false); auto.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite)); auto.setEnabled(false); auto.setAlpha(0.5f); rows.addView(auto);
            }
        }
    }
    /**
     * The message is looked up by the full language tag, for example "pt-BR", then by the language
     * alone ("pt"), then by "en". If none of these gives any text, the built-in coming-soon string
     * is used.
     */
    private String purchaseMessage() { JSONObject purchase = offersResult == null ? null : offersResult.optJSONObject("purchase"), msg = purchase == null ? null : purchase.optJSONObject("message"); String locale = LocaleController.getInstance().getCurrentLocale().toLanguageTag(); String text = msg == null ? "" : msg.optString(locale, msg.optString(LocaleController.getInstance().getCurrentLocale().getLanguage(), msg.optString("en", ""))); return text.isEmpty() ? LocaleController.getString(R.string.ProxyDedComingSoon) : text; }
    /**
     * The unit "days" selects the days template, and any other unit selects months. For
     * {"value":3,"unit":"days"}, the days template is formatted with 3; a missing value formats as
     * 0.
     */
    private String period(JSONObject value) { if (value == null) return ""; int n = value.optInt("value"); return String.format(LocaleController.getInstance().getCurrentLocale(), LocaleController.getString("days".equals(value.optString("unit")) ? R.string.ProxyDedDays : R.string.ProxyDedMonths), n); }
    /**
     * optString returns an empty string rather than null, so a missing status falls through to the
     * unknown label, as does any unrecognised value.
     */
    private String status(String value) { switch (value) { case "pending": return LocaleController.getString(R.string.ProxyDedPending); case "active": return LocaleController.getString(R.string.ProxyDedActive); case "expired": return LocaleController.getString(R.string.ProxyDedExpired); case "reclaimed": return LocaleController.getString(R.string.ProxyDedReclaimed); case "cancelled": return LocaleController.getString(R.string.ProxyDedCancelled); case "failed": return LocaleController.getString(R.string.ProxyDedFailed); default: return LocaleController.getString(R.string.ProxyDedUnknown); } }
    /**
     * Header rows get a white background, unlike the info rows below, which keep the cell's
     * default look.
     */
    private void header(Context context, String text) { HeaderCell cell = new HeaderCell(context); cell.setText(text); cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite)); rows.addView(cell); }
    private void info(Context context, String text) { TextInfoPrivacyCell cell = new TextInfoPrivacyCell(context); cell.setText(text); rows.addView(cell); }
}
