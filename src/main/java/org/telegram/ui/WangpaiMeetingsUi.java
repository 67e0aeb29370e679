/*
 * Builds the meetings screens: a list of meetings from one week ago to 180 days ahead, plus flows
 * to schedule, join by link, view detail, RSVP, list occurrences, edit, cancel, and create or
 * revoke share links. Most screens send a named request through WangpaiModuleUi.call and build the
 * next dialog inside its response callback. Actions that change a meeting or link then fetch the
 * detail or link list again, so what is shown follows the server's latest answer. The current user
 * id, as a decimal string, is compared with the owner, participants and rsvps keys to decide which
 * actions appear. Scheduling chains a form, two pick lists and an optional count form through
 * nested callbacks, which carry the entered values in closures.
 */
package org.telegram.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.WangpaiModules;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.WangpaiModuleUi.Field;

/** Meetings module: scheduling, RSVP, recurrence, and link lifecycle. */
final class WangpaiMeetingsUi {
    /**
     * Shared by format and parse so a start value shown in a form can be read back unchanged. It
     * is four-digit year, month, day, hour and minute, which is 16 characters and is why the start
     * fields are capped at 16.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";
    /**
     * Declared long so products such as 180 * DAY_MS (15,552,000,000) are computed in long
     * arithmetic instead of overflowing int.
     */
    private static final long DAY_MS = 86_400_000L;

    /**
     * Holds no instance state; everything is reached through the static entry points.
     */
    private WangpaiMeetingsUi() {}

