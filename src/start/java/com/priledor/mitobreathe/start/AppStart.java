/*
 * The app's start under Robolectric: AppHost brings up MainActivity and the bridge, then each message of the
 * file named by -Dstart.messages (one web-layer message a line: pluginId, methodName, options) is posted as the
 * web layer posts it, and every reply and event the bridge evaluates is printed. The stand-in ring is in range
 * with a few stored records, so ring messages reach it. The README gives the command.
 */
package com.priledor.mitobreathe.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.priledor.ring.standin.SimulatedRing;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("start.messages", "src/start/messages.jsonl");
        // The user has granted what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SimulatedRing ring = SimulatedRing.inRange(RuntimeEnvironment.getApplication(), "R02_5A1C", "C0:FF:EE:00:5A:1C");
        ring.addRecord(28, "{\"date\":\"2026-12-16 08:00:00\",\"onceHeartValue\":64}");
        ring.addRecord(28, "{\"date\":\"2026-12-16 20:00:00\",\"onceHeartValue\":71}");
        ring.addRecord(68, "{\"date\":\"2026-12-16 08:00:00\",\"Blood_oxygen\":97}");
        AppHost host = AppHost.start();
        int printed = host.evaluated().size();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            JSONObject message = new JSONObject(line);
            String plugin = message.getString("pluginId");
            String method = message.getString("methodName");
            String options = message.optJSONObject("options") != null ? message.getJSONObject("options").toString() : "{}";
            System.out.println("> " + plugin + "." + method + " " + options);
            if ("addListener".equals(method)) {
                host.post(plugin, method, options);
                host.idle();
            } else {
                host.call(plugin, method, options);
            }
            List<String> evaluated = host.evaluated();
            for (; printed < evaluated.size(); printed++) {
                System.out.println("< " + evaluated.get(printed));
            }
        }
    }
}
