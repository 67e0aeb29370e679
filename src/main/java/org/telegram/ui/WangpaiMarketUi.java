/*
 * Builds the marketplace screens over remote "wpx_mv3_*" methods: a balance header and main menu,
 * paged listings, the user's own collection, orders, rankings and a per-asset detail menu. Each
 * screen calls WangpaiModuleUi.call and builds its rows inside the response callback, so the rows
 * always reflect the latest reply. Taps lead to other screens or to command(), which stamps the
 * request with an operation key and then re-runs a reload callback. Asset rows keep the parsed
 * JSON objects, or their ids, in lists that match the displayed rows by index, so taps can find
 * them.
 */
package org.telegram.ui;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.WangpaiModules;
import org.telegram.ui.ActionBar.BaseFragment;

final class WangpaiMarketUi {
    /**
     * Page size for listings. It is both the offset step for the next page and the exact item
     * count that adds a "More" row.
     */
    private static final int PAGE = 50;
    private WangpaiMarketUi() {}

    /**
     * Appends the localized currency unit to a raw amount, e.g. 250 becomes "250 " plus the unit
     * string.
     */
    private static String units(long value) {
        return value + " " + LocaleController.getString(R.string.WangpaiMarketUnit);
    }

    /**
     * Owner ids in asset responses are compared as strings, so the current account's numeric
     * client user id is turned into its decimal string.
     */
    private static String me(BaseFragment fragment) {
        return String.valueOf(UserConfig.getInstance(fragment.getCurrentAccount()).getClientUserId());
    }

    /**
     * The menu is built only after the balance reply arrives. Available and frozen amounts default
     * to 0 when the reply lacks them, because optLong returns 0 for a missing key.
     */
    static void show(BaseFragment fragment) {
        WangpaiModuleUi.call(fragment, "wpx_mv3_balance", new JSONObject(), balance -> {
            String details = LocaleController.getString(R.string.WangpaiMarketTestNote) + "\n\n" +
                    LocaleController.getString(R.string.WangpaiMarketAvailable) + ": " + units(balance.optLong("available")) + "\n" +
                    LocaleController.getString(R.string.WangpaiMarketFrozen) + ": " + units(balance.optLong("frozen"));
            // The position of each entry here is what the index checks below depend on. Reordering
            // this array without updating them sends taps to the wrong screen.
            CharSequence[] rows = {
                LocaleController.getString(R.string.WangpaiMarketListingsAll),
                LocaleController.getString(R.string.WangpaiMarketListingsNumber),
                LocaleController.getString(R.string.WangpaiMarketListingsUsername),
                LocaleController.getString(R.string.WangpaiMarketMine),
                LocaleController.getString(R.string.WangpaiMarketOrders),
                LocaleController.getString(R.string.WangpaiMarketRankVolume),
                LocaleController.getString(R.string.WangpaiMarketRankPrice),
                LocaleController.getString(R.string.WangpaiAlphaHow)
            };
            WangpaiModuleUi.menu(fragment, LocaleController.getString(R.string.WangpaiMarketTitle), details, rows, index -> {
                // Indexes 0 to 2 open listings with kind null (all), "number" or "username",
                // starting at offset 0. Index 3 opens the collection and 4 opens orders. Indexes 5
                // and 6 open rankings by "volume" or "lastPrice". Anything higher, which is index
                // 7, shows the how-to.
                if (index <= 2) listings(fragment, index == 1 ? "number" : index == 2 ? "username" : null, 0);
                else if (index == 3) collection(fragment);
                else if (index == 4) orders(fragment);
                else if (index < 7) rankings(fragment, index == 5 ? "volume" : "lastPrice");
                else WangpaiModuleUi.showHowTo(fragment, R.string.WangpaiMarketTitle, R.string.WangpaiB2MarketTip);
            });
            WangpaiModuleUi.firstUseTip(fragment, "market", R.string.WangpaiMarketTitle, R.string.WangpaiB2MarketTip);
        });
    }

