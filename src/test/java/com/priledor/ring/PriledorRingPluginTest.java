/*
 * Jobs 9 to 14: the PriledorRing plugin called through the bridge, as the web layer calls it,
 * against the stand-in ring.
 */
package com.priledor.ring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.priledor.mitobreathe.start.AppHost;
import com.priledor.mitobreathe.start.HostCalls;
import com.priledor.ring.standin.SimulatedRing;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the PriledorRing plugin through AppHost as bridge calls with JSON options, against a
 * SimulatedRing put in range in setUp before the host starts. The tests check the unwrapped reply
 * data, the events sent to listeners, and the state left on the ring. Listeners are registered
 * with HostCalls.listen before the calls whose events they collect. wait advances virtual time so
 * that timed ring behaviour, such as live readings or a dropped link, happens within the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PriledorRingPluginTest {
    private static final String RING = "AA:BB:CC:DD:EE:01";

    private Application app;
    private SimulatedRing ring;
    private AppHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ring = SimulatedRing.inRange(app, "R02_ABCD", RING);
        host = AppHost.start();
    }

    private JSONObject call(String method, String options) {
        // Returns only the data part of the reply; factoryReset and restartDevice replies are read
        // with HostCalls.message instead.
        return HostCalls.data(host.call("PriledorRing", method, options));
    }

    private JSONObject connect() {
        return call("connect", "{\"deviceId\":\"" + RING + "\"}");
    }

    /**
     * Replies delivered to a listener accumulate, so a later call also returns earlier events;
     * this is why the measurement test still counts 3 after stopping.
     */
    private List<JSONObject> events(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (String reply : host.replies(callbackId)) out.add(HostCalls.data(reply));
        return out;
    }

    private void wait(int seconds) {
        // Advances the main looper's virtual clock first so timed ring work fires, then lets the
        // host deliver the replies that work produced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.idle();
    }

    @Test
    public void supportPermissionsAndState() throws Exception {
        JSONObject supported = call("isSupported", "{}");
        assertTrue(supported.getBoolean("supported"));
        // A supported device reports an empty reason rather than leaving the key out.
        assertEquals("", supported.getString("reason"));
        JSONObject permissions = call("checkPermissions", "{}");
        // Until the Bluetooth scan and connect permissions are granted the status is prompt; after
        // granting them, requestPermissions reports granted.
        assertEquals("prompt", permissions.getString("permission"));
        assertEquals("on", permissions.getString("adapter"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("granted", call("requestPermissions", "{}").getString("permission"));

        JSONObject before = call("getState", "{}");
        assertEquals("disconnected", before.getString("status"));
        assertEquals("", before.getString("mac"));
        // Before a connect, mac is an empty string while battery and device are absent altogether.
        assertFalse(before.has("battery") || before.has("device"));
        connect();
        JSONObject after = call("getState", "{}");
        assertEquals("connected", after.getString("status"));
        assertEquals(RING, after.getString("mac"));
        // No battery level was set on this ring, and it reports 100.
        assertEquals(100, after.getInt("battery"));
        assertEquals("R02_ABCD", after.getJSONObject("device").getString("name"));
    }

    @Test
    public void scanConnectInfoAndDisconnect() throws Exception {
        // A second device whose name fails the R02 filter, so exactly one ringDeviceFound event is
        // expected.
        SimulatedRing.inRange(app, "OTHER_1", "AA:BB:CC:DD:EE:02");
        ring.setBattery(64, true);
        ring.setFirmware("2.1");
        String found = HostCalls.listen(host, "PriledorRing", "ringDeviceFound");
        String status = HostCalls.listen(host, "PriledorRing", "ringStatus");
        call("startScan", "{\"nameFilter\":[\"R02\"],\"timeoutMs\":5000}");
        // The found event still arrives despite the immediate stop, and the stop adds the
        // disconnected status that comes second below.
        call("stopScan", "{}");
        List<JSONObject> devices = events(found);
        assertEquals(1, devices.size());
        assertEquals(RING, devices.get(0).getString("deviceId"));

        JSONObject linked = connect();
        assertEquals("R02_ABCD", linked.getString("name"));
        assertEquals(RING, linked.getString("mac"));
        assertEquals("2.1", linked.getString("firmware"));
        assertEquals(64, linked.getInt("battery"));
        assertTrue(linked.getBoolean("charging"));
        // connect writes the phone's time to the ring as yyyy-MM-dd HH:mm:ss.
        assertTrue(ring.clock().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("2.1", call("getDeviceInfo", "{}").getString("firmware"));

        call("disconnect", "{}");
        JSONObject state = call("getState", "{}");
        // disconnect clears the cached identity: mac and firmware become empty strings and battery
        // is dropped.
        assertEquals("", state.getString("mac"));
        assertEquals("", state.getString("firmware"));
        assertFalse(state.has("battery"));
        List<String> statuses = new ArrayList<>();
        for (JSONObject event : events(status)) statuses.add(event.getString("status"));
        assertEquals(List.of("scanning", "disconnected", "connecting", "connected", "disconnected"), statuses);
        // A connect without deviceId fails with an error code in the reply data.
        assertEquals("invalidArgument", call("connect", "{}").getString("code"));
    }

    @Test
    public void clockPersonalInfoAndAutoMonitoring() throws Exception {
        // The default zone is saved and restored in finally so later tests keep the JVM's zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            // connect sets the ring's clock in UTC; after a zone change the sync sends the phone's new local time.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            connect();
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            call("syncDeviceTime", "{}");
            LocalDateTime clock = LocalDateTime.parse(ring.clock().replace(' ', 'T'));
            // The ring clock must match local time in the new zone within a minute; a clock left
            // at the UTC time from connect would be about 19800 seconds off.
            assertTrue(Math.abs(Duration.between(LocalDateTime.now(), clock).getSeconds()) < 60);
        } finally {
            TimeZone.setDefault(zone);
        }
        call("setPersonalInfo", "{\"gender\":5,\"age\":150,\"height\":180,\"weight\":10,\"stride\":75}");
        // Out-of-range fields are clamped: gender 5 becomes 1, age 150 becomes 120, weight 10
        // becomes 20; height 180 and stride 75 pass unchanged.
        assertArrayEquals(new int[] {1, 120, 180, 20, 75}, ring.personalInfo());
        call("setAutoMonitoring", "{\"metric\":\"spo2\",\"startHour\":8,\"startMinute\":30,\"endHour\":22,"
                + "\"endMinute\":0,\"weekMask\":31,\"intervalMinutes\":300}");
        JSONObject spo2 = call("getAutoMonitoring", "{\"metric\":\"spo2\"}");
        assertTrue(spo2.getBoolean("enabled"));
        // The window and week mask come back as sent, but the 300-minute interval comes back as
        // 120.
        assertEquals("8:30-22:0 31 120", spo2.getInt("startHour") + ":" + spo2.getInt("startMinute") + "-"
                + spo2.getInt("endHour") + ":" + spo2.getInt("endMinute") + " " + spo2.getInt("weekMask") + " "
                + spo2.getInt("intervalMinutes"));
        assertFalse(call("getAutoMonitoring", "{\"metric\":\"heartRate\"}").getBoolean("enabled"));
    }

    @Test
    public void readHistoryPagesEveryStoreAndClearWipesThem() throws Exception {
        String day = "\"date\":\"2024-05-01 08:00:00\"";
        ring.addRecord(24, "{\"date\":\"2024-05-01\",\"step\":8000,\"calories\":0}");
        for (int i = 0; i < 3; i++) ring.addRecord(25, "{" + day + ",\"arraySteps\":[10," + i + "]}");
        ring.addRecord(26, "{" + day + ",\"sleepUnitLength\":1,\"arraySleepQuality\":[1,2,3]}");
        ring.addRecord(27, "{" + day + ",\"arrayDynamicHR\":[60,70]}");
        ring.addRecord(28, "{" + day + ",\"onceHeartValue\":65}");
        ring.addRecord(42, "{" + day + ",\"hrv\":45,\"stress\":0}");
        ring.addRecord(68, "{" + day + ",\"Blood_oxygen\":97}");
        ring.addRecord(59, "{" + day + ",\"temperature\":36.5}");
        ring.ignore(59);
        connect();
        String progress = HostCalls.listen(host, "PriledorRing", "ringHistoryProgress");

        JSONObject read = call("readHistory", "{}");
        JSONArray samples = read.getJSONArray("samples");
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < samples.length(); i++) types.append(samples.getJSONObject(i).getString("type")).append(' ');
        // Samples follow read order: the one daily record and three detail records give four steps
        // samples, then the other stores; the ignored store adds none.
        assertEquals("steps steps steps steps sleep heartRate heartRate heartRateVariability spo2 ", types.toString());
        assertEquals(RING, read.getString("sourceId"));
        assertTrue(read.getBoolean("partial"));
        // The unanswered store makes the result partial and is listed as metric:reason.
        assertEquals("[\"temperature:timeout\"]", read.getJSONArray("failed").toString());
        List<String> detail = new ArrayList<>();
        for (JSONObject event : events(progress)) {
            if (event.getString("metric").equals("steps.detail")) detail.add(event.getString("received"));
        }
        // The detail steps progress events report received counts of 2 and 3 for its three
        // records.
        assertEquals(List.of("2", "3"), detail);

        call("clearHistory", "{}");
        for (int store : new int[] {24, 25, 26, 27, 28, 68}) assertEquals(0, ring.storedCount(store));
    }

    @Test
    public void measurementStreamsLiveUntilStoppedAndBreathing() throws Exception {
        ring.setLive(72, 98);
        connect();
        String live = HostCalls.listen(host, "PriledorRing", "ringLive");
        JSONObject started = call("startMeasurement", "{\"metric\":\"heartRate\",\"seconds\":10}");
        // A 10-second request is raised to 30 seconds in the command payload.
        assertEquals(30, started.getJSONObject("payload").getInt("seconds"));
        wait(3);
        List<JSONObject> readings = events(live);
        // Three seconds of virtual time yield three live frames of type 74, one per second,
        // carrying the ring's heart value.
        assertEquals(3, readings.size());
        assertEquals("74", readings.get(0).getString("dataType"));
        assertEquals(72, readings.get(0).getJSONObject("payload").getInt("heartValue"));
        call("stopMeasurement", "{}");
        wait(3);
        assertEquals(0, ring.measuring());
        assertEquals(3, events(live).size());

        call("startBreathingSession", "{\"durationMinutes\":90,\"mode\":5}");
        // A 90-minute session is sent as 60 and mode 5 as 2; stopping sends 4 with zeros.
        assertArrayEquals(new int[] {1, 2, 60}, ring.breathing());
        call("stopBreathingSession", "{}");
        assertArrayEquals(new int[] {4, 0, 0}, ring.breathing());
    }

    @Test
    public void factoryResetForgetsAndRestartResolvesWhenTheLinkDrops() throws Exception {
        ring.addRecord(28, "{\"date\":\"2024-05-01 08:00:00\",\"onceHeartValue\":65}");
        connect();
        // An empty setPersonalInfo still stores a profile, so the null below shows that
        // factoryReset cleared it.
        call("setPersonalInfo", "{}");
        assertTrue(HostCalls.message(host.call("PriledorRing", "factoryReset", "{}")).getBoolean("success"));
        assertNull(ring.personalInfo());
        assertEquals(0, ring.storedCount(28));

        ring.setDropsLinkOnReset(true);
        String status = HostCalls.listen(host, "PriledorRing", "ringStatus");
        // restartDevice resolves with success even though the ring drops the link afterwards.
        assertTrue(HostCalls.message(host.call("PriledorRing", "restartDevice", "{}")).getBoolean("success"));
        // Twenty seconds let the drop happen; its first ringStatus event is disconnected, with
        // error disconnected.
        wait(20);
        JSONObject lost = events(status).get(0);
        assertEquals("disconnected", lost.getString("status"));
        assertEquals("disconnected", lost.getString("error"));
        assertFalse(ring.isConnected());
    }
}
