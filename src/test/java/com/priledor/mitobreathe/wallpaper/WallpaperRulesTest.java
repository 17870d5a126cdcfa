/*
 * Rules of the daily wallpaper: WallpaperSchedule's Moscow day keys and indexes, WallpaperCatalog's not-ready cases,
 * and the caption's language.
 */
package com.priledor.mitobreathe.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * These are pure rule checks, apart from the preferences used by the catalog and caption cases.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dayKeysFollowMoscowAndIndexesTheDayNumber() {
        // 2024-03-10 20:59 UTC is 23:59 in Moscow; a minute later Moscow is on the 11th.
        assertEquals("2024-03-10", WallpaperSchedule.moscowDateKey(new Date(1710104340000L)));
        // 1710104400000 is 2024-03-10 21:00 UTC, which is 00:00 on the 11th in Moscow (UTC+3).
        assertEquals("2024-03-11", WallpaperSchedule.moscowDateKey(new Date(1710104400000L)));
        // The key is trimmed, then counted in days since 1970-01-01; 2024-03-11 is day 19793.
        assertEquals(19793, WallpaperSchedule.dayIndex(" 2024-03-11 "));
        // Day 10 modulo 4 gives index 2; a day before the epoch gives 0.
        assertEquals(2, WallpaperSchedule.indexFor("1970-01-11", 4));
        assertEquals(0, WallpaperSchedule.indexFor("1969-12-01", 4));
        for (String bad : new String[] {null, "tomorrow"}) {
            // null or an unparsable key gives Integer.MIN_VALUE for the day and −1 for the index;
            // a word count of 0 also gives −1.
            assertEquals(Integer.MIN_VALUE, WallpaperSchedule.dayIndex(bad));
            assertEquals(-1, WallpaperSchedule.indexFor(bad, 4));
        }
        assertEquals(-1, WallpaperSchedule.indexFor("1970-01-11", 0));
    }

    private WallpaperCatalog day10(String stored) {
        // Stores the raw words JSON, then asks for day 10, which picks index 2 of four words.
        WallpaperCatalog.preferences(app).edit().putString(WallpaperCatalog.KEY_WORDS, stored).commit();
        return WallpaperCatalog.forDate(app, "1970-01-11");
    }

    @Test
    public void catalogIsNotReadyWithoutATextForTheDay() {
        assertNull(WallpaperCatalog.forDate(app, "1970-01-11"));
        // Not ready: unparsable JSON, no words key, an empty list, non-object items, and a day-10
        // slot with an image but no text.
        String[] notReady = {"not json", "{}", "{\"words\":[]}", "{\"words\":[1,2,3,4]}",
                "{\"words\":[{},{},{\"image\":\"a.jpg\"},{}]}"};
        for (String stored : notReady) assertNull(stored, day10(stored));
        WallpaperCatalog word = day10("{\"words\":[{},{},{\"text\":\"Calm\"},{}]}");
        assertEquals("Calm", word.text);
        // A word without an image gets an empty image string rather than null.
        assertEquals("", word.image);
    }

    @Test
    public void captionFollowsTheStoredLocale() {
        // With no stored locale the caption is Russian; an unknown code such as "xx" falls back to
        // English.
        assertEquals("Твоё слово на сегодня", WallpaperCaption.of(app));
        String[][] cases = {{"de", "Dein Wort für heute"}, {"xx", "Your word for today"}};
        for (String[] locale : cases) {
            WallpaperCatalog.preferences(app).edit().putString("locale", locale[0]).commit();
            assertEquals(locale[1], WallpaperCaption.of(app));
        }
    }
}
