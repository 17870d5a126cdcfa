/*
 * Hosts the Capacitor bridge and adds the app's four native plugins to it.
 */
package com.priledor.mitobreathe;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge includes them when it starts.
        registerPlugin(MitoWidgetDataPlugin.class);
        registerPlugin(MitoWallpaperPlugin.class);
        registerPlugin(MitoNotificationSettingsPlugin.class);
        registerPlugin(MitoLiveWidgetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
