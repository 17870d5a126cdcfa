/*
 * Tests of the ring's background sync: configureBackgroundSync through the bridge, RingSyncWorker
 * fired by WorkManager's test driver against the stand-in ring and the stand-in samples API, then the rules under
 * it: which devices are due and in what order, chunked uploads and the upserted count, a refused upload, and the
 * stored configuration including the legacy single-device image.
 */
package com.priledor.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.priledor.api.SamplesApiServer;
import com.priledor.mitobreathe.start.AppHost;
import com.priledor.mitobreathe.start.HostCalls;
import com.priledor.ring.standin.SimulatedRing;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Exercises background sync end to end, from configuration through the worker's uploads.
 * configureBackgroundSync through AppHost stores the devices and enqueues unique periodic work.
 * runWork fires that work through WorkManager's TestDriver against SimulatedRings and a local
 * SamplesApiServer. The tests then read what reached the server, the ring-bg.log lines, and the
 * per-source sync marks in the priledor_ring_bgsync preferences. Configuring stamps every source
 * as just synced, so syncedAgo rewrites those marks to make devices due.
 */
@RunWith(RobolectricTestRunner.class)
public class RingBackgroundSyncTest {
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";
    private static final String C = "AA:BB:CC:DD:EE:03";
    private static final String D = "AA:BB:CC:DD:EE:04";
    private static final long MINUTE = 60_000L;

