/*
 * Exposes two calls to JavaScript. sync passes a snapshot's JSON text and a channel name to
 * LiveWidgetNotifier, or disables the live widget when no snapshot is sent. getStatus reports
 * whether the system has the widget enabled.
 */
package com.priledor.mitobreathe;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.priledor.mitobreathe.livewidget.LiveWidgetNotifier;

@CapacitorPlugin(name = "MitoLiveWidget")
public class MitoLiveWidgetPlugin extends Plugin {
    @PluginMethod
    public void sync(PluginCall call) {
        JSObject snapshot = call.getObject("snapshot", null);
        // A missing or null snapshot turns the live widget off and resolves, rather than failing
        // the call.
        if (snapshot == null) {
            LiveWidgetNotifier.disable(getContext());
            call.resolve();
            return;
        }
        try {
            LiveWidgetNotifier.sync(getContext(), snapshot.toString(), call.getString("channelName"));
            call.resolve();
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage());
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("systemEnabled", LiveWidgetNotifier.systemEnabled(getContext()));
        call.resolve(result);
    }
}
