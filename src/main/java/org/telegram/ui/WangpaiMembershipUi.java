/*
 * Builds the membership screen from two module calls: first the caller's grants and entitlements,
 * then the tiers and their prices. The second call is made only after the first succeeds. Both
 * results fill one menu. Its first two rows are fixed and open the caller's entitlements and a
 * how-to note, and each later row is one tier with its price line. Choosing a tier shows its price
 * and entitlement text, and every tier other than free also notes that payment is disabled.
 */
package org.telegram.ui;

import static org.telegram.messenger.LocaleController.getString;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

final class WangpaiMembershipUi {
    private WangpaiMembershipUi() {
    }

    /**
     * Maps a tier code to its localized name; an unknown code is shown as the raw code rather than
     * dropped.
     */
    private static String tierName(String tier) {
        switch (tier) {
            case "free": return getString(R.string.WangpaiMembershipFree);
            case "premium": return getString(R.string.WangpaiMembershipPremium);
            case "business": return getString(R.string.WangpaiMembershipBusiness);
            case "developer": return getString(R.string.WangpaiMembershipDeveloper);
            case "enterprise": return getString(R.string.WangpaiMembershipEnterprise);
            case "ai_pro": return getString(R.string.WangpaiB2AiPro);
            case "ai_max": return getString(R.string.WangpaiB2AiMax);
            default: return tier;
        }
    }

    private static String describe(JSONObject source) {
        // order and labels are parallel arrays: the key at index i is printed with the label at
        // the same index, so both must change together and keep the same length.
        String[] order = {"bot_quota", "storage_quota", "group_limit", "channel_limit", "ai_credits", "advertising_benefits", "membership_gifts"};
        int[] labels = {R.string.WangpaiB2BotQuota, R.string.WangpaiB2StorageQuota, R.string.WangpaiB2GroupLimit, R.string.WangpaiB2ChannelLimit, R.string.WangpaiB2AiCredits, R.string.WangpaiB2AdBenefits, R.string.WangpaiB2Gifts};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; source != null && i < order.length; i++) {
            if (!source.has(order[i])) {
                continue;
            }
            Object value = source.opt(order[i]);
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(getString(labels[i])).append(": ");
            // Booleans become the localized yes or no; any other value, number or string, is
            // printed through String.valueOf.
            if (value instanceof Boolean) {
                builder.append(getString((Boolean) value ? R.string.WangpaiMembershipYes : R.string.WangpaiMembershipNo));
            } else {
                builder.append(String.valueOf(value));
            }
        }
        // When source is null or has none of the keys, the builder stays empty and a generic
        // details string is returned instead of a blank message. For example {bot_quota: 5,
        // ai_credits: true} gives two lines: the bot quota label with 5, then the AI credits label
        // with the yes string.
        return builder.length() == 0 ? getString(R.string.WangpaiB2MembershipDetails) : builder.toString();
    }

    private static String price(JSONObject plan) {
        JSONObject price = plan == null ? null : plan.optJSONObject("price");
        if (price == null) {
            return "—";
        }
        // amountMinor is in hundredths: 1999 splits into 19 and 99 and prints as 19.99, then the
        // currency code and the period label. Locale.US keeps the dot as the separator. Any
        // billingPeriod other than year or once, including a missing one, gets the month label.
        long minor = price.optLong("amountMinor");
        String period = plan.optString("billingPeriod");
        int periodRes = "year".equals(period) ? R.string.WangpaiB2Year : "once".equals(period) ? R.string.WangpaiB2Once : R.string.WangpaiB2Month;
        return String.format(Locale.US, "%d.%02d %s", minor / 100, minor % 100, price.optString("currency")) + " / " + getString(periodRes);
    }

    static void show(BaseFragment fragment) {
        // The plans call runs inside the success callback of the first, so both results are in
        // scope when the menu is built. A failure in either call stops at that call's retry
        // dialog.
        WangpaiModuleUi.call(fragment, "wpx_ent_me", new JSONObject(), me -> WangpaiModuleUi.call(fragment, "wpx_ent_plans", new JSONObject(), plans -> {
            JSONArray tiers = plans.optJSONArray("tiers");
            JSONObject prices = plans.optJSONObject("plans");
            StringBuilder mine = new StringBuilder();
            if (plans.optBoolean("placeholder")) {
                mine.append(getString(R.string.WangpaiMembershipPlaceholder)).append("\n\n");
            }
            mine.append(getString(R.string.WangpaiMembershipAlwaysFree));
            mine.append("\n").append(getString(R.string.WangpaiB2MembershipFree));
            JSONArray grants = me.optJSONArray("grants");
            mine.append("\n\n").append(getString(R.string.WangpaiMembershipMine)).append(": ");
            if (grants == null || grants.length() == 0) {
                mine.append(tierName("free"));
            }
            for (int i = 0; grants != null && i < grants.length(); i++) {
                JSONObject grant = grants.optJSONObject(i);
                if (grant == null) {
                    continue;
                }
                mine.append(i == 0 ? "" : ", ").append(tierName(grant.optString("tier")));
            }
            // tierIds holds one id per tier row, in the same order as items after its two fixed
            // rows, which is why a picked index is later offset by 2.
            ArrayList<String> tierIds = new ArrayList<>();
            ArrayList<CharSequence> items = new ArrayList<>();
            items.add(getString(R.string.WangpaiMembershipMyEntitlements));
            items.add(getString(R.string.WangpaiAlphaHow));
            for (int i = 0; tiers != null && i < tiers.length(); i++) {
                String id = tiers.optString(i);
                tierIds.add(id);
                items.add(tierName(id) + "\n" + price(prices == null ? null : prices.optJSONObject(id)));
            }
            WangpaiModuleUi.menu(fragment, getString(R.string.WangpaiMembershipTitle), mine, WangpaiModuleUi.rows(items), index -> {
                if (index == 0) {
                    WangpaiModuleUi.info(fragment, getString(R.string.WangpaiMembershipMyEntitlements), describe(me.optJSONObject("entitlements")));
                    return;
                }
                if (index == 1) {
                    WangpaiModuleUi.showHowTo(fragment, R.string.WangpaiMembershipTitle, R.string.WangpaiB2MembershipTip);
                    return;
                }
                // Indexes 0 and 1 returned above, so index - 2 is the tier's position in tierIds.
                String tier = tierIds.get(index - 2);
                JSONObject plan = prices == null ? null : prices.optJSONObject(tier);
                String detail = price(plan) + "\n\n" + describe(plan != null ? plan.optJSONObject("entitlements") : null);
                if ("free".equals(tier)) {
                    WangpaiModuleUi.info(fragment, tierName(tier), detail);
                } else {
                    WangpaiModuleUi.info(fragment, tierName(tier), detail + "\n\n" + getString(R.string.WangpaiPaymentDisabled));
                }
            });
            // Shown once per account for this module; later openings skip it.
            WangpaiModuleUi.firstUseTip(fragment, "membership", R.string.WangpaiMembershipTitle, R.string.WangpaiB2MembershipTip);
        }));
    }
}
