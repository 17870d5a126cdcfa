/*
 * Posts low-battery notifications for rings and bands, using localized copy and a
 * device-id-to-kind map that configure saves in a private preference file. kindFor turns a device
 * id into "ring" or "band", the kind value that check takes. check keeps a per-kind marker of the
 * lowest threshold already alerted and calls post only when a reading crosses a lower one. post
 * checks notification permission, fills the {level} placeholder, creates the channel if it is
 * missing and notifies under a per-kind id. check is synchronized so two concurrent readings
 * cannot both pass the marker test.
 */
package com.priledor.ring;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Low-battery alerts for companion devices (rings and bands).
 *
 * - At most one alert per threshold (20/10/5%) per discharge; a reading that
 *   crosses several thresholds at once alerts only for the lowest one.
 *   Charging, or a level above the highest threshold, resets it.
 * - Thresholds are tracked separately per device kind and posted with their
 *   own notification id so they never overwrite each other.
 */
final class RingBatteryAlert {
  /**
   * Once this channel exists, ensureChannel returns early, so a later change to channelName is not
   * applied to it.
   */
  private static final String CHANNEL_ID = "mito-reminders";
  private static final int NOTIF_ID_RING = 11201;
  private static final int NOTIF_ID_BAND = 11202;
  /**
   * Ordered from highest to lowest; check uses THRESHOLDS[0] as the level above which the marker
   * resets.
   */
  static final int[] THRESHOLDS = {20, 10, 5};
  private static final String PREFS = "priledor_ring_battery_alert";
  /** JSON object {device id: "ring" | "band"}. */
  private static final String KEY_DEVICES = "devices";

  /** JSON object with the localized copy; missing entries use the built-in defaults. */
  private static final String KEY_TEXTS = "texts";

  private RingBatteryAlert() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Stores the localized texts (titleRing, titleBand, bodyRing, bodyBand,
   * channelName; templates may contain a {level} placeholder) and the
   * device id → kind map.
   */
  static void configure(Context context, JSONObject texts, JSONObject devices) {
    // Both objects are stored as strings and parsed again on each kindFor or post call.
    prefs(context).edit().putString(KEY_TEXTS, texts.toString()).putString(KEY_DEVICES, devices.toString()).apply();
  }

  /** The kind of a device id, resolved from the stored id→kind map. Defaults to "ring". */
  static String kindFor(Context context, String deviceId) {
    if (deviceId == null) return RingBackgroundSync.KIND_RING;
    try {
      // An unset map defaults to "{}", so the loop finds nothing and "ring" is returned.
      JSONObject map = new JSONObject(prefs(context).getString(KEY_DEVICES, "{}"));
      Iterator<String> keys = map.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Device ids are matched case-insensitively.
        if (key.equalsIgnoreCase(deviceId))
          return "band".equals(map.optString(key)) ? "band" : RingBackgroundSync.KIND_RING;
      }
    } catch (Exception ignored) {
    }
    // Reached when no key matches, or when the stored map can't be parsed.
    return RingBackgroundSync.KIND_RING;
  }

  /**
   * Clears the kind's marker while charging or above the highest threshold,
   * and posts an alert if the level crossed a threshold lower than any
   * already alerted for that kind this cycle.
   */
  static synchronized void check(Context context, int level, boolean charging, String kind) {
    SharedPreferences p = prefs(context);
    // The markers are "notified_ring" and "notified_band", one per kind.
    String markerKey = "notified_" + kind;
    // Example: level 21 clears the marker and so starts a new discharge cycle.
    if (charging || level > THRESHOLDS[0]) {
      p.edit().remove(markerKey).apply();
      return;
    }

    // Example: level 8 crosses 20 and 10 but not 5, so lowestCrossed ends at 10; level 4 gives 5.
    int lowestCrossed = Integer.MAX_VALUE;
    for (int t : THRESHOLDS) {
      if (level <= t && t < lowestCrossed) lowestCrossed = t;
    }
    // Stays at MAX_VALUE only when the level is above every threshold, which the reset branch has
    // already handled.
    if (lowestCrossed == Integer.MAX_VALUE) return;

    // An absent marker reads as MAX_VALUE, so the first crossing always alerts. Example: with the
    // marker at 20, a reading of 15 gives 20 and no alert, while a reading of 8 gives 10, alerts,
    // and stores 10.
    int alreadyNotifiedFor = p.getInt(markerKey, Integer.MAX_VALUE);
    if (lowestCrossed < alreadyNotifiedFor) {
      // The marker is saved before posting, so a threshold counts as alerted even when post skips
      // for lack of permission.
      p.edit().putInt(markerKey, lowestCrossed).apply();
      RingBackgroundSync.log(context, "BATTERY-ALERT kind=" + kind + " level=" + level + " threshold=" + lowestCrossed);
      post(context, level, kind);
    }
  }

  /** Logs and skips when notifications are not permitted. */
  private static void post(Context context, int level, String kind) {
    Context app = context.getApplicationContext();
    // From API level 33, posting notifications needs the POST_NOTIFICATIONS runtime permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(
                app, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      RingBackgroundSync.log(context, "BATTERY-ALERT-SKIPPED kind=" + kind + " reason=permission");
      return;
    }
    JSONObject texts;
    try {
      texts = new JSONObject(prefs(context).getString(KEY_TEXTS, "{}"));
    } catch (Exception e) {
      texts = new JSONObject();
    }
    boolean isBand = "band".equals(kind);
    // Built-in English defaults are used when a text key is missing or the stored texts can't be
    // parsed.
    String title = texts.optString(isBand ? "titleBand" : "titleRing", isBand ? "Band battery {level}%" : "Ring battery {level}%");
    String body = texts.optString(isBand ? "bodyBand" : "bodyRing", "Charge it soon so you don't miss your data.");
    String v = String.valueOf(level);
    // The channel must exist before notify, or the notification is not shown on API 26 and later.
    ensureChannel(app, texts.optString("channelName", "MITO"));

    // Tapping the notification opens this app's launcher activity.
    PendingIntent contentIntent = null;
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (launch != null) {
      launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      contentIntent =
          PendingIntent.getActivity(
              app, 112, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(app.getApplicationInfo().icon)
            .setContentTitle(title.replace("{level}", v))
            .setContentText(body.replace("{level}", v))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body.replace("{level}", v)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true);
    if (contentIntent != null) builder.setContentIntent(contentIntent);
    try {
      // Separate ids let a ring alert and a band alert be shown together; a repeat alert for the
      // same kind replaces the previous one.
      NotificationManagerCompat.from(app).notify(isBand ? NOTIF_ID_BAND : NOTIF_ID_RING, builder.build());
    } catch (SecurityException securityError) {
      // The permission can be revoked between the check above and this call.
      RingBackgroundSync.log(context, "BATTERY-ALERT-SKIPPED kind=" + kind + " reason=security");
    }
  }

  private static void ensureChannel(Context context, String channelName) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // No NotificationManager means no channel, and the notify call that follows handles that case.
    if (nm == null) return;
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel =
        new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
    nm.createNotificationChannel(channel);
  }
}
