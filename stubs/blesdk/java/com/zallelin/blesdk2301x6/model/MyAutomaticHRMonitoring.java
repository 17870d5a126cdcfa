/*
 * Stand-in for the ring SDK's automatic-monitoring model: on/off, daily window, weekday mask and
 * interval that BleSDK.SetAutomaticHRMonitoring writes to the ring. Written from its callers.
 */
package com.zallelin.blesdk2301x6.model;

public class MyAutomaticHRMonitoring {
    private int open;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private int week;
    private int time;

    public int getOpen() { return open; }
    public void setOpen(int open) { this.open = open; }
    public int getStartHour() { return startHour; }
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public int getStartMinute() { return startMinute; }
    public void setStartMinute(int startMinute) { this.startMinute = startMinute; }
    public int getEndHour() { return endHour; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public int getEndMinute() { return endMinute; }
    public void setEndMinute(int endMinute) { this.endMinute = endMinute; }
    public int getWeek() { return week; }
    public void setWeek(int week) { this.week = week; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
}
