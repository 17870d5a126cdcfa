/*
 * Bridges JavaScript to the wallpaper helpers. status reports whether wallpapers are supported,
 * whether the catalog is ready and whether daily mode is on. apply sets a captioned wallpaper
 * immediately and then turns on daily replacement. disableDaily clears the daily flag and cancels
 * the worker.
 */
package com.priledor.mitobreathe;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.priledor.mitobreathe.wallpaper.DailyWallpaperWorker;
import com.priledor.mitobreathe.wallpaper.WallpaperCaption;
import com.priledor.mitobreathe.wallpaper.WallpaperCatalog;
import com.priledor.mitobreathe.wallpaper.WallpaperSetter;

@CapacitorPlugin(name = "MitoWallpaper")
public class MitoWallpaperPlugin extends Plugin {
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("supported", WallpaperSetter.isSupported(getContext()));
        result.put("ready", WallpaperCatalog.isReady(getContext()));
        result.put("daily", WallpaperSetter.isDailyEnabled(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void apply(PluginCall call) {
        try {
            // On failure the method returns before the daily flag or worker are touched, so a
            // failed apply leaves the daily schedule as it was.
            WallpaperSetter.apply(getContext(), WallpaperCaption.of(getContext()), true);
        } catch (Exception error) {
            call.reject(error.getMessage() != null ? error.getMessage() : "Не удалось поставить обои");
            return;
        }
        WallpaperSetter.setDailyEnabled(getContext(), true);
        DailyWallpaperWorker.schedule(getContext());
        JSObject result = new JSObject();
        result.put("daily", true);
        call.resolve(result);
    }

    @PluginMethod
    public void disableDaily(PluginCall call) {
        // Both the stored flag and the scheduled work are cleared, so MitoWidgetDataPlugin's
        // wallpaper refresh also stops running.
        WallpaperSetter.setDailyEnabled(getContext(), false);
        DailyWallpaperWorker.cancel(getContext());
        JSObject result = new JSObject();
        result.put("daily", false);
        call.resolve(result);
    }
}
