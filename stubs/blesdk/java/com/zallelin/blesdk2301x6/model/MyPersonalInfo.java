/*
 * Stand-in for the ring SDK's personal-info model: sex, age, height, weight and step length that
 * BleSDK.SetPersonalInfo writes to the ring. Written from its callers.
 */
package com.zallelin.blesdk2301x6.model;

public class MyPersonalInfo {
    private int sex;
    private int age;
    private int height;
    private int weight;
    private int stepLength;

    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getWeight() { return weight; }
    public void setWeight(int weight) { this.weight = weight; }
    public int getStepLength() { return stepLength; }
    public void setStepLength(int stepLength) { this.stepLength = stepLength; }
}
