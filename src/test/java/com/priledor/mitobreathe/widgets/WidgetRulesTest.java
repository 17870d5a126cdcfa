/*
 * Rules the widget drawing rests on: MitoWidgetData's defaults and clamping, and the ring geometry of
 * MitoWidgetRenderer.drawRings with normalize's sweep, read from the arcs Robolectric's canvas records.
 */
package com.priledor.mitobreathe.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    @Test
    public void missingKeysTakeTheirDefaultsAndBadValuesAreClamped() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MitoWidgetData.PREFERENCES_NAME, 0);
        preferences.edit().putInt("streak_days", -2).putInt("total_practices", 7).putFloat("day_value", -1.5f)
                .putFloat("evening_value", Float.NaN).putFloat("sleep_max", Float.POSITIVE_INFINITY)
                .putFloat("morning_max", 4.5f).commit();
        MitoWidgetData data = MitoWidgetData.load(RuntimeEnvironment.getApplication());
        assertEquals(0, data.streakDays);
        assertEquals(4, data.todayPractices);
        assertEquals(7, data.totalPractices);
        assertArrayEquals(new float[] {0, 0, 1, 3}, data.goalValues, 0);
        assertArrayEquals(new float[] {3, 4, 2, 4.5f}, data.goalMaximums, 0);
    }

    private static ShadowCanvas rings(float diameter, float gap, MitoWidgetRenderer.Ring... rings) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        Paint paint = new Paint();
        MitoWidgetRenderer.drawRings(canvas, paint, 50, 50, diameter, List.of(rings), gap, 4);
        assertEquals(Paint.Style.FILL, paint.getStyle());
        return shadowOf(canvas);
    }

    private static MitoWidgetRenderer.Ring ring(float value, float max, float stroke) {
        return new MitoWidgetRenderer.Ring(value, max, 0, stroke);
    }

    /** Each drawn arc as "radius:sweep". */
    private static String arcs(ShadowCanvas canvas) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < canvas.getArcPaintHistoryCount(); i++) {
            ShadowCanvas.ArcPaintHistoryEvent arc = canvas.getDrawnArc(i);
            assertEquals(-90, arc.startAngle, 0);
            RectF oval = arc.oval;
            assertEquals(50, oval.centerX(), 0);
            out.append(out.length() == 0 ? "" : " ").append(oval.width() / 2).append(':').append(arc.sweepAngle);
        }
        return out.toString();
    }

    @Test
    public void ringsStepInwardWithTrackAndClampedProgress() {
        // Outer 62, gap 2, strokes 10: radii 26 and 14; each ring a full track, then its progress if any.
        assertEquals("26.0:360.0 26.0:90.0 14.0:360.0 14.0:360.0",
                arcs(rings(62, 2, ring(75, 300, 10), ring(9, 4, 10))));
        // No progress arc for a value of 0 or NaN, or a max of 0 or NaN.
        assertEquals("30.0:360.0 28.0:360.0 26.0:360.0 24.0:360.0", arcs(rings(62, 0,
                ring(0, 4, 2), ring(Float.NaN, 4, 2), ring(1, 0, 2), ring(1, Float.NaN, 2))));
        // A NaN gap counts as 0; a ring without stroke is skipped but still steps inward; a NaN stroke takes the
        // default 4; a ring left with no radius is skipped.
        assertEquals("15.0:360.0 8.0:360.0 8.0:180.0", arcs(rings(40, Float.NaN,
                ring(0, 4, 10), ring(4, 4, 0), ring(2, 4, Float.NaN), ring(4, 4, 20))));
        // An unusable diameter draws nothing.
        for (float diameter : new float[] {0, Float.NaN}) assertEquals("", arcs(rings(diameter, 2, ring(1, 1, 4))));
    }
}
