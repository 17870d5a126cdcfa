/*
 * Picks the wallpaper word for a calendar day from a JSON object stored as a string in the widget
 * data preferences: a "words" array of objects with "text" and "image". forDate parses the string
 * on every call and maps the day key to an array position through WallpaperSchedule.indexFor. Any
 * missing, malformed or empty piece yields null instead of an exception. isReady and today run the
 * same lookup for the current Moscow date, so ready means exactly that today's word exists and has
 * text.
 */
package com.priledor.mitobreathe.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;

import com.priledor.mitobreathe.widgets.MitoWidgetData;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallpaper's cached word catalog, read from the {@code (text, image)} pairs stored
 * in the widget data preferences.
 *
 * <p>Day-stability: the shown wallpaper is {@code words[dayIndex % words.length]}, a pure
 * function of the Moscow calendar date, computed by {@link WallpaperSchedule#indexFor}.
 * So the catalog only needs to supply the array order and count; the index comes from the date.
 */
public final class WallpaperCatalog {

    /** Preference key of the persisted wallpaper word set. */
    public static final String KEY_WORDS = "wallpaper_words";

    /** Word text (never empty when the catalog is ready). */
    public final String text;
    /** Backdrop asset path as delivered. */
    public final String image;

    private WallpaperCatalog(String text, String image) {
        this.text = text;
        this.image = image;
    }

    /** The widget data preference file. */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(MitoWidgetData.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Whether a usable catalog exists for this Moscow day (non-empty, today's word parseable). */
    public static boolean isReady(Context context) {
        return forDate(context, WallpaperSchedule.moscowDateKey(new Date())) != null;
    }

    /** Today's wallpaper word (Moscow calendar day), or {@code null} when not ready. */
    public static WallpaperCatalog today(Context context) {
        return forDate(context, WallpaperSchedule.moscowDateKey(new Date()));
    }

    /** The word for {@code dateKey} from prefs, or {@code null}. */
    static WallpaperCatalog forDate(Context context, String dateKey) {
        String raw = preferences(context).getString(KEY_WORDS, null);
        // No stored catalog at all means not ready.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            // Text that is not a JSON object throws JSONException, caught below; a missing or
            // non-array "words" value gives null here.
            JSONArray words = new JSONObject(raw).optJSONArray("words");
            if (words == null) {
                return null;
            }
            // With 7 words and day number 10 the index is 3, and the same day always lands on the
            // same word while the array is unchanged.
            int index = WallpaperSchedule.indexFor(dateKey, words.length());
            if (index < 0) {
                return null;
            }
            JSONObject word = words.optJSONObject(index);
            // A value at that position that is not an object also counts as not ready.
            if (word == null) {
                return null;
            }
            String text = word.optString("text", "");
            // An empty image is allowed: readAsset then returns null and the renderer draws the
            // base colour without a photo.
            String image = word.optString("image", "");
            if (text.isEmpty()) {
                // No text -> nothing to draw the keyword with; treat as not ready.
                return null;
            }
            return new WallpaperCatalog(text, image);
        } catch (JSONException e) {
            return null;
        }
    }
}
