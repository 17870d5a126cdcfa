/*
 * Shared base for the home screen widget providers: each subclass only names a renderer variant,
 * and this class redraws each widget as one bitmap on update or resize. For every widget id it
 * reads the host's reported minimum size in dp and raises it to a per-variant floor. It then loads
 * the current data snapshot, asks MitoWidgetRenderer for the image, and attaches a tap action that
 * opens MainActivity. Default sizes and floors depend on whether the variant is one of the three
 * small ones, and whether it is LARGE_STATS.
 */
package com.priledor.mitobreathe.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.priledor.mitobreathe.MainActivity;
import com.priledor.mitobreathe.R;

abstract class MitoWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions
    ) {
        // A resize changes the reported minimum size, so the bitmap is rebuilt at the new
        // dimensions.
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // The default is used only when the host reports no such option; a reported 0 is still
        // lifted by the floor below.
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, defaultWidth());
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, defaultHeight());
        // Example: a small variant reported at 90 dp wide renders at 110 dp, while a medium one
        // reported at 320 dp keeps 320.
        int widthDp = Math.max(minimumWidth(), minWidth);
        int heightDp = Math.max(minimumHeight(), minHeight);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_canvas);
        views.setImageViewBitmap(
                R.id.widget_canvas,
                MitoWidgetRenderer.render(
                        context,
                        variant(),
                        widthDp,
                        heightDp,
                        MitoWidgetData.load(context)
                )
        );
        views.setOnClickPendingIntent(R.id.widget_canvas, launchPendingIntent(context));
        // The new RemoteViews replace whatever was shown for this id, so the image and the click
        // action are set together each time.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private PendingIntent launchPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
                context,
                variant().ordinal(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private int defaultWidth() {
        return isSmall() ? 150 : 300;
    }

    private int defaultHeight() {
        // Only LARGE_STATS is tall; every other variant, small or medium, defaults to 150 dp high.
        return variant() == MitoWidgetRenderer.Variant.LARGE_STATS ? 300 : 150;
    }

    private int minimumWidth() {
        return isSmall() ? 110 : 250;
    }

    private int minimumHeight() {
        return variant() == MitoWidgetRenderer.Variant.LARGE_STATS ? 250 : 110;
    }

    private boolean isSmall() {
        return variant() == MitoWidgetRenderer.Variant.SMALL_STREAK
                || variant() == MitoWidgetRenderer.Variant.SMALL_GOAL
                || variant() == MitoWidgetRenderer.Variant.SMALL_DAY;
    }

    /**
     * Called repeatedly, including by the size helpers above, so subclasses return a constant.
     */
    protected abstract MitoWidgetRenderer.Variant variant();
}
