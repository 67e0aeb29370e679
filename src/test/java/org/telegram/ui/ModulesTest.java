/*
 * Tests each module screen by driving the UI by its visible text. Each test fills a TestWorld with
 * canned answers keyed by method name, launches the app, and opens screens by clicking labels. It
 * then checks two things: the text of the dialog found by one of its labels, and the arguments of
 * the most recent recorded call to a method. Most actions close the dialog they came from, so
 * several tests keep a Runnable that reopens the same screen before the next step.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.TestWorld.click;
import static org.telegram.messenger.TestWorld.dialog;
import static org.telegram.messenger.TestWorld.lastCall;
import static org.telegram.messenger.TestWorld.obj;
import static org.telegram.messenger.TestWorld.texts;
import static org.telegram.messenger.TestWorld.type;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.TestWorld;

/** The modules hub and each module screen, opened from the chat list as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    /**
     * The decor view holds every view in the window, so text searches and clicks reach the whole
     * screen.
     */
    static View root(LaunchActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Opens the modules hub the way a user does: it launches the app with the given world, then
     * clicks the "Modules" entry row on the chat list.
     */
    static LaunchActivity hub(TestWorld world) {
        LaunchActivity activity = world.launch();
        click(root(activity), "Modules");
        return activity;
    }

    /**
     * Turns each JSON string into an object and collects them in order, so that one method can be
     * given several answers across repeated calls.
     */
    static JSONArray answers(String... json) {
        JSONArray array = new JSONArray();
        for (String item : json) array.put(obj(item));
        return array;
    }

    /**
     * The flags answers run as follows: failures first, then a set with only smart_chat, which
     * leaves the hub with no module rows, then meetings and crm. The last set shows the Meetings
     * and Business verification rows but not Market.
     */
    @Test
    public void hubRowsFollowTheFlagsAndTheFooterTellsLoadingNoneAndFailed() {
        String failed = "{\"rpc_error\":{\"code\":500,\"text\":\"INTERNAL\"}}";
        TestWorld world = new TestWorld().put("wpx.wpx_config", answers(failed, failed,
                "{\"ok\":true,\"result\":{\"flags\":{\"smart_chat\":true}}}",
                "{\"ok\":true,\"result\":{\"flags\":{\"meetings\":true,\"crm\":true}}}"));
        LaunchActivity activity = hub(world);
        assertTrue(texts(root(activity)), texts(root(activity)).contains("Could not load the modules."));
        // tap is used here rather than click so that the loading footer can still be seen before
        // TestWorld.idle lets the next answer arrive.
        TestWorld.tap(root(activity), "Retry");
        assertTrue(texts(root(activity)).contains("Loading modules…"));
        TestWorld.idle();
        assertTrue(texts(root(activity)).contains("No modules are enabled for your account yet."));
        click(root(activity), "Retry");
        String shown = texts(root(activity));
        assertTrue(shown, shown.contains("Meetings") && shown.contains("Business verification"));
        assertFalse(shown.contains("Market") || shown.contains("Retry"));
        // The action bar is the first child of the fragment view's parent, and its last child is
        // the button that opens the help dialog.
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.getTopFragment().getFragmentView().getParent()).getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertTrue(texts(dialog("How it works")).contains("Each module opens its own screen."));
    }

    @Test
    public void meetingsListScheduleDetailRsvpOccurrencesEditCancelLinksAndJoin() {
        // The meeting starts two days ahead (2 × 86,400,000 ms), so it lies in the future.
        long start = System.currentTimeMillis() + 86_400_000L * 2;
        TestWorld world = new TestWorld();
        String me = String.valueOf(world.self);
        JSONObject meeting = obj("{\"id\":\"m1\",\"title\":\"Standup\",\"startsAt\":" + start + ",\"durationMin\":30,\"version\":4,"
                + "\"owner\":\"" + me + "\",\"participants\":[\"" + me + "\",\"2001\"],\"rsvps\":{\"2001\":\"yes\"},"
                + "\"recurrence\":{\"freq\":\"weekly\",\"count\":3}}");
        // The list holds a second meeting, m0, which starts at time 1 and is cancelled. The test
        // expects it listed before Standup and marked as cancelled.
        world.ok("wpx_meeting_list", obj("{\"meetings\":[" + meeting + ",{\"id\":\"m0\",\"title\":\"Review\",\"startsAt\":1,\"cancelled\":true}]}"))
                .ok("wpx_meeting_get", obj("{\"meeting\":" + meeting + "}"))
                .ok("wpx_meeting_schedule", obj("{\"meeting\":{\"id\":\"m1\"}}"))
                .ok("wpx_meeting_rsvp", new JSONObject()).ok("wpx_meeting_update", new JSONObject())
                .ok("wpx_meeting_cancel", new JSONObject())
                .ok("wpx_meeting_occurrences", obj("{\"occurrences\":[" + start + ",{\"startsAt\":" + (start + 604_800_000L) + "}]}"))
                .ok("wpx_meeting_links", obj("{\"links\":[{\"id\":\"l1\",\"uses\":3,\"maxUses\":10,\"expiresAt\":" + start + "}]}"))
                .ok("wpx_meeting_link_create", obj("{\"link\":{\"token\":\"tok-9\"}}"))
                .ok("wpx_meeting_link_resolve", obj("{\"status\":\"pending\"}"));
        LaunchActivity activity = hub(world);
        click(root(activity), "Meetings");
        Dialog list = dialog("New meeting");
        String rows = texts(list);
        assertTrue(rows, rows.indexOf("Review") < rows.indexOf("Standup") && rows.contains("cancelled"));
        // Pressing OK on an empty new-meeting form must lead to the invalid-values notice rather
        // than a schedule call.
        click(list, "New meeting");
        click(dialog("Duration in minutes"), "OK");
        click(dialog("Some values are not valid. Check the fields and try again."), "OK");
        click(root(activity), "Meetings");
        click(dialog("Join by link"), "New meeting");
        Dialog form = dialog("Duration in minutes");
        type(form, "Title", "Planning");
        // The ids mix a plain comma, a full-width comma and a space, and include a duplicate and a
        // non-number. The expected participants are self, 2001 and 3003: all three separators
        // work, "x" and the second 2001 are dropped, and the caller's own id comes first.
        type(form, "User ids", "2001, 2001，x 3003");
        click(form, "OK");
        click(dialog("Video"), "Voice");
        click(dialog("Does not repeat"), "Weekly");
        type(dialog("How many times"), "How many times", "3");
        click(dialog("How many times"), "OK");
        // The schedule request carries the chosen kind, the participants and the recurrence count
        // typed in the prompt.
        JSONObject scheduled = lastCall("wpx_meeting_schedule").optJSONObject("meeting");
        assertEquals("[\"" + me + "\",\"2001\",\"3003\"]", scheduled.optJSONArray("participants").toString());
        assertEquals("voice", scheduled.optString("kind"));
        assertEquals(3, scheduled.optJSONObject("recurrence").optInt("count"));
        assertEquals("Meeting scheduled", ShadowToast.getTextOfLatestToast());

        Dialog detail = dialog("Answer invitation");
        // The rsvps map holds one "yes" from 2001, so the tally reads Yes 1; the owner equals
        // world.self, so the host line is shown.
        assertTrue(texts(detail), texts(detail).contains("Yes 1 · Maybe 0 · No 0") && texts(detail).contains("You host this meeting."));
        click(detail, "Answer invitation");
        click(dialog("Maybe"), "Maybe");
        assertEquals("maybe", lastCall("wpx_meeting_rsvp").optString("response"));
        click(dialog("Answer invitation"), "Occurrences");
        // The occurrences list mixes a bare timestamp with an object that has startsAt. Two lines
        // in the dialog are not rows, so a count of 2 means both forms were shown.
        assertEquals(2, texts(dialog("Occurrences")).split("\n").length - 2);
        // Reopens the detail of Standup from the meetings list, since each detail action closes
        // the detail dialog.
        Runnable detailAgain = () -> {
            click(root(activity), "Meetings");
            click(dialog("Join by link"), "Standup");
        };
        detailAgain.run();
        click(dialog("Answer invitation"), "Edit meeting");
        type(dialog("Duration in minutes"), "Title", "Standup 2");
        click(dialog("Duration in minutes"), "OK");
        assertEquals("Standup 2", lastCall("wpx_meeting_update").optJSONObject("patch").optString("title"));
        // base_version comes from the version field (4) of the meeting loaded by wpx_meeting_get.
        assertEquals(4, lastCall("wpx_meeting_update").optInt("base_version"));
        click(dialog("Answer invitation"), "Join links");
        assertTrue(texts(dialog("Join links")).contains("Uses 3/10"));
        detailAgain.run();
        click(dialog("Answer invitation"), "New join link");
        // The hours prompt is accepted as it stands and "needs approval" is chosen. The request
        // must then set require_approval and leave out max_uses entirely.
        click(dialog("Valid for hours"), "OK");
        click(dialog("Who may join?"), "needs approval");
        assertTrue(lastCall("wpx_meeting_link_create").optBoolean("require_approval"));
        assertFalse(lastCall("wpx_meeting_link_create").has("max_uses"));
        // The token from the create answer is shown in the result dialog.
        assertTrue(texts(dialog("Join link created")).contains("tok-9"));
        detailAgain.run();
        click(dialog("Answer invitation"), "Cancel meeting");
        click(dialog("Cancel this meeting for everyone?"), "OK");
        assertEquals("m1", lastCall("wpx_meeting_cancel").optString("id"));

        click(root(activity), "Meetings");
        click(dialog("New meeting"), "Join by link");
        // Only the last path segment of a pasted link is kept as the token, and the query string
        // is dropped: "…/join/abc123?src=chat" gives "abc123".
        type(dialog("Link or token"), "Link or token", "https://meet/join/abc123?src=chat");
        click(dialog("Link or token"), "OK");
        assertEquals("abc123", lastCall("wpx_meeting_link_resolve").optString("token"));
        // The "pending" status from the resolve answer leads to the waits-for-the-host message.
        assertTrue(texts(dialog("Your request to join waits for the host.")).length() > 0);

        JSONObject metrics = obj("{\"rtt_ms\":80}");
        // A 200-character call id must be cut to 128 characters. The rtt_ms from metrics is copied
        // into the request, and the caller's metrics object gains no call_id.
        WangpaiMeetingsUi.reportCallQuality(0, "c".repeat(200), metrics);
        assertEquals(128, lastCall("wpx_meeting_quality_report").optString("call_id").length());
        assertEquals(80, lastCall("wpx_meeting_quality_report").optInt("rtt_ms"));
        assertFalse(metrics.has("call_id"));
    }

    /**
     * Consent is read three times, and only the third answer grants smartReply. The two run
     * answers are a grammar result and then an AI_BUSY error.
     */
    @Test
    public void aiHubConsentsQuotaAndTryOut() {
        String granted = "{\"ok\":true,\"result\":{\"features\":{\"rewrite\":true,\"grammar\":true,\"smartReply\":true}}}";
        TestWorld world = new TestWorld()
                .put("wpx.wpx_ai_consent_get", answers("{\"ok\":true,\"result\":{\"features\":{\"rewrite\":true}}}",
                        "{\"ok\":true,\"result\":{\"features\":{\"rewrite\":true}}}", granted))
                .ok("wpx_ai_consent_set", new JSONObject())
                .ok("wpx_ai_quota", obj("{\"day\":\"2026-12-16\",\"used\":3,\"limit\":10,\"held\":1}"))
                .put("wpx.wpx_ai_run", answers("{\"ok\":true,\"result\":{\"result\":[{\"start\":0,\"end\":4,\"suggestion\":\"hello\",\"reason\":\"spelling\"},"
                        + "{\"start\":2,\"end\":99,\"suggestion\":\"x\"}]}}", "{\"ok\":false,\"error\":\"AI_BUSY\"}"));
        LaunchActivity activity = hub(world);
        click(root(activity), "AI assistant");
        Dialog menu = dialog("Daily quota");
        // The menu lists each feature with its consent state. Rewrite is granted in the first
        // answer, while smartReply is missing from it and so shows as not allowed.
        assertTrue(texts(menu), texts(menu).contains("Rewrite · allowed") && texts(menu).contains("Suggest replies · not allowed"));
        click(menu, "Daily quota");
        // The quota dialog shows used over limit from the quota answer, here 3 and 10.
        assertTrue(texts(dialog("Daily quota")).contains("Used: 3 / 10"));
        click(root(activity), "AI assistant");
        click(dialog("Daily quota"), "Suggest replies · not allowed");
        click(dialog("The selected text is sent"), "OK");
        // The replaceAll strips the trailing _client field, so only feature and granted are
        // compared.
        assertEquals("{\"feature\":\"smartReply\",\"granted\":true}", lastCall("wpx_ai_consent_set").toString().replaceAll(",\"_client.*}$", "}"));
        click(dialog("Daily quota"), "Try with your own text");
        type(dialog("Text to try"), "Text to try", "helo world");
        click(dialog("Text to try"), "OK");
        click(dialog("Translate"), "Check grammar");
        assertEquals("grammar", lastCall("wpx_ai_run").optString("feature"));
        // From "helo world", the first edit replaces characters 0–4 with "hello". The second edit
        // overlaps it and ends at 99, past the text, so it is not applied and the result is "hello
        // world".
        assertTrue(texts(dialog("Corrected text:")).contains("Corrected text:\nhello world"));
        click(root(activity), "AI assistant");
        click(dialog("Daily quota"), "Try with your own text");
        type(dialog("Text to try"), "Text to try", "helo world");
        click(dialog("Text to try"), "OK");
        click(dialog("Translate"), "Rewrite");
        click(dialog("Polite"), "Formal");
        // The chosen style is sent lower-cased inside request.
        assertEquals("formal", lastCall("wpx_ai_run").optJSONObject("request").optString("style"));
        // The second run answer, an error with AI_BUSY, is turned into the busy message with a
        // Retry choice.
        assertTrue(texts(dialog("Retry")).contains("The AI is busy. Try again in a moment."));
    }

    /**
     * The folder tree nests 2025 (id 8) under Docs (id 7). The first file carries a peer and a
     * message id, which the final step uses to open the chat.
     */
    @Test
    public void fileCenterListDetailMoveShareRevokeSearchAndOpenMessage() {
        TestWorld world = new TestWorld()
                .ok("wpx_file_tree", obj("{\"tree\":[{\"id\":7,\"name\":\"Docs\",\"children\":[{\"id\":8,\"name\":\"2025\"}]}]}"))
                .ok("wpx_file_list", obj("{\"files\":[{\"id\":1,\"name\":\"plan.pdf\",\"size\":2048,\"mime\":\"application/pdf\",\"version\":2,"
                        + "\"peer\":\"2001\",\"msgId\":11},{\"id\":2,\"name\":\"notes.txt\",\"size\":10}]}"))
                .ok("wpx_file_move", new JSONObject()).ok("wpx_file_share_revoke", new JSONObject())
                .ok("wpx_file_share", obj("{\"id\":44,\"token\":\"sh-1\",\"expiresAt\":1900000000}"));
        LaunchActivity activity = hub(world);
        // Opens plan.pdf from the full file list; each detail action closes the dialog, so this
        // runs again before each one.
        Runnable file = () -> {
            click(root(activity), "File center");
            click(dialog("Duplicates"), "All files");
            click(dialog("notes.txt"), "plan.pdf");
        };
        file.run();
        assertTrue(texts(dialog("Open message")).contains("Version 2"));
        click(dialog("Open message"), "Move");
        // A nested folder row is indented by four spaces under its parent, and picking it sends
        // that folder's id, 8.
        click(dialog("Top level"), "    \uD83D\uDCC1 2025");
        assertEquals(8, lastCall("wpx_file_move").optInt("folder"));
        file.run();
        click(dialog("Open message"), "Share link");
        click(dialog("24 hours"), "24 hours");
        click(dialog("Most downloads"), "OK");
        // "24 hours" becomes a ttl of 86,400 seconds. Leaving "Most downloads" empty reads back as
        // 0, whether it was sent as zero or left out.
        assertEquals(86400, lastCall("wpx_file_share").optInt("ttl"));
        assertEquals(0, lastCall("wpx_file_share").optInt("max_downloads"));
        // The share token from the answer is shown once in the result dialog.
        assertTrue(texts(dialog("This link is shown only once.")).contains("sh-1"));
        file.run();
        click(dialog("Open message"), "Revoke share link");
        // The revoke list labels links by position, and the id sent (44) is the one from the share
        // answer.
        click(dialog("Share link 1"), "Share link 1");
        click(dialog("Revoke this share link?"), "OK");
        assertEquals(44, lastCall("wpx_file_share_revoke").optInt("id"));
        click(root(activity), "File center");
        click(dialog("Duplicates"), "Search");
        // Confirming an empty file-name search must not make another list call, so the count of
        // list calls stays the same.
        int lists = TestWorld.calls("wpx_file_list").size();
        click(dialog("File name"), "OK");
        assertEquals(lists, TestWorld.calls("wpx_file_list").size());
        click(root(activity), "File center");
        click(dialog("Duplicates"), "Search");
        type(dialog("File name"), "File name", "plan");
        click(dialog("File name"), "OK");
        // A typed name is sent as q in a new list call.
        assertEquals("plan", lastCall("wpx_file_list").optString("q"));
        click(dialog("notes.txt"), "plan.pdf");
        click(dialog("Open message"), "Open message");
        // Open message switches to a chat whose dialog id is the file's peer, 2001.
        ChatActivity chat = (ChatActivity) activity.getTopFragment();
        assertEquals(2001, chat.getDialogId());
    }

    /**
     * The first tag create answer returns id 31, named q4, and the second returns id 32. The tree
     * holds the single folder Docs (id 7).
     */
    @Test
    public void fileCenterTagsVersionsFoldersDuplicatesAndStats() {
        TestWorld world = new TestWorld()
                .ok("wpx_file_tree", obj("{\"tree\":[{\"id\":7,\"name\":\"Docs\"}]}"))
                .ok("wpx_file_list", obj("{\"files\":[{\"id\":1,\"name\":\"plan.pdf\",\"size\":2048}]}"))
                .put("wpx.wpx_file_tag_create", answers("{\"ok\":true,\"result\":{\"id\":31,\"name\":\"q4\"}}", "{\"ok\":true,\"result\":{\"id\":32}}"))
                .ok("wpx_file_tags", new JSONObject()).ok("wpx_file_folder_create", new JSONObject())
                .ok("wpx_file_versions", obj("{\"files\":[{\"version\":1,\"name\":\"plan-v1.pdf\",\"size\":1000},{\"version\":2,\"name\":\"plan.pdf\",\"size\":2048}]}"))
                .ok("wpx_file_duplicates", obj("{\"groups\":[{\"size\":1000,\"reclaimable\":1000,\"files\":[{\"name\":\"a.pdf\"},{\"name\":\"b.pdf\"}]}]}"))
                .ok("wpx_file_analytics", obj("{\"total\":{\"files\":3,\"bytes\":3072},\"byKind\":{\"document\":{\"files\":3,\"bytes\":3072}},\"duplicateBytes\":1000}"));
        LaunchActivity activity = hub(world);
        Runnable menu = () -> click(root(activity), "File center");
        menu.run();
        click(dialog("Duplicates"), "All files");
        click(dialog("plan.pdf"), "plan.pdf");
        click(dialog("Open message"), "Set tags");
        // "#q4, q4 budget" gives two tags: the hash is stripped, the repeated q4 is dropped and
        // the space separates budget. That means two create calls, the last named budget, and then
        // a set call with ids 31 and 32.
        type(dialog("Separate tags"), "Tags", "#q4, q4 budget");
        click(dialog("Separate tags"), "OK");
        assertEquals("budget", lastCall("wpx_file_tag_create").optString("name"));
        assertEquals(2, TestWorld.calls("wpx_file_tag_create").size());
        assertEquals("[31,32]", lastCall("wpx_file_tags").optJSONArray("tags").toString());
        menu.run();
        click(dialog("Duplicates"), "All files");
        click(dialog("plan.pdf"), "plan.pdf");
        click(dialog("Open message"), "Versions");
        // Sizes under 1024 bytes stay in bytes, as 1000 B, while 2048 bytes shows as 2.0 KB, which
        // is 2048 / 1024 with one decimal.
        assertTrue(texts(dialog("plan-v1.pdf")).contains("Version 1 · plan-v1.pdf\n1000 B\nVersion 2 · plan.pdf\n2.0 KB"));
        menu.run();
        click(dialog("Duplicates"), "Folders");
        click(dialog("\uD83D\uDCC1 Docs"), "New folder");
        click(dialog("Top level"), "\uD83D\uDCC1 Docs");
        type(dialog("Folder name"), "Folder name", "2026");
        click(dialog("Folder name"), "OK");
        // Choosing Docs as the parent sends its id, 7, as parent.
        assertEquals(7, lastCall("wpx_file_folder_create").optInt("parent"));
        menu.run();
        click(dialog("Duplicates"), "Duplicates");
        // A duplicate group line shows the size, the number of files (× 2) and the reclaimable
        // bytes, followed by each file name indented by two spaces.
        assertTrue(texts(dialog("a.pdf")).contains("1000 B × 2 · Reclaimable 1000 B\n  a.pdf\n  b.pdf"));
        menu.run();
        click(dialog("Duplicates"), "Storage");
        // The storage summary shows the totals, one line per kind, and the duplicate bytes as
        // reclaimable; 3072 bytes shows as 3.0 KB.
        assertTrue(texts(dialog("Total")).contains("Total: 3 · 3.0 KB\ndocument: 3 · 3.0 KB\nReclaimable: 1000 B"));
    }

    @Test
    public void marketBalanceListingsBuyOfferCheckAndOrders() {
        TestWorld world = new TestWorld()
                .ok("wpx_mv3_balance", obj("{\"available\":100,\"frozen\":5}"))
                .ok("wpx_mv3_listings", obj("{\"items\":[{\"id\":\"a1\",\"label\":\"+888 1234\",\"listing\":{\"type\":\"fixed\",\"price\":50}},"
                        + "{\"id\":\"a2\",\"label\":\"@neo\",\"listing\":{\"type\":\"auction\",\"startPrice\":10,\"bid\":{\"price\":20}}}]}"))
                .ok("wpx_mv3_asset", obj("{\"asset\":{\"id\":\"a1\",\"label\":\"+888 1234\",\"value\":\"+888 1234\",\"owner\":\"2001\","
                        + "\"listing\":{\"type\":\"fixed\",\"price\":50}},\"prices\":[{\"price\":45}]}"))
                .ok("wpx_mv3_buy", new JSONObject()).ok("wpx_mv3_buy_order_cancel", new JSONObject())
                .ok("wpx_mv3_my_orders", obj("{\"items\":[{\"id\":\"o1\",\"type\":\"buyOrder\",\"status\":\"open\",\"price\":30,\"asset_id\":\"a1\"}]}"));
        LaunchActivity activity = hub(world);
        click(root(activity), "Market");
        Dialog menu = dialog("All listings");
        // frozen in the balance answer is shown as Held.
        assertTrue(texts(menu).contains("Available: 100 units\nHeld: 5 units"));
        click(menu, "All listings");
        // For an auction listing, the top bid price (20) is shown rather than the start price.
        assertTrue(texts(dialog("@neo")).contains("Auction · top bid 20 units"));
        click(dialog("@neo"), "+888 1234");
        // The asset detail shows its fixed price on the Buy button and the first entry of prices
        // as the last price.
        assertTrue(texts(dialog("Buy · 50 units")).contains("Last price 45 units"));
        click(dialog("Buy · 50 units"), "Make an offer");
        // An offer price of 0 fails the check and brings up the invalid-values notice.
        type(dialog("Hours"), "Price", "0");
        click(dialog("Hours"), "OK");
        assertTrue(texts(dialog("Some values are not valid.")).length() > 0);
        click(root(activity), "Market");
        click(dialog("All listings"), "All listings");
        click(dialog("@neo"), "+888 1234");
        click(dialog("Buy · 50 units"), "Buy · 50 units");
        click(dialog("Buy"), "OK");
        JSONObject buy = lastCall("wpx_mv3_buy");
        // expectPrice is the listing price shown on the button. The key is a generated string, and
        // the test pins only its length, 36.
        assertEquals(50, buy.optInt("expectPrice"));
        assertEquals(36, buy.optString("key").length());
        click(root(activity), "Market");
        click(dialog("All listings"), "My orders");
        click(dialog("My orders"), "Buy order");
        click(dialog("Cancel order"), "OK");
        // The order picked from My orders is sent by its id, o1.
        assertEquals("o1", lastCall("wpx_mv3_buy_order_cancel").optString("orderId"));
    }

    /**
     * No answers are given, so this tests only the built-in plans: the current plan is Free, and
     * choosing a paid tier shows its price with the notice that payment is unavailable.
     */
    @Test
    public void membershipShowsTheFreePlanAndPaidTiersStayUnpaid() {
        LaunchActivity activity = hub(new TestWorld());
        click(root(activity), "Membership");
        Dialog menu = dialog("What my plan includes");
        assertTrue(texts(menu), texts(menu).contains("Your plan: Free") && texts(menu).contains("Premium\n4.99 USD / month"));
        click(menu, "Premium");
        assertTrue(texts(dialog("Payment is not available yet.")).contains("4.99 USD / month"));
        click(root(activity), "Membership");
        click(dialog("What my plan includes"), "What my plan includes");
        assertTrue(texts(dialog("Bots: 5")).contains("AI credits: 0"));
    }

    @Test
    public void crmStaffNoticeStatusSubmitWithCheckAndPending() {
        // The status answer reports a rejected verification with one past submission. That
        // submission's materials fill the form later, and its review reason is shown in the
        // history.
        String rejected = "{\"ok\":true,\"result\":{\"verification\":\"rejected\",\"submissions\":[{\"createdAt\":\"2026-12-01\","
                + "\"materials\":{\"legalName\":\"Acme Ltd\",\"registrationNo\":\"R1\",\"country\":\"SG\"},"
                + "\"reviews\":[{\"stage\":\"first\",\"decision\":\"reject\",\"reason\":\"blurry scan\"}]}]}}";
        TestWorld world = new TestWorld()
                .ok("wpx_crm_my_tenants", obj("{\"items\":[{\"tenantId\":\"t1\",\"name\":\"Acme\",\"role\":\"owner\",\"verification\":\"rejected\"},"
                        + "{\"tenantId\":\"t2\",\"name\":\"Shop\",\"role\":\"staff\"}]}"))
                .put("wpx.wpx_crm_call", answers(rejected, rejected, "{\"ok\":true,\"result\":{}}",
                        "{\"ok\":true,\"result\":{\"verification\":\"pending\"}}"));
        LaunchActivity activity = hub(world);
        click(root(activity), "Business verification");
        // Each tenant row shows its name, then its role and verification state.
        assertTrue(texts(dialog("Acme")).contains("Acme\nOwner · rejected"));
        click(dialog("Acme"), "Shop");
        // Picking a staff tenant shows the owners-and-admins notice instead of the tenant screen.
        assertTrue(texts(dialog("Only owners and admins")).length() > 0);
        Runnable acme = () -> {
            click(root(activity), "Business verification");
            click(dialog("Shop"), "Acme");
        };
        acme.run();
        assertTrue(texts(dialog("Submission history")).contains("Rejection reason:\nblurry scan"));
        click(dialog("Submission history"), "Submit for verification");
        // Only the country code is typed; the other fields keep the values from the last
        // submission. "S1" fails the check, so no confirm step follows.
        type(dialog("Legal name"), "Country code", "S1");
        click(dialog("Legal name"), "OK");
        assertTrue(texts(dialog("Fill in the legal name")).length() > 0);
        acme.run();
        click(dialog("Submission history"), "Submit for verification");
        type(dialog("Legal name"), "Country code", "sg");
        click(dialog("Legal name"), "OK");
        click(dialog("Send these details for review?"), "OK");
        // The first two crm calls load the status, so index 2 is the submit. Its materials keep
        // "Acme Ltd" from the earlier submission and carry the country upper-cased from "sg".
        JSONObject submit = TestWorld.obj(TestWorld.calls("wpx_crm_call").get(2));
        assertEquals("submitVerification", submit.optString("op"));
        assertEquals("Acme Ltd", submit.optJSONObject("args").optJSONObject("materials").optString("legalName"));
        assertEquals("SG", submit.optJSONObject("args").optJSONObject("materials").optString("country"));
        // The fourth answer, pending, is shown as under review.
        assertTrue(texts(dialog("Wait for the review.")).contains("Verification: under review"));
    }

    @Test
    public void adsPreferencesSummaryEditWithCheckAndSave() {
        TestWorld world = new TestWorld()
                .ok("wpx_adsv2_prefs_get", obj("{\"categories\":[\"games\"],\"frequencyCap\":3,\"frequencyWindowMs\":7200000}"))
                .ok("wpx_adsv2_prefs_set", new JSONObject());
        LaunchActivity activity = hub(world);
        click(root(activity), "Ad preferences");
        Dialog menu = dialog("Edit ad preferences");
        // frequencyWindowMs of 7,200,000 is shown as 2 hours, and an empty advertisers list shows
        // as a dash.
        assertTrue(texts(menu), texts(menu).contains("Blocked categories: games\nBlocked advertisers: —\nFrequency: 3 / 2 hours"));
        click(menu, "Edit ad preferences");
        // "1bad" fails the category check, so the save is refused with the invalid-values notice.
        type(dialog("Categories to block"), "Categories to block", "Games, 1bad");
        click(dialog("Categories to block"), "OK");
        assertTrue(texts(dialog("Some values are not valid. Check the fields")).length() > 0);
        click(root(activity), "Ad preferences");
        click(dialog("Edit ad preferences"), "Edit ad preferences");
        Dialog form = dialog("Categories to block");
        // A full-width comma also separates entries, and the repeated "games" is dropped, leaving
        // games and crypto.
        type(form, "Categories to block", "games, games，crypto");
        type(form, "Ads per window", "5");
        type(form, "Window in hours", "24");
        click(form, "OK");
        JSONObject prefs = lastCall("wpx_adsv2_prefs_set").optJSONObject("prefs");
        assertEquals("[\"games\",\"crypto\"]", prefs.optJSONArray("categories").toString());
        assertEquals(5, prefs.optInt("frequencyCap"));
        // A window of 24 hours is sent as 24 × 3,600,000 = 86,400,000 ms.
        assertEquals(86_400_000L, prefs.optLong("frequencyWindowMs"));
        assertEquals("Ad preferences saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageToolsSaveAFileAndInsertASmartReply() {
        TestWorld world = new TestWorld()
                .ok("wpx_file_tree", obj("{\"tree\":[]}")).ok("wpx_file_add", new JSONObject())
                .ok("wpx_ai_consent_get", obj("{\"features\":{\"smartReply\":true}}"))
                .ok("wpx_ai_run", obj("{\"result\":[\"Sure\",\"Friday works\"]}"));
        // This test starts from the chat list without the hub and opens the chat named Bob.
        LaunchActivity activity = world.launch();
        click(root(activity), "Bob");
        ChatActivity chat = (ChatActivity) activity.getTopFragment();
        // Clicking a message opens its tools. Saving it sends the chat's peer, the document id and
        // the file name, taken from the default world's message.
        click(root(activity), "Here is the plan");
        click(dialog("Message tools"), "Save to file center");
        JSONObject added = lastCall("wpx_file_add");
        assertEquals("2001", added.optString("peer"));
        assertEquals("5", added.optString("doc_id"));
        assertEquals("plan.pdf", added.optString("name"));
        assertEquals("Saved to the file center", ShadowToast.getTextOfLatestToast());
        click(root(activity), "Can we meet on Friday?");
        // The suggest request names the peer as "user:2001" and carries two messages for context.
        click(dialog("Suggest replies"), "Suggest replies");
        JSONObject request = lastCall("wpx_ai_run").optJSONObject("request");
        assertEquals("user:2001", request.optString("peer"));
        assertEquals(2, request.optJSONArray("messages").length());
        // Picking a suggestion puts its text into the chat's input field.
        click(dialog("Friday works"), "Friday works");
        assertEquals("Friday works", chat.getChatActivityEnterView().getFieldText().toString());
        // The last button in the chat's action bar opens the new-meeting form.
        ViewGroup bar = (ViewGroup) ((ViewGroup) chat.getFragmentView().getParent()).getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertTrue(texts(dialog("Duration in minutes")).contains("New meeting"));
    }
}
