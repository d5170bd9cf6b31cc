/*
 * Ends the hotspot registration chain started by HotspotListCountBlock. It walks back through the
 * held listeners to reach the original connection and the caller's listener.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

/**
 * Last step of the hotspot chain. The result from setHotspotIndex is ignored, and success is always
 * reported.
 */
class HotspotIndexSetListener implements AmbaResultListener {
    final HotspotIndexSelectListener hotspotIndexSelectListener;
    HotspotIndexSetListener(HotspotIndexSelectListener listener) {
        this.hotspotIndexSelectListener = listener;
    }

    @Override
    public void onResult(boolean result) {
        // With no caller listener, nothing happens at all, and the command state is not reset to
        // Ready here.
        if(hotspotIndexSelectListener.hotspotListDownloadListener.hotspotListCountBlock.listener != null)
        {
            hotspotIndexSelectListener.hotspotListDownloadListener.hotspotListCountBlock.connection.commandState = AmbaConnection.AmbaCommandState.Ready;
            hotspotIndexSelectListener.hotspotListDownloadListener.hotspotListCountBlock.listener.onResult(true);
        }
    }
}
