package com.jaltato.thinkwarecloud.amba.protocol;

import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;

/**
 * Receives the phone ID status objects read back from a camera.
 */
public interface AmbaPidStatusListener {

    /**
     * This method is called when phoneID status is got from a camera
     *
     * @param phoneId Phone ID status object
     */

    void onPidStatus(AmbaRemoteStatus.PhoneId phoneId);
}
