/*
 * Keeps the background ring-sync settings in a private SharedPreferences file and schedules a
 * periodic WorkManager job that runs RingSyncWorker. configure stores the API base URL, token,
 * member id and the device list as a JSON array, sets every device's watermark to the current
 * time, and then enqueues the work; disable clears the file and cancels the work. config, token,
 * the two lastSyncAt overloads and markSynced read and update that state. Stored data that has
 * only a single deviceId/sourceId pair or a single lastSyncAt number is still read. log writes to
 * logcat and to a file under the app's files directory.
 */
package com.priledor.ring;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists what is needed to sync ring data to the API in the background,
 * and schedules the {@link RingSyncWorker} that does it periodically.
 */
final class RingBackgroundSync {
  static final String TAG = "PriledorRingSync";
  /**
   * Unique work name: schedule enqueues under it and disable cancels by it, so both must use the
   * same value.
   */
  static final String WORK_NAME = "priledor-ring-sync";
  static final String KIND_RING = "ring";

  /** WorkManager's own minimum repeat interval. */
  static final long MIN_INTERVAL_MS = 15 * 60 * 1000L;
  /** How often the periodic worker is scheduled. */
  static final long REPEAT_MINUTES = 30;

  /**
   * One device worn by the user. A missing or empty {@code kind} is treated
   * as a ring.
   */
  static final class Device {
    final String deviceId;
    final String sourceId;
    final String kind;

    Device(String deviceId, String sourceId, String kind) {
      this.deviceId = deviceId;
      this.sourceId = sourceId;
      this.kind = (kind != null && !kind.isEmpty()) ? kind : KIND_RING;
    }

    boolean isRing() {
      return KIND_RING.equals(kind);
    }

    /** Kind plus the last 5 chars of deviceId, for log lines only. */
    String logLabel() {
      // Example: deviceId "AB12CD34" gives tail "2CD34" and the label "ring/2CD34"; ids of five
      // characters or fewer are used whole.
      String tail = deviceId.length() > 5 ? deviceId.substring(deviceId.length() - 5) : deviceId;
      return kind + "/" + tail;
    }

    JSONObject toJson() throws JSONException {
      JSONObject o = new JSONObject();
      // Array entries reuse the legacy top-level key names as field names, so fromJson reads the
      // same names back.
      o.put(KEY_DEVICE, deviceId);
      o.put(KEY_SOURCE, sourceId);
      o.put("kind", kind);
      return o;
    }

    static Device fromJson(JSONObject o) {
      String deviceId = o.optString(KEY_DEVICE, "");
      String sourceId = o.optString(KEY_SOURCE, "");
      // An entry missing either id yields null, and config skips it.
      if (deviceId.isEmpty() || sourceId.isEmpty()) return null;
      // With a null fallback, optString returns null when "kind" is absent, and the constructor
      // turns that into "ring".
      return new Device(deviceId, sourceId, o.optString("kind", null));
    }
  }

  static final class Config {
    final String apiBaseUrl;
    /** May be null. */
    final String memberId;
    final List<Device> devices;

    Config(String apiBaseUrl, String memberId, List<Device> devices) {
      this.apiBaseUrl = apiBaseUrl;
      this.memberId = memberId;
      // The list is copied and wrapped read-only, so later changes to the caller's list don't
      // reach this config, and holders of the config can't modify devices.
      this.devices = Collections.unmodifiableList(new ArrayList<>(devices));
    }
  }

  private static final String PREFS = "priledor_ring_bgsync";
  private static final String KEY_API = "apiBaseUrl";
  /** Legacy single-device keys, read only when no devices array is stored. */
  private static final String KEY_DEVICE = "deviceId";
  private static final String KEY_SOURCE = "sourceId";
  /** JSON array of {@link Device#toJson()} objects. */
  private static final String KEY_DEVICES = "devices";
  /** JSON object: {sourceId: last successful sync epoch ms} — per-device watermark. */
  private static final String KEY_DEVICE_SYNC = "deviceSyncAt";
  private static final String KEY_MEMBER = "memberId";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_LAST_SYNC = "lastSyncAt";
  private static final String LOG_FILE = "ring-bg.log";

  private RingBackgroundSync() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Stores the configuration and schedules the periodic worker. Every
   * device's watermark resets to now instead of starting at epoch 0.
   */
  static void configure(Context context, Config config, String token) {
    JSONArray devices = new JSONArray();
    JSONObject deviceSyncAt = new JSONObject();
    long nowMs = System.currentTimeMillis();
    StringBuilder logEntry = new StringBuilder();
    try {
      for (Device d : config.devices) {
        devices.put(d.toJson());
        // Each watermark starts at nowMs, so lastSyncAt(context, device) returns the configure
        // time rather than 0 for every configured device.
        deviceSyncAt.put(d.sourceId, nowMs);
        // Builds comma-separated labels such as "ring/2CD34,band/9F0A1" for the log line below.
        logEntry.append(logEntry.length() == 0 ? "" : ",").append(d.logLabel());
      }
    } catch (JSONException ignored) {
      // Fail soft: keep whatever devices made it into the array.
    }

    // All keys go through one editor, so apply commits them together; putString with a null
    // memberId or token removes that key.
    SharedPreferences.Editor edit =
        prefs(context).edit()
            .putString(KEY_API, config.apiBaseUrl)
            .putString(KEY_DEVICES, devices.toString())
            .putString(KEY_DEVICE_SYNC, deviceSyncAt.toString())
            // The legacy single-device keys are superseded by the array.
            .remove(KEY_DEVICE)
            .remove(KEY_SOURCE)
            .putString(KEY_MEMBER, config.memberId)
            .putString(KEY_TOKEN, token)
            .putLong(KEY_LAST_SYNC, nowMs);
    edit.apply();
    // schedule uses the KEEP policy, so reconfiguring leaves an already enqueued periodic job as
    // it is instead of replacing it.
    schedule(context);
    log(
        context,
        "BG-CONFIGURED api="
            + config.apiBaseUrl
            + " member="
            + (config.memberId == null ? "-" : "yes")
            + " devices="
            + logEntry);
  }