    private Application app;
    private SamplesApiServer api;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A SynchronousExecutor runs the work on whichever thread triggers it, which runWork
        // depends on.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS);
        // Port 0 binds any free port, read back through api.port(); uploads carrying a token other
        // than t0k are refused.
        api = new SamplesApiServer(0, "t0k");
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        api.stop();
        // Closing the work database lets the next test initialise WorkManager afresh.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private JSONObject configure(String token, String devices) {
        // devices is a raw JSON fragment spliced after the token: either a single deviceId and
        // sourceId, or a devices array.
        return HostCalls.data(host.call("PriledorRing", "configureBackgroundSync", "{\"enabled\":true,\"apiBaseUrl\":"
                + "\"http://127.0.0.1:" + api.port() + "/\",\"token\":\"" + token + "\"," + devices + "}"));
    }

    /** Moves a device's stored last sync back by some minutes (the app reads the wall clock). */
    private void syncedAgo(String sourceId, int minutes) throws Exception {
        // Marks are one JSON object string under deviceSyncAt, mapping sourceId to epoch
        // milliseconds; a missing key reads as {}.
        SharedPreferences prefs = app.getSharedPreferences("priledor_ring_bgsync", Context.MODE_PRIVATE);
        JSONObject marks = new JSONObject(prefs.getString("deviceSyncAt", "{}"));
        // For example, 15 minutes stores now minus 900000 ms, which the worker treats as due.
        marks.put(sourceId, System.currentTimeMillis() - minutes * MINUTE);
        prefs.edit().putString("deviceSyncAt", marks.toString()).commit();
    }

    private long ageOf(String sourceId) {
        // The lookup goes by sourceId, so the device id x works here; the result is milliseconds
        // since the stored mark.
        return System.currentTimeMillis() - RingBackgroundSync.lastSyncAt(app, new RingBackgroundSync.Device("x", sourceId, null));
    }

    private WorkInfo work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(RingBackgroundSync.WORK_NAME).get().get(0);
    }

    /** Fires the work's period on a worker thread while this thread runs the main looper; gives the log. */
    private String runWork() throws Exception {
        UUID id = work().getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The driver runs the work synchronously on this extra thread while the test thread keeps
        // pumping the main looper where ring callbacks arrive; driving it from the test thread
        // would leave that looper unpumped.
        Thread worker = new Thread(() -> {
            try {
                driver.setAllConstraintsMet(id);
                driver.setPeriodDelayMet(id);
            } catch (Throwable failure) {
                error.set(failure);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            // Each pass advances 50 ms of virtual main-looper time, then waits up to 5 ms of real
            // time for the worker thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            worker.join(5);
        }
        host.idle();
        // A failure on the worker thread is rethrown here so the test fails.
        if (error.get() != null) throw new AssertionError(error.get());
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "ring-bg.log").toPath()));
    }

    @Test
    public void configuredSyncUploadsDueHistoryAndDisablingCancelsIt() throws Exception {
        SimulatedRing ring = SimulatedRing.inRange(app, "R02_0001", A);
        ring.addRecord(27, "{\"date\":\"2024-05-01 10:00:00\",\"arrayHR\":[60,70]}");
        ring.addRecord(42, "{\"date\":\"2024-05-01 10:05:00\",\"hrv\":41}");
        JSONObject on = configure("t0k", "\"deviceId\":\"" + A + "\",\"sourceId\":\"src-a\"");
        assertTrue(on.getBoolean("enabled"));
        // lastSyncAt is an ISO instant in UTC, ending in Z.
        assertTrue(on.getString("lastSyncAt").endsWith("Z"));
        assertEquals(WorkInfo.State.ENQUEUED, work().getState());

        // Configuring stamped the source as synced now, so this run finds it not due and uploads
        // nothing.
        runWork();
        assertTrue("synced less than 15 minutes ago: not due", api.rows("src-a").isEmpty());
        syncedAgo("src-a", 15);
        String log = runWork();
        Set<Object> types = new HashSet<>();
        for (Map<String, Object> row : api.rows("src-a").values()) types.add(row.get("type"));
        assertEquals(new HashSet<>(Arrays.asList("heartRate", "heartRateVariability")), types);
        assertEquals("ring", api.kind("src-a"));
        // Each device is labelled by its kind, a slash and the last two octets of its address.
        assertTrue(log, log.contains("BG-SYNC-START devices=ring/EE:01\n"));
        assertTrue(log, log.contains("BG-SYNC-END ok=true uploaded=2 failed=\n"));
        // A successful device run moves its mark to now.
        assertTrue(ageOf("src-a") < MINUTE);

        // This call has no token or sourceId; the reply reports disabled, the unique work is
        // cancelled and no config remains stored.
        JSONObject off = HostCalls.data(host.call("PriledorRing", "configureBackgroundSync",
                "{\"enabled\":true,\"apiBaseUrl\":\"http://127.0.0.1:1\",\"deviceId\":\"" + A + "\"}"));
        assertFalse(off.getBoolean("enabled"));
        assertEquals(WorkInfo.State.CANCELLED, work().getState());
        assertNull(RingBackgroundSync.config(app));
    }

    @Test
    public void dueDevicesGoConnectedFirstThenOldestAndTheLinkComesBack() throws Exception {
        // substring(15) keeps the final octet, so names read R02_01, R02_02 and R02_04.
        for (String address : new String[] {A, B, D}) SimulatedRing.inRange(app, "R02_" + address.substring(15), address);
        SimulatedRing.inRange(app, "B01_03", C).setBattery(8, false);
        host.call("PriledorRing", "connect", "{\"deviceId\":\"" + B + "\"}");
        configure("t0k", "\"devices\":[{\"deviceId\":\"" + A + "\",\"sourceId\":\"a\"},{\"deviceId\":\"" + B
                + "\",\"sourceId\":\"b\"},{\"deviceId\":\"" + C + "\",\"sourceId\":\"c\",\"kind\":\"band\"},{\"deviceId\":\""
                + D + "\",\"sourceId\":\"d\"}]");
        syncedAgo("a", 30);
        syncedAgo("b", 20);
        syncedAgo("c", 60);
        syncedAgo("d", 10);

        String log = runWork();
        // B goes first because it is connected, then due devices oldest first: c at 60, then a at
        // 30. d at 10 minutes is under the 15 minutes that made src-a due earlier, so it is left
        // out.
        assertTrue(log, log.contains("BG-SYNC-START devices=ring/EE:02,band/EE:03,ring/EE:01\n"));
        // After the others, the worker reconnects to B, which the manager checks below confirm.
        assertTrue(log, log.contains("BG-SYNC-RESTORE-LINK"));
        RingBleManager manager = RingBleManager.shared(app);
        assertTrue(manager.isReady());
        assertEquals(B, manager.deviceId());
        for (String synced : new String[] {"a", "b", "c"}) assertTrue(synced, ageOf(synced) < MINUTE);
        // d was skipped, so its mark keeps its 10-minute age.
        assertTrue(ageOf("d") >= 10 * MINUTE);
        // No configureBatteryAlerts was called here, so the band's 8% reading during sync posts
        // the default band title under the band's notification id.
        Notification low = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11202);
        assertEquals("the worker's battery read alerts for the band", "Band battery 8%",
                String.valueOf(low.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void samplesGoUpInChunksOf300AndTheServerCountIsKept() throws Exception {
        SimulatedRing ring = SimulatedRing.inRange(app, "R02_0001", A);
        // 302 readings; the first three share a minute, so the first chunk holds 298 distinct sampleIds.
        for (int i = 0; i < 302; i++) {
            // max(0, i - 2) gives minute 0 for i = 0, 1 and 2 and i - 2 after, so 302 readings
            // cover 300 distinct minutes.
            int minute = Math.max(0, i - 2);
            ring.addRecord(28, String.format("{\"date\":\"2024-05-01 %02d:%02d:00\",\"onceHeartValue\":%d}",
                    minute / 60, minute % 60, 60 + i % 20));
        }
        configure("t0k", "\"deviceId\":\"" + A + "\",\"sourceId\":\"src-a\"");
        syncedAgo("src-a", 20);

        String log = runWork();
        // Uploads go in chunks of at most 300: 300 and then 2.
        assertEquals(Arrays.asList(300, 2), api.batches());
        // The first chunk's 300 readings upsert 298 rows and the second adds 2, so the server
        // holds 300; the log reports that count, not the 302 sent.
        assertEquals(300, api.rows("src-a").size());
        assertTrue(log, log.contains("BG-SYNC-DEVICE-END ring/EE:01 ok=true uploaded=300 "));
    }

    @Test
    public void aRefusedUploadStopsTheDeviceAndLeavesItDue() throws Exception {
        SimulatedRing ring = SimulatedRing.inRange(app, "R02_0001", A);
        ring.addRecord(27, "{\"date\":\"2024-05-01 10:00:00\",\"arrayHR\":[60,70]}");
        ring.addRecord(42, "{\"date\":\"2024-05-01 10:05:00\",\"hrv\":41}");
        configure("wrong", "\"deviceId\":\"" + A + "\",\"sourceId\":\"src-a\"");
        syncedAgo("src-a", 20);

        String log = runWork();
        assertTrue(log, log.contains("BG-UPLOAD-FAILED status=401 kind=ring"));
        assertTrue(log, log.contains("BG-SYNC-END ok=false uploaded=0"));
        assertTrue(api.rows("src-a").isEmpty());
        List<Integer> commands = ring.commands();
        assertTrue(commands.contains(27));
        // The device's run stops at the refused upload, so reads queued after it are never issued.
        assertFalse("the hrv task after the refused upload is not read", commands.contains(42));
        // A failed device keeps its old mark and stays due.
        assertTrue(ageOf("src-a") >= 20 * MINUTE);
    }

    @Test
    public void storedConfigReadsTheLegacyImageAndConfigureWritesTheDeviceList() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("priledor_ring_bgsync", Context.MODE_PRIVATE);
        // The legacy single-device image: flat apiBaseUrl, deviceId, sourceId and lastSyncAt keys
        // with no devices list.
        prefs.edit().putString("apiBaseUrl", "http://127.0.0.1:9").putString("deviceId", A)
                .putString("sourceId", "src-a").putLong("lastSyncAt", 1234L).commit();
        RingBackgroundSync.Config legacy = RingBackgroundSync.config(app);
        RingBackgroundSync.Device only = legacy.devices.get(0);
        assertEquals(1, legacy.devices.size());
        // kind defaults to ring when the image has none.
        assertEquals(A + " src-a ring", only.deviceId + " " + only.sourceId + " " + only.kind);
        assertEquals(1234L, RingBackgroundSync.lastSyncAt(app, only));

        // A devices key is read in place of the legacy keys. Its only object lacks a sourceId and
        // 5 is not an object, so no device remains and config is null.
        prefs.edit().putString("devices", "[{\"deviceId\":\"" + A + "\"}, 5]").commit();
        assertNull("no usable device is no config", RingBackgroundSync.config(app));

        // An empty kind is stored as ring; band is kept.
        RingBackgroundSync.configure(app, new RingBackgroundSync.Config("http://127.0.0.1:9", null, Arrays.asList(
                new RingBackgroundSync.Device(A, "src-a", ""), new RingBackgroundSync.Device(B, "src-b", "band"))), "t");
        RingBackgroundSync.Config stored = RingBackgroundSync.config(app);
        assertEquals("ring band", stored.devices.get(0).kind + " " + stored.devices.get(1).kind);
        // Writing the list removes the legacy deviceId and memberId keys.
        assertFalse(prefs.contains("deviceId") || prefs.contains("memberId"));
        assertTrue(ageOf("src-b") < MINUTE);
        // A source never stamped reads 0.
        assertEquals(0L, RingBackgroundSync.lastSyncAt(app, new RingBackgroundSync.Device(C, "src-c", null)));
    }
}
