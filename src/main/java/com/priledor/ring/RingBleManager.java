/*
 * The app's one Bluetooth LE link to a ring, shared by PriledorRingPlugin and RingSyncWorker. It
 * scans by name, connects with connectGatt, discovers RingProtocol's service, turns on
 * notifications through the CCC descriptor and writes commands to the write characteristic
 * strictly one at a time. Each notification is decoded by the SDK and handed to the waiting
 * command when its frame type is one the command listed; any other frame goes to onLiveFrame.
 * History reads page with their continuation command until a page says the data has ended. A
 * command the ring does not answer fails with "timeout"; a lost or closed link fails every pending
 * command. All state is touched on the main looper only: public calls and Bluetooth callbacks are
 * posted there, and so are the timeouts, so every callback arrives on the main thread.
 */
package com.priledor.ring;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zallelin.blesdk2301x6.Util.BleSDK;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Status moves through four strings: "disconnected", "scanning" (only entered from
 * "disconnected"), "connecting" and "connected". Only "connected" lets commands in. Every path out
 * of a link goes through closeLink, which returns to "disconnected".
 */
final class RingBleManager {
    /**
     * The timer restarts on every write, so each page of a history read gets its own 5000 ms, not
     * the read as a whole.
     */
    static final long COMMAND_TIMEOUT_MS = 5000;
    /**
     * Covers the whole connect, from connectGatt through the CCC write; only notificationsOn and
     * closeLink cancel it.
     */
    private static final long CONNECT_TIMEOUT_MS = 15000;

    interface Listener {
        void onDeviceFound(String deviceId, String name, int rssi);
        /**
         * failure is non-null only when closeLink runs without having been requested; every other
         * status change passes null.
         */
        void onStatusChanged(String status, String deviceId, String name, RingFailure failure);
        /**
         * Receives frames that arrive with no command waiting, and frames whose type the waiting
         * command did not list; that command keeps waiting.
         */
        void onLiveFrame(Frame frame);
        /**
         * rows is the running total of items over all pages of the read so far.
         */
        void onHistoryProgress(String label, int rows);
    }

    /** Gets the frames a command collected, or the failure that ended it (frames so far). */
    interface FrameCallback {
        /**
         * failure is null on success; a run completes with exactly one frame, and on failure
         * frames holds whatever arrived before it, possibly none.
         */
        void onFrames(List<Frame> frames, RingFailure failure);
    }

    /** Builds the request for the next page of a history read. */
    interface ContinueCommand {
        /**
         * Called once for each page that does not say the data ended, so a read of three pages
         * calls it twice.
         */
        byte[] build();
    }

    /** One decoded notification: its frame type, its field map and, for history, its records. */
    static final class Frame {
        final String dataType;
        final Map<String, Object> raw;
        /**
         * Set only when the decoded "end" is Boolean.TRUE; an absent or other value counts as not
         * ended. Only history reads look at it.
         */
        private final boolean end;

        Frame(String dataType, Map<String, Object> raw, boolean end) {
            this.dataType = dataType;
            this.raw = raw;
            this.end = end;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items() {
            Object items = raw.get("items");
            return items instanceof List ? (List<Map<String, Object>>) items : Collections.emptyList();
        }
    }

    static final class RingFailure extends Exception {
        /**
         * One of "timeout", "bluetoothOff", "permissionDenied", "invalidArgument", "disconnected",
         * "connectFailed", "serviceNotFound", "notConnected" or "writeFailed".
         */
        final String code;

        RingFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * A null next means a single-reply command; a non-null next makes it a paged history read.
     */
    private static final class Command {
        final String label;
        final byte[] first;
        final Set<String> frameTypes;
        final ContinueCommand next;
        final FrameCallback callback;
        /**
         * The same list is handed to the callback, on success or on failure.
         */
        final List<Frame> frames = new ArrayList<>();
        int rows;

        Command(String label, byte[] first, Set<String> frameTypes, ContinueCommand next, FrameCallback callback) {
            this.label = label;
            this.first = first;
            this.frameTypes = frameTypes;
            this.next = next;
            this.callback = callback;
        }
    }

    private static RingBleManager shared;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Command> queue = new ArrayDeque<>();
    /**
     * Address to advertised name, filled by scans and never cleared, so connect can name a device
     * that was seen in any earlier scan.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Cleared at each startScan, so a device is reported again in a new scan.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * The volatile fields are written on the main looper but may be read from any thread through
     * the getters.
     */
    private volatile Listener listener;
    private volatile String status = "disconnected";
    private volatile String deviceId;
    private volatile String deviceName;
    private List<String> nameFilter = Collections.emptyList();
    private boolean scanning;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    /**
     * Non-null from connect until notifications are on or the link closes; a pending connect
     * counts as a link even before gatt is set.
     */
    private Consumer<RingFailure> connectCallback;
    /**
     * At most one command is in flight; queue holds the rest in order.
     */
    private Command current;

