/*
 * A value holder filled by the scan code; nothing is computed here.
 */
package com.lanbetra.synerise.beacons;

/**
 * A device seen in a scan: its iBeacon identity when it sends one, its signal, address and name.
 */
public class Beacon {

    /**
     * Package-private so IBeaconRecordParser can set the identity directly. uuid stays null and
     * major and minor stay 0 when no iBeacon frame was found.
     */
    String uuid;
    int major;
    int minor;
    boolean isIBeacon;
    private int rssi;
    private String mac;
    private String name;

    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public boolean isIBeacon() {
        return isIBeacon;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
