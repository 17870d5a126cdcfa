/*
 * Same as AutoMode, but limited to the heart rate and SpO2 entries.
 */
package com.zallelin.blesdk2301x6.model;

public enum AutoTestMode {
    AutoHeartRate,         //自动测心率
    AutoSpo2,             //自动测血氧
}
