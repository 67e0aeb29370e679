/*
 * Shows a proxy hub screen where the user picks a free or premium tier, browses countries with
 * their line counts, and points the app's proxy at a hub node or at a purchased dedicated IP.
 * Server calls go through WangpaiProxyHub.request and reply asynchronously; each reply updates
 * fields, and rebuild() then redraws every row from those fields. A generation counter is bumped
 * by each refresh, connect and disconnect, and alive() makes callbacks from a superseded run do
 * nothing. Country connects chain loadNodes, testNodes, tryNext and waitForConnection, while
 * dedicated IPs go through connectIp and offerFailover; both paths end in activate().
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.WangpaiModules;
import org.telegram.messenger.WangpaiProxyHub;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

/** 网派代理中转用户界面：负责套餐/国家/节点展示。 */
public class WangpaiProxyHubActivity extends BaseFragment {
    /**
     * Selected tier id, "free" or "premium"; it picks which count field of each country is shown
     * and is sent with node requests.
     */
    private String tier = "free";
    /**
     * Last hub config received; seeded from the cache in createView and left in place when a
     * refresh fails.
     */
    private JSONObject config;
    private LinearLayout rows;
    /**
     * loading covers the config request and connecting covers a connect run; while either is set,
     * clicks are ignored and a spinner row is drawn.
     */
    private boolean loading, connecting;
    /**
     * Text of an info row drawn under the tier segments; null hides the row.
     */
    private String status;
    /**
     * Run token: callbacks capture the value they started with, and alive() rejects them once it
     * has moved on.
     */
    private int generation;
    /**
     * Last successful IP-list reply, holding the "ips" and "history" arrays; a later failed load
     * keeps it and only sets ipsError.
     */
    private JSONObject myIps;
    private String ipsError;
    /**
     * Set when the reachability check of the dedicated IP in use returns a negative time; ipDetail
     * then shows the failed text for that IP.
     */
    private boolean ipsLoading, ipCheckFailed;
    /**
     * Global settings key holding the id of the dedicated IP in use; when it is absent, a hub
     * proxy that is active came from a country node.
     */
    private static final String ACTIVE_IP = "proxy_hub_active_ip_id";

