/*
 * Widget provider that uses the SMALL_DAY variant, drawn by drawSmallGoals.
 */
package com.priledor.mitobreathe.widgets;

public final class SmallDayWidgetProvider extends MitoWidgetProvider {
    @Override protected MitoWidgetRenderer.Variant variant() { return MitoWidgetRenderer.Variant.SMALL_DAY; }
}
