/*
 * Handles the reply to the connectToHost request from AppConnectRespBlock by connecting the
 * connection's socket connector to the server IP address. The reply is handed to
 * ConnectorResultListener. The model id is kept so SystemStatusBlock can pass it to
 * handleConnected.
 */
package com.jaltato.thinkwarecloud.amba.core;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.message.AmbaMessage;

class ConnectorSetupBlock implements AmbaMessage.AmbaResponseBlock {
    final AppConnectRespBlock appConnectRespBlock;
    final String modelId;

    ConnectorSetupBlock(AppConnectRespBlock connectRespBlock, String modelId) {
        this.appConnectRespBlock = connectRespBlock;
        this.modelId = modelId;
    }

    @Override
    public void onResponse(AmbaJsonMessage message) {
        appConnectRespBlock.clientTokenBlock.connection.connector.connect(DashcamApplication.getContext(), new ConnectorResultListener(this, message), appConnectRespBlock.clientTokenBlock.connection.getServerIpAddress());
    }
}
