/*
 * RingBleManager's own rules against the stand-in ring: one command at a time, replies matched to
 * the waiting command by frame type, the reply timeout and pending callbacks failed when the link
 * closes.
 */
package com.priledor.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priledor.ring.standin.SimulatedRing;
import com.zallelin.blesdk2301x6.Util.BleSDK;
import com.zallelin.blesdk2301x6.model.AutoTestMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the shared RingBleManager directly with BleSDK command frames, against a SimulatedRing
 * connected in setUp. run queues a command with the frame types that answer it, then records
 * either the failure code or the frame count with the first frame's raw fields. The listener
 * records live frames. Virtual time on the main looper moves commands, replies and timeouts along.
 */
@RunWith(RobolectricTestRunner.class)
public class RingBleManagerTest {
    private SimulatedRing ring;
    private RingBleManager manager;
    private final List<String> results = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        ring = SimulatedRing.inRange(RuntimeEnvironment.getApplication(), "R02_ABCD", "AA:BB:CC:DD:EE:01");
        manager = RingBleManager.shared(RuntimeEnvironment.getApplication());
        manager.setListener(new RingBleManager.Listener() {
            public void onDeviceFound(String deviceId, String name, int rssi) { }
            public void onStatusChanged(String status, String deviceId, String name, RingBleManager.RingFailure f) { }
            public void onLiveFrame(RingBleManager.Frame frame) {
                heard.add("live " + frame.dataType);
            }
            public void onHistoryProgress(String label, int rows) { }
        });
        // The connect completes only once the looper runs; a null failure means success, and
        // removing that entry leaves results empty for each test.
        manager.connect("AA:BB:CC:DD:EE:01", failure -> results.add("connect " + failure));
        idle(0);
        assertEquals("connect null", results.remove(0));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void run(String label, byte[] command, String type) {
        manager.run(label, command, Set.of(type), (frames, failure) -> results.add(
                label + " " + (failure != null ? failure.code : frames.size() + " " + new TreeMap<>(frames.get(0).raw))));
    }

    @Test
    public void commandsGoOneAtATimeAndAnUnansweredOneTimesOut() {
        ring.ignore(9);
        run("battery", BleSDK.GetDeviceBatteryLevel(), "9");
        run("mac", BleSDK.GetDeviceMacAddress(), "10");
        idle(RingBleManager.COMMAND_TIMEOUT_MS - 1);
        // One millisecond short of the timeout, only the battery command has gone out; mac waits
        // behind it.
        assertEquals(List.of(9), ring.commands());
        assertTrue(results.isEmpty());
        idle(1);
        // The last millisecond times battery out; mac is then sent and answered within the same
        // idle.
        assertEquals(List.of("battery timeout", "mac 1 {macAddress=AA:BB:CC:DD:EE:01}"), results);
    }

    @Test
    public void repliesAreMatchedByFrameTypeAndTheRestGoLive() {
        // The ring leaves the battery command unanswered while its measurement sends a live reading.
        ring.ignore(9);
        run("start", BleSDK.SetDeviceMeasurementWithType(AutoTestMode.AutoHeartRate, 30, true), "74");
        idle(0);
        run("battery", BleSDK.GetDeviceBatteryLevel(), "9");
        // Within 1000 ms the unanswered battery command has not timed out. The live type 74 frame
        // does not match the waiting type 9, so it goes to the listener.
        idle(1000);
        assertEquals(List.of("start 1 {seconds=30}"), results);
        assertEquals(List.of("live 74"), heard);
    }

    @Test
    public void closingTheLinkFailsEveryPendingCommand() {
        ring.ignore(9);
        run("battery", BleSDK.GetDeviceBatteryLevel(), "9");
        run("mac", BleSDK.GetDeviceMacAddress(), "10");
        idle(0);
        manager.disconnect();
        idle(0);
        run("firmware", BleSDK.GetDeviceVersion(), "11");
        idle(0);
        // Disconnect fails every pending command with disconnected; a command issued afterwards
        // fails at once with notConnected.
        assertEquals(List.of("battery disconnected", "mac disconnected", "firmware notConnected"), results);
        assertEquals("disconnected", manager.status());
        assertNull(manager.deviceId());
    }
}
