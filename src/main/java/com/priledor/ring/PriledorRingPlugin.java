/*
 * Exposes a paired smart-ring over Bluetooth LE as a Capacitor plugin, translating JavaScript
 * calls into BLE SDK commands and SDK replies back into JavaScript results and events. Almost
 * every call goes through the shared RingBleManager: run sends one command and waits for replies
 * of the listed frame types, and readHistory pages through stored records with a first request and
 * a continuation command. Work that needs several commands, such as device priming, history reads
 * and wipes, chains each step inside the previous step's callback, so the commands go out strictly
 * one after another. The MAC, firmware and battery fields cache what priming last read and are
 * cleared on disconnect. The same manager sends scan, status, live and progress callbacks back to
 * this class, which re-emits them as plugin events.
 */
package com.priledor.ring;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.zallelin.blesdk2301x6.Util.BleSDK;
import com.zallelin.blesdk2301x6.model.AutoMode;
import com.zallelin.blesdk2301x6.model.AutoTestMode;
import com.zallelin.blesdk2301x6.model.MyAutomaticHRMonitoring;
import com.zallelin.blesdk2301x6.model.MyDeviceTime;
import com.zallelin.blesdk2301x6.model.MyPersonalInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@CapacitorPlugin(
        name = "PriledorRing",
        permissions = {
                @Permission(alias = PriledorRingPlugin.ALIAS_BLUETOOTH, strings = {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }),
                @Permission(alias = PriledorRingPlugin.ALIAS_LOCATION, strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION
                })
        }
)
public class PriledorRingPlugin extends Plugin implements RingBleManager.Listener {

    // Permission group keys; the annotation above and requiredAlias both refer to these, so
    // renaming one without the other breaks permission lookups.
    static final String ALIAS_BLUETOOTH = "bluetooth";
    static final String ALIAS_LOCATION = "location";

    /** A single history read: label, expected frame type, first request and the continuation command. */
    static final class HistoryTask {
        /**
         * Name used in logs, progress events and the "label:code" entries of a failed history
         * read.
         */
        final String label;
        /**
         * Decimal frame type, as a string, that the reply to this request must carry.
         */
        final String frameType;
        /**
         * Fully built command bytes for the opening request.
         */
        final byte[] first;
        /**
         * Builds the follow-up page request; it is null for the one-shot wipes in clearHistory,
         * which go through run rather than readHistory.
         */
        final RingBleManager.ContinueCommand next;

        HistoryTask(String label, String frameType, byte[] first, RingBleManager.ContinueCommand next) {
            this.label = label;
            this.frameType = frameType;
            this.first = first;
            this.next = next;
        }
    }

    // Lets primeConnectedDevice hand its collected JSObject to either a PluginCall or the connect
    // flow.
    private interface InfoCallback {
        void onDone(JSObject result);
    }

    // Used by readHistory when the caller names no metrics; each entry must match a case in
    // historyTasks or it adds no tasks.
    static final List<String> ALL_HISTORY_METRICS = Arrays.asList(
            "steps", "sleep", "heartRate", "hrv", "spo2", "temperature"
    );

    private RingBleManager ble;
    // Set only by primeConnectedDevice and cleared by disconnect, so it stays null until a connect
    // or getDeviceInfo has read the MAC.
    private String macAddress;
    private String firmwareVersion;
    // Stays null when the battery reply is missing or not numeric, which is why getState leaves
    // out the battery key in that case.
    private Integer batteryLevel;

    @Override
    public void load() {
        // Takes the manager instance returned by shared and registers this plugin for its
        // callbacks; every plugin method assumes load has run, because ble is null before it.
        ble = RingBleManager.shared(getContext());
        ble.setListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        // Detaching the listener stops scan, status and live callbacks from reaching a plugin that
        // is being destroyed.
        ble.setListener(null);
        super.handleOnDestroy();
    }

    /** Stable identifier for this ring's rows; prefer the MAC, fall back to the SDK device id. */
    private String sourceId() {
        // Falls back from the MAC to the manager's device id, then to a fixed literal, so history
        // rows always get a non-empty source even before any device is primed.
        if (macAddress != null && !macAddress.isEmpty()) return macAddress;
        String deviceId = ble.deviceId();
        if (deviceId != null && !deviceId.isEmpty()) return deviceId;
        return "priledor-ring";
    }

