/*
 * Widget provider that uses the SMALL_STREAK variant, drawn by drawSmallStreak.
 */
package com.priledor.mitobreathe.widgets;

public final class SmallStreakWidgetProvider extends MitoWidgetProvider {
    @Override protected MitoWidgetRenderer.Variant variant() { return MitoWidgetRenderer.Variant.SMALL_STREAK; }
}
