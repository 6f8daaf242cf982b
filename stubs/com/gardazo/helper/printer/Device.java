package com.gardazo.helper.printer;

/**
 * Replacement for the Bluetooth printer helper library's device: one printer found by a scan.
 */
public class Device {
    public final String deviceName;
    public final String deviceAddress;

    public Device(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public String toString() {
        return deviceName + " " + deviceAddress;
    }
}
