/*
 * Called when setPhoneId completes. Whatever the result, it then asks the connection to set the
 * hotspot index to the one-based index found in the list, with HotspotIndexSetListener as the
 * final step.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class HotspotIndexSelectListener implements AmbaResultListener {
    final HotspotListDownloadListener hotspotListDownloadListener;
    final int index;

    HotspotIndexSelectListener(HotspotListDownloadListener listener, int index) {
        this.hotspotListDownloadListener = listener;
        this.index = index;
    }

    @Override
    public void onResult(boolean result) {
        hotspotListDownloadListener.hotspotListCountBlock.connection.setHotspotIndex(index, new HotspotIndexSetListener(this));
    }
}