    // ---- Adapter / availability ----

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject out = new JSObject();
        boolean usable = ble.isSupported();
        out.put("supported", usable);
        // The reason is an empty string when supported, so callers can check it without a null
        // test.
        out.put("reason", usable ? "" : "noBluetoothLe");
        call.resolve(out);
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.resolve(permissionPayload());
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        String needed = requiredAlias();
        // When already granted, the result is returned at once without a system prompt.
        if (getPermissionState(needed) == PermissionState.GRANTED) {
            call.resolve(permissionPayload());
            return;
        }
        // Capacitor calls permissionsCallback by this name once the user answers, so the string
        // must match that method's name.
        requestPermissionForAlias(needed, call, "permissionsCallback");
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        call.resolve(permissionPayload());
    }

    /** The Bluetooth alias on API 31+, location below that. */
    private String requiredAlias() {
        // On API 31 (S) and later, scanning and connecting need the Bluetooth permissions; older
        // releases need fine location to scan instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ALIAS_BLUETOOTH : ALIAS_LOCATION;
    }

    private JSObject permissionPayload() {
        PermissionState state = getPermissionState(requiredAlias());
        JSObject out = new JSObject();
        // A null state is reported as "prompt", so the JavaScript side always gets a string.
        out.put("permission", state == null ? "prompt" : state.toString());
        out.put("adapter", ble.bluetoothState());
        return out;
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject out = new JSObject();
        out.put("status", ble.status());
        out.put("bluetooth", ble.bluetoothState());
        out.put("sdkAvailable", ble.isSupported());
        // Empty strings stand in for values that priming has not read yet, while battery is
        // omitted entirely until known.
        out.put("mac", macAddress == null ? "" : macAddress);
        out.put("firmware", firmwareVersion == null ? "" : firmwareVersion);
        if (batteryLevel != null) out.put("battery", batteryLevel);
        if (ble.deviceId() != null) {
            out.put("device", describeDevice(ble.deviceId(), ble.deviceName(), null));
        }
        call.resolve(out);
    }

    // ---- Pairing ----

    @PluginMethod
    public void startScan(PluginCall call) {
        List<String> filter = stringList(call.getArray("nameFilter"));
        // The default scan window is 15 seconds when the caller gives no timeout.
        int timeout = call.getInt("timeoutMs", 15000);
        ble.startScan(filter, timeout, failure -> {
            // The callback runs once with a null failure on success; any failure rejects with the
            // failure's code.
            if (failure != null) reject(call, failure);
            else call.resolve();
        });
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        ble.stopScan();
        call.resolve();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        String deviceId = call.getString("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            call.reject("deviceId is required", "invalidArgument");
            return;
        }
        // Priming starts only after the link reports success, and its results are merged into the
        // device description, so connect resolves with deviceId, name and whatever of mac,
        // firmware, battery and charging was read.
        ble.connect(deviceId, failure -> {
            if (failure != null) {
                reject(call, failure);
                return;
            }
            primeConnectedDevice(info -> {
                JSObject out = describeDevice(ble.deviceId(), ble.deviceName(), null);
                Iterator<String> keys = info.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys from the priming result overwrite same-named description keys, although
                    // the shown keys do not overlap.
                    out.put(key, info.opt(key));
                }
                call.resolve(out);
            });
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // The cached fields are cleared right after the disconnect request, so getState reports
        // empty mac and firmware and no battery from then on.
        ble.disconnect();
        macAddress = null;
        firmwareVersion = null;
        batteryLevel = null;
        call.resolve();
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        // Resolves with whatever priming managed to read; priming never rejects, so a dead link
        // still resolves, possibly with an empty object.
        primeConnectedDevice(call::resolve);
    }

    /** Reads MAC, firmware and battery, then syncs the device clock. */
    private void primeConnectedDevice(InfoCallback done) {
        JSObject out = new JSObject();
        // Each step runs in the callback of the one before and ignores that step's failure, so a
        // missing MAC reply still lets firmware, battery and the clock sync go ahead and done is
        // always called.
        ble.run("mac", BleSDK.GetDeviceMacAddress(), setOf(RingProtocol.Frame.MAC_ADDRESS), (frames, failure) -> {
            String mac = firstString(frames, "macAddress");
            if (mac != null) {
                macAddress = mac;
                out.put("mac", mac);
            }
            ble.run("firmware", BleSDK.GetDeviceVersion(), setOf(RingProtocol.Frame.FIRMWARE_VERSION), (versionFrames, versionFailure) -> {
                String version = firstString(versionFrames, "deviceVersion");
                if (version != null) {
                    firmwareVersion = version;
                    out.put("firmware", version);
                }
                ble.run("battery", BleSDK.GetDeviceBatteryLevel(), setOf(RingProtocol.Frame.BATTERY), (batteryFrames, batteryFailure) -> {
                    String battery = firstString(batteryFrames, "batteryLevel");
                    if (battery != null) {
                        try {
                            // Parsing as a double and truncating accepts both "85" and "85.0",
                            // giving 85; text that is not a number leaves batteryLevel and the
                            // battery key untouched.
                            batteryLevel = (int) Double.parseDouble(battery);
                            out.put("battery", batteryLevel);
                        } catch (NumberFormatException ignored) { }
                    }
                    String charging = firstString(batteryFrames, "Chargingstate");
                    // Any value other than "0", after trimming, counts as charging: "1" gives
                    // true, "0" gives false.
                    if (charging != null) out.put("charging", !"0".equals(charging.trim()));
                    // Let the battery alert decide whether a low-battery notice is due.
                    if (batteryLevel != null && battery != null) {
                        RingBatteryAlert.check(
                                getContext(),
                                batteryLevel,
                                charging != null && !"0".equals(charging.trim()),
                                RingBatteryAlert.kindFor(getContext(), ble.deviceId())
                        );
                    }
                    // The clock is written last, and done fires whether or not the ring
                    // acknowledged it.
                    ble.run("setTime", deviceTimeCommand(), setOf(RingProtocol.Frame.SET_DEVICE_TIME), (timeFrames, timeFailure) -> done.onDone(out));
                });
            });
        });
    }

    private byte[] deviceTimeCommand() {
        // Uses the phone's local time zone and the moment this command is built, not when it is
        // sent.
        Calendar c = Calendar.getInstance();
        MyDeviceTime time = new MyDeviceTime();
        time.setYear(c.get(Calendar.YEAR));
        // Calendar months count from zero, so January (0) is sent as 1.
        time.setMonth(c.get(Calendar.MONTH) + 1);
        time.setDay(c.get(Calendar.DAY_OF_MONTH));
        time.setHour(c.get(Calendar.HOUR_OF_DAY));
        time.setMinute(c.get(Calendar.MINUTE));
        time.setSecond(c.get(Calendar.SECOND));
        return BleSDK.SetDeviceTime(time);
    }

    @PluginMethod
    public void syncDeviceTime(PluginCall call) {
        ble.run("setTime", deviceTimeCommand(), setOf(RingProtocol.Frame.SET_DEVICE_TIME), resolveEmpty(call));
    }

    @PluginMethod
    public void setPersonalInfo(PluginCall call) {
        MyPersonalInfo info = new MyPersonalInfo();
        // Each field is forced into range rather than rejected: gender 5 becomes 1, age 150
        // becomes 120, and a null value becomes the range minimum.
        info.setSex(clamp(call.getInt("gender", 1), 0, 1));
        info.setAge(clamp(call.getInt("age", 30), 1, 120));
        info.setHeight(clamp(call.getInt("height", 170), 50, 250));
        info.setWeight(clamp(call.getInt("weight", 70), 20, 250));
        info.setStepLength(clamp(call.getInt("stride", 70), 30, 200));
        ble.run("setPersonalInfo", BleSDK.SetPersonalInfo(info), setOf(RingProtocol.Frame.SET_PERSONAL_INFO), resolveEmpty(call));
    }

    // ---- Auto monitoring ----
    //
    // GetAutomatic reports back as frame type 0x10, SetAutomaticHRMonitoring as 0x11.

    private AutoMode autoMode(String metric) {
        // Any other metric, including unknown names, falls back to heart-rate mode.
        if ("spo2".equals(metric)) return AutoMode.AutoSpo2;
        if ("temperature".equals(metric)) return AutoMode.AutoTemp;
        if ("hrv".equals(metric)) return AutoMode.AutoHrv;
        return AutoMode.AutoHeartRate;
    }

    @PluginMethod
    public void getAutoMonitoring(PluginCall call) {
        String metric = call.getString("metric", "heartRate");
        ble.run("getAutoMonitoring", BleSDK.GetAutomatic(autoMode(metric)), setOf(RingProtocol.Frame.GET_AUTO_MONITORING), (frames, failure) -> {
            if (failure != null) {
                reject(call, failure);
                return;
            }
            // With no reply frame the empty map yields the defaults below: disabled, 0:00 to
            // 23:59, mask 0 and interval 0.
            Map<String, Object> raw = frames.isEmpty() ? Collections.emptyMap() : frames.get(0).raw;
            JSObject out = new JSObject();
            out.put("metric", metric);
            // Any non-zero work-model value counts as enabled.
            out.put("enabled", intOf(raw.get("workModel"), 0) != 0);
            out.put("startHour", intOf(raw.get("heartStartHour"), 0));
            // The key spellings are read exactly as the SDK reply carries them; changing them
            // would silently turn every value into its default.
            out.put("startMinute", intOf(raw.get("heartStartMinter"), 0));
            out.put("endHour", intOf(raw.get("heartEndHour"), 23));
            out.put("endMinute", intOf(raw.get("heartEndMinter"), 59));
            out.put("weekMask", intOf(raw.get("weekValue"), 0));
            out.put("intervalMinutes", intOf(raw.get("intervalTime"), 0));
            call.resolve(out);
        });
    }

    @PluginMethod
    public void setAutoMonitoring(PluginCall call) {
        String metric = call.getString("metric", "heartRate");
        // A missing enabled flag counts as true, while an explicit null does not.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        MyAutomaticHRMonitoring config = new MyAutomaticHRMonitoring();
        config.setOpen(enabled ? 2 : 0);
        config.setStartHour(clamp(call.getInt("startHour", 0), 0, 23));
        config.setStartMinute(clamp(call.getInt("startMinute", 0), 0, 59));
        config.setEndHour(clamp(call.getInt("endHour", 23), 0, 23));
        config.setEndMinute(clamp(call.getInt("endMinute", 59), 0, 59));
        // The default of 127 sets all seven low bits of the mask.
        config.setWeek(clamp(call.getInt("weekMask", 127), 0, 127));
        // The interval is held between 1 and 120 minutes, so 0 becomes 1 and 300 becomes 120.
        config.setTime(clamp(call.getInt("intervalMinutes", 30), 1, 120));
        ble.run("setAutoMonitoring", BleSDK.SetAutomaticHRMonitoring(config, autoMode(metric)), setOf(RingProtocol.Frame.SET_AUTO_MONITORING), resolveEmpty(call));
    }

    // ---- History sync ----
    //
    // Each task sends its mode 0 request first and continues with the mode 2
    // request. Frame types:
    //   steps        24 / 25            GetTotalActivityDataWithMode / GetDetailActivityDataWithMode
    //   heartRate    27 (dynamic) / 28 (static)   GetDynamicHRWithMode / GetStaticHRWithMode
    //   sleep        26                 GetDetailSleepDataWithMode
    //   hrv          42                 GetHRVDataWithMode
    //   spo2         68                 Oxygen_data
    //   temperature  59                 GetTemperature_historyData

    /** Frames that make up a metric; a metric may stream from more than one storage area. */
    static List<HistoryTask> historyTasks(String metric) {
        // Every first command is built when this list is made, while the continuation lambda
        // builds a fresh page request each time the manager asks for another page.
        switch (metric) {
            case "steps":
                // Steps and heart rate each read two stores, so one metric can produce two tasks
                // and two entries in the failed list.
                return Arrays.asList(
                        new HistoryTask("steps.total", RingProtocol.Frame.TOTAL_ACTIVITY, BleSDK.GetTotalActivityDataWithMode(RingProtocol.READ_START, ""), () -> BleSDK.GetTotalActivityDataWithMode(RingProtocol.READ_NEXT, "")),
                        new HistoryTask("steps.detail", RingProtocol.Frame.DETAIL_ACTIVITY, BleSDK.GetDetailActivityDataWithMode(RingProtocol.READ_START, ""), () -> BleSDK.GetDetailActivityDataWithMode(RingProtocol.READ_NEXT, ""))
                );
            case "sleep":
                return Collections.singletonList(
                        new HistoryTask("sleep", RingProtocol.Frame.DETAIL_SLEEP, BleSDK.GetDetailSleepDataWithMode(RingProtocol.READ_START, ""), () -> BleSDK.GetDetailSleepDataWithMode(RingProtocol.READ_NEXT, ""))
                );
            case "heartRate":
                return Arrays.asList(
                        new HistoryTask("heartRate.continuous", RingProtocol.Frame.CONTINUOUS_HEART_RATE, BleSDK.GetDynamicHRWithMode(RingProtocol.READ_START, ""), () -> BleSDK.GetDynamicHRWithMode(RingProtocol.READ_NEXT, "")),
                        new HistoryTask("heartRate.single", RingProtocol.Frame.SINGLE_HEART_RATE, BleSDK.GetStaticHRWithMode(RingProtocol.READ_START, ""), () -> BleSDK.GetStaticHRWithMode(RingProtocol.READ_NEXT, ""))
                );
            case "hrv":
                return Collections.singletonList(
                        new HistoryTask("hrv", RingProtocol.Frame.HRV, BleSDK.GetHRVDataWithMode(RingProtocol.READ_START, ""), () -> BleSDK.GetHRVDataWithMode(RingProtocol.READ_NEXT, ""))
                );
            case "spo2":
                return Collections.singletonList(
                        new HistoryTask("spo2", RingProtocol.Frame.SPO2, BleSDK.Oxygen_data(RingProtocol.READ_START, ""), () -> BleSDK.Oxygen_data(RingProtocol.READ_NEXT, ""))
                );
            case "temperature":
                return Collections.singletonList(
                        new HistoryTask("temperature", RingProtocol.Frame.TEMPERATURE, BleSDK.GetTemperature_historyData(RingProtocol.READ_START, ""), () -> BleSDK.GetTemperature_historyData(RingProtocol.READ_NEXT, ""))
                );
            default:
                // Unknown metric names give no tasks and are otherwise ignored.
                return Collections.emptyList();
        }
    }

    @PluginMethod
    public void readHistory(PluginCall call) {
        // Non-string entries are dropped; for example ["steps", 5, "sleep"] gives three tasks:
        // steps.total, steps.detail and sleep.
        List<String> metrics = stringList(call.getArray("metrics"));
        if (metrics.isEmpty()) metrics = ALL_HISTORY_METRICS;

        List<HistoryTask> tasks = new ArrayList<>();
        for (String metric : metrics) tasks.addAll(historyTasks(metric));

        String override = call.getString("sourceId");
        // A blank override is treated as absent, so whitespace never becomes a source id.
        String resolvedSource = override != null && !override.trim().isEmpty()
                ? override : sourceId();

        // This happens only when every requested name is unknown; the result then has no partial
        // or failed keys.
        if (tasks.isEmpty()) {
            JSObject empty = new JSObject();
            empty.put("samples", new JSArray());
            empty.put("sourceId", resolvedSource);
            call.resolve(empty);
            return;
        }
        // Starts the chain at task 0 with one shared sample array and failure list that every step
        // appends to.
        runHistoryTasks(call, tasks, 0, resolvedSource, new JSArray(), new ArrayList<>());
    }

    // Tasks run one at a time, since the next starts only from the callback of the current one,
    // and the call resolves once, after the last task, never rejecting.
    private void runHistoryTasks(PluginCall call, List<HistoryTask> tasks, int index, String source, JSArray samples, List<String> failures) {
        if (index >= tasks.size()) {
            JSObject out = new JSObject();
            out.put("samples", samples);
            out.put("sourceId", source);
            // Partial is true when any task failed; for example a timed-out sleep read shows up as
            // partial true and failed ["sleep:timeout"], assuming the code is "timeout".
            out.put("partial", !failures.isEmpty());
            out.put("failed", new JSArray(failures));
            call.resolve(out);
            return;
        }
        HistoryTask task = tasks.get(index);
        ble.readHistory(task.label, setOf(task.frameType), task.first, task.next, (frames, failure) -> {
            if (failure != null) {
                // One bad stream must not discard the rows already gathered.
                failures.add(task.label + ":" + failure.code);
            } else {
                for (RingBleManager.Frame frame : frames) {
                    // The normalizer turns each frame's items into sample rows tagged with the
                    // resolved source id, keyed by the frame's own data type.
                    for (JSObject sample : RingNormalizer.samples(frame.dataType, frame.items(), source)) {
                        samples.put(sample);
                    }
                }
            }
            // The recursion depth equals the task count, at most eight for all six metrics.
            runHistoryTasks(call, tasks, index + 1, source, samples, failures);
        });
    }

    /**
     * Localized battery notification text plus the map of linked devices to
     * their kind ("band" or "ring").
     */
    @PluginMethod
    public void configureBatteryAlerts(PluginCall call) {
        JSObject text = new JSObject();
        // Only non-blank text fields are passed on, so blank entries are left out of the text
        // handed to RingBatteryAlert.configure.
        for (String key : new String[] {"titleRing", "titleBand", "bodyRing", "bodyBand", "channelName"}) {
            String value = call.getString(key);
            if (!isBlank(value)) text.put(key, value);
        }
        JSObject deviceKinds = new JSObject();
        JSArray devices = call.getArray("devices");
        if (devices != null) {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject entry = devices.optJSONObject(i);
                String deviceId = entry == null ? null : entry.optString("deviceId", null);
                // Entries that are not objects or lack a non-blank deviceId are skipped.
                if (isBlank(deviceId)) continue;
                String kind = entry.optString("kind");
                // Any kind other than exactly "band", including a missing one, is stored as
                // "ring".
                deviceKinds.put(deviceId, "band".equals(kind) ? "band" : "ring");
            }
        }
        RingBatteryAlert.configure(getContext(), text, deviceKinds);
        call.resolve();
    }

    /**
     * Enables background sync against the given endpoint for the listed
     * devices, or disables it when the settings are incomplete.
     */
    @PluginMethod
    public void configureBackgroundSync(PluginCall call) {
        // Missing enabled counts as false, so the call turns background sync off unless the caller
        // asks for it.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        String proxyBaseUrl = call.getString("apiBaseUrl");
        String proxyToken = call.getString("token");
        List<RingBackgroundSync.Device> devices = backgroundDevices(call);

        JSObject out = new JSObject();
        // Any missing piece (URL, token or at least one device) disables sync outright instead of
        // failing the call, and the result reports enabled false.
        if (!enabled || isBlank(proxyBaseUrl) || isBlank(proxyToken) || devices.isEmpty()) {
            RingBackgroundSync.disable(getContext());
            out.put("enabled", false);
            call.resolve(out);
            return;
        }
        RingBackgroundSync.configure(
                getContext(),
                new RingBackgroundSync.Config(proxyBaseUrl, call.getString("memberId"), devices),
                proxyToken
        );
        out.put("enabled", true);
        // lastSyncAt is reported only when a previous sync time is on record.
        String last = RingBackgroundSync.lastSyncIso(getContext());
        if (last != null) out.put("lastSyncAt", last);
        call.resolve(out);
    }

    /** Accepts a multi-device {@code devices} array or the single-device fields. */
    private List<RingBackgroundSync.Device> backgroundDevices(PluginCall call) {
        // The devices array wins: the single deviceId and sourceId fields are read only when the
        // array gives no usable entry.
        List<RingBackgroundSync.Device> devices = new ArrayList<>();
        JSArray array = call.getArray("devices");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry == null) continue;
                String deviceId = entry.optString("deviceId", "");
                if (isBlank(deviceId)) continue;
                String sourceId = entry.optString("sourceId", "");
                // An entry without its own sourceId takes this plugin's current sourceId, which
                // may be the connected ring's MAC or the fallback literal.
                if (isBlank(sourceId)) sourceId = sourceId();
                devices.add(new RingBackgroundSync.Device(deviceId, sourceId, entry.optString("kind", "")));
            }
        }
        if (devices.isEmpty()) {
            String deviceId = call.getString("deviceId");
            if (!isBlank(deviceId)) {
                String source = call.getString("sourceId");
                // The single-device form is always registered with kind "ring".
                devices.add(new RingBackgroundSync.Device(deviceId, isBlank(source) ? sourceId() : source, "ring"));
            }
        }
        return devices;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    // ---- Live measurement ----
    //
    // Driven by the SDK's real-time measurement commands; replies arrive as
    // frame types 0x49–0x4e.

    @PluginMethod
    public void startMeasurement(PluginCall call) {
        String metric = call.getString("metric", "heartRate");
        // Duration is held to 30–300 seconds, so 10 becomes 30.
        int seconds = clamp(call.getInt("seconds", 60), 30, 300);
        // Only "spo2" selects the oxygen test; every other metric name, hrv included, starts a
        // heart-rate test.
        AutoTestMode mode = "spo2".equals(metric) ? AutoTestMode.AutoSpo2 : AutoTestMode.AutoHeartRate;
        ble.run("startMeasurement", BleSDK.SetDeviceMeasurementWithType(mode, seconds, true), measurementFrames(), (frames, failure) -> {
            if (failure != null) {
                reject(call, failure);
                return;
            }
            JSObject out = new JSObject();
            out.put("metric", metric);
            // Echo the first reply frame, if any.
            out.put("payload", frames.isEmpty() ? new JSObject() : mapToJson(frames.get(0).raw));
            call.resolve(out);
        });
    }

    @PluginMethod
    public void stopMeasurement(PluginCall call) {
        String metric = call.getString("metric", "heartRate");
        AutoTestMode mode = "spo2".equals(metric) ? AutoTestMode.AutoSpo2 : AutoTestMode.AutoHeartRate;
        // A 30-second duration is passed even when stopping, matching the minimum that
        // startMeasurement allows.
        ble.run("stopMeasurement", BleSDK.SetDeviceMeasurementWithType(mode, 30, false), measurementFrames(), resolveEmpty(call));
    }

    /** Real-time confirmation frames the ring may answer a measurement command with. */
    private Set<String> measurementFrames() {
        // The same six confirmation types in decimal; the order does not matter since they go into
        // a set.
        return setOf(
                RingProtocol.Frame.MEASUREMENT_HEART_RATE, RingProtocol.Frame.MEASUREMENT_SPO2,
                RingProtocol.Frame.MEASUREMENT_HRV, RingProtocol.Frame.STOP_MEASUREMENT_HEART_RATE,
                RingProtocol.Frame.STOP_MEASUREMENT_SPO2, RingProtocol.Frame.STOP_MEASUREMENT_HRV);
    }

    // ---- Breathing exercise ----

    @PluginMethod
    public void startBreathingSession(PluginCall call) {
        // Duration is clamped to 1–60 minutes and the mode to 0–2 before the command is built.
        int minutes = clamp(call.getInt("durationMinutes", 5), 1, 60);
        int mode = clamp(call.getInt("mode", 0), 0, 2);
        ble.run("startBreathing", BleSDK.setExerciseModeByBreath(1, mode, minutes), setOf(RingProtocol.Frame.ENTER_ACTIVITY_MODE), resolveEmpty(call));
    }

    @PluginMethod
    public void stopBreathingSession(PluginCall call) {
        // Stopping passes zero for both mode and duration.
        ble.run("stopBreathing", BleSDK.setExerciseModeByBreath(4, 0, 0), setOf(RingProtocol.Frame.ENTER_ACTIVITY_MODE), resolveEmpty(call));
    }

    // ---- Device control ----

    /** Wipes activity, sleep, heart-rate, SpO2 and temperature history on the ring. */
    @PluginMethod
    public void clearHistory(PluginCall call) {
        // Each wipe reuses a history request with mode 99 and waits for its own
        // delete-confirmation frame type.
        List<HistoryTask> wipes = Arrays.asList(
                new HistoryTask("delete.total", RingProtocol.Frame.DELETE_TOTAL_ACTIVITY, BleSDK.GetTotalActivityDataWithMode(RingProtocol.READ_DELETE, ""), null),
                new HistoryTask("delete.detail", RingProtocol.Frame.DELETE_DETAIL_ACTIVITY, BleSDK.GetDetailActivityDataWithMode(RingProtocol.READ_DELETE, ""), null),
                new HistoryTask("delete.sleep", RingProtocol.Frame.DELETE_DETAIL_SLEEP, BleSDK.GetDetailSleepDataWithMode(RingProtocol.READ_DELETE, ""), null),
                new HistoryTask("delete.hr", RingProtocol.Frame.DELETE_CONTINUOUS_HEART_RATE, BleSDK.GetDynamicHRWithMode(RingProtocol.READ_DELETE, ""), null),
                new HistoryTask("delete.hrSingle", RingProtocol.Frame.DELETE_SINGLE_HEART_RATE, BleSDK.GetStaticHRWithMode(RingProtocol.READ_DELETE, ""), null),
                new HistoryTask("delete.spo2", RingProtocol.Frame.DELETE_SPO2, BleSDK.Oxygen_data(RingProtocol.READ_DELETE, ""), null),
                new HistoryTask("delete.temperature", RingProtocol.Frame.DELETE_TEMPERATURE, BleSDK.GetTemperature_historyData(RingProtocol.READ_DELETE, ""), null)
        );
        runDeletes(call, wipes, 0);
    }

    // Wipes run in list order and each one starts only after the previous callback, failure or
    // not, so the call always resolves once all seven have been tried.
    private void runDeletes(PluginCall call, List<HistoryTask> wipes, int index) {
        if (index >= wipes.size()) {
            call.resolve();
            return;
        }
        HistoryTask wipe = wipes.get(index);
        ble.run(wipe.label, wipe.first, setOf(wipe.frameType), (frames, failure) -> runDeletes(call, wipes, index + 1));
    }

    @PluginMethod
    public void factoryReset(PluginCall call) {
        ble.run("factoryReset", BleSDK.Reset(), setOf(RingProtocol.Frame.FACTORY_RESET), resolveEmpty(call));
    }

    @PluginMethod
    public void restartDevice(PluginCall call) {
        ble.run("restartDevice", BleSDK.MCUReset(), setOf(RingProtocol.Frame.MCU_RESET), (frames, failure) -> {
            // A timeout counts as success here.
            if (failure != null && !"timeout".equals(failure.code)) reject(call, failure);
            else call.resolve();
        });
    }

    // ---- Listener ----

    @Override
    public void onDeviceFound(String deviceId, String name, int rssi) {
        // The rssi is included only for scan results; other device descriptions pass null and omit
        // it.
        notifyListeners("ringDeviceFound", describeDevice(deviceId, name, rssi));
    }

    @Override
    public void onStatusChanged(String status, String deviceId, String name, RingBleManager.RingFailure failure) {
        JSObject out = new JSObject();
        out.put("status", status);
        out.put("bluetooth", ble.bluetoothState());
        // The device block appears only when the manager supplies a device id, and error and
        // message only when a failure is attached.
        if (deviceId != null) out.put("device", describeDevice(deviceId, name, null));
        if (failure != null) {
            out.put("error", failure.code);
            out.put("message", failure.getMessage());
        }
        notifyListeners("ringStatus", out);
    }

    @Override
    public void onLiveFrame(RingBleManager.Frame frame) {
        JSObject out = new JSObject();
        out.put("dataType", frame.dataType);
        // Every live frame is forwarded whatever its type, with the raw map flattened to
        // JSON-friendly values.
        out.put("payload", mapToJson(frame.raw));
        notifyListeners("ringLive", out);
    }

    @Override
    public void onHistoryProgress(String label, int rows) {
        JSObject out = new JSObject();
        // The metric key carries the task label, such as "steps.detail", not the metric name the
        // caller asked for.
        out.put("metric", label);
        out.put("received", rows);
        notifyListeners("ringHistoryProgress", out);
    }

    // ---- Helpers ----

    private JSObject describeDevice(String deviceId, String name, Integer rssi) {
        JSObject out = new JSObject();
        // Null id or name become empty strings so JavaScript always sees both keys.
        out.put("deviceId", deviceId == null ? "" : deviceId);
        out.put("name", name == null ? "" : name);
        if (rssi != null) out.put("rssi", rssi);
        return out;
    }

    private RingBleManager.FrameCallback resolveEmpty(PluginCall call) {
        // Shared by every command whose success carries no data: any failure rejects with the
        // failure's code, otherwise the call resolves empty.
        return (frames, failure) -> {
            if (failure != null) reject(call, failure);
            else call.resolve();
        };
    }

    private void reject(PluginCall call, RingBleManager.RingFailure failure) {
        // The failure code becomes the Capacitor error code so JavaScript can branch on it.
        call.reject(failure.getMessage(), failure.code);
    }

    private static Set<String> setOf(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static int clamp(Integer value, int min, int max) {
        // A null value becomes the minimum before clamping: clamp(null, 1, 60) gives 1 and
        // clamp(90, 1, 60) gives 60.
        int raw = value == null ? min : value;
        return Math.max(min, Math.min(max, raw));
    }

    private static int intOf(Object value, int fallback) {
        // Numbers are truncated, so 12.9 gives 12; a string such as " 12.7 " is trimmed, parsed
        // and also gives 12, while unparseable text or any other type gives the fallback.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static List<String> stringList(JSArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        try {
            // A failure while converting the array is swallowed, and the method returns whatever
            // strings it collected before that, possibly none.
            List<?> raw = array.toList();
            for (Object entry : raw) {
                if (entry instanceof String) out.add((String) entry);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Value of a key from the first frame that carries it, top level or inside items. */
    static String firstString(List<RingBleManager.Frame> frames, String key) {
        // Frames are searched in order, and within each frame the top-level map comes before the
        // item maps, so the first match wins and later frames are never read.
        for (RingBleManager.Frame frame : frames) {
            Object top = frame.raw.get(key);
            // Non-string values come back as their string form, so a numeric battery level of 85
            // becomes "85".
            if (top != null) return String.valueOf(top);
            for (Map<String, Object> item : frame.items()) {
                Object nested = item.get(key);
                if (nested != null) return String.valueOf(nested);
            }
        }
        return null;
    }

    private static JSObject mapToJson(Map<String, Object> raw) {
        JSObject out = new JSObject();
        if (raw == null) return out;
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Object value = entry.getValue();
            // Null values are dropped rather than sent as JSON null.
            if (value == null) continue;
            if (value instanceof Number || value instanceof Boolean || value instanceof String) {
                out.put(entry.getKey(), value);
            } else {
                // Anything that is not a number, boolean or string, such as a nested list or
                // array, is sent as its string form.
                out.put(entry.getKey(), String.valueOf(value));
            }
        }
        return out;
    }
}
