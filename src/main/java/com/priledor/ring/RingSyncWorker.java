/*
 * Uploads recent history from each configured X6 ring or band whose last sync is at least 15
 * minutes old, running as a background WorkManager job without the JS runtime. doWork picks and
 * orders the due devices, then calls syncX6 for each one. syncX6 connects through the shared
 * RingBleManager, reads the battery, and reads history tasks in TASK_ORDER priority. readBattery
 * and readTask block the worker thread on a CountDownLatch until the BLE callback fires. upload
 * posts the normalized samples in chunks and returns null on failure, which stops that device's
 * remaining tasks. Afterwards the worker disconnects and reconnects the device that was linked
 * before the job began.
 */
package com.priledor.ring;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.getcapacitor.JSObject;
import com.zallelin.blesdk2301x6.Util.BleSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** 백그라운드에서 마지막 동기화 후 15분이 지난 X6 기기의 기록을 백엔드로 올린다. JS 런타임을 쓰지 않는다. */
public final class RingSyncWorker extends Worker {
    /**
     * Seconds syncX6 waits for the connect callback before recording "connect:timeout".
     */
    private static final long CONNECT_WAIT_S = 30;
    /**
     * Per-read wait in seconds; readTask records "label:wait" when it runs out, while readBattery
     * just moves on.
     */
    private static final long TASK_WAIT_S = 90;
    /**
     * Maximum samples per POST; for example, 650 samples go out as 300, 300 and 50.
     */
    private static final int UPLOAD_CHUNK = 300;
    /** 기록 작업을 읽는 우선 순서. */
    private static final List<String> TASK_ORDER = Arrays.asList(
        "heartRate.continuous", "hrv", "sleep", "steps.detail",
        "temperature", "spo2", "steps.total", "heartRate.single");

