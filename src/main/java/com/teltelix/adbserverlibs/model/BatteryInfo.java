package com.teltelix.adbserverlibs.model;

/**
 * Battery state filled by DeviceInfoCollector.getBatteryInfo.
 */
public class BatteryInfo {
    public String totalBattery;
    public String currentBatteryPercent;
    public String batteryStatus;
    public String batteryTemperature;
    public String batteryVoltage;
    public String batteryHealth;
    public String chargeType;
    public String chargeCounter;
    public String maxChargingCurrent;
    public String maxChargingVoltage;
    public String batteryTechnology;
    public String batteryScale;
    public String chargingState;
    public String capacityLevel;
}
