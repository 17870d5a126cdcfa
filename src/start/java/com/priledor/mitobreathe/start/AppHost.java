/*
 * Starts the app under Robolectric as a phone would: the host's part first (a WebView package, the declared
 * androidx-startup provider that brings up WorkManager), then MainActivity through the activity controller, so
 * the real Capacitor bridge loads its plugins. Calls are posted to the bridge's "androidBridge" JavaScript
 * interface as the web layer posts them, and replies and events are read back from the scripts it evaluates.
 */
package com.priledor.mitobreathe.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.priledor.mitobreathe.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public final class AppHost {
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();
    // How long, in the looper's fake time, a call may take before it counts as unanswered.
    private static final Duration STEP = Duration.ofMillis(100);
    private static final int MAX_STEPS = 600;

    private final ActivityController<MainActivity> controller;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    public static AppHost start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        HostShadows.EVALUATED.clear();
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, "com.priledor.mitobreathe.androidx-startup");
        }
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
        host.idle();
        return host;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public Bridge bridge() {
        return activity().getBridge();
    }

    /** Posts one message, as the web layer's JSON text, and returns its callback id. */
    public String post(String pluginId, String method, String options) {
        String callbackId = String.valueOf(CALLBACK_IDS.incrementAndGet());
        MessageHandler handler = (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Posts a call and runs the app, advancing the fake clock in steps, until its reply is evaluated. */
    public String call(String pluginId, String method, String options) {
        String callbackId = post(pluginId, method, options);
        for (int step = 0; step < MAX_STEPS; step++) {
            idle();
            List<String> replies = replies(callbackId);
            if (!replies.isEmpty()) return replies.get(0);
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
        }
        throw new AssertionError("No reply to " + pluginId + "." + method);
    }

    /** Every reply evaluated so far for a callback id, oldest first. */
    public List<String> replies(String callbackId) {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        List<String> found = new ArrayList<>();
        for (String script : HostShadows.EVALUATED) {
            if (script.contains(marker)) found.add(script);
        }
        return found;
    }

    /** Every script the bridge has evaluated since the start. */
    public List<String> evaluated() {
        return new ArrayList<>(HostShadows.EVALUATED);
    }

    /** Lets the plugin thread finish what it was given, then runs what it posted to the main looper. */
    public void idle() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            bridge().execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
