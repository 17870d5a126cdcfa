/*
 * Renders the current day's focus into a bitmap and installs it as the lock screen wallpaper, at
 * most once per date key from WallpaperSchedule unless forced. The daily-enabled flag and the last
 * applied date share the preferences from WallpaperCatalog.preferences, and apply checks the
 * stored date before doing any rendering.
 */
package com.priledor.mitobreathe.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Date;

public final class WallpaperSetter {
    static final String KEY_DAILY = "wallpaper_daily";
    static final String KEY_APPLIED_DATE = "wallpaper_applied_date";

    private WallpaperSetter() {}

    public static boolean isSupported(Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        return wallpaperManager != null && wallpaperManager.isWallpaperSupported() && wallpaperManager.isSetWallpaperAllowed();
    }

    public static boolean isDailyEnabled(Context context) {
        return WallpaperCatalog.preferences(context).getBoolean(KEY_DAILY, false);
    }

    public static void setDailyEnabled(Context context, boolean enabled) {
        WallpaperCatalog.preferences(context).edit().putBoolean(KEY_DAILY, enabled).apply();
    }

    public static boolean apply(Context context, String caption, boolean force) throws IOException {
        // An unsupported device throws instead of returning false, so callers can tell it apart
        // from "already applied today".
        if (!isSupported(context)) throw new IOException("Устройство не разрешает менять обои");
        String today = WallpaperSchedule.moscowDateKey(new Date());
        SharedPreferences prefs = WallpaperCatalog.preferences(context);
        // A missing stored date reads as null and never matches, so the first call always
        // proceeds.
        if (!force && today.equals(prefs.getString(KEY_APPLIED_DATE, null))) return false;
        WallpaperCatalog focus = WallpaperCatalog.today(context);
        if (focus == null) throw new IOException("Фокус дня ещё не загружен");
        Bitmap bitmap = WallpaperRenderer.render(context, focus, caption);
        try {
            // Only the lock screen wallpaper is replaced
            WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
        } finally {
            // The bitmap is recycled even when setBitmap throws; the applied date below is then
            // not saved, so a later call retries.
            bitmap.recycle();
        }
        prefs.edit().putString(KEY_APPLIED_DATE, today).apply();
        return true;
    }

}
