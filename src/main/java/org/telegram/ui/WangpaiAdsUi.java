/*
 * Fetches ad preferences through a module call, summarizes categories, advertisers and the
 * frequency cap in a menu, and opens an edit form on request. The form's four string values are
 * parsed, validated and sent back with a set call, after which show runs again to reload the
 * summary. A missing frequencyCap key is carried as -1 and shown as the default, and the window is
 * stored in milliseconds but shown and edited in whole hours.
 */
package org.telegram.ui;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.WangpaiModules;
import org.telegram.ui.ActionBar.BaseFragment;

/** Ads v2 preferences: categories, advertisers and frequency cap. */
final class WangpaiAdsUi {
    private WangpaiAdsUi() {}

    /**
     * A null array yields an empty string because the loop condition checks it.
     */
    private static String join(org.json.JSONArray values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; values != null && i < values.length(); i++) {
            if (out.length() > 0) out.append(", ");
            out.append(values.optString(i));
        }
        return out.toString();
    }

    /**
     * Lowercases with the US locale and splits on ASCII commas, fullwidth commas or whitespace;
     * "Ads, ads  news" gives ["ads","news"]. Empty input gives an empty array, and any token
     * failing the pattern makes the whole input invalid (null). The limit is checked before
     * duplicates are skipped, so any token arriving after max stored ones returns null, even a
     * repeat.
     */
    private static org.json.JSONArray split(String raw, String pattern, int max) {
        org.json.JSONArray out = new org.json.JSONArray();
        for (String token : raw.toLowerCase(java.util.Locale.US).split("[,，\\s]+")) {
            if (token.isEmpty()) continue;
            if (!token.matches(pattern) || out.length() >= max) return null;
            boolean dup = false;
            for (int i = 0; i < out.length(); i++) {
                if (token.equals(out.optString(i))) dup = true;
            }
            if (!dup) out.put(token);
        }
        return out;
    }

    static void show(final BaseFragment fragment) {
        WangpaiModuleUi.call(fragment, "wpx_adsv2_prefs_get", new org.json.JSONObject(), prefs -> {
            // -1 marks a preference without a cap key.
            int cap = prefs.has("frequencyCap") ? prefs.optInt("frequencyCap") : -1;
            long windowMs = prefs.optLong("frequencyWindowMs", 0);
            StringBuilder summary = new StringBuilder(LocaleController.getString(R.string.WangpaiAdsAbout));
            summary.append("\n\n").append(LocaleController.getString(R.string.WangpaiAdsCategories))
                .append(": ").append(prefs.optJSONArray("categories") == null || prefs.optJSONArray("categories").length() == 0
                    ? "—" : join(prefs.optJSONArray("categories")));
            summary.append("\n").append(LocaleController.getString(R.string.WangpaiAdsAdvertisers))
                .append(": ").append(prefs.optJSONArray("advertisers") == null || prefs.optJSONArray("advertisers").length() == 0
                    ? "—" : join(prefs.optJSONArray("advertisers")));
            summary.append("\n").append(LocaleController.getString(R.string.WangpaiAdsFrequency)).append(": ");
            if (cap < 0) summary.append(LocaleController.getString(R.string.WangpaiAdsDefault));
            else {
                // Hours use integer division, so 5400000 ms shows as 1.
                summary.append(cap).append(" / ")
                    .append(windowMs > 0 ? windowMs / 3600000L + " " + LocaleController.getString(R.string.WangpaiB2Hours)
                        : LocaleController.getString(R.string.WangpaiAdsDefaultWindow));
            }
            CharSequence[] items = {
                LocaleController.getString(R.string.WangpaiAdsEdit),
                LocaleController.getString(R.string.WangpaiAlphaHow),
            };
            WangpaiModuleUi.menu(fragment, LocaleController.getString(R.string.WangpaiAdsTitle),
                summary, items, which -> {
                    if (which == 0) edit(fragment, prefs);
                    else WangpaiModuleUi.showHowTo(fragment, R.string.WangpaiAdsTitle, R.string.WangpaiB2AdsTip);
                });
            WangpaiModuleUi.firstUseTip(fragment, "ads", R.string.WangpaiAdsTitle, R.string.WangpaiB2AdsTip);
        });
    }

    private static void edit(final BaseFragment fragment, org.json.JSONObject current) {
        int cap = current.has("frequencyCap") ? current.optInt("frequencyCap") : -1;
        long windowMs = current.optLong("frequencyWindowMs", 0);
        WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiAdsEdit),
            LocaleController.getString(R.string.WangpaiAdsEditHelp), new WangpaiModuleUi.Field[] {
                WangpaiModuleUi.Field.text(LocaleController.getString(R.string.WangpaiAdsCategoriesHint),
                    join(current.optJSONArray("categories")), 700),
                WangpaiModuleUi.Field.text(LocaleController.getString(R.string.WangpaiAdsAdvertisersHint),
                    join(current.optJSONArray("advertisers")), 3300),
                WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiAdsCapHint),
                    cap < 0 ? "" : String.valueOf(cap)),
                WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiAdsWindowHint),
                    windowMs > 0 ? String.valueOf(windowMs / 3600000L) : ""),
            }, values -> {
                // Categories must start with a letter and be at most 32 characters, with up to 20
                // kept; advertisers may start with a digit and run to 64 characters, with up to 50
                // kept.
                org.json.JSONArray categories = split(values[0], "[a-z][a-z0-9_]{0,31}", 20);
                org.json.JSONArray advertisers = split(values[1], "[a-z0-9][a-z0-9_-]{0,63}", 50);
                // An empty cap becomes -1 and an empty window 0; the second arguments -2 and -1
                // fall outside the accepted ranges below, which are -1 to 100 for the cap and 0 to
                // 168 hours for the window.
                long newCap = values[2].isEmpty() ? -1 : WangpaiModuleUi.number(values[2], -2);
                long window = values[3].isEmpty() ? 0 : WangpaiModuleUi.number(values[3], -1);
                if (categories == null || advertisers == null || newCap < -1 || newCap > 100 || window < 0 || window > 168) {
                    WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiAdsEdit),
                        LocaleController.getString(R.string.WangpaiAdsInvalid));
                    return;
                }
                org.json.JSONObject prefs = WangpaiModules.params(
                    "categories", categories, "advertisers", advertisers);
                try {
                    // -1 and 0 are left out of the object, matching how show reads a missing key
                    // as the default; hours are scaled back to milliseconds, so 2 becomes 7200000.
                    if (newCap >= 0) prefs.put("frequencyCap", (int) newCap);
                    if (window > 0) prefs.put("frequencyWindowMs", window * 3600000L);
                } catch (Exception ignore) {
                }
                WangpaiModuleUi.call(fragment, "wpx_adsv2_prefs_set",
                    WangpaiModules.params("prefs", prefs), ignored -> {
                        WangpaiModuleUi.toast(fragment, LocaleController.getString(R.string.WangpaiAdsSaved));
                        // Re-fetching through show makes the summary reflect the stored values
                        // rather than the local form input.
                        show(fragment);
                    });
            });
    }
}
