/*
 * Turns a JSON snapshot string into an immutable schedule of timed entries, each holding up to
 * four display cards. parse checks the version, reads the expiry and the entries, drops entries
 * without cards and sorts the rest by start time. It wraps every JSON and timestamp failure as
 * IllegalArgumentException, so callers handle one exception type. Entry.parse, Card.parse and
 * Stats.parse fill the nested objects from the inside out. froms() exposes the sorted start times
 * as the plain long array that LiveWidgetTimeline's methods take.
 */
package com.priledor.mitobreathe.livewidget;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validated model of the Live Widget snapshot.
 */
final class LiveWidgetSnapshot {

    /**
     * Any other version is rejected by parse, including a missing field, which reads as 0.
     */
    static final int VERSION = 1;
    /**
     * Per-entry cap applied in Entry.parse; cards past the fourth are skipped silently rather than
     * reported.
     */
    static final int MAX_CARDS = 4;

    final String locale;
    final int rotateSeconds;
    /**
     * Expiry in epoch milliseconds, the value LiveWidgetTimeline.isValid and nextBoundary compare
     * against now.
     */
    final long validUntil;
    final List<Entry> entries;

    private LiveWidgetSnapshot(String locale, int rotateSeconds, long validUntil, List<Entry> entries) {
        this.locale = locale;
        this.rotateSeconds = rotateSeconds;
        this.validUntil = validUntil;
        this.entries = entries;
    }

    /**
     * Same order as entries, which parse sorts before building, so position i here matches
     * entries.get(i).
     */
    long[] froms() {
        long[] out = new long[entries.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = entries.get(i).from;
        }
        return out;
    }

    static LiveWidgetSnapshot parse(String raw) {
        try {
            JSONObject o = new JSONObject(raw);
            // optInt yields 0 when the key is absent, so an unversioned snapshot fails the check
            // below.
            int v = o.optInt("version", 0);
            if (v != VERSION) {
                throw new IllegalArgumentException("Unsupported live widget snapshot version: " + v);
            }
            // getString and getJSONArray throw JSONException on a missing key, which the catch at
            // the end turns into IllegalArgumentException.
            long validUntil = parseInstant(o.getString("validUntil"));
            JSONArray arr = o.getJSONArray("entries");
            List<Entry> entries = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                Entry e = Entry.parse(arr.getJSONObject(i));
                // An entry whose cards array is empty is dropped here rather than kept as a blank
                // slot in the schedule.
                if (!e.cards.isEmpty()) {
                    entries.add(e);
                }
            }
            // After this check a parsed snapshot always has at least one entry, and every entry
            // has at least one card.
            if (entries.isEmpty()) {
                throw new IllegalArgumentException("Live widget snapshot has no cards");
            }
            // Input order is not relied on; sorting makes froms() ascending, as currentEntry
            // requires. Collections.sort is stable, so entries with equal start times keep their
            // input order.
            Collections.sort(entries, (a, b) -> Long.compare(a.from, b.from));
            return new LiveWidgetSnapshot(
                    o.optString("locale", "ru"),
                    Math.max(0, o.optInt("rotateSeconds", 0)),
                    validUntil,
                    Collections.unmodifiableList(entries));
        } catch (JSONException e) {
            // The original JSONException is kept as the cause.
            throw new IllegalArgumentException("Malformed live widget snapshot: " + e.getMessage(), e);
        }
    }

    /** Tolerant ISO-8601 parsing: accepts Z and numeric offsets. */
    static long parseInstant(String raw) {
        try {
            // Instant.parse accepts only the UTC "Z" form; anything it rejects gets a second try
            // as an offset date-time, so a "+03:00" value is shifted three hours back to the same
            // instant in UTC.
            return Instant.parse(raw).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            try {
                return OffsetDateTime.parse(raw).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                // The caller sees an error only when both forms fail, with the raw text in the
                // message.
                throw new IllegalArgumentException("Bad ISO-8601 instant: " + raw, e);
            }
        }
    }

    static final class Entry {
        final long from;
        final List<Card> cards;

        private Entry(long from, List<Card> cards) {
            this.from = from;
            this.cards = cards;
        }

        static Entry parse(JSONObject o) throws JSONException {
            long from = parseInstant(o.getString("from"));
            JSONArray arr = o.getJSONArray("cards");
            List<Card> cards = new ArrayList<>();
            // The loop stops once MAX_CARDS cards are collected, so with six cards in the JSON
            // only the first four are parsed and a malformed fifth never throws.
            for (int i = 0; i < arr.length() && cards.size() < MAX_CARDS; i++) {
                cards.add(Card.parse(arr.getJSONObject(i)));
            }
            return new Entry(from, Collections.unmodifiableList(cards));
        }
    }

    static final class Card {
        final String id;
        final String theme;
        final String pose;
        final String title;
        final String body;
        final String route;
        final Stats stats;

        private Card(String id, String theme, String pose, String title, String body, String route, Stats stats) {
            this.id = id;
            this.theme = theme;
            this.pose = pose;
            this.title = title;
            this.body = body;
            this.route = route;
            this.stats = stats;
        }

        /**
         * Every field is optional: strings default to empty, and theme and pose pass through
         * LiveWidgetDesign with "light" and "default" as fallback input. A missing or non-object
         * stats value leaves stats null.
         */
        static Card parse(JSONObject o) {
            JSONObject statsObj = o.optJSONObject("stats");
            return new Card(
                    o.optString("id", ""),
                    LiveWidgetDesign.theme(o.optString("theme", LiveWidgetDesign.THEME_LIGHT)),
                    LiveWidgetDesign.pose(o.optString("pose", LiveWidgetDesign.POSE_DEFAULT)),
                    o.optString("title", ""),
                    o.optString("body", ""),
                    o.optString("route", ""),
                    statsObj == null ? null : Stats.parse(statsObj));
        }
    }

    static final class Stats {
        // Fixed goal slot order; absent goals stay zero.
        static final String[] GOALS = {"morning", "day", "evening", "sleep"};

        final int done;
        final int total;
        final int streak;
        /**
         * Indexed by position in GOALS, so slot 2 always holds "evening" whatever order the JSON
         * lists goals in.
         */
        final float[] goalCurrent = new float[GOALS.length];
        final float[] goalTarget = new float[GOALS.length];

        private Stats(int done, int total, int streak) {
            this.done = done;
            this.total = total;
            this.streak = streak;
        }

        static Stats parse(JSONObject o) {
            Stats s = new Stats(
                    Math.max(0, o.optInt("done", 0)),
                    Math.max(0, o.optInt("total", 0)),
                    Math.max(0, o.optInt("streak", 0)));
            JSONObject goals = o.optJSONObject("goals");
            for (int i = 0; i < GOALS.length; i++) {
                // A missing goals object, or a missing entry for one goal name, leaves that slot
                // at 0/0.
                JSONObject g = goals == null ? null : goals.optJSONObject(GOALS[i]);
                if (g != null) {
                    // Absent or non-numeric values fall back to 0, and negatives are clamped to 0
                    // before narrowing to float.
                    s.goalCurrent[i] = (float) Math.max(0, g.optDouble("current", 0));
                    s.goalTarget[i] = (float) Math.max(0, g.optDouble("target", 0));
                }
            }
            return s;
        }
    }
}
