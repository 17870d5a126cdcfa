/*
 * Stand-in for the ring vendor's BLE SDK: builds the command bytes the app writes to the ring and
 * decodes the ring's notifications. Written from its callers (PriledorRingPlugin, RingSyncWorker,
 * RingBleManager); the byte layout is this stand-in's own.
 * A command is one opcode byte, then its argument bytes. Its reply's frame type is the opcode, except
 * stopping a measurement (the opcode plus 3) and the mode-99 deletes (a type of each store's own).
 * History reads send the store's frame type and a mode byte: 0 reads from the first record,
 * 2 reads the next page and 99 deletes the store. A notification is the frame type byte, an end
 * byte (1 on the last page of a history read, and on every other reply) and the reply's fields as
 * UTF-8 JSON; a history page carries its records as a list under "items".
 */
package com.zallelin.blesdk2301x6.Util;

import com.zallelin.blesdk2301x6.model.AutoMode;
import com.zallelin.blesdk2301x6.model.AutoTestMode;
import com.zallelin.blesdk2301x6.model.MyAutomaticHRMonitoring;
import com.zallelin.blesdk2301x6.model.MyDeviceTime;
import com.zallelin.blesdk2301x6.model.MyPersonalInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleSDK {
    private BleSDK() {}

    public static byte[] SetDeviceTime(MyDeviceTime time) {
        return command(1, time.getYear() / 100, time.getYear() % 100, time.getMonth(), time.getDay(),
                time.getHour(), time.getMinute(), time.getSecond());
    }

    public static byte[] SetPersonalInfo(MyPersonalInfo info) {
        return command(3, info.getSex(), info.getAge(), info.getHeight(), info.getWeight(), info.getStepLength());
    }

    public static byte[] GetDeviceBatteryLevel() {
        return command(9);
    }

    public static byte[] GetDeviceMacAddress() {
        return command(10);
    }

    public static byte[] GetDeviceVersion() {
        return command(11);
    }

    public static byte[] Reset() {
        return command(12);
    }

    public static byte[] MCUReset() {
        return command(13);
    }

    public static byte[] GetAutomatic(AutoMode mode) {
        return command(16, mode.ordinal());
    }

    public static byte[] SetAutomaticHRMonitoring(MyAutomaticHRMonitoring config, AutoMode mode) {
        return command(17, mode.ordinal(), config.getOpen(), config.getStartHour(), config.getStartMinute(),
                config.getEndHour(), config.getEndMinute(), config.getWeek(), config.getTime());
    }

    /** Opcode 74 (heart rate) or 75 (SpO2), then 1 to start or 0 to stop, then the seconds. */
    public static byte[] SetDeviceMeasurementWithType(AutoTestMode mode, int seconds, boolean start) {
        return command(mode == AutoTestMode.AutoSpo2 ? 75 : 74, start ? 1 : 0, seconds >> 8, seconds);
    }

    public static byte[] setExerciseModeByBreath(int state, int mode, int minutes) {
        return command(30, state, mode, minutes);
    }

    // The stand-in ring pages every store from its first record, so the date of the last record
    // already read is not sent.
    public static byte[] GetTotalActivityDataWithMode(byte mode, String lastDate) {
        return command(24, mode);
    }

    public static byte[] GetDetailActivityDataWithMode(byte mode, String lastDate) {
        return command(25, mode);
    }

    public static byte[] GetDetailSleepDataWithMode(byte mode, String lastDate) {
        return command(26, mode);
    }

    public static byte[] GetDynamicHRWithMode(byte mode, String lastDate) {
        return command(27, mode);
    }

    public static byte[] GetStaticHRWithMode(byte mode, String lastDate) {
        return command(28, mode);
    }

    public static byte[] GetHRVDataWithMode(byte mode, String lastDate) {
        return command(42, mode);
    }

    public static byte[] GetTemperature_historyData(byte mode, String lastDate) {
        return command(59, mode);
    }

    public static byte[] Oxygen_data(byte mode, String lastDate) {
        return command(68, mode);
    }

    /**
     * Decodes one notification into "dataType" (the frame type as decimal text), "end" (Boolean)
     * and "data" (the field map; JSON lists become Lists and objects Maps).
     */
    public static Map<String, Object> decode(byte[] value) throws JSONException {
        if (value == null || value.length < 2) throw new JSONException("short notification");
        Map<String, Object> out = new HashMap<>();
        out.put("dataType", String.valueOf(value[0] & 0xff));
        out.put("end", value[1] == 1);
        out.put("data", plain(new JSONObject(new String(value, 2, value.length - 2, StandardCharsets.UTF_8))));
        return out;
    }

    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static byte[] command(int opcode, int... args) {
        byte[] out = new byte[args.length + 1];
        out[0] = (byte) opcode;
        for (int i = 0; i < args.length; i++) out[i + 1] = (byte) args[i];
        return out;
    }
}
