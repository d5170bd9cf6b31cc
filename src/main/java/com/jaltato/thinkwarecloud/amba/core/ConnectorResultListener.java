/*
 * Receives the socket connector's state change after ConnectorSetupBlock calls connect. When
 * disconnected, the connection handles the reason and is marked NotConnected. When connected, it
 * runs onConnected and downloads the setting file, and ClientInfoDownloadListener takes over
 * afterwards. The message kept here is the reply that triggered the connect, and it is used only
 * for logging.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.util.Log;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.amba.socket.BinarySocketConnector;
import com.jaltato.thinkwarecloud.util.Logger;

class ConnectorResultListener implements BinarySocketConnector.ConnectorListener {
    final ConnectorSetupBlock connectorSetupBlock;
    final AmbaJsonMessage message;

    ConnectorResultListener(ConnectorSetupBlock connectorSetupBlock, AmbaJsonMessage message) {
        this.connectorSetupBlock = connectorSetupBlock;
        this.message = message;
    }

    @Override
    public void onConnectorResult(BinarySocketConnector connector, Enums.AmbaDisconnectionReason reason) {

        // This is an identity check, not equals. Callbacks from any connector object that is no
        // longer the one stored on the connection are logged and dropped, so they cannot change
        // the connection's state.
        if(connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection.connector !=  connector) {
            Logger.e(AmbaConnection.TAG, "Ignoring previous connector:" + connector);
            return;
        }

        boolean connected = connector.isConnected();
        Logger.v(AmbaConnection.TAG, "Connection: " + connected + " State changes on: " + reason + " WaitingForResponse:" + connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection.waitingForResponse);

        if (!connected) {
            AmbaConnection.handleDisconnection(connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection, reason);
            connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection.setConnectionState(Enums.AmbaConnectionState.NotConnected);
        } else {
            connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection.onConnected();
            Log.d(AmbaConnection.TAG, "AMBA_SET_CLNT_INFO RESPONSE = " + message.getJsonString());
            connectorSetupBlock.appConnectRespBlock.clientTokenBlock.connection.downloadSettingFile(new ClientInfoDownloadListener(this));
        }
    }
}