    public RingSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Always returns success, even when devices fail, so outcomes show only in the log and in
     * which devices get markSynced.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        RingBackgroundSync.Config config = RingBackgroundSync.config(context);
        String token = RingBackgroundSync.token(context);
        // Without a config or token there is nothing to sync, so the run ends quietly.
        if (config == null || token == null) return Result.success();
        long now = System.currentTimeMillis();
        List<RingBackgroundSync.Device> due = new ArrayList<>();
        for (RingBackgroundSync.Device device : config.devices) {
            // 마지막 동기화 후 15분이 지난 기기만 대상으로 한다.
            if (now - RingBackgroundSync.lastSyncAt(context, device) >= RingBackgroundSync.MIN_INTERVAL_MS) {
                due.add(device);
            }
        }
        if (due.isEmpty()) return Result.success();
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); older versions skip
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // 권한이 없으면 이번 주기를 건너뛴다.
            RingBackgroundSync.log(context, "BG-SYNC-SKIP reason=no-bluetooth-permission");
            return Result.success();
        }

        RingBleManager manager = RingBleManager.shared(context);
        // Only set when the manager is ready, so a null here means no link is restored at the end.
        String beforeAddress = manager.isReady() ? manager.deviceId() : null;
        // The already-connected device sorts first so syncX6 can skip connecting, then the rest go
        // oldest sync first; with A connected, B synced at 10:00 and C at 9:00, the order is A, C,
        // B. equalsIgnoreCase(null) is false, so a null address gives pure last-sync order.
        Collections.sort(due, (a, b) -> {
            boolean ac = a.deviceId.equalsIgnoreCase(beforeAddress);
            boolean bc = b.deviceId.equalsIgnoreCase(beforeAddress);
            if (ac != bc) return ac ? -1 : 1;
            return Long.compare(RingBackgroundSync.lastSyncAt(context, a), RingBackgroundSync.lastSyncAt(context, b));
        });
        StringBuilder targets = new StringBuilder();
        for (RingBackgroundSync.Device device : due) {
            if (targets.length() != 0) targets.append(',');
            targets.append(device.logLabel());
        }
        RingBackgroundSync.log(context, "BG-SYNC-START devices=" + targets);
        boolean ok = true;
        int uploaded = 0;
        List<String> failures = new ArrayList<>();
        for (int i = 0; i < due.size(); i++) {
            // Checked before each device; once WorkManager stops the work, the remaining devices
            // are not tried.
            if (isStopped()) break;
            RingBackgroundSync.Device device = due.get(i);
            RingBackgroundSync.log(context, "BG-SYNC-DEVICE-START " + device.logLabel());
            DeviceResult result = syncX6(manager, config, device, token);
            // Only successful devices get a new sync time, so failed ones stay due on the next
            // run.
            if (result.ok) RingBackgroundSync.markSynced(context, device);
            ok &= result.ok;
            uploaded += result.uploaded;
            failures.addAll(result.failures);
            RingBackgroundSync.log(context, "BG-SYNC-DEVICE-END " + device.logLabel()
                + " ok=" + result.ok + " uploaded=" + result.uploaded + " failed=" + String.join(",", result.failures));
            // 작업 전에 연결돼 있던 기기가 마지막 대상이 아니면 연결을 끊는다.
            boolean lastExpectedBeforeWork = i == due.size() - 1
                && device.deviceId.equalsIgnoreCase(beforeAddress);
            // Because the previously linked device sorts first, it counts as last only when it is
            // the single due device; in that case the link is kept.
            if (!lastExpectedBeforeWork) manager.disconnect();
        }
        // 작업 전에 연결돼 있던 기기로 다시 연결한다.
        if (beforeAddress != null && !beforeAddress.equalsIgnoreCase(manager.deviceId())) {
            RingBackgroundSync.log(context, "BG-SYNC-RESTORE-LINK");
            // The reconnect is not awaited, and its failure callback is ignored.
            manager.connect(beforeAddress, failure -> { });
        }
        RingBackgroundSync.log(context, "BG-SYNC-END ok=" + ok + " uploaded=" + uploaded
            + " failed=" + String.join(",", failures) + (isStopped() ? " stopped=yes" : ""));
        return Result.success();
    }

    /**
     * Fills a DeviceResult; read errors are only collected in failures, and ok turns false only on
     * a failed connect or upload, or when WorkManager stops the work.
     */
    private DeviceResult syncX6(RingBleManager manager, RingBackgroundSync.Config config,
                                RingBackgroundSync.Device device, String token) {
        DeviceResult result = new DeviceResult();
        // Connects only when the manager is not ready or is linked to another device.
        if (!manager.isReady() || !device.deviceId.equalsIgnoreCase(manager.deviceId())) {
            AtomicReference<RingBleManager.RingFailure> failure = new AtomicReference<>();
            CountDownLatch connected = new CountDownLatch(1);
            manager.connect(device.deviceId, value -> {
                failure.set(value);
                connected.countDown();
            });
            try {
                // A false await means the callback never fired; otherwise a non-null failure
                // carries the code, and null signals a successful connect.
                if (!connected.await(CONNECT_WAIT_S, TimeUnit.SECONDS) || failure.get() != null) {
                    String code = failure.get() == null ? "timeout" : failure.get().code;
                    result.failures.add("connect:" + code);
                    // ok is still false by default, so the device is reported as failed.
                    return result;
                }
            } catch (InterruptedException error) {
                // Restores the interrupt flag so isStopped-style checks and later waits see it.
                Thread.currentThread().interrupt();
                result.failures.add("connect:interrupted");
                return result;
            }
        }

        // Battery is read before history, and its outcome never affects ok.
        readBattery(manager, device);

        List<PriledorRingPlugin.HistoryTask> tasks = new ArrayList<>();
        for (String metric : PriledorRingPlugin.ALL_HISTORY_METRICS) tasks.addAll(PriledorRingPlugin.historyTasks(metric));
        // Collections.sort is stable, so labels missing from TASK_ORDER keep their original
        // relative order at the end.
        Collections.sort(tasks, (a, b) -> Integer.compare(order(a.label), order(b.label)));
        boolean stopUpload = false;
        for (PriledorRingPlugin.HistoryTask task : tasks) {
            if (isStopped() || stopUpload) break;
            List<JSObject> samples = readTask(manager, task, device.sourceId, result.failures);
            // Empty reads send no request.
            if (samples.isEmpty()) continue;
            Integer inserted = upload(samples, config, device, token);
            if (inserted == null) {
                // 업로드가 실패하면 남은 작업을 중단한다.
                stopUpload = true;
            } else {
                result.uploaded += inserted;
            }
        }
        result.ok = !stopUpload && !isStopped();
        return result;
    }

    /**
     * Maps a label to its TASK_ORDER index, for example "hrv" to 1; unknown labels get 8 and sort
     * after all listed ones.
     */
    private static int order(String label) {
        int index = TASK_ORDER.indexOf(label);
        return index < 0 ? TASK_ORDER.size() : index;
    }

    /**
     * Expects frame type "9"; a failure or missing batteryLevel means no alert check.
     */
    private void readBattery(RingBleManager manager, RingBackgroundSync.Device device) {
        CountDownLatch done = new CountDownLatch(1);
        manager.run("battery", BleSDK.GetDeviceBatteryLevel(), new HashSet<>(Collections.singletonList(RingProtocol.Frame.BATTERY)),
            (rows, failure) -> {
            try {
                String level = failure == null ? PriledorRingPlugin.firstString(rows, "batteryLevel") : null;
                if (level == null) return;
                String state = PriledorRingPlugin.firstString(rows, "Chargingstate");
                // A value such as "87.0" becomes 87, and the fraction is truncated; non-numeric
                // text lands in the empty catch.
                int battery = (int) Double.parseDouble(level);
                // Charging means the state is present and is not "0" after trimming; any kind
                // other than "band" is treated as "ring".
                RingBatteryAlert.check(getApplicationContext(), battery, state != null && !"0".equals(state.trim()),
                    "band".equals(device.kind) ? "band" : "ring");
            } catch (NumberFormatException ignored) {
            } finally {
                // Counting down in finally releases the waiting thread even on the early return or
                // a parse error.
                done.countDown();
            }
        });
        try {
            done.await(TASK_WAIT_S, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Collects normalized samples from every frame of one history task, blocking up to
     * TASK_WAIT_S.
     */
    private List<JSObject> readTask(RingBleManager manager, PriledorRingPlugin.HistoryTask task,
                                    String sourceId, List<String> failures) {
        List<JSObject> samples = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        manager.readHistory(task.label, new HashSet<>(Collections.singletonList(task.frameType)), task.first, task.next,
            (frames, failure) -> {
                if (failure != null) {
                    failures.add(task.label + ":" + failure.code);
                } else {
                    for (RingBleManager.Frame frame : frames) {
                        // Samples are tagged with the device's sourceId, which syncX6 passes in.
                        samples.addAll(RingNormalizer.samples(frame.dataType, frame.items(), sourceId));
                    }
                }
                done.countDown();
            });
        try {
            // On timeout the list is returned as it stands; an interrupt records no failure.
            if (!done.await(TASK_WAIT_S, TimeUnit.SECONDS)) failures.add(task.label + ":wait");
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        return samples;
    }

    /**
     * 샘플을 UPLOAD_CHUNK개씩 나눠 올리고 반영된 개수를 돌려준다. 하나라도 실패하면 null을 돌려준다.
     */
    private Integer upload(List<JSObject> samples, RingBackgroundSync.Config config,
                           RingBackgroundSync.Device device, String token) {
        // Strips trailing slashes so that a base ending in "/" or "//" joins the path with exactly
        // one slash.
        String base = config.apiBaseUrl.replaceAll("/+$", "");
        int inserted = 0;
        for (int offset = 0; offset < samples.size(); offset += UPLOAD_CHUNK) {
            // subList is a view over samples, sized at most UPLOAD_CHUNK.
            List<JSObject> chunk = samples.subList(offset, Math.min(offset + UPLOAD_CHUNK, samples.size()));
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("deviceId", device.sourceId);
                body.put("platform", "android");
                body.put("kind", device.kind);
                JSONArray wireSamples = new JSONArray();
                for (JSObject sample : chunk) wireSamples.put(sample);
                body.put("samples", wireSamples);
                connection = (HttpURLConnection) new URL(base + "/api/ring/samples").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                // The member header is sent only when memberId is non-empty.
                if (config.memberId != null && !config.memberId.isEmpty()) {
                    connection.setRequestProperty("X-Mito-Member-Id", config.memberId);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    RingBackgroundSync.log(getApplicationContext(), "BG-UPLOAD-FAILED status="
                        + status + " kind=" + device.kind);
                    // Chunks already posted in this call stay on the server, but their count is
                    // lost because null is returned.
                    return null;
                }
                // Starts from the chunk size, so a body without "upserted", or one that cannot be
                // read, counts every sample sent.
                int accepted = chunk.size();
                try (InputStream input = connection.getInputStream()) {
                    JSONObject response = new JSONObject(new String(readAll(input), StandardCharsets.UTF_8));
                    accepted = response.optInt("upserted", chunk.size());
                } catch (Exception ignored) {
                    // 응답 본문을 읽지 못하면 보낸 개수를 그대로 센다.
                }
                inserted += accepted;
            } catch (Exception error) {
                RingBackgroundSync.log(getApplicationContext(), "BG-UPLOAD-FAILED error="
                    + error.getClass().getSimpleName());
                return null;
            } finally {
                // Each chunk opens its own connection, and it is closed whether or not the chunk
                // succeeds.
                if (connection != null) connection.disconnect();
            }
        }
        return inserted;
    }

    /**
     * Reads in 4096-byte blocks until read returns -1 at end of stream.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        return output.toByteArray();
    }

    /**
     * ok starts false, so an early return from syncX6 reports failure; failures holds "label:code"
     * entries for logging.
     */
    private static final class DeviceResult {
        boolean ok;
        int uploaded;
        final List<String> failures = new ArrayList<>();
    }
}