    private final Runnable commandTimeout = () -> {
        // finish sends the next queued command, so one unanswered command does not stall the
        // queue, and the link stays open.
        if (current != null) finish(new RingFailure("timeout", current.label + ": the ring did not answer"));
    };
    private final Runnable connectTimeout = () ->
            closeLink(new RingFailure("timeout", "The ring did not connect"), false);
    private final Runnable scanTimeout = this::stopScanNow;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // errorCode is ignored; the scan just ends, and startScan's callback may already have
            // reported success.
            stopScanNow();
        }
    };

    // Android calls these on a binder thread; each one moves to the main looper.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int result, int newState) {
            // The GATT status argument is ignored; only newState decides what happens.
            main.post(() -> linkChanged(g, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int result) {
            main.post(() -> servicesDiscovered(g, result));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int result) {
            main.post(() -> notificationsOn(g, result));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            main.post(() -> received(g, value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The value is read now, so the posted task gets this notification's bytes rather than
            // whatever the characteristic holds later.
            byte[] value = c.getValue();
            main.post(() -> received(g, value));
        }
    };

    private RingBleManager(Context context) {
        this.context = context;
    }

    /** One manager per process, that is per application context. */
    static synchronized RingBleManager shared(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a new manager, and the old one is no longer
        // returned.
        if (shared == null || shared.context != app) shared = new RingBleManager(app);
        return shared;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean isSupported() {
        return adapter() != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    String bluetoothState() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return "unsupported";
        return adapter.isEnabled() ? "on" : "off";
    }

    String status() {
        return status;
    }

    String deviceId() {
        return deviceId;
    }

    String deviceName() {
        return deviceName;
    }

    boolean isReady() {
        return "connected".equals(status);
    }

    // ---- Scanning ----

    /** Scans for timeoutMs; names must start with one of the filters (any name when none). */
    void startScan(List<String> nameFilter, int timeoutMs, Consumer<RingFailure> callback) {
        main.post(() -> {
            BluetoothAdapter adapter = adapter();
            // A disabled adapter is treated like a missing one.
            BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner == null) {
                callback.accept(new RingFailure("bluetoothOff", "Bluetooth is off or missing"));
                return;
            }
            // Ends any earlier scan first, which also cancels its pending timeout before the new
            // one is posted.
            stopScanNow();
            this.nameFilter = new ArrayList<>(nameFilter);
            seen.clear();
            scanning = true;
            // While connecting or connected, scanning leaves the status alone.
            if ("disconnected".equals(status)) setStatus("scanning", null);
            try {
                // With no scan filters every advertisement arrives, and names are filtered in
                // found.
                scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            } catch (SecurityException error) {
                stopScanNow();
                callback.accept(new RingFailure("permissionDenied", "Bluetooth scan permission missing"));
                return;
            }
            // A timeoutMs of 0 ends the scan on the looper's next pass after this task.
            main.postDelayed(scanTimeout, timeoutMs);
            // null means the scan started; devices come later through onDeviceFound.
            callback.accept(null);
        });
    }

    void stopScan() {
        main.post(this::stopScanNow);
    }

    private void stopScanNow() {
        // Returning early when no scan runs lets connect and startScan call this unconditionally.
        if (!scanning) return;
        scanning = false;
        main.removeCallbacks(scanTimeout);
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException ignored) {
            // The adapter went off or the permission was withdrawn: the scan has ended anyway.
        }
        // Falls back to "disconnected" only if the scan set the status, never during a connect.
        if ("scanning".equals(status)) setStatus("disconnected", null);
    }

    private void found(ScanResult result) {
        // Drops results delivered after the scan was stopped.
        if (!scanning) return;
        BluetoothDevice device = result.getDevice();
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        // Without a name in the advertisement, the device's cached name is used; a device with no
        // name at all is never reported.
        if (name == null) name = nameOf(device);
        if (name == null || !matches(name)) return;
        // Stored even for repeats, so the latest advertised name wins.
        names.put(device.getAddress(), name);
        Listener l = listener;
        // Each device is reported once per scan, not on every advertisement.
        if (seen.add(device.getAddress()) && l != null) l.onDeviceFound(device.getAddress(), name, result.getRssi());
    }

    private boolean matches(String name) {
        // Prefixes are case-sensitive: "R0" matches "R02" but not "r02".
        if (nameFilter.isEmpty()) return true;
        for (String prefix : nameFilter) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    // ---- Link ----

    void connect(String address, Consumer<RingFailure> callback) {
        main.post(() -> {
            BluetoothAdapter adapter = adapter();
            if (adapter == null || !adapter.isEnabled()) {
                callback.accept(new RingFailure("bluetoothOff", "Bluetooth is off or missing"));
                return;
            }
            BluetoothDevice device;
            try {
                // getRemoteDevice rejects a malformed address with IllegalArgumentException.
                device = adapter.getRemoteDevice(address);
            } catch (IllegalArgumentException error) {
                callback.accept(new RingFailure("invalidArgument", "Not a Bluetooth address: " + address));
                return;
            }
            // The old link closes as requested: the listener sees no failure, but its pending
            // commands and connect callback fail with "disconnected".
            if (gatt != null || connectCallback != null) closeLink(new RingFailure("disconnected", "Replaced by a new connection"), true);
            stopScanNow();
            // Taken from the device rather than the argument, so deviceId uses the adapter's form
            // of the address.
            deviceId = device.getAddress();
            deviceName = names.containsKey(deviceId) ? names.get(deviceId) : nameOf(device);
            connectCallback = callback;
            setStatus("connecting", null);
            // Posted before connectGatt, so the failure paths below, which go through closeLink,
            // also cancel it.
            main.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
            try {
                // autoConnect false makes a direct connection attempt.
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (SecurityException error) {
                closeLink(new RingFailure("permissionDenied", "Bluetooth connect permission missing"), false);
                return;
            }
            if (gatt == null) closeLink(new RingFailure("connectFailed", "Could not open a link"), false);
        });
    }

    void disconnect() {
        main.post(() -> {
            if (gatt != null || connectCallback != null) closeLink(new RingFailure("disconnected", "Disconnected"), true);
        });
    }

    private void linkChanged(BluetoothGatt g, int newState) {
        // Callbacks from a closed or replaced gatt fail this identity check and change nothing.
        if (g != gatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Status stays "connecting" until notifications are on.
            if (!g.discoverServices()) closeLink(new RingFailure("connectFailed", "Service discovery did not start"), false);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            closeLink(new RingFailure("disconnected", "The ring link was lost"), false);
        }
    }

    private void servicesDiscovered(BluetoothGatt g, int result) {
        if (g != gatt) return;
        BluetoothGattService service = g.getService(UUID.fromString(RingProtocol.SERVICE_UUID));
        BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(UUID.fromString(RingProtocol.WRITE_UUID));
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(UUID.fromString(RingProtocol.NOTIFY_UUID));
        BluetoothGattDescriptor ccc = notify == null ? null : notify.getDescriptor(UUID.fromString(RingProtocol.CCC_DESCRIPTOR_UUID));
        // setCharacteristicNotification only routes notifications locally; the CCC write below is
        // what asks the ring to send them.
        if (result != BluetoothGatt.GATT_SUCCESS || write == null || ccc == null || !g.setCharacteristicNotification(notify, true)) {
            closeLink(new RingFailure("serviceNotFound", "The ring service is missing"), false);
            return;
        }
        // Set before the descriptor write, but commands stay rejected until the status is
        // "connected".
        writer = write;
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(ccc)) closeLink(new RingFailure("connectFailed", "Notifications could not be enabled"), false);
    }

    private void notificationsOn(BluetoothGatt g, int result) {
        // With no connect pending there is nothing to complete, so the result is dropped.
        if (g != gatt || connectCallback == null) return;
        if (result != BluetoothGatt.GATT_SUCCESS) {
            closeLink(new RingFailure("connectFailed", "Notifications could not be enabled"), false);
            return;
        }
        main.removeCallbacks(connectTimeout);
        Consumer<RingFailure> callback = connectCallback;
        connectCallback = null;
        // Status becomes "connected" before the callback runs, so commands issued from the
        // callback pass the isReady check.
        setStatus("connected", null);
        callback.accept(null);
    }

    /** Ends the link; pending commands and a pending connect fail with the given failure. */
    private void closeLink(RingFailure failure, boolean requested) {
        BluetoothGatt g = gatt;
        // Cleared first, so callbacks arriving from the old gatt fail their identity checks.
        gatt = null;
        writer = null;
        main.removeCallbacks(connectTimeout);
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (SecurityException ignored) {
                // Without the permission the system has already dropped the link.
            }
        }
        Consumer<RingFailure> pendingConnect = connectCallback;
        connectCallback = null;
        Command failed = current;
        current = null;
        main.removeCallbacks(commandTimeout);
        List<Command> pending = new ArrayList<>();
        if (failed != null) pending.add(failed);
        // Snapshotting and clearing before any callback runs means commands issued from those
        // callbacks meet a "disconnected" status and fail with "notConnected".
        pending.addAll(queue);
        queue.clear();
        // deviceId and deviceName are still set here, so the listener learns which device went
        // away; they are cleared just after.
        setStatus("disconnected", requested ? null : failure);
        deviceId = null;
        deviceName = null;
        // The in-flight command fails first, then the queued ones in order.
        for (Command command : pending) command.callback.onFrames(command.frames, failure);
        if (pendingConnect != null) pendingConnect.accept(failure);
    }

    // ---- Commands ----

    /** Sends command and completes with the first reply whose frame type is in frameTypes. */
    void run(String label, byte[] command, Set<String> frameTypes, FrameCallback callback) {
        main.post(() -> enqueue(new Command(label, command, frameTypes, null, callback)));
    }

    /** Sends first, then next after each page, until a page of frameTypes says the data ended. */
    void readHistory(String label, Set<String> frameTypes, byte[] first, ContinueCommand next, FrameCallback callback) {
        main.post(() -> enqueue(new Command(label, first, frameTypes, next, callback)));
    }

    private void enqueue(Command command) {
        // Rejected at once and never queued.
        if (!isReady()) {
            command.callback.onFrames(command.frames, new RingFailure("notConnected", command.label + ": no ring connected"));
            return;
        }
        queue.add(command);
        sendNext();
    }

    private void sendNext() {
        // Waits until the command in flight finishes.
        if (current != null || queue.isEmpty()) return;
        current = queue.poll();
        write(current.first);
    }

    @SuppressWarnings("deprecation")
    private void write(byte[] bytes) {
        main.removeCallbacks(commandTimeout);
        main.postDelayed(commandTimeout, COMMAND_TIMEOUT_MS);
        writer.setValue(bytes);
        // The default write type asks for a write response.
        writer.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean sent;
        try {
            sent = gatt.writeCharacteristic(writer);
        } catch (SecurityException error) {
            sent = false;
        }
        // A failed write goes through finish, so the next queued command is still tried.
        if (!sent) finish(new RingFailure("writeFailed", current.label + ": the command could not be written"));
    }

    private void received(BluetoothGatt g, byte[] value) {
        if (g != gatt) return;
        Frame frame;
        try {
            // A notification that cannot be decoded is dropped; no command or listener sees it,
            // and a waiting command may end in "timeout".
            Map<String, Object> decoded = BleSDK.decode(value);
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) decoded.get("data");
            frame = new Frame((String) decoded.get("dataType"), data, Boolean.TRUE.equals(decoded.get("end")));
        } catch (Exception unreadable) {
            return;
        }
        Command command = current;
        Listener l = listener;
        if (command == null || !command.frameTypes.contains(frame.dataType)) {
            if (l != null) l.onLiveFrame(frame);
            return;
        }
        command.frames.add(frame);
        // A single-reply command ends with its first matching frame.
        if (command.next == null) {
            finish(null);
            return;
        }
        // Pages of 3 and then 2 items report progress of 3 and then 5.
        command.rows += frame.items().size();
        if (l != null) l.onHistoryProgress(command.label, command.rows);
        if (frame.end) finish(null);
        else write(command.next.build());
    }

    /**
     * Requires current to be non-null; every caller ensures this.
     */
    private void finish(RingFailure failure) {
        Command command = current;
        // current is cleared before the callback runs, so sendNext can start the next command.
        current = null;
        main.removeCallbacks(commandTimeout);
        command.callback.onFrames(command.frames, failure);
        sendNext();
    }

    // ---- Helpers ----

    private BluetoothAdapter adapter() {
        // getSystemService may return null, which counts as no Bluetooth.
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    private void setStatus(String value, RingFailure failure) {
        // Written before notifying, so status() read inside the listener already returns the new
        // value.
        status = value;
        Listener l = listener;
        if (l != null) l.onStatusChanged(value, deviceId, deviceName, failure);
    }

    private static String nameOf(BluetoothDevice device) {
        try {
            // getName throws SecurityException without the connect permission, which reads as no
            // name.
            return device.getName();
        } catch (SecurityException error) {
            return null;
        }
    }
}
