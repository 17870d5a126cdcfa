/*
 * Jobs 2 and 3: MitoWidgetData.setData through the bridge, and the five home-screen widgets placed, updated and
 * resized through AppWidgetManager the way Robolectric's launcher model places them (xxxhdpi, so the renderer's
 * density cap of 3 shows in every size).
 */
package com.priledor.mitobreathe.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.priledor.mitobreathe.R;
import com.priledor.mitobreathe.start.AppHost;
import com.priledor.mitobreathe.start.HostCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxxhdpi", shadows = WidgetJobsTest.TextCanvas.class)
public class WidgetJobsTest {
    /**
     * The order in which setData's update broadcasts are expected, one per kind.
     */
    private static final List<Class<? extends AppWidgetProvider>> KINDS = List.of(SmallStreakWidgetProvider.class,
            SmallGoalWidgetProvider.class, SmallDayWidgetProvider.class, MediumOverviewWidgetProvider.class,
            LargeStatsWidgetProvider.class);

    /** Keeps the text the renderer draws, so the labels can be read (legacy canvases draw no pixels). */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Static and shared across tests, so it is cleared before each render that is checked.
         */
        static final List<String> TEXTS = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Records the text, then lets the legacy canvas handle the call as usual.
            TEXTS.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    private Bitmap shown(int id) {
        // The widget's root is an ImageView holding the rendered bitmap.
        ImageView view = (ImageView) shadowOf(manager).getViewFor(id);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private void assertSize(int id, int width, int height) {
        assertEquals(width + "x" + height, shown(id).getWidth() + "x" + shown(id).getHeight());
    }

    private void resize(int id, int widthDp, int heightDp) {
        // Minimum width and height are given in dp; the renderer turns them into pixels.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(id, options);
        // Android sends the options change to the widget's own provider.
        shadowOf(manager).getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    @Test
    public void setDataStoresTheDataAndRedrawsEveryPlacedWidget() {
        AppHost host = AppHost.start();
        int[] ids = new int[KINDS.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = shadowOf(manager).createWidget(KINDS.get(i), R.layout.widget_canvas);
        // Resized before setData, so its next update renders at 300×300 dp, which the test expects
        // as 900×894 px.
        resize(ids[0], 300, 300);

        String first = host.call("MitoWidgetData", "setData", "{\"data\":{\"locale\":\"en\",\"streakDays\":-3,"
                + "\"todayPractices\":2,\"totalPractices\":40,\"day\":{\"current\":3,\"target\":6}}}");
        assertTrue(HostCalls.message(first).optBoolean("success"));
        // Clears the broadcasts from the first call, so only the second call's updates are
        // counted.
        shadowOf(app).clearBroadcastIntents();
        // The test expects locale "ru" and todayPractices 0 after this call, not the first call's
        // "en" and 2; the morning current of −1 leaves no negative in goalValues.
        host.call("MitoWidgetData", "setData", "{\"data\":{\"streakDays\":5,\"morning\":{\"current\":-1,\"target\":4}}}");
        MitoWidgetData data = MitoWidgetData.load(app);
        assertEquals("ru", data.locale);
        assertEquals(5, data.streakDays);
        assertEquals(0, data.todayPractices);
        assertArrayEquals(new float[] {0, 3, 1, 0}, data.goalValues, 0);
        assertArrayEquals(new float[] {3, 6, 2, 4}, data.goalMaximums, 0);

        // One update per kind, naming its provider and its own widget. Robolectric hands an explicit broadcast to every
        // receiver whose filter matches, so each is delivered again as Android does: to the named provider only.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(KINDS.size(), sent.size());
        for (int i = 0; i < ids.length; i++) {
            Intent update = sent.get(i);
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
            assertEquals(KINDS.get(i).getName(), update.getComponent().getClassName());
            assertArrayEquals(new int[] {ids[i]}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
            // Re-delivered to the named provider only, so each widget is redrawn by its own kind.
            shadowOf(manager).getAppWidgetProviderFor(ids[i]).onReceive(app, update);
        }
        assertSize(ids[0], 900, 894);
        assertSize(ids[4], 858, 900);

        // A call without a data object is rejected with the message checked below.
        String rejected = host.call("MitoWidgetData", "setData", "{}");
        assertFalse(HostCalls.message(rejected).optBoolean("success"));
        assertEquals("Widget data must be a JSON object", HostCalls.data(rejected).optString("message"));
    }

    @Test
    public void eachWidgetIsDrawnAtItsSizeOpensTheAppAndRedrawsOnResize() {
        // Pixel sizes at placement, per kind; each resize row holds the dp width and height given,
        // then the pixel size expected.
        int[][] placed = {{450, 447}, {450, 447}, {450, 447}, {900, 424}, {858, 900}};
        int[][] resized = {{90, 200, 330, 328}, {0, 0, 330, 328}, {200, 120, 362, 360}, {320, 0, 700, 330},
                {400, 400, 1144, 1200}};
        for (int i = 0; i < KINDS.size(); i++) {
            int id = shadowOf(manager).createWidget(KINDS.get(i), R.layout.widget_canvas);
            assertSize(id, placed[i][0], placed[i][1]);
            // A tap on any widget starts MainActivity.
            shadowOf(manager).getViewFor(id).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals("com.priledor.mitobreathe.MainActivity", open.getComponent().getClassName());
            resize(id, resized[i][0], resized[i][1]);
            assertSize(id, resized[i][2], resized[i][3]);
        }
    }

    @Test
    public void theStoredLocalePicksTheLabels() {
        int id = shadowOf(manager).createWidget(LargeStatsWidgetProvider.class, R.layout.widget_canvas);
        // German labels are expected for "de", but "en-US" is expected to give the Russian labels,
        // so only the stored code as written is matched.
        String[][] cases = {{"de", "Morgen", "Tage in Folge!"}, {"en-US", "Утро", "Дней подряд!"}};
        for (String[] locale : cases) {
            app.getSharedPreferences(MitoWidgetData.PREFERENCES_NAME, 0).edit().putString("locale", locale[0]).commit();
            TextCanvas.TEXTS.clear();
            // The resize triggers a redraw, which fills TEXTS with the labels drawn.
            resize(id, 300, 300);
            assertTrue(locale[0], TextCanvas.TEXTS.contains(locale[1]));
            assertTrue(locale[0], TextCanvas.TEXTS.contains(locale[2]));
        }
    }
}