    /**
     * Produces the second line of an asset row from its optional "listing" object: not listed, an
     * auction, or a fixed price. Any listing type other than "auction" is shown as fixed.
     */
    private static String listingText(JSONObject asset) {
        JSONObject listing = asset.optJSONObject("listing");
        if (listing == null) return LocaleController.getString(R.string.WangpaiMarketNotListed);
        // An auction shows the top bid once one exists, otherwise the start price, followed by the
        // end time taken from "endsAt".
        if ("auction".equals(listing.optString("type"))) {
            JSONObject bid = listing.optJSONObject("bid");
            return LocaleController.getString(R.string.WangpaiMarketAuction) + " · " +
                    (bid != null ? LocaleController.getString(R.string.WangpaiMarketTopBid) + " " + units(bid.optLong("price"))
                    : LocaleController.getString(R.string.WangpaiMarketStartPrice) + " " + units(listing.optLong("startPrice"))) +
                    " · " + LocaleController.getString(R.string.WangpaiMarketEnds) + " " + WangpaiModuleUi.timeMs(listing.optLong("endsAt"));
        }
        return LocaleController.getString(R.string.WangpaiMarketFixed) + " · " + units(listing.optLong("price"));
    }

    /**
     * Shared renderer for listings and the collection. It skips null entries and keeps the assets
     * list in step with the rows so that a row index maps to its asset. A non-null more callback
     * marks the paged listings screen.
     */
    private static void assets(BaseFragment fragment, String title, JSONArray items, String empty, Runnable more) {
        ArrayList<JSONObject> assets = new ArrayList<>();
        ArrayList<CharSequence> rows = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject asset = items.optJSONObject(i);
            if (asset == null) continue;
            assets.add(asset);
            // The row title falls back from "label" to "value" when the label is missing.
            rows.add(asset.optString("label", asset.optString("value")) + "\n" + listingText(asset));
        }
        // An empty listings page does not show a bare empty list. It shows a menu with the empty
        // text and one entry that jumps to the user's collection. The collection passes a null
        // more callback, so it never takes this path.
        if (assets.isEmpty() && more != null) {
            WangpaiModuleUi.menu(fragment, title, empty, new CharSequence[]{LocaleController.getString(R.string.WangpaiMarketMine)}, index -> collection(fragment));
            return;
        }
        // The More row appears only when exactly PAGE assets were kept. With 50 items the rows
        // become 50 assets plus More at index 50.
        if (more != null && assets.size() == PAGE) rows.add(LocaleController.getString(R.string.WangpaiMarketMore));
        WangpaiModuleUi.list(fragment, title, WangpaiModuleUi.rows(rows), empty, index -> {
            // Indexes below assets.size() are asset rows. Any index past them can only be the More
            // row, which loads the next page.
            if (index < assets.size()) asset(fragment, assets.get(index).optString("id"));
            else if (more != null) more.run();
        });
    }

    /**
     * The offset is always sent, and the kind is sent only when it is non-null. The next-page
     * callback captures kind and offset + PAGE, so pages advance 0, 50, 100 with the same filter.
     */
    private static void listings(BaseFragment fragment, String kind, int offset) {
        JSONObject params = WangpaiModules.params("offset", offset);
        if (kind != null) params = WangpaiModules.params("kind", kind, "offset", offset);
        WangpaiModuleUi.call(fragment, "wpx_mv3_listings", params,
                response -> assets(fragment, LocaleController.getString(R.string.WangpaiMarketListingsAll), response.optJSONArray("items"), LocaleController.getString(R.string.WangpaiB2MarketEmpty), () -> listings(fragment, kind, offset + PAGE)));
    }

    private static void collection(BaseFragment fragment) {
        WangpaiModuleUi.call(fragment, "wpx_mv3_collection", new JSONObject(),
                response -> assets(fragment, LocaleController.getString(R.string.WangpaiMarketMine), response.optJSONArray("items"), LocaleController.getString(R.string.WangpaiB2MarketNoAssets), null));
    }

    /**
     * Rank numbers come from the raw array position i + 1, so a skipped null entry leaves a gap in
     * the numbering. Row taps map through ids, which grows in step with rows.
     */
    private static void rankings(BaseFragment fragment, String by) {
        WangpaiModuleUi.call(fragment, "wpx_mv3_rankings", WangpaiModules.params("by", by), response -> {
            JSONArray items = response.optJSONArray("items");
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<CharSequence> rows = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                ids.add(item.optString("assetId"));
                rows.add((i + 1) + ". " + LocaleController.getString(R.string.WangpaiB2MarketRankItem) + "\n" +
                        LocaleController.getString(R.string.WangpaiMarketVolume) + " " + units(item.optLong("volume")) +
                        " · " + LocaleController.getString(R.string.WangpaiMarketLastPrice) + " " + units(item.optLong("lastPrice")));
            }
            // The title depends only on whether by is "volume". Any other value gets the
            // last-price title.
            WangpaiModuleUi.list(fragment, LocaleController.getString("volume".equals(by) ? R.string.WangpaiMarketRankVolume : R.string.WangpaiMarketRankPrice), WangpaiModuleUi.rows(rows), LocaleController.getString(R.string.WangpaiMarketEmpty), index -> asset(fragment, ids.get(index)));
        });
    }

    /**
     * Lists the user's orders. Tapping an open buy order offers to cancel it, and cancelling
     * re-runs this method to refresh the list. Any other order opens its asset detail instead.
     */
    private static void orders(BaseFragment fragment) {
        WangpaiModuleUi.call(fragment, "wpx_mv3_my_orders", new JSONObject(), response -> {
            JSONArray items = response.optJSONArray("items");
            ArrayList<JSONObject> orders = new ArrayList<>();
            ArrayList<CharSequence> rows = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject order = items.optJSONObject(i);
                if (order == null) continue;
                orders.add(order);
                // A status other than "open" is labeled closed. The expiry time is read from
                // "expires_at".
                rows.add(typeLabel(order.optString("type")) + "\n" + units(order.optLong("price")) + " · " +
                        LocaleController.getString("open".equals(order.optString("status")) ? R.string.WangpaiB2Open : R.string.WangpaiB2Closed) +
                        " · " + WangpaiModuleUi.timeMs(order.optLong("expires_at")));
            }
            WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiMarketOrders), WangpaiModuleUi.rows(rows), LocaleController.getString(R.string.WangpaiMarketEmpty), index -> {
                JSONObject order = orders.get(index);
                if ("buyOrder".equals(order.optString("type")) && "open".equals(order.optString("status"))) {
                    WangpaiModuleUi.confirm(fragment, LocaleController.getString(R.string.WangpaiMarketCancelOrder), order.optString("asset_id") + " · " + units(order.optLong("price")),
                            () -> command(fragment, "wpx_mv3_buy_order_cancel", WangpaiModules.params("orderId", order.optString("id")), () -> orders(fragment)));
                } else asset(fragment, order.optString("asset_id"));
            });
        });
    }

    /**
     * Unknown order types are shown as their raw type string.
     */
    private static String typeLabel(String type) {
        if ("offer".equals(type)) return LocaleController.getString(R.string.WangpaiMarketOffer);
        if ("buyOrder".equals(type)) return LocaleController.getString(R.string.WangpaiMarketBuyOrder);
        return type;
    }

    /**
     * Every state-changing request goes through here. A fresh operation id is put under "key"
     * before the call, and if that put throws, the method returns without sending anything. On a
     * reply it shows a toast and then runs done, usually a reload.
     */
    private static void command(BaseFragment fragment, String method, JSONObject params, Runnable done) {
        try {
            params.put("key", WangpaiModules.newOpId());
        } catch (Exception e) {
            return;
        }
        WangpaiModuleUi.call(fragment, method, params, response -> {
            WangpaiModuleUi.toast(fragment, LocaleController.getString(R.string.WangpaiMarketDone));
            if (done != null) done.run();
        });
    }

    /**
     * Loads one asset and builds a status text plus a menu of actions. labels and actions are
     * parallel lists, so a tapped index runs the matching Runnable. Which actions appear depends
     * on whether the user owns the asset, the listing type, the reserved flag and the open orders.
     */
    private static void asset(BaseFragment fragment, String assetId) {
        WangpaiModuleUi.call(fragment, "wpx_mv3_asset", WangpaiModules.params("assetId", assetId), response -> {
            JSONObject asset = response.optJSONObject("asset");
            if (asset == null) return;
            // "mine" is true only when the owner string equals the current user's id string. A
            // missing owner reads as "" and is not treated as mine.
            boolean mine = me(fragment).equals(asset.optString("owner"));
            JSONObject listing = asset.optJSONObject("listing");
            // type is "" when there is no listing, so the fixed and auction checks below can only
            // pass when listing is non-null. That is why they can safely read listing.
            String type = listing == null ? "" : listing.optString("type");
            StringBuilder status = new StringBuilder(asset.optString("label")).append("\n").append(listingText(asset));
            if (mine) status.append("\n").append(LocaleController.getString(R.string.WangpaiMarketYouOwn));
            if (asset.optBoolean("reserved")) status.append("\n").append(LocaleController.getString(R.string.WangpaiMarketReserved));
            JSONArray prices = response.optJSONArray("prices");
            // The first entry of "prices" is shown as the last price.
            if (prices != null && prices.length() > 0 && prices.optJSONObject(0) != null)
                status.append("\n").append(LocaleController.getString(R.string.WangpaiMarketLastPrice)).append(" ").append(units(prices.optJSONObject(0).optLong("price")));
            JSONArray openOrders = response.optJSONArray("open_orders");
            ArrayList<JSONObject> actionable = new ArrayList<>();
            for (int i = 0; openOrders != null && i < openOrders.length(); i++) {
                JSONObject order = openOrders.optJSONObject(i);
                if (order == null) continue;
                status.append("\n• ").append(typeLabel(order.optString("type"))).append(" ").append(units(order.optLong("price")));
                if (order.optBoolean("mine")) status.append(" (").append(LocaleController.getString(R.string.WangpaiMarketMineTag)).append(")");
                // Orders are actionable only for the owner, and only when they carry a non-null
                // "id" that the resolve and match requests can send.
                if (mine && order.has("id") && !order.isNull("id")) actionable.add(order);
            }
            status.append("\n\n").append(LocaleController.getString(R.string.WangpaiMarketTestNote));
            ArrayList<CharSequence> labels = new ArrayList<>();
            ArrayList<Runnable> actions = new ArrayList<>();
            Runnable reload = () -> asset(fragment, assetId);
            // A non-owner on a fixed listing gets a buy action. The shown price is sent back as
            // expectPrice.
            if (!mine && "fixed".equals(type)) {
                long price = listing.optLong("price");
                labels.add(LocaleController.getString(R.string.WangpaiMarketBuy) + " · " + units(price));
                actions.add(() -> WangpaiModuleUi.confirm(fragment, LocaleController.getString(R.string.WangpaiMarketBuy), asset.optString("label") + "\n" + units(price),
                        () -> command(fragment, "wpx_mv3_buy", WangpaiModules.params("assetId", assetId, "expectPrice", price), reload)));
            }
            if (!mine && "auction".equals(type)) {
                JSONObject bid = listing.optJSONObject("bid");
                // The minimum bid is the top bid plus the increment, or the start price when there
                // is no bid yet. For example, a top bid of 100 with an increment of 5 gives 105,
                // and that value is prefilled in the form.
                long min = bid != null ? bid.optLong("price") + listing.optLong("increment") : listing.optLong("startPrice");
                labels.add(LocaleController.getString(R.string.WangpaiMarketBid));
                // A null initialHours gives a price-only form, so the duration passed to the
                // callback is 0 and is not sent.
                actions.add(() -> priceForm(fragment, LocaleController.getString(R.string.WangpaiMarketBid), LocaleController.getString(R.string.WangpaiMarketMinBid) + " " + units(min), String.valueOf(min), null,
                        (price, duration) -> command(fragment, "wpx_mv3_bid", WangpaiModules.params("assetId", assetId, "price", price), reload)));
            }
            if (!mine) {
                labels.add(LocaleController.getString(R.string.WangpaiMarketMakeOffer));
                // Offers default to 72 hours and buy orders to 168 hours. The hours are turned
                // into seconds, e.g. 72 × 3600 = 259200. The form caps hours at 720, so the int
                // cast cannot overflow.
                actions.add(() -> priceForm(fragment, LocaleController.getString(R.string.WangpaiMarketMakeOffer), null, "", "72",
                        (price, hours) -> command(fragment, "wpx_mv3_offer", WangpaiModules.params("assetId", assetId, "price", price, "expiresInSec", (int) (hours * 3600)), reload)));
                labels.add(LocaleController.getString(R.string.WangpaiMarketBuyOrder));
                actions.add(() -> priceForm(fragment, LocaleController.getString(R.string.WangpaiMarketBuyOrder), LocaleController.getString(R.string.WangpaiMarketBuyOrderHelp), "", "168",
                        (price, hours) -> command(fragment, "wpx_mv3_buy_order", WangpaiModules.params("assetId", assetId, "price", price, "expiresInSec", (int) (hours * 3600)), reload)));
            }
            // Selling, auctioning and transferring are offered only for an owned asset that is
            // neither listed nor reserved.
            if (mine && listing == null && !asset.optBoolean("reserved")) {
                labels.add(LocaleController.getString(R.string.WangpaiMarketSellFixed));
                actions.add(() -> priceForm(fragment, LocaleController.getString(R.string.WangpaiMarketSellFixed), null, "", null,
                        (price, hours) -> command(fragment, "wpx_mv3_list", WangpaiModules.params("assetId", assetId, "price", price), reload)));
                labels.add(LocaleController.getString(R.string.WangpaiMarketStartAuction));
                actions.add(() -> auction(fragment, assetId, reload));
                labels.add(LocaleController.getString(R.string.WangpaiMarketTransfer));
                actions.add(() -> transfer(fragment, assetId, reload));
            }
            for (JSONObject order : actionable) {
                String label = typeLabel(order.optString("type")) + " " + units(order.optLong("price"));
                // An offer opens an Accept/Decline list. Row 0 sends "accept" and any other row
                // sends "decline", each after a confirmation.
                if ("offer".equals(order.optString("type"))) {
                    labels.add(LocaleController.getString(R.string.WangpaiMarketHandle) + " · " + label);
                    actions.add(() -> WangpaiModuleUi.list(fragment, label, new CharSequence[]{LocaleController.getString(R.string.WangpaiMarketAccept), LocaleController.getString(R.string.WangpaiMarketDecline)}, "", index ->
                            WangpaiModuleUi.confirm(fragment, LocaleController.getString(index == 0 ? R.string.WangpaiMarketAccept : R.string.WangpaiMarketDecline), label,
                                    () -> command(fragment, "wpx_mv3_offer_resolve", WangpaiModules.params("offerId", order.optString("id"), "action", index == 0 ? "accept" : "decline"), reload))));
                } else if ("buyOrder".equals(order.optString("type"))) {
                    // Selling into a buy order sends the order's own price as the ask.
                    labels.add(LocaleController.getString(R.string.WangpaiMarketSellToOrder) + " · " + label);
                    actions.add(() -> WangpaiModuleUi.confirm(fragment, LocaleController.getString(R.string.WangpaiMarketSellToOrder), label,
                            () -> command(fragment, "wpx_mv3_buy_order_match", WangpaiModules.params("orderId", order.optString("id"), "ask", order.optLong("price")), reload)));
                }
            }
            // The menu is titled with the asset's "value" field, while the status text starts with
            // its "label".
            WangpaiModuleUi.menu(fragment, asset.optString("value"), status, WangpaiModuleUi.rows(labels), index -> actions.get(index).run());
        });
    }

    /**
     * Receives the validated price and hours. Hours is 0 when the form had no hours field.
     */
    private interface PriceDone { void done(long price, long duration); }

    /**
     * Shows a price field, plus an hours field when initialHours is non-null. done is called only
     * when the price is positive and, if hours were asked for, they are between 1 and 720.
     * Otherwise an invalid-input message is shown.
     */
    private static void priceForm(BaseFragment fragment, String title, String message, String initialPrice, String initialHours, PriceDone done) {
        WangpaiModuleUi.Field[] fields = initialHours == null ? new WangpaiModuleUi.Field[]{WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiMarketPrice), initialPrice)}
                : new WangpaiModuleUi.Field[]{WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiMarketPrice), initialPrice), WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiMarketHours), initialHours)};
        WangpaiModuleUi.form(fragment, title, message, fields, values -> {
            // The -1 fallback is rejected by the price <= 0 check, and for hours by the hours < 1
            // check.
            long price = WangpaiModuleUi.number(values[0], -1);
            long hours = initialHours == null ? 0 : WangpaiModuleUi.number(values[1], -1);
            if (price <= 0 || (initialHours != null && (hours < 1 || hours > 720))) WangpaiModuleUi.info(fragment, title, LocaleController.getString(R.string.WangpaiMarketInvalid));
            else done.done(price, hours);
        });
    }

    /**
     * Starts an auction from the start price, the increment (default 1) and the duration in hours
     * (default 24). All three must be positive and the hours must be at most 720. For example, 24
     * hours is sent as durationSec 86400. windowSec and extensionSec are always sent as 300.
     */
    private static void auction(BaseFragment fragment, String assetId, Runnable reload) {
        WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiMarketStartAuction), null, new WangpaiModuleUi.Field[]{
                WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiMarketStartPrice), ""),
                WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiMarketIncrement), "1"),
                WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiMarketHours), "24")}, values -> {
            long start = WangpaiModuleUi.number(values[0], -1), increment = WangpaiModuleUi.number(values[1], -1), hours = WangpaiModuleUi.number(values[2], -1);
            if (start <= 0 || increment <= 0 || hours < 1 || hours > 720) WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiMarketStartAuction), LocaleController.getString(R.string.WangpaiMarketInvalid));
            else command(fragment, "wpx_mv3_auction", WangpaiModules.params("assetId", assetId, "startPrice", start, "increment", increment, "durationSec", (int) (hours * 3600), "windowSec", 300, "extensionSec", 300), reload);
        });
    }

    /**
     * The recipient id must match a positive decimal integer of 1 to 19 digits with no leading
     * zero. The chosen row sets "gift", so row 1 sends true and row 0 sends false, and the request
     * is sent only after a final confirmation showing asset and recipient.
     */
    private static void transfer(BaseFragment fragment, String assetId, Runnable reload) {
        WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiMarketTransfer), LocaleController.getString(R.string.WangpaiMarketTransferNote),
                new WangpaiModuleUi.Field[]{WangpaiModuleUi.Field.number(LocaleController.getString(R.string.WangpaiMarketToUser), "")}, values -> {
                    if (!values[0].matches("[1-9]\\d{0,18}")) { WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiMarketTransfer), LocaleController.getString(R.string.WangpaiMarketInvalid)); return; }
                    WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiMarketTransfer), new CharSequence[]{LocaleController.getString(R.string.WangpaiMarketTransferPlain), LocaleController.getString(R.string.WangpaiMarketGift)}, "", index ->
                            WangpaiModuleUi.confirm(fragment, LocaleController.getString(R.string.WangpaiMarketTransfer), assetId + " → " + values[0],
                                    () -> command(fragment, "wpx_mv3_transfer", WangpaiModules.params("assetId", assetId, "to", values[0], "gift", index == 1), reload)));
                });
    }

}
