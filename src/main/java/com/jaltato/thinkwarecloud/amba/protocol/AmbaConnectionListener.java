package com.jaltato.thinkwarecloud.amba.protocol;

/**
 * Callbacks for connection state changes and general notifications from the camera link.
 */
public interface AmbaConnectionListener {

    /**
     * This method is called whenever Amba State changes.
     */
    void onAmbaStateChanged();

    /**
     * This method is called whenever there is General Notification
     *
     * @param notification - what notification it is.
     */
    void onGeneralNotification(Enums.AmbaNotification notification);
}
