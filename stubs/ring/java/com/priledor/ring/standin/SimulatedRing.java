/*
 * Stand-in for the smart ring itself: a simulated Bluetooth LE peripheral on Robolectric's
 * Bluetooth shadows, speaking the SDK stand-in's byte layout (see BleSDK). inRange turns the
 * phone's Bluetooth on, declares Bluetooth LE and makes the ring advertise its name; once the app
 * connects, it offers the ring service with a write and a notify characteristic, decodes each
 * written command and answers from its own state: MAC, firmware, battery and charging, clock,
 * personal info, auto monitoring per mode, measurement and breathing state and the records stored
 * per history store (keyed by the store's frame type: 24 total activity, 25 detail activity,
 * 26 sleep, 27 continuous heart rate, 28 single heart rate, 42 HRV, 59 temperature, 68 SpO2).
 * It pages history PAGE_SIZE records at a time, wipes a store on mode 99, forgets all it was told
 * on factory reset and sends one live reading a second while a measurement runs. On MCU reset it
 * answers, or, when told to drop the link, goes silent and the phone loses the link after the
 * supervision timeout. Replies go out posted on the main looper, as a phone delivers them.
 */
package com.priledor.ring.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SimulatedRing {
    public static final int PAGE_SIZE = 2;
    public static final long LINK_SUPERVISION_MS = 20000;

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** History store -> the frame type that confirms its deletion. */
    private static final Map<Integer, Integer> DELETES = Map.of(24, 85, 25, 93, 26, 94, 27, 90, 28, 89, 59, 91, 68, 84);
    private static final Set<Integer> STORES = Set.of(24, 25, 26, 27, 28, 42, 59, 68);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String address;
    private final Map<Integer, List<JSONObject>> stores = new HashMap<>();
    private final Map<Integer, Integer> cursors = new HashMap<>();
    private final Map<Integer, JSONObject> autoMonitoring = new HashMap<>();
    private final Set<Integer> ignored = new HashSet<>();
    private final List<Integer> commands = new ArrayList<>();
    private String firmware = "1.0";
    private int battery = 100;
    private boolean charging;
    private int liveHeartRate;
    private int liveSpo2;
    private boolean dropsLinkOnReset;
    private String clock;
    private int[] personalInfo;
    private int[] breathing;
    private int measuring;
    private int secondsLeft;
    private boolean rebooting;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final Runnable tick = this::liveReading;

    private SimulatedRing(String address) {
        this.address = address;
    }

    /** Puts a ring with this name and address in range of the phone, whose Bluetooth is on. */
    public static SimulatedRing inRange(Context context, String name, String address) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SimulatedRing ring = new SimulatedRing(address.toUpperCase(Locale.US));
        BluetoothDevice device = adapter.getRemoteDevice(ring.address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(ring::accept);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] advert = new byte[nameBytes.length + 2];
        advert[0] = (byte) (nameBytes.length + 1);
        advert[1] = 0x09;
        System.arraycopy(nameBytes, 0, advert, 2, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0));
        return ring;
    }

    // ---- Given by the run or test ----

    public void setBattery(int level, boolean charging) {
        this.battery = level;
        this.charging = charging;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    /** Values the live readings carry while a heart-rate or SpO2 measurement runs. */
    public void setLive(int heartRate, int spo2) {
        this.liveHeartRate = heartRate;
        this.liveSpo2 = spo2;
    }

    /** Stores one record (JSON text with the SDK's field names) in a history store. */
    public void addRecord(int store, String json) throws JSONException {
        stores.computeIfAbsent(store, key -> new ArrayList<>()).add(new JSONObject(json));
    }

    /** Makes the ring leave every command with this opcode unanswered. */
    public void ignore(int opcode) {
        ignored.add(opcode);
    }

    public void setDropsLinkOnReset(boolean drops) {
        this.dropsLinkOnReset = drops;
    }

    // ---- Readers ----

    /** Opcodes of the commands received, in order. */
    public List<Integer> commands() {
        return new ArrayList<>(commands);
    }

    public int storedCount(int store) {
        return stores.containsKey(store) ? stores.get(store).size() : 0;
    }

    /** The time last set, "yyyy-MM-dd HH:mm:ss", or null. */
    public String clock() {
        return clock;
    }

    /** Sex, age, height, weight and step length last set, or null. */
    public int[] personalInfo() {
        return personalInfo;
    }

    /** State, mode and minutes of the last breathing command, or null. */
    public int[] breathing() {
        return breathing;
    }

    /** Opcode of the running measurement (74 heart rate, 75 SpO2) or 0. */
    public int measuring() {
        return measuring;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    // ---- Link ----

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        BluetoothGattCallback appCallback = app;
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                appCallback.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                appCallback.onCharacteristicWrite(g, c, status);
                if (g == gatt) handle(c.getValue().clone());
            }
        });
        main.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    private void reply(int type, boolean end, JSONObject fields) {
        byte[] json = fields.toString().getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[json.length + 2];
        value[0] = (byte) type;
        value[1] = (byte) (end ? 1 : 0);
        System.arraycopy(json, 0, value, 2, json.length);
        BluetoothGatt target = gatt;
        main.post(() -> {
            if (target != gatt || !shadowOf(target).isConnected()) return;
            notify.setValue(value);
            app.onCharacteristicChanged(target, notify, value);
        });
    }

    private void reply(int type) {
        reply(type, true, new JSONObject());
    }

    // ---- Commands ----

    private void handle(byte[] c) {
        int op = c[0] & 0xff;
        commands.add(op);
        if (rebooting || ignored.contains(op)) return;
        try {
            switch (op) {
                case 1:
                    clock = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                            u(c, 1) * 100 + u(c, 2), u(c, 3), u(c, 4), u(c, 5), u(c, 6), u(c, 7));
                    reply(1);
                    break;
                case 3:
                    personalInfo = new int[] {u(c, 1), u(c, 2), u(c, 3), u(c, 4), u(c, 5)};
                    reply(3);
                    break;
                case 9:
                    reply(9, true, new JSONObject().put("batteryLevel", battery).put("Chargingstate", charging ? 1 : 0));
                    break;
                case 10:
                    reply(10, true, new JSONObject().put("macAddress", address));
                    break;
                case 11:
                    reply(11, true, new JSONObject().put("deviceVersion", firmware));
                    break;
                case 12:
                    stores.clear();
                    cursors.clear();
                    autoMonitoring.clear();
                    clock = null;
                    personalInfo = null;
                    breathing = null;
                    stopMeasuring();
                    reply(12);
                    break;
                case 13:
                    stopMeasuring();
                    if (!dropsLinkOnReset) {
                        reply(13);
                        break;
                    }
                    rebooting = true;
                    BluetoothGatt dropped = gatt;
                    main.postDelayed(() -> {
                        rebooting = false;
                        shadowOf(dropped).notifyDisconnection(address);
                    }, LINK_SUPERVISION_MS);
                    break;
                case 16:
                    JSONObject config = autoMonitoring.get(u(c, 1));
                    reply(16, true, config == null ? new JSONObject() : config);
                    break;
                case 17:
                    autoMonitoring.put(u(c, 1), new JSONObject().put("workModel", u(c, 2))
                            .put("heartStartHour", u(c, 3)).put("heartStartMinter", u(c, 4))
                            .put("heartEndHour", u(c, 5)).put("heartEndMinter", u(c, 6))
                            .put("weekValue", u(c, 7)).put("intervalTime", u(c, 8)));
                    reply(17);
                    break;
                case 30:
                    breathing = new int[] {u(c, 1), u(c, 2), u(c, 3)};
                    reply(30, true, new JSONObject().put("state", u(c, 1)));
                    break;
                case 74:
                case 75:
                    measure(op, u(c, 1) == 1, u(c, 2) * 256 + u(c, 3));
                    break;
                default:
                    if (STORES.contains(op)) history(op, u(c, 1));
            }
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void history(int store, int mode) throws JSONException {
        List<JSONObject> records = stores.computeIfAbsent(store, key -> new ArrayList<>());
        if (mode == 99) {
            records.clear();
            cursors.remove(store);
            if (DELETES.containsKey(store)) reply(DELETES.get(store));
            return;
        }
        int from = mode == 0 ? 0 : cursors.getOrDefault(store, 0);
        int to = Math.min(records.size(), from + PAGE_SIZE);
        cursors.put(store, to);
        reply(store, to >= records.size(), new JSONObject().put("items", new JSONArray(records.subList(from, to))));
    }

    private void measure(int op, boolean start, int seconds) throws JSONException {
        stopMeasuring();
        if (!start) {
            reply(op + 3);
            return;
        }
        measuring = op;
        secondsLeft = seconds;
        reply(op, true, new JSONObject().put("seconds", seconds));
        main.postDelayed(tick, 1000);
    }

    private void liveReading() {
        if (measuring == 0 || !isConnected()) return;
        try {
            reply(measuring, true, measuring == 74
                    ? new JSONObject().put("heartValue", liveHeartRate)
                    : new JSONObject().put("Blood_oxygen", liveSpo2));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        if (--secondsLeft > 0) main.postDelayed(tick, 1000);
        else measuring = 0;
    }

    private void stopMeasuring() {
        measuring = 0;
        main.removeCallbacks(tick);
    }

    private static int u(byte[] c, int index) {
        return index < c.length ? c[index] & 0xff : 0;
    }
}
