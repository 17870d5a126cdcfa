/*
 * Widget provider that draws the MEDIUM_OVERVIEW variant: wide like the large one, but short.
 */
package com.priledor.mitobreathe.widgets;

public final class MediumOverviewWidgetProvider extends MitoWidgetProvider {
    @Override
    protected MitoWidgetRenderer.Variant variant() {
        return MitoWidgetRenderer.Variant.MEDIUM_OVERVIEW;
    }
}
