/*
 * Handles the reply that reports the hotspot list count, then downloads the hotspot list file from
 * the device and passes it to HotspotListDownloadListener. The count is only logged; the number of
 * entries actually checked comes from the parsed file.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.util.Log;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;
import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;
import com.jaltato.thinkwarecloud.util.Logger;

class HotspotListCountBlock implements AmbaMessage.AmbaResponseBlock {
    final AmbaConnection connection;
    /**
     * These are the credentials to find in the downloaded list. They are compared with
     * TextUtils.equals, so a null value matches only a null entry.
     */
    final String ssid;
    final String password;
    final AmbaResultListener listener;
    HotspotListCountBlock(AmbaConnection conn, String ssid, String password, AmbaResultListener listener) {
        this.connection = conn;
        this.ssid = ssid;
        this.password = password;
        this.listener = listener;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        Log.d("message", message.getJsonString());
        int count = message.getIntParam("list_cnt");
        Logger.v(AmbaConnection.TAG, "Count="+count+" msg="+message.getJsonString());

        AmbaConnection.downloadFile(connection, "/tmp/FL0/wifi_hotspot.txt", new HotspotListDownloadListener(this));
    }
}
