/*
 * Lets JavaScript check whether notifications are enabled for the app and open the system settings
 * screen for them. open first tries the per-app notification settings page. If launching it
 * throws, open falls back to the app details page, and the call is rejected only when both
 * launches fail.
 */
package com.priledor.mitobreathe;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MitoNotificationSettings")
public class MitoNotificationSettingsPlugin extends Plugin {
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String packageName = getContext().getPackageName();
        Intent appNotificationSettings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        try {
            getActivity().startActivity(appNotificationSettings);
            call.resolve();
            return;
        } catch (Exception ignored) {
        }

        // Fall back to the general app details screen
        Intent details = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
        );
        try {
            getActivity().startActivity(details);
            call.resolve();
        } catch (Exception error) {
            // Rejects with the exception message, or with a fixed fallback text when the message
            // is null.
            call.reject(error.getMessage() != null ? error.getMessage() : "Не удалось открыть настройки");
        }
    }
}