    /**
     * Loads the meetings in the window and shows them as a menu: three fixed rows (new, join by
     * link, how-to) come first, and one row per meeting follows.
     */
    static void show(BaseFragment fragment) {
        // Captured once so the from/to window is consistent: from seven days ago to 180 days from
        // now.
        long now = System.currentTimeMillis();
        WangpaiModuleUi.call(fragment, "wpx_meeting_list",
                WangpaiModules.params("from", now - 7 * DAY_MS, "to", now + 180 * DAY_MS),
                response -> {
                    JSONArray array = response.optJSONArray("meetings");
                    ArrayList<JSONObject> meetings = new ArrayList<>();
                    // A missing "meetings" array yields an empty list, and the menu then shows the
                    // empty-state text.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        // Non-object entries are dropped here, so every entry in meetings has
                        // exactly one label row after the three fixed rows.
                        if (item != null) meetings.add(item);
                    }
                    // Ascending by start time; a meeting without startsAt counts as 0 and sorts
                    // first. The sort must happen before the labels are built so that label
                    // position and list index agree.
                    Collections.sort(meetings, (a, b) -> Long.compare(a.optLong("startsAt"), b.optLong("startsAt")));
                    ArrayList<CharSequence> labels = new ArrayList<>();
                    labels.add(LocaleController.getString(R.string.WangpaiMeetingNew));
                    labels.add(LocaleController.getString(R.string.WangpaiMeetingJoinByLink));
                    labels.add(LocaleController.getString(R.string.WangpaiAlphaHow));
                    // Kept as a string because rsvps is keyed by user id strings and
                    // owner/participant values are compared with optString.
                    String me = String.valueOf(UserConfig.getInstance(fragment.getCurrentAccount()).getClientUserId());
                    for (JSONObject meeting : meetings) labels.add(summary(meeting, me));
                    WangpaiModuleUi.menu(fragment, LocaleController.getString(R.string.WangpaiMeetingsTitle),
                            meetings.isEmpty() ? LocaleController.getString(R.string.WangpaiB1MeetingEmpty) : null,
                            WangpaiModuleUi.rows(labels), index -> {
                                // Rows 0 to 2 are the fixed actions; any later row maps back past
                                // them, so row 3 opens meetings.get(0) and row 5 opens
                                // meetings.get(2).
                                if (index == 0) schedule(fragment);
                                else if (index == 1) joinByLink(fragment);
                                else if (index == 2) WangpaiModuleUi.showHowTo(fragment,
                                        R.string.WangpaiMeetingsTitle, R.string.WangpaiB1MeetingTip);
                                else detail(fragment, meetings.get(index - 3).optString("id"));
                            });
                    WangpaiModuleUi.firstUseTip(fragment, "meetings", R.string.WangpaiMeetingsTitle,
                            R.string.WangpaiB1MeetingTip);
                });
    }

    /**
     * Builds a two-line row label: the title, then the start time. A cancelled meeting shows the
     * cancelled marker instead of the user's own RSVP.
     */
    private static String summary(JSONObject meeting, String me) {
        StringBuilder text = new StringBuilder(meeting.optString("title"));
        text.append("\n").append(WangpaiModuleUi.timeMs(meeting.optLong("startsAt")));
        if (meeting.optBoolean("cancelled")) {
            text.append(" · ").append(LocaleController.getString(R.string.WangpaiMeetingCancelled));
        } else {
            JSONObject rsvps = meeting.optJSONObject("rsvps");
            // With no rsvps object, or no entry for this user, mine is empty and nothing is
            // appended after the time.
            String mine = rsvps == null ? "" : rsvps.optString(me);
            if (!mine.isEmpty()) text.append(" · ").append(rsvpLabel(mine));
        }
        return text.toString();
    }

    /**
     * Maps the three known RSVP codes to localized text; any other value is shown as received.
     */
    private static String rsvpLabel(String value) {
        if ("yes".equals(value)) return LocaleController.getString(R.string.WangpaiMeetingRsvpYes);
        if ("no".equals(value)) return LocaleController.getString(R.string.WangpaiMeetingRsvpNo);
        if ("maybe".equals(value)) return LocaleController.getString(R.string.WangpaiMeetingRsvpMaybe);
        return value;
    }

    /**
     * Any value other than daily, weekly or monthly, including an empty string, shows as the
     * no-repeat label.
     */
    private static String repeatLabel(String freq) {
        if ("daily".equals(freq)) return LocaleController.getString(R.string.WangpaiMeetingRepeatDaily);
        if ("weekly".equals(freq)) return LocaleController.getString(R.string.WangpaiMeetingRepeatWeekly);
        if ("monthly".equals(freq)) return LocaleController.getString(R.string.WangpaiMeetingRepeatMonthly);
        return LocaleController.getString(R.string.WangpaiMeetingRepeatNone);
    }

    /**
     * Only IDs containing a slash, region-style names, are sent as they are; an ID such as a bare
     * offset or "GMT" is sent as "UTC" instead.
     */
    private static String zone() {
        String value = TimeZone.getDefault().getID();
        return value != null && value.contains("/") ? value : "UTC";
    }

    /**
     * Formats in the device's default time zone. A new SimpleDateFormat is made per call because
     * the class is not thread-safe, and Locale.US keeps the digits ASCII.
     */
    private static String format(long millis) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(millis));
    }

    /**
     * Returns epoch milliseconds, or -1 when the text is not a valid date-time; callers reject any
     * result of zero or less.
     */
    private static long parse(String value) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            // Strict mode rejects out-of-range values such as month 13 or minute 75 instead of
            // rolling them into the next month or hour.
            format.setLenient(false);
            return format.parse(value).getTime();
        } catch (ParseException | NullPointerException e) {
            return -1L;
        }
    }

    /**
     * Starts the scheduling chain: details form, then video or voice, then repeat frequency, then
     * a repeat count when a frequency was picked, and finally the submit call.
     */
    private static void schedule(BaseFragment fragment) {
        Calendar calendar = Calendar.getInstance();
        // Adding the hour before zeroing the smaller fields gives the next full hour: at 14:37 the
        // default becomes 15:00, and at 23:20 Calendar carries it to 00:00 of the next day.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Field order fixes the indexes read in the callback: 0 title, 1 start, 2 duration in
        // minutes, 3 participant ids.
        Field[] fields = {
                Field.text(LocaleController.getString(R.string.WangpaiMeetingTitleHint), "", 128),
                Field.text(LocaleController.getString(R.string.WangpaiMeetingStartHint), format(calendar.getTimeInMillis()), 16),
                Field.number(LocaleController.getString(R.string.WangpaiMeetingDurationHint), "60"),
                Field.text(LocaleController.getString(R.string.WangpaiMeetingParticipantsHint), "", 2000)
        };
        WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiMeetingNew),
                LocaleController.getString(R.string.WangpaiMeetingNewHelp), fields, values -> {
                    long start = parse(values[1]);
                    long duration = WangpaiModuleUi.number(values[2], -1L);
                    // Needs a non-empty title, a start that parsed, and a duration from 5 to 1440
                    // minutes (one day). Any failure shows the invalid message and stops the
                    // chain.
                    if (values[0].isEmpty() || start <= 0 || duration < 5 || duration > 1440) {
                        WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiMeetingNew),
                                LocaleController.getString(R.string.WangpaiMeetingInvalid));
                        return;
                    }
                    JSONArray participants = new JSONArray();
                    // The creator is always the first participant, so an empty participants field
                    // still gives a one-person meeting.
                    participants.put(String.valueOf(UserConfig.getInstance(fragment.getCurrentAccount()).getClientUserId()));
                    // Splits on ASCII commas, full-width commas and whitespace, so "12, 34，56 12"
                    // gives 12, 34, 56 and 12. Text that begins with a separator yields an empty
                    // first token, which the pattern below rejects.
                    for (String item : values[3].split("[,，\\s]+")) {
                        // Keeps only positive decimal ids of up to 19 digits with no leading zero,
                        // and skips repeats, the creator's own id included. Anything else is
                        // dropped without a message.
                        if (item.matches("[1-9]\\d{0,18}") && !contains(participants, item)) participants.put(item);
                    }
                    // Order matches the list rows, so kindIndex 0 is video and 1 is voice.
                    String[] kinds = {"video", "voice"};
                    WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiMeetingKind),
                            new CharSequence[]{LocaleController.getString(R.string.WangpaiMeetingVideo),
                                    LocaleController.getString(R.string.WangpaiMeetingVoice)},
                            "", kindIndex -> {
                                // Index 0 is null to mean no recurrence; the other entries follow
                                // the order of the list rows.
                                String[] freqs = {null, "daily", "weekly", "monthly"};
                                WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiMeetingRepeat),
                                        new CharSequence[]{
                                                LocaleController.getString(R.string.WangpaiMeetingRepeatNone),
                                                LocaleController.getString(R.string.WangpaiMeetingRepeatDaily),
                                                LocaleController.getString(R.string.WangpaiMeetingRepeatWeekly),
                                                LocaleController.getString(R.string.WangpaiMeetingRepeatMonthly)},
                                        "", repeatIndex -> {
                                            // The cast to int is within range because duration was
                                            // checked to be at most 1440. The same object is later
                                            // given a recurrence if a count is entered.
                                            JSONObject meeting = WangpaiModules.params("title", values[0],
                                                    "startsAt", start, "durationMin", (int) duration, "timezone", zone(),
                                                    "participants", participants, "kind", kinds[kindIndex]);
                                            // With no repeat the meeting is sent right away;
                                            // otherwise a count form comes first, with 10 as the
                                            // default.
                                            if (freqs[repeatIndex] == null) submitSchedule(fragment, meeting);
                                            else WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiMeetingRepeat), null,
                                                    new Field[]{Field.number(LocaleController.getString(R.string.WangpaiMeetingRepeatCount), "10")},
                                                    repeat -> {
                                                        long count = WangpaiModuleUi.number(repeat[0], -1L);
                                                        // The count must be from 1 to 100; non-numeric input
                                                        // comes back as -1 and is rejected.
                                                        if (count < 1 || count > 100) {
                                                            WangpaiModuleUi.info(fragment,
                                                                    LocaleController.getString(R.string.WangpaiMeetingRepeat),
                                                                    LocaleController.getString(R.string.WangpaiMeetingInvalid));
                                                            return;
                                                        }
                                                        try {
                                                            // The interval is always 1, so a weekly series with
                                                            // count 10 means ten meetings one week apart.
                                                            meeting.put("recurrence", WangpaiModules.params("freq",
                                                                    freqs[repeatIndex], "interval", 1, "count", (int) count));
                                                        } catch (JSONException ignored) {}
                                                        submitSchedule(fragment, meeting);
                                                    });
                                        });
                            });
                });
    }

    /**
     * Linear scan comparing each entry as a string, so an entry stored as a number is matched by
     * its decimal text.
     */
    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    /**
     * Sends the finished meeting with a new operation id generated for this submission as "idem".
     */
    private static void submitSchedule(BaseFragment fragment, JSONObject meeting) {
        WangpaiModuleUi.call(fragment, "wpx_meeting_schedule", WangpaiModules.params("meeting", meeting,
                "idem", WangpaiModules.newOpId()), response -> {
            JSONObject created = response.optJSONObject("meeting");
            WangpaiModuleUi.toast(fragment, LocaleController.getString(R.string.WangpaiMeetingCreated));
            // The created toast is shown whether or not the response includes the meeting; the
            // detail screen opens only when it does.
            if (created != null) detail(fragment, created.optString("id"));
        });
    }

    /**
     * Fetches one meeting and builds a summary text and a menu whose actions depend on whether the
     * user is the owner, is a participant, and whether the meeting is cancelled.
     */
    private static void detail(BaseFragment fragment, String id) {
        WangpaiModuleUi.call(fragment, "wpx_meeting_get", WangpaiModules.params("id", id), response -> {
            JSONObject meeting = response.optJSONObject("meeting");
            if (meeting == null) return;
            String me = String.valueOf(UserConfig.getInstance(fragment.getCurrentAccount()).getClientUserId());
            // Ownership is a string match between the user id and the "owner" value; a missing
            // owner gives an empty string and no match.
            boolean owner = me.equals(meeting.optString("owner"));
            boolean cancelled = meeting.optBoolean("cancelled");
            JSONArray participants = meeting.optJSONArray("participants");
            boolean participant = participants != null && contains(participants, me);
            JSONObject rsvps = meeting.optJSONObject("rsvps");
            int yes = 0, no = 0, maybe = 0;
            if (rsvps != null) {
                // For an empty rsvps object names() returns null, which the loop condition treats
                // as no entries.
                JSONArray keys = rsvps.names();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    // Values other than yes, no and maybe are counted in none of the totals.
                    String value = rsvps.optString(keys.optString(i));
                    if ("yes".equals(value)) yes++;
                    else if ("no".equals(value)) no++;
                    else if ("maybe".equals(value)) maybe++;
                }
            }
            JSONObject repeat = meeting.optJSONObject("recurrence");
            StringBuilder message = new StringBuilder();
            message.append(LocaleController.getString(R.string.WangpaiMeetingStart)).append(": ")
                    .append(WangpaiModuleUi.timeMs(meeting.optLong("startsAt"))).append("\n");
            message.append(LocaleController.getString(R.string.WangpaiMeetingDuration)).append(": ")
                    .append(meeting.optInt("durationMin")).append(" ").append(LocaleController.getString(R.string.WangpaiB1Minutes)).append("\n");
            message.append(LocaleController.getString(R.string.WangpaiMeetingKind)).append(": ")
                    .append(LocaleController.getString("voice".equals(meeting.optString("kind")) ? R.string.WangpaiMeetingVoice : R.string.WangpaiMeetingVideo)).append("\n");
            // The repeat line appears only when a recurrence object exists; a missing count shows
            // as ×0.
            if (repeat != null) message.append(LocaleController.getString(R.string.WangpaiMeetingRepeat)).append(": ")
                    .append(repeatLabel(repeat.optString("freq"))).append(" ×").append(repeat.optInt("count", 0)).append("\n");
            message.append(LocaleController.getString(R.string.WangpaiMeetingParticipants)).append(": ")
                    .append(participants == null ? 0 : participants.length()).append("\n");
            message.append(LocaleController.getString(R.string.WangpaiMeetingRsvpYes)).append(" ").append(yes).append(" · ")
                    .append(LocaleController.getString(R.string.WangpaiMeetingRsvpMaybe)).append(" ").append(maybe).append(" · ")
                    .append(LocaleController.getString(R.string.WangpaiMeetingRsvpNo)).append(" ").append(no);
            if (cancelled) message.append("\n").append(LocaleController.getString(R.string.WangpaiMeetingCancelled));
            if (owner) message.append("\n").append(LocaleController.getString(R.string.WangpaiMeetingYouOwn));

            // Parallel lists: each label is added together with its action, so the menu index
            // picks the matching Runnable.
            ArrayList<CharSequence> labels = new ArrayList<>();
            ArrayList<Runnable> actions = new ArrayList<>();
            // Only participants of a meeting that is not cancelled can RSVP.
            if (participant && !cancelled) {
                labels.add(LocaleController.getString(R.string.WangpaiMeetingRsvp));
                actions.add(() -> rsvp(fragment, id));
            }
            if (repeat != null) {
                labels.add(LocaleController.getString(R.string.WangpaiMeetingOccurrences));
                actions.add(() -> occurrences(fragment, id));
            }
            // Edit and new links are for the owner while the meeting is active. The links list
            // below stays open to the owner after cancelling, so existing links can still be
            // viewed and revoked.
            if (owner && !cancelled) {
                labels.add(LocaleController.getString(R.string.WangpaiMeetingEdit));
                actions.add(() -> edit(fragment, meeting));
                labels.add(LocaleController.getString(R.string.WangpaiMeetingLinkCreate));
                actions.add(() -> createLink(fragment, id));
            }
            if (owner) {
                labels.add(LocaleController.getString(R.string.WangpaiMeetingLinks));
                actions.add(() -> links(fragment, id));
            }
            if (owner && !cancelled) {
                labels.add(LocaleController.getString(R.string.WangpaiMeetingCancel));
                // Cancelling asks for confirmation first, then reloads this detail screen so it
                // shows the cancelled state and the smaller set of actions.
                actions.add(() -> WangpaiModuleUi.confirm(fragment,
                        LocaleController.getString(R.string.WangpaiMeetingCancel),
                        LocaleController.getString(R.string.WangpaiMeetingCancelConfirm),
                        () -> WangpaiModuleUi.call(fragment, "wpx_meeting_cancel", WangpaiModules.params("id", id),
                                result -> detail(fragment, id))));
            }
            WangpaiModuleUi.menu(fragment, meeting.optString("title"), message,
                    WangpaiModuleUi.rows(labels), index -> actions.get(index).run());
        });
    }

    /**
     * The codes are in the same order as the rows, so row 1 sends "maybe". After the call the
     * detail screen is reloaded to show the new totals.
     */
    private static void rsvp(BaseFragment fragment, String id) {
        String[] values = {"yes", "maybe", "no"};
        WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiMeetingRsvp), new CharSequence[]{
                        LocaleController.getString(R.string.WangpaiMeetingRsvpYes),
                        LocaleController.getString(R.string.WangpaiMeetingRsvpMaybe),
                        LocaleController.getString(R.string.WangpaiMeetingRsvpNo)}, "",
                index -> WangpaiModuleUi.call(fragment, "wpx_meeting_rsvp",
                        WangpaiModules.params("id", id, "response", values[index]),
                        response -> detail(fragment, id)));
    }

    /**
     * Asks for occurrences from now to 180 days ahead and shows at most the first 30 as one start
     * time per line.
     */
    private static void occurrences(BaseFragment fragment, String id) {
        long now = System.currentTimeMillis();
        WangpaiModuleUi.call(fragment, "wpx_meeting_occurrences",
                WangpaiModules.params("id", id, "from", now, "to", now + 180 * DAY_MS),
                response -> {
                    JSONArray array = response.optJSONArray("occurrences");
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; array != null && i < array.length() && i < 30; i++) {
                        Object value = array.opt(i);
                        // Accepts either objects or bare numbers. For an object, startsAt is used,
                        // then start as a fallback, then 0 if neither is present.
                        long start = value instanceof JSONObject
                                ? ((JSONObject) value).optLong("startsAt", ((JSONObject) value).optLong("start"))
                                : array.optLong(i);
                        if (text.length() > 0) text.append("\n");
                        text.append(WangpaiModuleUi.timeMs(start));
                    }
                    // With no entries, or an absent array, the no-occurrences text is shown
                    // instead of an empty dialog.
                    WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiMeetingOccurrences),
                            text.length() == 0 ? LocaleController.getString(R.string.WangpaiB1NoOccurrences) : text);
                });
    }

    /**
     * Pre-fills title, start and duration from the fetched meeting and applies the same checks as
     * scheduling before sending a patch.
     */
    private static void edit(BaseFragment fragment, JSONObject meeting) {
        String id = meeting.optString("id");
        Field[] fields = {
                Field.text(LocaleController.getString(R.string.WangpaiMeetingTitleHint), meeting.optString("title"), 128),
                Field.text(LocaleController.getString(R.string.WangpaiMeetingStartHint), format(meeting.optLong("startsAt")), 16),
                Field.number(LocaleController.getString(R.string.WangpaiMeetingDurationHint), String.valueOf(meeting.optInt("durationMin")))
        };
        WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiMeetingEdit), null, fields, values -> {
            long start = parse(values[1]);
            long duration = WangpaiModuleUi.number(values[2], -1L);
            if (values[0].isEmpty() || start <= 0 || duration < 5 || duration > 1440) {
                WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiMeetingEdit),
                        LocaleController.getString(R.string.WangpaiMeetingInvalid));
                return;
            }
            // Only title, start and duration are sent; participants, kind and recurrence are not
            // changed by this form.
            JSONObject patch = WangpaiModules.params("title", values[0], "startsAt", start, "durationMin", (int) duration);
            // base_version is the version read when the detail was fetched, and 0 if the meeting
            // had none.
            WangpaiModuleUi.call(fragment, "wpx_meeting_update", WangpaiModules.params("id", id,
                            "base_version", meeting.optLong("version"), "patch", patch),
                    response -> detail(fragment, id));
        });
    }

    /**
     * Asks for a lifetime in hours (default 24) and an optional use limit, then whether joining
     * needs approval, and shows the returned token.
     */
    private static void createLink(BaseFragment fragment, String id) {
        Field[] fields = {
                Field.number(LocaleController.getString(R.string.WangpaiMeetingLinkHours), "24"),
                Field.number(LocaleController.getString(R.string.WangpaiMeetingLinkMaxUses), "")
        };
        WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiMeetingLinkCreate),
                LocaleController.getString(R.string.WangpaiMeetingLinkHelp), fields, values -> {
                    long hours = WangpaiModuleUi.number(values[0], -1L);
                    // An empty limit becomes 0, meaning no max_uses is sent; non-numeric text
                    // becomes -1 and is rejected below.
                    long maxUses = values[1].isEmpty() ? 0L : WangpaiModuleUi.number(values[1], -1L);
                    // Hours must be from 1 to 720, thirty days.
                    if (hours < 1 || hours > 720 || maxUses < 0) {
                        WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiMeetingLinkCreate),
                                LocaleController.getString(R.string.WangpaiMeetingInvalid));
                        return;
                    }
                    WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiMeetingLinkApproval),
                            new CharSequence[]{LocaleController.getString(R.string.WangpaiMeetingLinkOpen),
                                    LocaleController.getString(R.string.WangpaiMeetingLinkApprovalOn)}, "", approval -> {
                                // Hours become seconds: 24 gives 86,400, and the 720 maximum gives
                                // 2,592,000, which fits in an int. Row 1 of the list turns
                                // approval on.
                                JSONObject params = WangpaiModules.params("id", id, "ttl_sec", (int) (hours * 3600),
                                        "require_approval", approval == 1);
                                // max_uses is added only for a positive limit, so 0 leaves the
                                // link without a limit in the request.
                                if (maxUses > 0) try { params.put("max_uses", maxUses); }
                                catch (JSONException ignored) {}
                                WangpaiModuleUi.call(fragment, "wpx_meeting_link_create", params, response -> {
                                    JSONObject link = response.optJSONObject("link");
                                    // If the response has no link object, an empty token is shown
                                    // and offered for copying.
                                    String token = link == null ? "" : link.optString("token");
                                    WangpaiModuleUi.copyable(fragment, LocaleController.getString(R.string.WangpaiMeetingLinkCreated),
                                            LocaleController.getString(R.string.WangpaiMeetingLinkOnce) + "\n\n" + token, token);
                                });
                            });
                });
    }

    /**
     * Lists the meeting's links with expiry, use count, approval and revoked state; tapping a link
     * that is not revoked offers to revoke it.
     */
    private static void links(BaseFragment fragment, String id) {
        WangpaiModuleUi.call(fragment, "wpx_meeting_links", WangpaiModules.params("id", id), response -> {
            JSONArray array = response.optJSONArray("links");
            ArrayList<JSONObject> links = new ArrayList<>();
            ArrayList<CharSequence> labels = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject link = array.optJSONObject(i);
                // Non-object entries are skipped in both lists, so links and labels keep the same
                // indexes.
                if (link == null) continue;
                links.add(link);
                StringBuilder row = new StringBuilder(LocaleController.getString(R.string.WangpaiMeetingLinkExpires))
                        .append(" ").append(WangpaiModuleUi.timeMs(link.optLong("expiresAt")));
                row.append("\n").append(LocaleController.getString(R.string.WangpaiMeetingLinkUses)).append(" ")
                        .append(link.optInt("uses"));
                // With a limit, uses appear as "3/10"; when maxUses is absent or JSON null, only
                // the use count is shown.
                if (link.has("maxUses") && !link.isNull("maxUses")) row.append("/").append(link.optInt("maxUses"));
                if (link.optBoolean("requireApproval")) row.append(" · ").append(LocaleController.getString(R.string.WangpaiMeetingLinkApprovalOn));
                if (link.optBoolean("revoked")) row.append(" · ").append(LocaleController.getString(R.string.WangpaiMeetingLinkRevoked));
                labels.add(row.toString());
            }
            WangpaiModuleUi.list(fragment, LocaleController.getString(R.string.WangpaiMeetingLinks),
                    WangpaiModuleUi.rows(labels), LocaleController.getString(R.string.WangpaiB1NoLinks), index -> {
                        JSONObject link = links.get(index);
                        // Taps on revoked links do nothing.
                        if (link.optBoolean("revoked")) return;
                        // After a confirmed revoke, the list is loaded again so the row shows the
                        // revoked state.
                        WangpaiModuleUi.confirm(fragment, LocaleController.getString(R.string.WangpaiMeetingLinkRevoke),
                                LocaleController.getString(R.string.WangpaiMeetingLinkRevokeConfirm),
                                () -> WangpaiModuleUi.call(fragment, "wpx_meeting_link_revoke",
                                        WangpaiModules.params("id", id, "link_id", link.optString("id")),
                                        result -> links(fragment, id)));
                    });
        });
    }

    /**
     * Accepts either a bare token or a pasted address and keeps only the last path part without
     * any query; for "host/j/abc?x=1" the token sent is "abc".
     */
    private static void joinByLink(BaseFragment fragment) {
        WangpaiModuleUi.form(fragment, LocaleController.getString(R.string.WangpaiMeetingJoinByLink),
                LocaleController.getString(R.string.WangpaiMeetingJoinHelp),
                new Field[]{Field.text(LocaleController.getString(R.string.WangpaiMeetingToken), "", 256)}, values -> {
                    String token = values[0];
                    int slash = token.lastIndexOf('/');
                    if (slash >= 0) token = token.substring(slash + 1);
                    int query = token.indexOf('?');
                    if (query >= 0) token = token.substring(0, query);
                    // Input that reduces to an empty token, such as text ending in a slash, closes
                    // without a request or message.
                    if (token.isEmpty()) return;
                    WangpaiModuleUi.call(fragment, "wpx_meeting_link_resolve",
                            WangpaiModules.params("token", token), response -> {
                                // A "pending" status shows the waiting-for-approval message; any
                                // other status is reported as joined.
                                if ("pending".equals(response.optString("status")))
                                    WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiMeetingJoinByLink),
                                            LocaleController.getString(R.string.WangpaiMeetingJoinPending));
                                else WangpaiModuleUi.info(fragment, LocaleController.getString(R.string.WangpaiMeetingJoinByLink),
                                        LocaleController.getString(R.string.WangpaiMeetingJoined));
                            });
                });
    }

    /** Best-effort structured call-quality sample; failures are ignored. */
    static void reportCallQuality(int account, String callId, JSONObject metrics) {
        // Everything, including JSON errors, is caught, so callers never see an exception. Nothing
        // is sent when the meetings module is off for the account or callId is null or empty.
        try {
            if (!WangpaiModules.enabled(account, "meetings") || callId == null || callId.isEmpty()) return;
            // The metrics are copied through their JSON text, so adding call_id does not change
            // the caller's object.
            JSONObject params = metrics == null ? new JSONObject() : new JSONObject(metrics.toString());
            // callId is cut to its first 128 characters.
            params.put("call_id", callId.length() > 128 ? callId.substring(0, 128) : callId);
            // The response and error are ignored.
            WangpaiModules.call(account, "wpx_meeting_quality_report", params, (response, error) -> {});
        } catch (Exception ignored) {}
    }

    /**
     * Gives chat screens the same scheduling flow as the "new meeting" row of the list.
     */
    static void scheduleFromChat(BaseFragment fragment) {
        schedule(fragment);
    }
}
