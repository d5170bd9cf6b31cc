/*
 * Runs after the setting file download that ConnectorResultListener starts, and does not look at
 * the download result. It requests device, space and system status. Only the system request has a
 * response block, SystemStatusBlock, which carries the connect sequence on; the other two pass
 * null.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.amba.protocol.AmbaResultListener;

class ClientInfoDownloadListener implements AmbaResultListener {
    final ConnectorResultListener connectorResultListener;

    ClientInfoDownloadListener(ConnectorResultListener resultListener) {
        this.connectorResultListener = resultListener;
    }

    @Override
    public void onResult(boolean result) {
        connectorResultListener.connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection
                .getStatus("device", null);
        connectorResultListener.connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection
                .getStatus("space", null);

        connectorResultListener.connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection
                .getStatus("system", new SystemStatusBlock(this));
    }
}
