/*
 * Receives the downloaded hotspot list file, parses it into entries, and looks for the first entry
 * whose ssid and password both equal the requested ones. On a match it registers the phone with
 * that entry and the device UUID, and HotspotIndexSelectListener continues from there. With no
 * match it reports false to the caller's listener. Start and progress callbacks only log.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.text.TextUtils;

import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.util.Logger;

import java.util.ArrayList;

class HotspotListDownloadListener implements AmbaConnection.InteranlDownloadListener {
    final HotspotListCountBlock hotspotListCountBlock;

    HotspotListDownloadListener(HotspotListCountBlock block) {
        this.hotspotListCountBlock = block;
    }

    @Override
    public void onStart() {
        Logger.v(AmbaConnection.TAG, "Download list start");
    }

    @Override
    public void onBytesProgress(int downloaded, int total) {
        Logger.v(AmbaConnection.TAG, "Download list progress("+downloaded+"/"+total+")");
    }

    @Override
    public void onEnd(byte[] listBuff) {
        // Ready is set before parsing. If nothing matches, the caller's listener gets false.
        hotspotListCountBlock.connection.commandState = AmbaConnection.AmbaCommandState.Ready;
        ArrayList<AmbaConnection.HotspotList> hotspotList = hotspotListCountBlock.connection.getHotspotArrayList(listBuff);
        int index = 0;
        for(int i=0; i<hotspotList.size(); i++) {
            // index is incremented before the test, so it is one-based. For example, a match on
            // the third entry (i = 2) gives index 3, which is sent as the phone id string and
            // later to setHotspotIndex.
            index++;
            if (TextUtils.equals(hotspotListCountBlock.ssid, hotspotList.get(i).ssid)
                    && TextUtils.equals(hotspotListCountBlock.password, hotspotList.get(i).password)) {
                hotspotListCountBlock.connection.setPhoneId(new HotspotIndexSelectListener(this, index),
                        String.valueOf(index),
                        hotspotList.get(i).ssid,
                        hotspotList.get(i).password,
                        RuntimeEnv.getInstance(hotspotListCountBlock.connection.appContext).getDeviceUUID());
                // Returning here stops at the first match, so later duplicate entries are never
                // used and false is not reported.
                return;
            }
        }
        // Also reached when the parsed list is empty.
        if (hotspotListCountBlock.listener != null) {
            hotspotListCountBlock.listener.onResult(false);
        }
    }
}
