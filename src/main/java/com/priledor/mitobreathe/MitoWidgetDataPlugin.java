/*
 * Receives the app's progress data from JavaScript and stores it in the private "mito_widget_data"
 * shared preferences. It then asks every placed home-screen widget to redraw and, when daily mode
 * is on, runs the wallpaper worker once. setData writes the counters, four goal pairs and the
 * word-of-day JSON in one editor, applies it and only then broadcasts. Missing fields fall back to
 * defaults, and negative counts are clamped to zero.
 */
package com.priledor.mitobreathe;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.priledor.mitobreathe.wallpaper.DailyWallpaperWorker;
import com.priledor.mitobreathe.wallpaper.WallpaperSetter;
import com.priledor.mitobreathe.widgets.LargeStatsWidgetProvider;
import com.priledor.mitobreathe.widgets.MediumOverviewWidgetProvider;
import com.priledor.mitobreathe.widgets.MitoWidgetData;
import com.priledor.mitobreathe.widgets.SmallDayWidgetProvider;
import com.priledor.mitobreathe.widgets.SmallGoalWidgetProvider;
import com.priledor.mitobreathe.widgets.SmallStreakWidgetProvider;

@CapacitorPlugin(name = "MitoWidgetData")
public class MitoWidgetDataPlugin extends Plugin {
    @PluginMethod
    public void setData(PluginCall call) {
        JSObject payload = call.getObject("data");
        if (payload == null) {
            call.reject("Widget data must be a JSON object");
            return;
        }
        SharedPreferences preferences = getContext().getSharedPreferences(MitoWidgetData.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Missing counts become 0 and negative ones are clamped, so a streakDays of -3 is stored
        // as 0; locale defaults to "ru".
        SharedPreferences.Editor editor = preferences.edit()
                .putString("locale", payload.getString("locale", "ru"))
                .putInt("streak_days", nonNegative(payload.getInteger("streakDays", 0)))
                .putInt("today_practices", nonNegative(payload.getInteger("todayPractices", 0)))
                .putInt("total_practices", nonNegative(payload.getInteger("totalPractices", 0)));
        // Goals absent from the payload are skipped, so their previously stored values stay
        // unchanged.
        putGoal(editor, "morning", payload.getJSObject("morning"));
        putGoal(editor, "day", payload.getJSObject("day"));
        putGoal(editor, "evening", payload.getJSObject("evening"));
        putGoal(editor, "sleep", payload.getJSObject("sleep"));
        putWallpaperWords(editor, payload.getJSObject("wordOfDay"));
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values, so widgets refreshed next in this process read current data.
        editor.apply();
        refreshWidgets();
        refreshWallpaper();
        call.resolve();
    }

    private void putWallpaperWords(SharedPreferences.Editor editor, JSObject wordOfDay) {
        if (wordOfDay == null) return;
        editor.putString("wallpaper_words", wordOfDay.toString());
    }

    private void refreshWallpaper() {
        if (!WallpaperSetter.isDailyEnabled(getContext())) return;
        DailyWallpaperWorker.runOnce(getContext());
    }

    private void putGoal(SharedPreferences.Editor editor, String key, JSObject value) {
        if (value == null) return;
        // Integer goal numbers are stored as floats under <key>_value and <key>_max. For example,
        // morning with current 2 and target 5 gives morning_value 2.0 and morning_max 5.0.
        editor.putFloat(key + "_value", nonNegative(value.getInteger("current", 0)));
        editor.putFloat(key + "_max", nonNegative(value.getInteger("target", 0)));
    }

    private int nonNegative(Integer value) {
        // A null Integer counts as 0.
        return Math.max(0, value == null ? 0 : value);
    }

    private void refreshWidgets() {
        Class<?>[] providers = new Class<?>[] {
                SmallStreakWidgetProvider.class,
                SmallGoalWidgetProvider.class,
                SmallDayWidgetProvider.class,
                MediumOverviewWidgetProvider.class,
                LargeStatsWidgetProvider.class
        };
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        for (Class<?> provider : providers) {
            ComponentName component = new ComponentName(getContext(), provider);
            int[] ids = manager.getAppWidgetIds(component);
            // Providers with no placed widgets get no broadcast.
            if (ids.length == 0) continue;
            // The explicit intent reaches only this provider and carries its own widget ids, in
            // the form of a standard widget update request.
            Intent broadcast = new Intent(getContext(), provider);
            broadcast.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            broadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getContext().sendBroadcast(broadcast);
        }
    }
}
