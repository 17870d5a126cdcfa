/*
 * Holds the fixed identifiers shared by the ring code: Bluetooth UUID strings, byte values named
 * after read steps, numeric frame codes as strings, and the metric names that RingNormalizer
 * writes as each sample's type. Frame codes select a converter in RingNormalizer.samples, and
 * metric names also form part of every sampleId.
 */
package com.priledor.ring;

final class RingProtocol {
    /**
     * These are full 128-bit UUID strings; CCC_DESCRIPTOR_UUID follows the standard client
     * characteristic configuration descriptor form.
     */
    static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String WRITE_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_UUID = "0000fff7-0000-1000-8000-00805f9b34fb";
    static final String CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Single byte values named for reading, continuing and deleting records.
     */
    static final byte READ_START = (byte) 0;
    static final byte READ_NEXT = (byte) 2;
    static final byte READ_DELETE = (byte) 99;

    private RingProtocol() {}

    /**
     * Codes are literal strings so they remain compile-time constants, which the switch in
     * RingNormalizer.samples requires. Any two codes used in that switch must differ, or it will
     * not compile.
     */
    static final class Frame {
        static final String SET_DEVICE_TIME = "1";
        static final String SET_PERSONAL_INFO = "3";
        static final String MAC_ADDRESS = "10";
        static final String FIRMWARE_VERSION = "11";
        static final String FACTORY_RESET = "12";
        static final String MCU_RESET = "13";
        static final String GET_AUTO_MONITORING = "16";
        static final String SET_AUTO_MONITORING = "17";
        static final String BATTERY = "9";
        static final String REAL_TIME_STEP = "23";
        static final String TOTAL_ACTIVITY = "24";
        static final String DETAIL_ACTIVITY = "25";
        static final String DETAIL_SLEEP = "26";
        static final String CONTINUOUS_HEART_RATE = "27";
        static final String SINGLE_HEART_RATE = "28";
        static final String ENTER_ACTIVITY_MODE = "30";
        static final String HRV = "42";
        static final String SPO2 = "68";
        static final String TEMPERATURE = "59";

        static final String MEASUREMENT_HRV = "73";
        static final String MEASUREMENT_HEART_RATE = "74";
        static final String MEASUREMENT_SPO2 = "75";
        static final String STOP_MEASUREMENT_HRV = "76";
        static final String STOP_MEASUREMENT_HEART_RATE = "77";
        static final String STOP_MEASUREMENT_SPO2 = "78";

        /**
         * The delete codes have their own values and are distinct from the codes of the frames
         * whose names they share.
         */
        static final String DELETE_TOTAL_ACTIVITY = "85";
        static final String DELETE_DETAIL_ACTIVITY = "93";
        static final String DELETE_DETAIL_SLEEP = "94";
        static final String DELETE_CONTINUOUS_HEART_RATE = "90";
        static final String DELETE_SINGLE_HEART_RATE = "89";
        static final String DELETE_TEMPERATURE = "91";
        static final String DELETE_SPO2 = "84";

        private Frame() {}
    }

    /**
     * These strings become the "type" of each sample and a component of its sampleId, so renaming
     * one changes the ids produced for that metric.
     */
    static final class Metric {
        static final String STEPS = "steps";
        static final String CALORIES = "calories";
        static final String DISTANCE = "distance";
        static final String ACTIVE_MINUTES = "activeMinutes";
        static final String EXERCISE_MINUTES = "exerciseMinutes";
        static final String SLEEP = "sleep";
        static final String HEART_RATE = "heartRate";
        static final String RESTING_HEART_RATE = "restingHeartRate";
        static final String HEART_RATE_VARIABILITY = "heartRateVariability";
        static final String STRESS = "stress";
        static final String SPO2 = "spo2";
        static final String BODY_TEMPERATURE = "bodyTemperature";

        private Metric() {}
    }
}
