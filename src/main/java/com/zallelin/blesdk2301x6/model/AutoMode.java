/*
 * Lists the automatic measurement kinds: heart rate, SpO2, temperature and HRV.
 */
package com.zallelin.blesdk2301x6.model;

public enum AutoMode {
    AutoHeartRate,          //自动测心率
    AutoSpo2,               //自动测血氧
    AutoTemp,               //自动测体温
    AutoHrv,                //自动测HRV
}
