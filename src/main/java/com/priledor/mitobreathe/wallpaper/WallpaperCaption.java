/*
 * Resolves the wallpaper caption string in the language stored under "locale" in the widget data
 * preferences, falling back to "ru".
 */
package com.priledor.mitobreathe.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.priledor.mitobreathe.R;
import com.priledor.mitobreathe.widgets.MitoWidgetData;

import java.util.Locale;

/** The wallpaper caption, localized with the locale stored in the widget data preferences. */
public final class WallpaperCaption {

    private WallpaperCaption() {}

    public static String of(Context context) {
        SharedPreferences data = context.getSharedPreferences(MitoWidgetData.PREFERENCES_NAME, Context.MODE_PRIVATE);
        String language = data.getString("locale", "ru");
        // The current configuration is copied and only its locale is changed, so the lookup uses
        // that language without touching the context's own configuration.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language != null ? language : "ru"));
        return context.createConfigurationContext(configuration)
                .getString(R.string.wallpaper_caption);
    }
}
