/*
 * Callback contract for Wi-Fi updates: a scan result arrives as a status code plus an access point
 * list, and the current connection arrives as WifiInfo and NetworkInfo.
 */
package com.jaltato.thinkwarecloud.apmanager.listener;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.jaltato.thinkwarecloud.apmanager.AccessPoint;

import java.util.ArrayList;

public interface IAPActionListener {
    public void onUpdatedAccessPoints(int status, ArrayList<AccessPoint> list);

    /**
     * @param wifiInfo
     * @param networkInfo
     */
    public void onUpdatedAccessPointInfo(WifiInfo wifiInfo, NetworkInfo networkInfo);
}
