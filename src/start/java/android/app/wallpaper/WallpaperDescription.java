/*
 * Host part, not app code: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its
 * fields and methods, and the SDK 35 framework it runs lacks it, so any use of WallpaperManager fails to load.
 * This empty class lets the shadow load; nothing creates one.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
