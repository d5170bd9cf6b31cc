/*
 * Handles the outcome of the binary socket connect. On success it marks the socket connected and
 * starts the setting-file download, whose listener finishes the handshake. On failure it reports
 * the disconnection reason and sets the state to NotConnected.
 */
package com.jaltato.thinkwarecloud.amba.core;

import android.util.Log;

import com.jaltato.thinkwarecloud.amba.message.AmbaJsonMessage;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.amba.socket.BinarySocketConnector;
import com.jaltato.thinkwarecloud.util.Logger;

class ConnectorResultHandler implements BinarySocketConnector.ConnectorListener {
    final ConnectResponseHandler connectResponseHandler;
    final AmbaJsonMessage message;

    ConnectorResultHandler(ConnectResponseHandler connectResponseHandler, AmbaJsonMessage ambaJsonMessage) {
        this.connectResponseHandler = connectResponseHandler;
        this.message = ambaJsonMessage;
    }

    @Override
    public void onConnectorResult(BinarySocketConnector binarySocketConnector, Enums.AmbaDisconnectionReason ambaDisconnectionReason) {
        // connection.connector may have been replaced by a newer connect; results from any other
        // connector instance are logged and dropped, so they never change the current connection's
        // state.
        if (this.connectResponseHandler.modelResponseHandler.tokenResponseHandler.connection.connector != binarySocketConnector) {
            Logger.e(AmbaConnection.TAG, "Ignoring previous connector:" + binarySocketConnector);
            return;
        }
        boolean connected = binarySocketConnector.isConnected();
        Logger.v(AmbaConnection.TAG, "Connection: " + connected + " State changes on: " + ambaDisconnectionReason + " WaitingForResponse:" +  this.connectResponseHandler.modelResponseHandler.tokenResponseHandler.connection.waitingForResponse);
        if (connected) {
            this.connectResponseHandler.modelResponseHandler.tokenResponseHandler.connection.onSocketConnected();
            // The stored client-info reply is only logged; nothing else reads it.
            Log.d(AmbaConnection.TAG, "AMBA_SET_CLNT_INFO RESPONSE = " + this.message.getJsonString());
            this.connectResponseHandler.modelResponseHandler.tokenResponseHandler.connection.downloadSettingFile(new SettingDownloadResultListener(this));
        } else {
            this.connectResponseHandler.modelResponseHandler.tokenResponseHandler.connection.handleDisconnection(ambaDisconnectionReason);
            this.connectResponseHandler.modelResponseHandler.tokenResponseHandler.connection.setConnectionState(Enums.AmbaConnectionState.NotConnected);
        }
    }
}
