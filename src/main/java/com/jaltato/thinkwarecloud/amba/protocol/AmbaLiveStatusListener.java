package com.jaltato.thinkwarecloud.amba.protocol;

import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;

/**
 * Receives the live view status objects read back from a camera.
 */
public interface AmbaLiveStatusListener {

    /**
     * This method is called when live view status is got from a camera
     *
     * @param liveStatus Live view status object
     */
    void onLiveStatus(AmbaRemoteStatus.LiveView liveStatus);
}
