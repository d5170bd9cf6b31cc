package com.jaltato.thinkwarecloud.apmanager;

import android.net.wifi.ScanResult;

/**
 * A Wi-Fi network in range: its name, address, signal level (dBm) and whether it needs a password.
 */
public class AccessPoint {
    public final String ssid;
    public final String bssid;
    public final int level;
    public final boolean secured;

    public AccessPoint(ScanResult result) {
        this.ssid = result.SSID;
        this.bssid = result.BSSID;
        this.level = result.level;
        String caps = result.capabilities == null ? "" : result.capabilities;
        this.secured = caps.contains("WEP") || caps.contains("PSK") || caps.contains("EAP") || caps.contains("SAE");
    }

    @Override
    public String toString() {
        return ssid;
    }
}
