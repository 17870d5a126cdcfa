/*
 * Checks under Robolectric that starting the app through AppHost registers five plugins on the
 * bridge, and that calls posted as the web layer posts them get replies. Each test starts a fresh
 * host. AppHost.call advances the fake clock until a reply for its callback id is evaluated, and
 * HostCalls reads that reply. The notification tests change shadow state of the notification
 * manager and the package manager between calls, so each answer shows the setting at the time of
 * the call.
 */
package com.priledor.mitobreathe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.priledor.mitobreathe.start.AppHost;
import com.priledor.mitobreathe.start.HostCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startBringsUpTheBridgeWithAllFivePlugins() {
        AppHost host = AppHost.start();
        // getPlugin returns null for a name that was not registered, and the plugin's name becomes
        // the failure message.
        for (String plugin : new String[] {"MitoWidgetData", "MitoWallpaper", "MitoNotificationSettings", "MitoLiveWidget", "PriledorRing"}) {
            assertNotNull(plugin, host.bridge().getPlugin(plugin));
        }
        // One real call shows that a round trip through the bridge works, not just that the plugin
        // is registered.
        assertTrue(HostCalls.message(host.call("MitoLiveWidget", "getStatus", "{}")).optBoolean("success"));
    }

    @Test
    public void notificationStatusFollowsTheSystemSetting() throws Exception {
        AppHost host = AppHost.start();
        // The shadow starts with notifications enabled, which this first assertion depends on.
        assertTrue(HostCalls.data(host.call("MitoNotificationSettings", "status", "{}")).getBoolean("enabled"));
        Application app = RuntimeEnvironment.getApplication();
        // Changed between calls; the second call's answer shows the plugin reads the setting again
        // on each call.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(HostCalls.data(host.call("MitoNotificationSettings", "status", "{}")).getBoolean("enabled"));
    }

    @Test
    public void openShowsTheAppNotificationPageThenFallsBackToAppDetails() {
        AppHost host = AppHost.start();
        assertTrue(HostCalls.message(host.call("MitoNotificationSettings", "open", "{}")).optBoolean("success"));
        // getNextStartedActivity consumes the intent, so the later check sees only the fallback
        // launch.
        Intent page = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals("com.priledor.mitobreathe", page.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // With no settings page to resolve both launches throw and open rejects; once the app details page
        // resolves, the first launch throws and open falls back to it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        assertFalse(HostCalls.message(host.call("MitoNotificationSettings", "open", "{}")).optBoolean("success"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        // The registered intent needs the same action and package URI as the fallback launch, or
        // it will not resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null)), settings);
        assertTrue(HostCalls.message(host.call("MitoNotificationSettings", "open", "{}")).optBoolean("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity()).getNextStartedActivity().getAction());
    }
}
