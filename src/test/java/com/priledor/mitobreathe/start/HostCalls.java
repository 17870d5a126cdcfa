/*
 * Test helpers over AppHost: listening to a plugin's events and reading the message and data of a reply.
 */
package com.priledor.mitobreathe.start;

import org.json.JSONException;
import org.json.JSONObject;

public final class HostCalls {
    private HostCalls() { }

    /** Starts listening to a plugin's event; its events come back as replies to the returned callback id. */
    public static String listen(AppHost host, String pluginId, String eventName) {
        String callbackId = host.post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        host.idle();
        return callbackId;
    }

    /** The JSON object a reply script hands to window.Capacitor.fromNative. */
    public static JSONObject message(String reply) {
        try {
            return new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')));
        } catch (JSONException error) {
            throw new AssertionError(reply, error);
        }
    }

    /** The reply's data, or its error when the call was rejected. */
    public static JSONObject data(String reply) {
        JSONObject message = message(reply);
        JSONObject data = message.optJSONObject(message.optBoolean("success") ? "data" : "error");
        return data != null ? data : new JSONObject();
    }
}