    /**
     * Builds a ScrollView around a vertical container that rebuild() refills, draws the cached
     * config at once, then asks the server for fresh data.
     */
    @Override public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.ProxyHubTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override public void onItemClick(int id) { if (id == -1) finishFragment(); }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0));
        fragmentView = scroll;
        config = WangpaiProxyHub.cached(currentAccount);
        refresh();
        return fragmentView;
    }

    /**
     * True only while the screen is still shown and run equals the latest generation, so work from
     * an older connect or disconnect stops here.
     */
    private boolean alive(int run) {
        return !isFinished && getParentActivity() != null && run == generation;
    }

    /**
     * Starts the IP-list and config requests together; the spinner is drawn by the rebuild before
     * the request is sent.
     */
    private void refresh() {
        // Refusing while busy keeps a config reload from overlapping a connect run, which would
        // otherwise bump the generation and cancel it.
        if (loading || connecting) return;
        if (!WangpaiModules.enabled(currentAccount, "proxy_hub")) { rebuild(); return; }
        loading = true;
        status = null;
        loadIps();
        rebuild();
        int run = ++generation;
        WangpaiProxyHub.request(currentAccount, "wpx_proxy_hub_config", new JSONObject(), (result, error) -> {
            // Only the screen being gone is checked here, not the generation, so loading is
            // cleared on every reply.
            if (isFinished || getParentActivity() == null) return;
            loading = false;
            // On failure the previously cached config stays in place; only the status line
            // changes. A connect or disconnect started meanwhile drops the result, but the
            // spinner still ends here.
            if (run == generation) { if (error != null || result == null) status = errorText(error); else config = result; }
            rebuild();
        });
    }

    /**
     * Linear search of config.tiers by id; returns null when the config, the array or the entry is
     * missing, and rebuild treats a null tier as not selectable.
     */
    private JSONObject tierConfig(String id) {
        JSONArray tiers = config == null ? null : config.optJSONArray("tiers");
        if (tiers != null) for (int i = 0; i < tiers.length(); i++) {
            JSONObject item = tiers.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Removes every row and adds them again in a fixed order: header, tier segments, premium
     * notice, spinner, status, connected section, the user's IPs (premium tier only), countries,
     * the ace row and refresh.
     */
    private void rebuild() {
        // rows is null before createView, and the cells need the activity as context.
        if (rows == null || getParentActivity() == null) return;
        Context context = getParentActivity();
        rows.removeAllViews();
        if (!WangpaiModules.enabled(currentAccount, "proxy_hub")) {
            info(context, LocaleController.getString(R.string.ProxyHubDisabled));
            return;
        }
        HeaderCell header = new HeaderCell(context);
        header.setText(LocaleController.getString(R.string.ProxyHubTitle));
        header.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        rows.addView(header);

        LinearLayout segments = new LinearLayout(context);
        segments.setOrientation(LinearLayout.HORIZONTAL);
        for (String id : new String[]{"free", "premium"}) {
            JSONObject t = tierConfig(id);
            TextSettingsCell cell = new TextSettingsCell(context);
            String name = LocaleController.getString("free".equals(id) ? R.string.ProxyHubFree : R.string.ProxyHubPremium);
            if (id.equals(tier)) name = "✓ " + name;
            if ("premium".equals(id) && t != null && t.optBoolean("locked")) name += " 🔒";
            cell.setText(name, false);
            cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            // A tier whose "on" is false is dimmed and ignores clicks; "on" counts as true when
            // absent.
            cell.setAlpha(t != null && !t.optBoolean("on", true) ? .5f : 1f);
            cell.setOnClickListener(v -> {
                if (connecting || loading || t == null || !t.optBoolean("on", true)) return;
                tier = id;
                status = null;
                rebuild();
            });
            segments.addView(cell, new LinearLayout.LayoutParams(0, LayoutHelper.WRAP_CONTENT, 1f));
        }
        rows.addView(segments);
        JSONObject premium = tierConfig("premium");
        if (premium != null && premium.optBoolean("locked")) info(context, LocaleController.getString(R.string.ProxyHubPremiumRequired));
        if (loading || connecting) rows.addView(new ProgressBar(context));
        if (status != null) info(context, status);

        // The disconnect section appears only when no connect run is going and the enabled current
        // proxy carries the hub mark.
        if (!connecting && SharedConfig.isProxyEnabled() && WangpaiProxyHub.isHub(SharedConfig.currentProxy)) {
            SharedConfig.ProxyInfo active = SharedConfig.currentProxy;
            info(context, LocaleController.getString(R.string.ProxyHubConnected) + (active.ping > 0 ? " · " + active.ping + " ms" : ""));
            row(context, LocaleController.getString(R.string.ProxyHubDisconnect), () -> {
                // Bumping the generation makes any connect callbacks still pending return early,
                // so they cannot reactivate a proxy after it has been removed here.
                generation++;
                connecting = false;
                WangpaiProxyHub.mark(active, false);
                SharedConfig.deleteProxy(active);
                MessagesController.getGlobalMainSettings().edit().remove(ACTIVE_IP).apply();
                NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
                status = null;
                rebuild();
            });
        }
        if ("premium".equals(tier)) showMyIps(context);

        JSONArray countries = config == null ? null : config.optJSONArray("countries");
        if (countries != null) for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.optJSONObject(i);
            if (country == null) continue;
            // Codes are uppercased and must be exactly two ASCII letters; entries with any other
            // code are skipped.
            String code = country.optString("code", "").toUpperCase(Locale.US);
            if (!code.matches("[A-Z]{2}")) continue;
            // Reads the count field named by the selected tier, with negatives clamped to 0; e.g.
            // {"code":"de","free":3,"premium":0} on the premium tier gives 0, so the row is dimmed
            // and gets no click listener.
            int count = Math.max(0, country.optInt(tier));
            Locale locale = LocaleController.getInstance().getCurrentLocale();
            // Each letter is shifted by the same offset so that 'A' becomes code point 127462 ('D'
            // becomes 127465); these lie above U+FFFF, so Character.toChars returns a surrogate
            // pair.
            String flag = new String(Character.toChars(code.charAt(0) + 127462 - 65)) + new String(Character.toChars(code.charAt(1) + 127462 - 65));
            TextDetailSettingsCell cell = new TextDetailSettingsCell(context);
            String detail = count + " " + LocaleController.getString(R.string.ProxyHubLines);
            JSONObject dedicated = config == null ? null : config.optJSONObject("dedicated");
            JSONObject from = dedicated == null ? null : dedicated.optJSONObject("from");
            JSONObject price = from == null ? null : from.optJSONObject(code);
            // The "from" price at config.dedicated.from.<CODE>.amount is only added on the premium
            // tier, and the cell is switched to a multiline detail to fit the second line.
            if ("premium".equals(tier) && price != null && price.has("amount")) {
                detail += "\n" + String.format(locale, LocaleController.getString(R.string.ProxyDedFrom), "$" + price.optString("amount"));
                cell.setMultilineDetail(true);
            }
            cell.setTextAndValue(flag + "  " + new Locale("", code).getDisplayCountry(locale), detail, false);
            cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            cell.setAlpha(count == 0 ? .5f : 1f);
            if (count > 0) cell.setOnClickListener(v -> {
                if (loading || connecting) return;
                // While premium is locked, a country tap opens the membership screen instead of
                // fetching nodes.
                if ("premium".equals(tier) && premium != null && premium.optBoolean("locked")) WangpaiMembershipUi.show(this);
                else loadNodes(code);
            });
            rows.addView(cell);
            // On the premium tier every country gets an extra row that opens the dedicated IP
            // offers for that code.
            if ("premium".equals(tier)) row(context, LocaleController.getString(R.string.ProxyDedTitle), () -> presentFragment(new WangpaiProxyOffersActivity(code)));
        }
        JSONObject ace = config == null ? null : config.optJSONObject("ace");
        // The ace row is shown when the config has no ace object or its "enabled" is not false; it
        // is always dimmed and has no click action.
        if (ace == null || ace.optBoolean("enabled", true)) {
            String message = LocaleController.getString(R.string.ProxyHubFull);
            JSONObject messages = ace == null ? null : ace.optJSONObject("message");
            if (messages != null) {
                Locale locale = LocaleController.getInstance().getCurrentLocale();
                // Lookup order is full language tag, then bare language, then "en", then the
                // built-in string; e.g. locale zh-Hans-CN tries "zh-Hans-CN", "zh", "en". An empty
                // result falls back to the built-in string.
                message = messages.optString(locale.toLanguageTag(), messages.optString(locale.getLanguage(), messages.optString("en", message)));
                if (message.isEmpty()) message = LocaleController.getString(R.string.ProxyHubFull);
            }
            TextDetailSettingsCell cell = new TextDetailSettingsCell(context);
            cell.setTextAndValue(LocaleController.getString(R.string.ProxyHubAce), message, false);
            cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            cell.setAlpha(.5f);
            rows.addView(cell);
        }
        row(context, LocaleController.getString(R.string.ProxyHubRefresh), this::refresh);
    }

    /**
     * Registers the proxy through addProxy and uses the instance it returns from then on, marks
     * and labels it as a hub proxy, and makes it current. It writes the connection fields to
     * global settings with a synchronous commit before ConnectionsManager is switched, then
     * notifies listeners.
     */
    private SharedConfig.ProxyInfo activate(SharedConfig.ProxyInfo p, String label) {
        p = SharedConfig.addProxy(p);
        WangpaiProxyHub.mark(p, true);
        WangpaiProxyHub.setLabel(p, label);
        SharedConfig.currentProxy = p;
        SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
        editor.putString("proxy_ip", p.address).putInt("proxy_port", p.port).putString("proxy_user", p.username)
            .putString("proxy_pass", p.password).putString("proxy_secret", p.secret).putBoolean("proxy_enabled", true);
        // When the proxy has a secret, the calls preference is turned off; SOCKS5 entries built
        // here have an empty secret and leave it untouched.
        if (!p.secret.isEmpty()) editor.putBoolean("proxy_enabled_calls", false);
        editor.commit();
        ConnectionsManager.setProxySettings(true, p.address, p.port, p.username, p.password, p.secret);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
        return p;
    }

    /**
     * Returns "" when no dedicated IP is recorded.
     */
    private String activeId() { return MessagesController.getGlobalMainSettings().getString(ACTIVE_IP, ""); }
    /**
     * An IP is usable when its status is "active" and expires_at is either absent or non-positive
     * (no expiry), or later than now in epoch milliseconds.
     */
    private boolean validIp(JSONObject ip) { long expiry = ip.optLong("expires_at", 0); return "active".equals(ip.optString("status")) && (expiry <= 0 || expiry > System.currentTimeMillis()); }

    /**
     * Fetches the user's dedicated IPs, then either tears down an active one that is no longer
     * valid or probes the active one for reachability.
     */
    private void loadIps() {
        ipsLoading = true;
        ipsError = null;
        WangpaiProxyHub.request(currentAccount, "wpx_proxy_hub_my_ips", new JSONObject(), (result, error) -> {
            if (isFinished || getParentActivity() == null) return;
            ipsLoading = false;
            // The error is recorded even though an older myIps is kept, so showMyIps can show
            // stale rows alongside the error notice.
            ipsError = error;
            if (error == null && result != null) myIps = result;
            JSONArray ips = myIps == null ? null : myIps.optJSONArray("ips");
            // When the recorded active IP shows up in the list as no longer valid, its proxy is
            // removed and the user is offered another valid IP.
            if (!activeId().isEmpty() && ips != null) for (int i = 0; i < ips.length(); i++) {
                JSONObject ip = ips.optJSONObject(i);
                if (ip != null && activeId().equals(ip.optString("id")) && !validIp(ip)) {
                    removeActiveIp();
                    rebuild();
                    // removeActiveIp has already cleared the key, so activeId() is empty here and
                    // the expired IP is kept out of the choices only because validIp rejects it.
                    offerFailover(activeId());
                    return;
                }
            }
            rebuild();
            SharedConfig.ProxyInfo p = SharedConfig.currentProxy;
            // The probe runs only when a dedicated IP is recorded and the current enabled proxy
            // carries the hub mark.
            if (!activeId().isEmpty() && p != null && SharedConfig.isProxyEnabled() && WangpaiProxyHub.isHub(p)) {
                String checkedId = activeId();
                ConnectionsManager.getInstance(currentAccount).checkProxy(p.address, p.port, p.username, p.password, p.secret, time ->
                    AndroidUtilities.runOnUIThread(() -> {
                        // The result is dropped if the user switched IP or proxy while the check
                        // was running.
                        if (isFinished || getParentActivity() == null || !checkedId.equals(activeId()) || SharedConfig.currentProxy != p) return;
                        ipCheckFailed = time < 0;
                        if (time >= 0) p.ping = time;
                        rebuild();
                        if (ipCheckFailed) offerFailover(activeId());
                    }));
            }
        });
    }

    /**
     * Deletes the current proxy only when it carries the hub mark, but always clears the stored
     * active IP id.
     */
    private void removeActiveIp() {
        SharedConfig.ProxyInfo p = SharedConfig.currentProxy;
        if (p != null && WangpaiProxyHub.isHub(p)) {
            WangpaiProxyHub.mark(p, false);
            SharedConfig.deleteProxy(p);
            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
        }
        MessagesController.getGlobalMainSettings().edit().remove(ACTIVE_IP).apply();
    }

    /**
     * Adds a flag prefix only for two-letter codes; the name comes from Locale in the app's
     * current locale, so an unknown code shows just the code.
     */
    private String countryName(String code) {
        String s = code.toUpperCase(Locale.US), flag = s.matches("[A-Z]{2}") ? new String(Character.toChars(s.charAt(0) + 127462 - 65)) + new String(Character.toChars(s.charAt(1) + 127462 - 65)) + "  " : "";
        return flag + new Locale("", s).getDisplayCountry(LocaleController.getInstance().getCurrentLocale());
    }

    /**
     * Formats epoch milliseconds as a medium date in the app locale; zero or negative gives a
     * dash.
     */
    private String date(long value) { return value <= 0 ? "—" : DateFormat.getDateInstance(DateFormat.MEDIUM, LocaleController.getInstance().getCurrentLocale()).format(new Date(value)); }

    /**
     * An IP marked "active" but past its expiry is reported as expired; unknown statuses map to
     * the unknown text.
     */
    private String ipStatus(JSONObject ip) {
        String s = ip.optString("status");
        if ("active".equals(s) && !validIp(ip)) s = "expired";
        return switch (s) {
            case "active" -> LocaleController.getString(R.string.ProxyDedActive);
            case "pending" -> LocaleController.getString(R.string.ProxyDedPending);
            case "expired" -> LocaleController.getString(R.string.ProxyDedExpired);
            case "reclaimed" -> LocaleController.getString(R.string.ProxyDedReclaimed);
            case "cancelled" -> LocaleController.getString(R.string.ProxyDedCancelled);
            case "failed" -> LocaleController.getString(R.string.ProxyDedFailed);
            default -> LocaleController.getString(R.string.ProxyDedUnknown);
        };
    }

    private String ipDetail(JSONObject ip) {
        // A JSON null comes back from optString as the text "null", so it is blanked here.
        String masked = ip.optString("masked_ip", ""); if ("null".equals(masked)) masked = "";
        String detail = masked + "\n" + String.format(LocaleController.getString(R.string.ProxyDedExpiry), date(ip.optLong("expires_at", 0)));
        // Days left are shown only when the key is present and not JSON null.
        if (!ip.isNull("days_left") && ip.has("days_left")) detail += " · " + String.format(LocaleController.getString(R.string.ProxyDedDaysLeft), ip.optInt("days_left"));
        detail += " · " + ipStatus(ip);
        // The connection line is added only for the IP in use, and only while a hub proxy is
        // enabled.
        if (activeId().equals(ip.optString("id")) && SharedConfig.isProxyEnabled() && WangpaiProxyHub.isHub(SharedConfig.currentProxy)) {
            int state = ConnectionsManager.getInstance(currentAccount).getConnectionState();
            // Precedence: a failed check wins, then connected (state connected or updating and no
            // connect run, with ping when non-negative), else connecting.
            detail += "\n✓ " + (ipCheckFailed ? LocaleController.getString(R.string.ProxyHubFailed) : (!connecting && (state == ConnectionsManager.ConnectionStateConnected || state == ConnectionsManager.ConnectionStateUpdating) ? LocaleController.getString(R.string.ProxyHubConnected) + (SharedConfig.currentProxy.ping >= 0 ? " · " + SharedConfig.currentProxy.ping + " ms" : "") : LocaleController.getString(R.string.ProxyHubConnecting)));
        }
        return detail;
    }

    /**
     * Draws the spinner or error notice for the IP list, then the IP rows if any exist; it adds
     * nothing else when the list is empty.
     */
    private void showMyIps(Context c) {
        if (ipsLoading) rows.addView(new ProgressBar(c));
        if (ipsError != null) info(c, LocaleController.getString(R.string.ProxyDedIpsError));
        JSONArray ips = myIps == null ? null : myIps.optJSONArray("ips");
        if (ips == null || ips.length() == 0) return;
        HeaderCell h = new HeaderCell(c);
        h.setText(LocaleController.getString(R.string.ProxyDedMyIps));
        h.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        rows.addView(h);
        // first pass lists valid IPs, second pass the rest
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < ips.length(); i++) {
            JSONObject ip = ips.optJSONObject(i);
            // Pass 0 keeps valid IPs and pass 1 the rest, so valid ones come first while each
            // group keeps the server order.
            if (ip == null || (validIp(ip) ? 0 : 1) != pass) continue;
            TextDetailSettingsCell cell = new TextDetailSettingsCell(c);
            cell.setMultilineDetail(true);
            cell.setTextAndValue(countryName(ip.optString("country")), ipDetail(ip), false);
            cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            // Only valid IPs can be tapped to connect; a long press shows details for every IP.
            if (validIp(ip)) cell.setOnClickListener(v -> connectIp(ip)); else cell.setAlpha(.5f);
            cell.setOnLongClickListener(v -> { ipDetails(ip); return true; });
            rows.addView(cell);
            row(c, LocaleController.getString(R.string.ProxyDedDetails), () -> ipDetails(ip));
            // A disabled renew placeholder follows IPs that are expired, reclaimed, or active but
            // past their expiry.
            if ("expired".equals(ip.optString("status")) || "reclaimed".equals(ip.optString("status")) || ("active".equals(ip.optString("status")) && !validIp(ip))) {
                TextSettingsCell renew = new TextSettingsCell(c);
                renew.setText(LocaleController.getString(R.string.ProxyDedRenewSoon), false);
                renew.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                renew.setAlpha(.5f);
                renew.setEnabled(false);
                rows.addView(renew);
            }
        }
        // With exactly one IP, a row offers offers for other countries.
        if (ips.length() == 1) row(c, LocaleController.getString(R.string.ProxyDedOtherCountries), this::chooseOfferCountry);
    }

    /**
     * Lists every config country with a valid two-letter code in a dialog and opens the offers
     * screen for the one picked; does nothing when none qualify.
     */
    private void chooseOfferCountry() {
        JSONArray countries = config == null ? null : config.optJSONArray("countries");
        ArrayList<String> codes = new ArrayList<>();
        if (countries != null) for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.optJSONObject(i);
            if (c != null && c.optString("code").toUpperCase(Locale.US).matches("[A-Z]{2}")) codes.add(c.optString("code").toUpperCase(Locale.US));
        }
        if (codes.isEmpty()) return;
        CharSequence[] labels = new CharSequence[codes.size()];
        for (int i = 0; i < codes.size(); i++) labels[i] = countryName(codes.get(i));
        showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.ProxyDedOtherCountries)).setItems(labels, (d, which) -> presentFragment(new WangpaiProxyOffersActivity(codes.get(which)))).setNegativeButton(LocaleController.getString(R.string.Cancel), null).create());
    }

    /**
     * Builds a text summary of one IP plus the history events whose ip_id matches its id, and
     * shows it in a dialog.
     */
    private void ipDetails(JSONObject ip) {
        String text = countryName(ip.optString("country")) + "\n" + ipDetail(ip) + "\n" + LocaleController.getString(R.string.ProxyDedPurchased) + ": " + date(ip.optLong("purchased_at", 0));
        JSONObject price = ip.optJSONObject("price_paid");
        if (price != null) text += "\n" + LocaleController.getString(R.string.ProxyDedPaid) + ": " + price.optString("amount") + " " + price.optString("currency");
        text += "\n\n" + LocaleController.getString(R.string.ProxyDedHistory);
        JSONArray history = myIps == null ? null : myIps.optJSONArray("history");
        if (history != null) for (int i = 0; i < history.length(); i++) {
            JSONObject event = history.optJSONObject(i);
            if (event != null && ip.optString("id").equals(event.optString("ip_id"))) text += "\n" + date(event.optLong("at", 0)) + " · " + event.optString("kind") + " · " + event.optString("amount", "");
        }
        showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.ProxyDedDetails)).setMessage(text).setPositiveButton(LocaleController.getString(R.string.OK), null).create());
    }

    private void connectIp(JSONObject ip) {
        // Ignored while another connect run is going or when the IP is no longer valid.
        if (connecting || !validIp(ip)) return;
        connecting = true;
        ipCheckFailed = false;
        status = LocaleController.getString(R.string.ProxyHubConnecting);
        rebuild();
        int run = ++generation;
        JSONObject params = new JSONObject();
        try { params.put("ip_id", ip.optString("id")); } catch (Exception ignored) {}
        WangpaiProxyHub.request(currentAccount, "wpx_proxy_hub_ip_credentials", params, (result, error) -> {
            if (!alive(run)) return;
            // The reply must be SOCKS5 with a non-empty host and a port from 1 to 65535; anything
            // else fails the run and offers the other valid IPs.
            if (error != null || result == null || !"socks5".equals(result.optString("proto")) || result.optString("host").isEmpty() || result.optInt("port") < 1 || result.optInt("port") > 65535) {
                connecting = false;
                status = LocaleController.getString(R.string.ProxyHubFailed);
                rebuild();
                offerFailover(ip.optString("id"));
                return;
            }
            SharedConfig.ProxyInfo p = new SharedConfig.ProxyInfo(result.optString("host"), result.optInt("port"), result.optString("username"), result.optString("password"), "");
            // Any earlier dedicated IP proxy is removed first, so only one is active at a time.
            if (!activeId().isEmpty()) removeActiveIp();
            SharedConfig.ProxyInfo selected = activate(p, countryName(ip.optString("country")));
            // The id is stored only after activation, so a failed credentials reply leaves the
            // previous record untouched.
            MessagesController.getGlobalMainSettings().edit().putString(ACTIVE_IP, ip.optString("id")).apply();
            rebuild();
            // The new proxy is already active when this check runs; a negative time marks the IP
            // failed and offers the others.
            ConnectionsManager.getInstance(currentAccount).checkProxy(selected.address, selected.port, selected.username, selected.password, selected.secret, time ->
                AndroidUtilities.runOnUIThread(() -> {
                    if (!alive(run)) return;
                    connecting = false;
                    if (time < 0) {
                        ipCheckFailed = true;
                        status = LocaleController.getString(R.string.ProxyHubFailed);
                        rebuild();
                        offerFailover(activeId());
                    } else {
                        selected.ping = time;
                        selected.available = true;
                        selected.availableCheckTime = SystemClock.elapsedRealtime();
                        status = null;
                        rebuild();
                    }
                }));
        });
    }

    /**
     * Collects valid IPs other than failedId and lets the user pick one to connect to; shows no
     * dialog when there is no choice or the screen is gone.
     */
    private void offerFailover(String failedId) {
        JSONArray ips = myIps == null ? null : myIps.optJSONArray("ips");
        ArrayList<JSONObject> choices = new ArrayList<>();
        if (ips != null) for (int i = 0; i < ips.length(); i++) {
            JSONObject ip = ips.optJSONObject(i);
            if (ip != null && validIp(ip) && !failedId.equals(ip.optString("id"))) choices.add(ip);
        }
        if (choices.isEmpty() || getParentActivity() == null) return;
        CharSequence[] labels = new CharSequence[choices.size()];
        for (int i = 0; i < choices.size(); i++) labels[i] = countryName(choices.get(i).optString("country")) + "  " + choices.get(i).optString("masked_ip", "");
        showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.ProxyDedFailover)).setItems(labels, (d, which) -> connectIp(choices.get(which))).setNegativeButton(LocaleController.getString(R.string.Cancel), null).create());
    }

    /**
     * Asks the server for nodes of a country in the selected tier and starts testing them; a
     * PREMIUM_REQUIRED reply also opens the membership screen.
     */
    private void loadNodes(String country) {
        connecting = true;
        status = LocaleController.getString(R.string.ProxyHubConnecting);
        rebuild();
        int run = ++generation;
        JSONObject params = new JSONObject();
        try {
            params.put("country", country);
            params.put("tier", tier);
        } catch (Exception ignored) {}
        WangpaiProxyHub.request(currentAccount, "wpx_proxy_hub_nodes", params, (result, error) -> {
            if (!alive(run)) return;
            if (error != null || result == null) {
                connecting = false;
                status = errorText(error);
                rebuild();
                if ("PREMIUM_REQUIRED".equals(error)) WangpaiMembershipUi.show(this);
                return;
            }
            JSONArray items = result.optJSONArray("items");
            ArrayList<Node> nodes = new ArrayList<>();
            // Only the first three entries are examined; invalid ones among them are skipped
            // rather than replaced, so fewer than three nodes may be tested.
            for (int i = 0; items != null && i < Math.min(3, items.length()); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String proto = item.optString("proto"), host = item.optString("host");
                int port = item.optInt("port"); long expiry = item.optLong("expires_at");
                // && binds tighter than ||, so the expiry test only rejects a node with a positive
                // expires_at already in the past; other rejects are empty host, bad port or a
                // protocol other than socks5 and mtproto.
                if (host.isEmpty() || port < 1 || port > 65535 || expiry > 0 && expiry <= System.currentTimeMillis() || !(proto.equals("socks5") || proto.equals("mtproto"))) continue;
                Node n = new Node();
                n.json = item;
                // SOCKS5 nodes carry username and password and MTProto nodes carry only a secret.
                n.proxy = new SharedConfig.ProxyInfo(host, port, proto.equals("socks5") ? item.optString("username") : "", proto.equals("socks5") ? item.optString("password") : "", proto.equals("mtproto") ? item.optString("secret") : "");
                // An MTProto node with an empty secret is dropped.
                if (!proto.equals("mtproto") || !n.proxy.secret.isEmpty()) nodes.add(n);
            }
            // With no usable nodes, testNodes goes straight to tryNext on an empty list, which
            // ends the run as failed.
            testNodes(nodes, 0, new ArrayList<>(), run);
        });
    }

    /**
     * Checks the nodes one at a time, each step starting from the previous check's callback, and
     * reports every result. Reachable nodes keep their ping, and at the end they are sorted
     * fastest first and handed to tryNext.
     */
    private void testNodes(ArrayList<Node> nodes, int index, ArrayList<Node> available, int run) {
        if (!alive(run)) return;
        if (index == nodes.size()) {
            // E.g. pings 240 and 90 leave the 90 ms node to be tried first.
            Collections.sort(available, (a, b) -> Long.compare(a.ping, b.ping));
            tryNext(available, 0, run);
            return;
        }
        Node n = nodes.get(index);
        SharedConfig.ProxyInfo p = n.proxy;
        ConnectionsManager.getInstance(currentAccount).checkProxy(p.address, p.port, p.username, p.password, p.secret, time ->
            AndroidUtilities.runOnUIThread(() -> {
                if (!alive(run)) return;
                report(n, time >= 0, time);
                if (time >= 0) {
                    n.ping = time;
                    available.add(n);
                }
                testNodes(nodes, index + 1, available, run);
            }));
    }

    /**
     * Checks each candidate again before activating it, skipping ones that now fail; running out
     * of candidates ends the run with the failed status.
     */
    private void tryNext(ArrayList<Node> nodes, int index, int run) {
        if (!alive(run)) return;
        if (index >= nodes.size()) {
            connecting = false;
            status = LocaleController.getString(R.string.ProxyHubFailed);
            rebuild();
            return;
        }
        Node n = nodes.get(index);
        SharedConfig.ProxyInfo p = n.proxy;
        ConnectionsManager.getInstance(currentAccount).checkProxy(p.address, p.port, p.username, p.password, p.secret, time ->
            AndroidUtilities.runOnUIThread(() -> {
                if (!alive(run)) return;
                report(n, time >= 0, time);
                if (time < 0) {
                    tryNext(nodes, index + 1, run);
                    return;
                }
                p.ping = time;
                p.available = true;
                p.availableCheckTime = SystemClock.elapsedRealtime();
                SharedConfig.ProxyInfo selected = activate(p, n.json.optString("label"));
                // A node connection is not a dedicated IP, so the stored IP id is cleared.
                MessagesController.getGlobalMainSettings().edit().remove(ACTIVE_IP).apply();
                status = LocaleController.getString(R.string.ProxyHubConnecting);
                rebuild();
                waitForConnection(nodes, index, selected, run, 0);
            }));
    }

    /**
     * Polls the connection state once a second after a node has been activated, with seconds
     * counting the polls already made.
     */
    private void waitForConnection(ArrayList<Node> nodes, int index, SharedConfig.ProxyInfo selected, int run, int seconds) {
        if (!alive(run)) return;
        // Stops with failure if the proxy was disabled or replaced while waiting.
        if (!SharedConfig.isProxyEnabled() || SharedConfig.currentProxy != selected) {
            connecting = false;
            status = LocaleController.getString(R.string.ProxyHubFailed);
            rebuild();
            return;
        }
        int state = ConnectionsManager.getInstance(currentAccount).getConnectionState();
        if (state == ConnectionsManager.ConnectionStateConnected || state == ConnectionsManager.ConnectionStateUpdating) {
            report(nodes.get(index), true, selected.ping);
            connecting = false;
            status = null;
            rebuild();
        } else if (seconds >= 12) {
            report(nodes.get(index), false, -1);
            WangpaiProxyHub.mark(selected, false);
            SharedConfig.deleteProxy(selected);
            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
            tryNext(nodes, index + 1, run);
        } else AndroidUtilities.runOnUIThread(() -> waitForConnection(nodes, index, selected, run, seconds + 1), 1000);
    }

    /**
     * Sends a node result to the server and ignores the reply; ms is clamped to
     * 0..Integer.MAX_VALUE, so a failure's -1 is sent as 0.
     */
    private void report(Node n, boolean ok, long ms) {
        JSONObject data = new JSONObject();
        try {
            data.put("node_id", n.json.opt("id"));
            data.put("ok", ok);
            data.put("ms", Math.max(0, Math.min(Integer.MAX_VALUE, ms)));
        } catch (Exception ignored) {}
        WangpaiProxyHub.request(currentAccount, "wpx_proxy_hub_report", data, (r, e) -> {});
    }

    /**
     * Maps server error codes to texts; any code containing FLAG_OFF means disabled, and null or
     * unknown codes give the generic error.
     */
    private String errorText(String error) {
        if ("PREMIUM_REQUIRED".equals(error)) return LocaleController.getString(R.string.ProxyHubPremiumRequired);
        if ("RATE_LIMITED".equals(error)) return LocaleController.getString(R.string.ProxyHubRateLimited);
        if ("NO_NODES".equals(error) || "ACE_UNAVAILABLE".equals(error)) return LocaleController.getString(R.string.ProxyHubNoLines);
        if (error != null && error.contains("FLAG_OFF")) return LocaleController.getString(R.string.ProxyHubDisabled);
        return LocaleController.getString(R.string.ProxyHubError);
    }

    /**
     * Appends a clickable white text row that runs action on tap.
     */
    private void row(Context context, String text, Runnable action) {
        TextSettingsCell cell = new TextSettingsCell(context);
        cell.setText(text, false);
        cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        cell.setOnClickListener(v -> action.run());
        rows.addView(cell);
    }

    /**
     * Appends an info row with text and no click action.
     */
    private void info(Context context, String text) {
        TextInfoPrivacyCell cell = new TextInfoPrivacyCell(context);
        cell.setText(text);
        rows.addView(cell);
    }

    /**
     * One candidate node: json is the raw server item (its id is reported and its label shown),
     * proxy the connection built from it, and ping the test time used for sorting.
     */
    private static class Node { JSONObject json; SharedConfig.ProxyInfo proxy; long ping; }
}
