/*
 * Widget provider that uses the SMALL_GOAL variant, drawn by drawSmallPractice.
 */
package com.priledor.mitobreathe.widgets;

public final class SmallGoalWidgetProvider extends MitoWidgetProvider {
    @Override protected MitoWidgetRenderer.Variant variant() { return MitoWidgetRenderer.Variant.SMALL_GOAL; }
}
