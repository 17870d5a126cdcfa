/*
 * Tests of the ring's low-battery alerts: configureBatteryAlerts through the bridge and the
 * notification a connect to the stand-in ring posts, then RingBatteryAlert's thresholds: one alert per
 * threshold per discharge, the lowest one when several are crossed at once, reset on charging or above 20%,
 * rings and bands tracked apart.
 */
package com.priledor.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.priledor.mitobreathe.start.AppHost;
import com.priledor.ring.standin.SimulatedRing;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Checks low-battery alerts by two routes. Through AppHost, configureBatteryAlerts sets titles,
 * body and device kinds, and a connect that reads a low level posts a notification.
 * RingBatteryAlert.check is also called directly with a level, a charging flag and a kind. The
 * BATTERY-ALERT lines in ring-bg.log and the posted notifications are then read. Ring and band
 * alerts post under separate notification ids.
 */
@RunWith(RobolectricTestRunner.class)
public class RingBatteryAlertTest {
    private static final String RING = "AA:BB:CC:DD:EE:01";
    private static final String BAND = "AA:BB:CC:DD:EE:02";

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private String title(int id) {
        Notification posted = notifications.getNotification(id);
        // Null when nothing was posted under that id.
        return posted == null ? null : String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void lowBatteryOnConnectPostsOneNotificationPerDischargeAndKind() {
        SimulatedRing ring = SimulatedRing.inRange(app, "R02_0001", RING);
        SimulatedRing band = SimulatedRing.inRange(app, "B01_0002", BAND);
        AppHost host = AppHost.start();
        // The band is configured with a lowercase device id yet matched when connecting by the
        // uppercase one; {level} in a title becomes the percentage.
        host.call("PriledorRing", "configureBatteryAlerts", "{\"titleRing\":\"Ring at {level}%\",\"titleBand\":"
                + "\"Band at {level}%\",\"bodyBand\":\"Charge the band\",\"channelName\":\" \",\"devices\":"
                + "[{\"deviceId\":\"" + BAND.toLowerCase() + "\",\"kind\":\"band\"},{\"deviceId\":\"" + RING + "\"}]}");
        ring.setBattery(8, false);
        host.call("PriledorRing", "connect", "{\"deviceId\":\"" + RING + "\"}");
        assertEquals(1, notifications.size());
        assertEquals("Ring at 8%", title(11201));
        assertEquals("mito-reminders", notifications.getNotification(11201).getChannelId());
        // The blank channelName leaves the mito-reminders channel named MITO.
        assertEquals("MITO", String.valueOf(app.getSystemService(NotificationManager.class).getNotificationChannel("mito-reminders").getName()));

        band.setBattery(4, false);
        host.call("PriledorRing", "connect", "{\"deviceId\":\"" + BAND + "\"}");
        assertEquals(2, notifications.size());
        assertEquals("Band at 4%", title(11202));
        assertEquals("Charge the band",
                String.valueOf(notifications.getNotification(11202).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void thresholdsAlertOnceAtTheLowestCrossedUntilReset() throws Exception {
        // Trace: 25 is above every threshold; 20 alerts at 20; 15 crosses nothing new; 3 crosses
        // 10 and 5 at once and alerts only at 5; 4 adds nothing.
        for (int level : new int[] {25, 20, 15, 3, 4}) RingBatteryAlert.check(app, level, false, "ring");
        // Charging resets, so 9 alerts again at 10; 21 is above 20 and resets too, so 10 alerts at
        // 10 once more.
        RingBatteryAlert.check(app, 2, true, "ring");
        RingBatteryAlert.check(app, 9, false, "ring");
        RingBatteryAlert.check(app, 21, false, "ring");
        RingBatteryAlert.check(app, 10, false, "ring");
        // The band keeps its own state: 9 alerts at 10 whatever the ring did, and 6 adds nothing.
        RingBatteryAlert.check(app, 9, false, "band");
        RingBatteryAlert.check(app, 6, false, "band");

        List<String> alerts = new ArrayList<>();
        for (String line : Files.readAllLines(new File(app.getFilesDir(), "ring-bg.log").toPath())) {
            if (line.contains("BATTERY-ALERT ")) alerts.add(line.substring(line.indexOf("kind=")));
        }
        assertEquals(Arrays.asList("kind=ring level=20 threshold=20", "kind=ring level=3 threshold=5",
                "kind=ring level=9 threshold=10", "kind=ring level=10 threshold=10", "kind=band level=9 threshold=10"), alerts);
        // With no configured titles, the default ring title carries the last alerted level, 10.
        assertEquals("Ring battery 10%", title(11201));
        assertNotNull(title(11202));
    }
}