  /** Forget everything and stop syncing. */
  static void disable(Context context) {
    // Only this sync file is cleared; the battery-alert texts and device map are kept in their own
    // preference file.
    prefs(context).edit().clear().apply();
    WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_NAME);
    log(context, "BG-DISABLED");
  }

  static Config config(Context context) {
    SharedPreferences p = prefs(context);
    String api = p.getString(KEY_API, null);
    // Without an API URL the sync counts as unconfigured.
    if (api == null) return null;

    List<Device> devices = new ArrayList<>();
    String devicesJson = p.getString(KEY_DEVICES, null);
    if (devicesJson != null) {
      try {
        JSONArray arr = new JSONArray(devicesJson);
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.optJSONObject(i);
          // Array items that are not objects, or that lack an id, are skipped.
          Device d = o == null ? null : Device.fromJson(o);
          if (d != null) devices.add(d);
        }
      } catch (JSONException ignored) {
        // Corrupt array blob: keep whatever was read so far.
      }
    } else {
      // Config image written before multi-device support: one device only.
      String legacyDevice = p.getString(KEY_DEVICE, null);
      String legacySource = p.getString(KEY_SOURCE, null);
      if (legacyDevice != null && legacySource != null) {
        devices.add(new Device(legacyDevice, legacySource, KIND_RING));
      }
    }
    // A stored image with no usable device is reported as not configured, the same as one with no
    // API URL.
    if (devices.isEmpty()) return null;
    return new Config(api, p.getString(KEY_MEMBER, null), devices);
  }

  static String token(Context context) {
    return prefs(context).getString(KEY_TOKEN, null);
  }

  /** Time of the most recent successful sync of any device. */
  static long lastSyncAt(Context context) {
    return prefs(context).getLong(KEY_LAST_SYNC, 0L);
  }

  /** Per-device watermark, falling back to the single legacy value. */
  static long lastSyncAt(Context context, Device device) {
    SharedPreferences p = prefs(context);
    String deviceSyncAt = p.getString(KEY_DEVICE_SYNC, null);
    // Before any watermark map is stored, every device shares the global value, which is 0 if that
    // is also absent.
    if (deviceSyncAt == null) {
      // Written before per-device watermarks existed: one legacy number.
      return p.getLong(KEY_LAST_SYNC, 0L);
    }
    try {
      // A device whose sourceId has no entry in the map reads 0.
      return new JSONObject(deviceSyncAt).optLong(device.sourceId, 0L);
    } catch (JSONException e) {
      return 0L;
    }
  }

  static void markSynced(Context context, Device device) {
    SharedPreferences p = prefs(context);
    long nowMs = System.currentTimeMillis();
    JSONObject deviceSyncAt;
    try {
      String existing = p.getString(KEY_DEVICE_SYNC, null);
      deviceSyncAt = existing != null ? new JSONObject(existing) : new JSONObject();
      // put replaces only this device's entry; the other devices' watermarks are kept.
      deviceSyncAt.put(device.sourceId, nowMs);
    } catch (JSONException ignored) {
      // Corrupt per-device map: start fresh.
      deviceSyncAt = new JSONObject();
    }
    p.edit()
        .putString(KEY_DEVICE_SYNC, deviceSyncAt.toString())
        .putLong(KEY_LAST_SYNC, nowMs)
        .apply();
  }

  /** ISO-8601 (UTC) of lastSyncAt, or null if never synced. */
  static String lastSyncIso(Context context) {
    long ms = lastSyncAt(context);
    // The default 0 stands for "never synced".
    if (ms <= 0) return null;
    // A new formatter is created on each call because SimpleDateFormat instances are not
    // thread-safe.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }

  static void schedule(Context context) {
    Constraints constraints =
        new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    PeriodicWorkRequest work =
        new PeriodicWorkRequest.Builder(RingSyncWorker.class, REPEAT_MINUTES, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build();
    WorkManager.getInstance(context.getApplicationContext())
        .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work);
  }

  /** Logs to logcat and, best-effort, appends to a file in the app's files dir. */
  static void log(Context context, String message) {
    Log.i(TAG, message);
    try {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      File file = new File(context.getApplicationContext().getFilesDir(), LOG_FILE);
      // The true argument opens the file in append mode, so earlier entries are kept.
      try (FileWriter out = new FileWriter(file, true))
      {
        out.write(f.format(new Date()) + " " + message + "\n");
      }
    } catch (Exception ignored) {
      // Logging must never break the sync path itself.
    }
  }
}
