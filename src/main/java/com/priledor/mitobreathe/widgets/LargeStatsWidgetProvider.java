/*
 * Widget provider that draws the LARGE_STATS variant, with the tallest default and minimum
 * heights.
 */
package com.priledor.mitobreathe.widgets;

public final class LargeStatsWidgetProvider extends MitoWidgetProvider {
    @Override
    protected MitoWidgetRenderer.Variant variant() {
        return MitoWidgetRenderer.Variant.LARGE_STATS;
    }
}
