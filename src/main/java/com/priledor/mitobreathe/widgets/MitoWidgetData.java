/*
 * Reads the widget's statistics snapshot from a private preferences file into a value object that
 * the widget renderer draws from. Each missing key falls back to its own fixed default, so a file
 * with only some keys written mixes stored and default values. Counts are clamped to zero or
 * above. Goal floats go through nonNegative, which turns negatives into zero and turns NaN or
 * infinity into the key's default.
 */
package com.priledor.mitobreathe.widgets;

import android.content.Context;
import android.content.SharedPreferences;

public final class MitoWidgetData {
    public static final String PREFERENCES_NAME = "mito_widget_data";

    final String locale;
    final int streakDays;
    final int todayPractices;
    final int totalPractices;
    /**
     * Four entries in the order sleep, day, evening, morning. goalMaximums uses the same order, so
     * index i in both arrays describes the same goal.
     */
    final float[] goalValues;
    final float[] goalMaximums;

    private MitoWidgetData(
            String locale,
            int streakDays,
            int todayPractices,
            int totalPractices,
            float[] goalValues,
            float[] goalMaximums
    ) {
        this.locale = locale;
        this.streakDays = streakDays;
        this.todayPractices = todayPractices;
        this.totalPractices = totalPractices;
        this.goalValues = goalValues;
        this.goalMaximums = goalMaximums;
    }

    static MitoWidgetData load(Context context) {
        // The locale falls back to "ru" when the key was never written.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return new MitoWidgetData(
                preferences.getString("locale", "ru"),
                Math.max(0, preferences.getInt("streak_days", 36)),
                Math.max(0, preferences.getInt("today_practices", 4)),
                Math.max(0, preferences.getInt("total_practices", 235)),
                new float[] {
                        nonNegative(preferences.getFloat("sleep_value", 0f), 0f),
                        nonNegative(preferences.getFloat("day_value", 2f), 2f),
                        nonNegative(preferences.getFloat("evening_value", 1f), 1f),
                        nonNegative(preferences.getFloat("morning_value", 3f), 3f)
                },
                new float[] {
                        nonNegative(preferences.getFloat("sleep_max", 3f), 3f),
                        nonNegative(preferences.getFloat("day_max", 4f), 4f),
                        nonNegative(preferences.getFloat("evening_max", 2f), 2f),
                        nonNegative(preferences.getFloat("morning_max", 3f), 3f)
                }
        );
    }

    /**
     * Example: -1.5 gives 0, NaN with default 2 gives 2, and 4.5 stays 4.5.
     */
    private static float nonNegative(float value, float defaultValue) {
        return Float.isFinite(value) ? Math.max(0f, value) : defaultValue;
    }
}
