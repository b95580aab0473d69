package com.teltelix.adbserverlibs.model;

/**
 * Device details filled by DeviceInfoCollector.getDeviceInfo.
 */
public class DeviceInfo {
    public String id;
    public String product;
    public String model;
    public String brand;
    public String device;
    public String board;
    public String manufacturer;
    public String abi;
    public String hardware;
    public String androidVersion;
    public String sdkVersion;
    public String codename;
    public String incremental;
    public String release;
    public String cpuName;
    public String cpuNum;
    public String cpuFreq;
    public String totalMemory;
    public String availableMemory;
    public String totalBattery;
    public String currentBatteryPercent;
    public String batteryStatus;
    public String batteryTemperature;
    public String batteryVoltage;
    public String batteryHealth;
    public String screenWidth;
    public String screenHeight;
    public String screenDpi;
    public String storageTotal;
    public String storageFree;
    public String storageUsed;
    public String storageUsedPercent;
    public String sensors;
}
